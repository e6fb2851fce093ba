/*
 * Holds one Apogée row describing an org unit as plain fields filled through setters, and renders
 * it as a resultItem XML element through saxResult. getTitle derives the display title from the
 * two labels or, failing them, the web label, using the same rule the synchronization manager
 * applies when it writes unit titles. setCodCmp is the only setter that changes its input; the
 * others store values as given, null included.
 */
package org.daltalia.odf.apogee.orgunit;

import org.daltalia.odf.synchronization.ResultItem;
import org.apache.cocoon.xml.AttributesImpl;
import org.apache.cocoon.xml.XMLUtils;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Object which represent a result orgunit
 */
public class OrgUnitResultItem implements ResultItem
{
    /** Code RNE */
	public static final String COD_RNE_CMP = "cod_rne_cmp";

	/** Code cmp */
	public static final String COD_CMP = "cod_cmp";

	/** Code tpc */
	public static final String COD_TPC = "cod_tpc";

	/** Code etb */
	public static final String COD_ETB = "cod_etb";
	
	/** Title */
	public static final String TITLE = "title";
	
    /**
     * Raw values as read from Apogée. Any field stays null until its setter is called.
     */
    private String _codCmp;
    private String _codRneCmp;
    
    // TODO peut être à remplacer par title de l'interface ci-dessous
    private String _lib1Cmp;
    private String _lib2Cmp;
    private String _libWebCmp;
    private String _libTpc;
    private String _codTpc;
    private String _codSis;
    private String _acronym;
    private String _codEtb;
    private String _libEtb;
    private String _libTpe;

   
    
    /**
     * Emits a resultItem element with an imported attribute of 'true' or 'false' and cod_cmp,
     * title and cod_tpc children, in that order. The title is computed by getTitle at this point,
     * and the other fields are not written.
     */
    @Override
    public void saxResult(ContentHandler contentHandler, boolean imported) throws SAXException
    {
        AttributesImpl attr = new AttributesImpl();
        attr.addCDATAAttribute("imported", String.valueOf(imported));
        XMLUtils.startElement(contentHandler, "resultItem", attr);
        
        XMLUtils.createElement(contentHandler, COD_CMP, getCodCmp());
        XMLUtils.createElement(contentHandler, TITLE, getTitle());
        XMLUtils.createElement(contentHandler, COD_TPC, getCodTpc());
        
        XMLUtils.endElement(contentHandler, "resultItem");
    }
   
    /**
     * Never returns null: lib1 'A' alone gives 'A ', lib2 'B' alone gives ' B', and both give 'A
     * B'. With neither, the web label is returned, or '' if that is empty too.
     */
    @Override    
    public String getTitle()
    {
//      TODO ici on peut définir ce que l'on veut comme titre, soit le lib1, lib2, soit le lib web,
//      soit la concaténation de tout. La ligne ci-dessous permet la synchro des noms Apogee
    	String title = "";
    	
    	 // lib1 + lib2 if one of them exists, otherwise the web label
        if (StringUtils.isNotEmpty(getLib1Cmp()) || StringUtils.isNotEmpty(getLib2Cmp()))
        {
            title = ((StringUtils.isNotEmpty(getLib1Cmp())) ? getLib1Cmp() : "") + " " + ((StringUtils.isNotEmpty(getLib2Cmp())) ? getLib2Cmp() : "");
        }
        else if (StringUtils.isNotEmpty(getLibWebCmp()))
        {
        	title = getLibWebCmp();
        }

        return title;
    }

    @Override
    public void setTitle(String title)
    {
//      TODO cf getTitle ...     	
    }
    
    /**
     * Get the acronym
     * @return the acronym
     */
    public String getAcronym()
    {
        // Read by the synchronization manager, where an empty or null acronym clears a stored
        // remote acronym.
        return _acronym;
    }

    /**
     * Set the acronym
     * @param acronym the acronym
     */
    public void setAcronym(String acronym)
    {
        _acronym = acronym;
    }

    /**
     * Returns _codCmp
     * @return the _codCmp
     */
    public String getCodCmp()
    {
        return _codCmp;
    }
    
	/**
	 * Set _codCmp
	 * @param codCmp the codCmp
	 */
	public void setCodCmp(String codCmp)
	{
		// Removes all whitespace, not only at the ends, so ' AB 12 ' becomes 'AB12'; null stays
		// null.
		this._codCmp = StringUtils.deleteWhitespace(codCmp);
	}

    /**
     * Returns _lib1Cmp
     * @return the _lib1Cmp
     */
    public String getLib1Cmp()
    {
        return _lib1Cmp;
    }
    
    /**
     * Set _lib1Cmp
     * @param libCmp the libCmp
     */
    public void setLib1Cmp(String libCmp)
    {
        this._lib1Cmp = libCmp;
    }

    /**
     * Returns _lib2Cmp
     * @return the _lib2Cmp
     */
    public String getLib2Cmp()
    {
        return _lib2Cmp;
    }
    
    /**
     * Set _lib2Cmp
     * @param libCmp the libCmp
     */
    public void setLib2Cmp(String libCmp)
    {
        this._lib2Cmp = libCmp;
    }

	/**
	 * Returns _codRneCmp
	 * @return the _codRneCmp
	 */
	public String getCodRneCmp()
	{
		return _codRneCmp;
	}
	
	/**
	 * Set _codRneCmp
	 * @param codRneCmp the codRneCmp
	 */
	public void setCodRneCmp(String codRneCmp)
	{
		this._codRneCmp = codRneCmp;
	}

	/**
	 * Returns _libTpc
	 * @return the _libTpc
	 */
	public String getLibTpc()
	{
		return _libTpc;
	}
	
	/**
	 * Set _libTpc
	 * @param libTpc the libTpc
	 */
	public void setLibTpc(String libTpc)
	{
		this._libTpc = libTpc;
	}

	/**
	 * Returns _codSis
	 * @return the _codSis
	 */
	public String getCodSis()
	{
		return _codSis;
	}
	
	/**
	 * Set _codSis
	 * @param codSis the codSis
	 */
	public void setCodSis(String codSis)
	{
		this._codSis = codSis;
	}

	/**
	 * Returns _codTpc
	 * @return the _codTpc
	 */
	public String getCodTpc()
	{
		return _codTpc;
	}
	
	/**
	 * Set _codTpc
	 * @param codTpc the codTpc
	 */
	public void setCodTpc(String codTpc)
	{
		this._codTpc = codTpc;
	}
	
	/**
	 * Returns _libWebCmp
	 * @return the _libWebCmp
	 */
	public String getLibWebCmp()
	{
		return _libWebCmp;
	}

	/**
	 * Set _libWebCmp
	 * @param libWebCmp the libWebCmp
	 */
	public void setLibWebCmp(String libWebCmp)
	{
		this._libWebCmp = libWebCmp;
	}

	/**
	 * Returns _codEtb
	 * @return the _codEtb
	 */
	public String getCodEtb()
	{
		return _codEtb;
	}

	/**
	 * Set _codEtb
	 * @param codEtb the codEtb
	 */
	public void setCodEtb(String codEtb)
	{
		this._codEtb = codEtb;
	}

	/**
	 * Returns _libEtb
	 * @return the _libEtb
	 */
	public String getLibEtb()
	{
		// Used by the synchronization manager as the root unit's title; getTitle ignores this
		// value.
		return _libEtb;
	}

	/**
	 * Set _libEtb
	 * @param libEtb the libEtb
	 */
	public void setLibEtb(String libEtb)
	{
		this._libEtb = libEtb;
	}

	/**
	 * Set _libTpe
	 * @param lib the lib
	 */
    public void setLibTpe(String lib)
    {
        _libTpe = lib;
    }

    /**
     * Returns _libTpe
     * @return the _libTpe
     */
    public String getLibTpe()
    {
        return _libTpe;
    }
}
