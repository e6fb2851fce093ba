/*
 * Holds the values read for one program during synchronization and writes a summary of them as SAX
 * events. Callers fill the item through its setters, then the synchronization result calls
 * saxResult, which emits a "resultItem" element holding only the DIP code, title, VDI code and VDI
 * title. The other fields (level, type, codes, domain, mention, speciality, duration, credits) are
 * only stored and read back through getters; saxResult never emits them. The class does no checks,
 * so every field may stay null until its setter is called.
 */
package org.daltalia.odf.apogee.program;

import org.daltalia.odf.synchronization.ResultItem;
import org.apache.cocoon.xml.AttributesImpl;
import org.apache.cocoon.xml.XMLUtils;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Represents a Program in the result of the synchronization.
 *
 */
public class ProgramResultItem implements ResultItem
{
    /** The key to get the DIP of the program element on the attribute map send to the {@link ResultItem}.*/
    public static final String DIP_CODE = "dip";
    
    /** The key to get the VDI in the attribute map that is send to the synchronization engine */
    public static final String VDI_CODE = "vdi";
    
    /** The key to get the title of the program in the attribute map that is send to the synchronization engine  */
    public static final String TITLE = "title";

    /** The key to get the title of the VDI in the attribute map that is send to the synchronization engine  */
    public static final String VDI_TITLE = "vdi-title";

    /**
     * The DIP code, VDI code and both titles are the only fields that saxResult reads, so only
     * they reach the XML output.
     */
    private String _dip;
    private String _vdi;
    private String _title;
    private String _vdiTitle;
    private String _level;
    private String _type;

    /**
     * Raw codes are kept as given, with no format check, and saxResult leaves them out of its
     * output.
     */
    private String _codNdi;
    private String _codCarVdi;
    private String _codCur;
    private String _codDiscipline;

    /**
     * Domain, mention and speciality are stored independently; setting the domain does not touch
     * the domain code, which has its own setter further down.
     */
    private String _domain;
    private String _codDomain;
    private String _mention;
    private String _speciality;

    /**
     * Duration and credits stay strings with no numeric parsing, so values like "3" or "180" are
     * kept exactly as passed.
     */
    private String _duration;
    private String _credits;
    
    /**
     * Emits one element whose children always come in the same order: dip, title, vdi, vdi-title.
     * A reader that matches the output by position depends on that order.
     */
    @Override
    public void saxResult(ContentHandler contentHandler, boolean imported) throws SAXException
    {
        // Attributes of the resultItem
        AttributesImpl attr = new AttributesImpl();
        // The flag becomes a text attribute, so true gives imported="true" and false gives
        // imported="false".
        attr.addCDATAAttribute("imported", String.valueOf(imported));
        
        XMLUtils.startElement(contentHandler, "resultItem", attr);
        
        // Getter values go to createElement unchanged. Unlike the sub-program item, a null field
        // here is not replaced by "-".
        XMLUtils.createElement(contentHandler, DIP_CODE, getDip());
        XMLUtils.createElement(contentHandler, TITLE, getTitle());
        XMLUtils.createElement(contentHandler, VDI_CODE, getVdi());
        XMLUtils.createElement(contentHandler, VDI_TITLE, getVdiTitle());
        
        XMLUtils.endElement(contentHandler, "resultItem");
    }

    /**
     * Get the DIP code of the Program
     * @return the DIP code of the Program
     */
    public String getDip()
    {
        return _dip;
    }

    /**
     * Set the DIP code
     * @param value the DIP code to set
     */
    public void setDip(String value)
    {
        _dip = value;
    }

    /**
     * Get the VDI of the Program
     * @return the VDI of the Program
     */
    public String getVdi()
    {
        return _vdi;
    }

    /**
     * Set the VDI code
     * @param value the VDI code to set
     */
    public void setVdi(String value)
    {
        _vdi = value;
    }

    /**
     * Get the title of the Program
     * @return the title of the Program
     */
    public String getTitle()
    {
        return _title;
    }
    
    /**
     * Set the title of the program
     * @param value the title to set
     */
    public void setTitle(String value)
    {
        // Implements the title accessor pair declared by ResultItem; the stored title is the one
        // written as the "title" child in saxResult.
        _title = value;
    }
    
    /**
     * Get the VDI title
     * @return The VDI title
     */
    public String getVdiTitle()
    {
        return _vdiTitle;
    }

    /**
     * Set the VDI title
     * @param title The title
     */
    public void setVdiTitle(String title)
    {
        _vdiTitle = title;
    }
    
    /**
     * Set the level
     * @param level The level
     */
    public void setLevel(String level)
    {
        _level = level;
    }
    
    /**
     * Get the level
     * @return The level
     */
    public String getLevel()
    {
        return _level;
    }
    
    /**
     * Set the type
     * @param type The type
     */
    public void setType(String type)
    {
        _type = type;
    }
    
    /**
     * Get the type
     * @return The type
     */
    public String getType()
    {
        return _type;
    }

    /**
     * Set the code NDI
     * @param codNdi The code
     */
    public void setCodNdi (String codNdi)
    {
        _codNdi= codNdi;
    }
    
    /**
     * Get the code NDI
     * @return The code NDI
     */
    public String getCodNdi()
    {
        return _codNdi;
    }

    /**
     * Set the code car VDI
     * @param codCarVdi The code car VDI
     */
    public void setCodCarVdi(String codCarVdi)
    {
        _codCarVdi = codCarVdi;
    }
    
    /**
     * Get the code car VDI
     * @return the code car VDI
     */
    public String getCodCarVdi()
    {
        return _codCarVdi;
    }

    /**
     * Set the code CUR
     * @param codCur the cod CUR
     */
    public void setCodCur(String codCur)
    {
        _codCur = codCur;
    }
    
    /**
     * Get the code CUR
     * @return the code CUR
     */
    public String getCodCur()
    {
        return _codCur;
    }

    /**
     * Set the code discipline
     * @param codDiscipline The code discipline
     */
    public void setCodDiscipline(String codDiscipline)
    {
        _codDiscipline = codDiscipline;
    }
    
    /**
     * Get the discipline code
     * @return The discipline code
     */
    public String getCodDiscipline()
    {
        return _codDiscipline;
    }
    
    /**
     * Set the domain
     * @param domain The domain
     */
    public void setDomain(String domain)
    {
        _domain = domain;
    }
    
    /**
     * Get the domain
     * @return The domain
     */
    public String getDomain()
    {
        return _domain;
    }

    /**
     * Set the mention
     * @param mention The mention
     */
    public void setMention(String mention)
    {
        _mention = mention;
    }
    
    /**
     * Get the mention
     * @return The mention
     */
    public String getMention()
    {
        return _mention;
    }
    
    /**
     * Set the speciality
     * @param spec The speciality
     */
    public void setSpeciality(String spec)
    {
        _speciality = spec;
    }
    
    /**
     * Get the speciality
     * @return The speciality
     */
    public String getSpeciality()
    {
        return _speciality;
    }

    /**
     * Set the duration
     * @param duration The duration
     */
    public void setDuration(String duration)
    {
        _duration = duration;
    }
    
    /**
     * Get the duration
     * @return The duration
     */
    public String getDuration()
    {
        return _duration;
    }

    /**
     * Set the credits number
     * @param credits The credits number
     */
    public void setCredits(String credits)
    {
        // The credits value is stored as given; no conversion or range check happens here.
        _credits = credits;
    }
    
    /**
     * Get the credit
     * @return The credits number
     */
    public String getCredits()
    {
        return _credits;
    }

    /**
     * Set the domain code
     * @param codDomain The domain code
     */
    public void setCodDomain(String codDomain)
    {
        _codDomain = codDomain;
    }
    
    /**
     * Get the domain code
     * @return The domain code
     */
    public String getCodDomain()
    {
        return _codDomain;
    }
}
