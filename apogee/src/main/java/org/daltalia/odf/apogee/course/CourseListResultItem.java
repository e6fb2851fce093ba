/*
 * Holds one Apogée course list row as strings and writes it out as a resultItem SAX element.
 * getChoiceType derives the list type from the type code and the minimum, with the same precedence
 * ApogeeCoursesSynchronizationManager uses when it updates a list. The key constants serve both as
 * parameter map keys for DAO lookups and as XML element names.
 */
package org.daltalia.odf.apogee.course;

import org.daltalia.odf.courselist.CourseList;
import org.daltalia.odf.synchronization.ResultItem;
import org.apache.cocoon.xml.AttributesImpl;
import org.apache.cocoon.xml.XMLUtils;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class CourseListResultItem implements ResultItem
{
	public static final String ELP_CODE = "elpCode";
	public static final String LSE_CODE = "lseCode";
	public static final String TITLE = "title";
	
	private String _lseCode;
	private String _elpCode;
	private String _title;
	private String _maxMandatory;
	private String _minMandatory;
	private String _typLseCode;
	
	/**
	 * lseCode, title and type are always written, while elpCode, min and max only appear when
	 * non-empty; imported becomes an attribute of the wrapping element.
	 */
	public void saxResult(ContentHandler contentHandler, boolean imported) throws SAXException
	{
		String elpCode = getElpCode();
		String min = getMinMandatory();
		String max = getMaxMandatory();
		
		AttributesImpl attr = new AttributesImpl();
		attr.addCDATAAttribute("imported", String.valueOf(imported));
		XMLUtils.startElement(contentHandler, "resultItem", attr);
		XMLUtils.createElement(contentHandler, LSE_CODE, getLseCode());
		
		if (StringUtils.isNotEmpty(elpCode))
		{
			XMLUtils.createElement(contentHandler, ELP_CODE, elpCode);
		}
		
		XMLUtils.createElement(contentHandler, TITLE, getTitle());
		// Needs a non-null type code, since getChoiceType calls equalsIgnoreCase on it.
		XMLUtils.createElement(contentHandler, "type", getChoiceType().toString());
		
		if (StringUtils.isNotEmpty(min))
		{
			XMLUtils.createElement(contentHandler, "min", min);
		}
		
		if (StringUtils.isNotEmpty(max))
		{
			XMLUtils.createElement(contentHandler, "max", max);
		}
		
		XMLUtils.endElement(contentHandler, "resultItem");
	}

	/**
	 * @return the elpCode
	 */
	public String getElpCode()
	{
		return _elpCode;
	}

	/**
	 * @param code the elpCode to set
	 */
	public void setElpCode(String code)
	{
		_elpCode = code;
	}

	/**
	 * @return the lseCode
	 */
	public String getLseCode()
	{
		return _lseCode;
	}

	/**
	 * @param code the lseCode to set
	 */
	public void setLseCode(String code)
	{
		_lseCode = code;
	}

	/**
	 * @return the title
	 */
	public String getTitle()
	{
		return _title;
	}

	/**
	 * @param value the title to set
	 */
	public void setTitle(String value)
	{
		_title = value;
	}

	/**
	 * @return the maxMandatory
	 */
	public String getMaxMandatory()
	{
		return _maxMandatory;
	}

	/**
	 * @param maxMandatory the maxMandatory to set
	 */
	public void setMaxMandatory(String maxMandatory)
	{
		this._maxMandatory = maxMandatory;
	}

	/**
	 * @return the minMandatory
	 */
	public String getMinMandatory()
	{
		return _minMandatory;
	}

	/**
	 * @param minMandatory the minMandatory to set
	 */
	public void setMinMandatory(String minMandatory)
	{
		this._minMandatory = minMandatory;
	}

	/**
	 * @return the typLseCode
	 */
	public String getTypLseCode()
	{
		return _typLseCode;
	}

	/**
	 * @param typLseCode the typLseCode to set
	 */
	public void setTypLseCode(String typLseCode)
	{
		this._typLseCode = typLseCode;
	}
	
	/**
	 * Gives the corresponding ChoiceType of this list
	 * @return the ChoiceType
	 */
	public CourseList.ChoiceType getChoiceType()
	{
		// The initial MANDATORY is overwritten on every branch. Type "o" or "O" gives MANDATORY
		// even with a minimum; otherwise any non-empty minimum such as "2" gives CHOICE, and no
		// minimum gives OPTIONAL.
		CourseList.ChoiceType type = CourseList.ChoiceType.MANDATORY;
		
		if (getTypLseCode().equalsIgnoreCase("O"))
		{
			type = CourseList.ChoiceType.MANDATORY;
		}
		else if (StringUtils.isNotEmpty(getMinMandatory()))
		{
			type = CourseList.ChoiceType.CHOICE;
		}
		else 
		{
			type = CourseList.ChoiceType.OPTIONAL;
		}
		
		return type;
	}
}
