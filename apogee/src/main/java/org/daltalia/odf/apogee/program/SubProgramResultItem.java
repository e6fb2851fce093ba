/*
 * Holds the values read for one sub-program during synchronization and writes a summary of them as
 * SAX events. Callers fill the step, VET and component fields through setters, then saxResult
 * emits a "resultItem" element with the step code, step title, VET code and VET title. The title
 * accessors required by ResultItem are inert, because this item reports its step and VET titles
 * instead. The CMP code, maximum student number and ECTS are stored but never emitted.
 */
package org.daltalia.odf.apogee.program;

import org.daltalia.odf.synchronization.ResultItem;
import org.apache.cocoon.xml.AttributesImpl;
import org.apache.cocoon.xml.XMLUtils;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Represents a SubProgram in the result of the synchronization.
 *
 */
public class SubProgramResultItem implements ResultItem
{
    /** The key for the ID of the parent program. */
    public static final String PARENT_ID = "parentId";
    
    /** The key for the title of the step of the subProgram. */
    public static final String ETP_TITLE = "etp-title";
    /** The key for the title of the VET of the subProgram. */
    public static final String VET_TITLE = "vet-title";
    
    /** The key to get the VET code of the subProgram. */
    public static final String VET_CODE = "vet";
    /** The key to get the step code of the subProgram. */
    public static final String ETP_CODE = "etp";
    
    /** The key for the VDI ter. */
    public static final String VDI_TER = "vdi-ter";
    
    /**
     * Every field is a plain string that stays null until its setter is called; only the first
     * four feed saxResult.
     */
    private String _etpCode;
    private String _etpTitle;
    private String _vetCode;
    private String _vetTitle;
    private String _cmpCode;
    private String _studentsMaxNbr;
    private String _ects;
    
    @Override
    public void saxResult(ContentHandler contentHandler, boolean imported) throws SAXException
    {
        // Attributes of the resultItem
        AttributesImpl attr = new AttributesImpl();
        attr.addCDATAAttribute("imported", String.valueOf(imported));
        
        XMLUtils.startElement(contentHandler, "resultItem", attr);
        
        // The step code is passed as is; it is the only child here that gets no "-" substitute
        // when null.
        XMLUtils.createElement(contentHandler, ETP_CODE, getEtpCode());
        
        // A missing title is written as "-" so the element always carries text; for example, a
        // null step title gives an "etp-title" child containing "-". The VET code and VET title
        // below follow the same rule.
        String etpTitle = getEtpTitle() != null ? getEtpTitle() : "-";
        XMLUtils.createElement(contentHandler, ETP_TITLE, etpTitle);
        
        String vetCode = getVetCode() != null ? getVetCode() : "-";
        XMLUtils.createElement(contentHandler, VET_CODE, vetCode);
        
        String vetTitle = getVetTitle() != null ? getVetTitle() : "-";
        XMLUtils.createElement(contentHandler, VET_TITLE, vetTitle);
        
        XMLUtils.endElement(contentHandler, "resultItem");
    }
    
    /**
     * Set the title of the step linked to the sub-program
     * @param title The title of the step
     */
    public void setEtpTitle(String title)
    {
        _etpTitle = title;
    }
    
    /**
     * Get the title of the step of the sub-program
     * @return The title of the step
     */
    public String getEtpTitle()
    {
        return _etpTitle;
    }
    
    /**
     * Set the title of the VET of the sub-program
     * @param title The title of the VET
     */
    public void setVetTitle(String title)
    {
        _vetTitle = title;
    }
    
    /**
     * Get the title of the VET of the sub-program
     * @return The title of the VET
     */
    public String getVetTitle()
    {
        return _vetTitle;
    }
    
    /**
     * Set the code of the step of the sub-program
     * @param code The code of the step
     */
    public void setEtpCode(String code)
    {
        _etpCode = code;
    }
    
    /**
     * Get the code of the step of the sub-program
     * @return The code of the step of the sub-program
     */
    public String getEtpCode()
    {
        return _etpCode;
    }
    /**
     * Set the code of the VET linked to the sub-program
     * @param code The code of the VET
     */
    public void setVetCode(String code)
    {
        _vetCode = code;
    }
    
    /**
     * Get the code of the VET of the sub-program
     * @return The code of the VET fo the sub-program
     */
    public String getVetCode()
    {
        return _vetCode;
    }

    /**
     * Always returns null, because the generic title slot is unused for sub-programs; the step and
     * VET titles have their own accessors.
     */
    @Override
    public String getTitle()
    {
        return null;
    }

    /**
     * Any title passed in is discarded, so getTitle stays null even after this call.
     */
    @Override
    public void setTitle(String title)
    {
        // Do nothing
    }
    
    /**
     * Set the CMP code
     * @param code The CMP code
     */
    public void setCmpCode(String code)
    {
        _cmpCode = code;
    }
    
    /**
     * Get the CMP code
     * @return The CMP code
     */
    public String getCmpCode()
    {
        return _cmpCode;
    }
    
    /**
     * Set the students max number
     * @param nbr The max student number
     */
    public void setStudentsMaxNbr(String nbr)
    {
        // The maximum student count is stored as a string, without parsing or a range check.
        _studentsMaxNbr = nbr;
    }
    
    /**
     * Get the students max number
     * @return The students max number
     */
    public String getStudentsMaxNbr()
    {
        return _studentsMaxNbr;
    }

    /**
     * Set the ECTS
     * @param ects The ECTS
     */
    public void setEcts (String ects)
    {
        _ects = ects;
    }
    
    /**
     * Get the ECTS
     * @return The ECTS
     */
    public String getEcts ()
    {
        return _ects;
    }
}
