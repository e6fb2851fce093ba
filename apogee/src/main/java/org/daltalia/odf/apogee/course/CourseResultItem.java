/*
 * Carries one Apogée ELP row, adding raw string fields to what ElpResultItem holds, and writes a
 * short resultItem SAX element from the inherited elp code, title and nel code.
 * ApogeeCoursesSynchronizationManager reads getCmpCode to decide whether a course's org unit must
 * be replaced, and the item is handed to CoursesImportHelper to copy its fields onto a course. No
 * field is parsed or validated; every value, null included, is stored exactly as set.
 */
package org.daltalia.odf.apogee.course;

import org.daltalia.odf.apogee.daos.ElpResultItem;
import org.daltalia.odf.synchronization.ResultItem;
import org.apache.cocoon.xml.AttributesImpl;
import org.apache.cocoon.xml.XMLUtils;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class CourseResultItem extends ElpResultItem implements ResultItem
{
	private String _lseCode;
	private String _pelCode;
	private String _cmpCode;
	private String _libLieElp;
	private String _isDistant;
	private String _crdElp;
	private String _nbrVolElp;
	private String _volElpCode;
	private String _nbrVolCM;
	private String _nbrVolTD;
	private String _nbrVolTP;
	private String _studentNbrMax;
	
	/**
	 * Only elpCode, title and the nel code as type are written, all from the parent class; none of
	 * the fields declared here are serialized, and imported becomes an attribute.
	 */
	public void saxResult(ContentHandler contentHandler, boolean imported) throws SAXException
	{
		AttributesImpl attr = new AttributesImpl();
		attr.addCDATAAttribute("imported", String.valueOf(imported));
		XMLUtils.startElement(contentHandler, "resultItem", attr);
		XMLUtils.createElement(contentHandler, "elpCode", getElpCode());
		XMLUtils.createElement(contentHandler, "title", getTitle());
		XMLUtils.createElement(contentHandler, "type", getNelCode());
		XMLUtils.endElement(contentHandler, "resultItem");
	}

	/**
	 * @return the lseCode
	 */
	public String getLseCode()
	{
		return _lseCode;
	}

	/**
	 * @param lseCode the lseCode to set
	 */
	public void setLseCode(String lseCode)
	{
		_lseCode = lseCode;
	}

	/**
	 * @return the pelCode
	 */
	public String getPelCode()
	{
		return _pelCode;
	}

	/**
	 * @param pelCode the pelCode to set
	 */
	public void setPelCode(String pelCode)
	{
		_pelCode = pelCode;
	}

	/**
	 * @return the cmpCode
	 */
	public String getCmpCode()
	{
		// Read by the synchronization manager and matched as a prefix of the current org unit's
		// code to decide whether that org unit is kept.
		return _cmpCode;
	}

	/**
	 * @param cmpCode the cmpCode to set
	 */
	public void setCmpCode(String cmpCode)
	{
		_cmpCode = cmpCode;
	}

	/**
	 * @return the libLieElp
	 */
	public String getLibLieElp()
	{
		return _libLieElp;
	}

	/**
	 * @param libLieElp the libLieElp to set
	 */
	public void setLibLieElp(String libLieElp)
	{
		_libLieElp = libLieElp;
	}

	/**
	 * @return the isDistant
	 */
	public String getIsDistant()
	{
		return _isDistant;
	}

	/**
	 * @param isDistant the isDistant to set
	 */
	public void setIsDistant(String isDistant)
	{
		_isDistant = isDistant;
	}

	/**
	 * @return the crdElp
	 */
	public String getCrdElp()
	{
		return _crdElp;
	}

	/**
	 * @param crdElp the crdElp to set
	 */
	public void setCrdElp(String crdElp)
	{
		_crdElp = crdElp;
	}

	/**
	 * @return the nbrVolElp
	 */
	public String getNbrVolElp()
	{
		return _nbrVolElp;
	}

	/**
	 * @param nbrVolElp the nbrVolElp to set
	 */
	public void setNbrVolElp(String nbrVolElp)
	{
		_nbrVolElp = nbrVolElp;
	}

	/**
	 * @return the volElpCode
	 */
	public String getVolElpCode()
	{
		return _volElpCode;
	}

	/**
	 * @param volElpCode the volElpCode to set
	 */
	public void setVolElpCode(String volElpCode)
	{
		_volElpCode = volElpCode;
	}

	/**
	 * @return the nbrVolCM
	 */
	public String getNbrVolCM()
	{
		return _nbrVolCM;
	}

	/**
	 * @param nbrVolCM the nbrVolCM to set
	 */
	public void setNbrVolCM(String nbrVolCM)
	{
		_nbrVolCM = nbrVolCM;
	}

	/**
	 * @return the nbrVolTD
	 */
	public String getNbrVolTD()
	{
		return _nbrVolTD;
	}

	/**
	 * @param nbrVolTD the nbrVolTD to set
	 */
	public void setNbrVolTD(String nbrVolTD)
	{
		_nbrVolTD = nbrVolTD;
	}

	/**
	 * @return the nbrVolTP
	 */
	public String getNbrVolTP()
	{
		return _nbrVolTP;
	}

	/**
	 * @param nbrVolTP the nbrVolTP to set
	 */
	public void setNbrVolTP(String nbrVolTP)
	{
		_nbrVolTP = nbrVolTP;
	}

	/**
	 * @return the studentNbrMax
	 */
	public String getStudentNbrMax()
	{
		return _studentNbrMax;
	}

	/**
	 * @param studentNbrMax the studentNbrMax to set
	 */
	public void setStudentNbrMax(String studentNbrMax)
	{
		_studentNbrMax = studentNbrMax;
	}
}
