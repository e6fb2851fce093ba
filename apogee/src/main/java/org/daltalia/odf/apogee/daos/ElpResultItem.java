/*
 * Holds one element row, with its code, NEL code and title, as a plain bean filled through
 * setters; DefaultApogeeDAO.getStepChildren returns lists of it. The ELP_CODE, TYPE and TITLE
 * constants are key strings, and TYPE has no matching field in this class.
 */
package org.daltalia.odf.apogee.daos;

/**
 * Possible results when fetching elements (courses or containers)
 */
public class ElpResultItem 
{
    /** key to retrieve the code from result item */
    public static final String ELP_CODE = "elpCode";
    
    /** key to retrieve the type from result item */
    public static final String TYPE = "type";
    
    /** key to retrieve the title from result item */
    public static final String TITLE = "title";
    
    /** the ELP code */
    private String _elpCode;
    
    /** the NEL code  */
    private String _nelCode;
    
    /** the title */
    private String _title;
    
     /**
     * Get the code 
     * @return the code 
     */
    public String getElpCode()
    {
        // Stays null until setElpCode is called; no default is applied to any field.
        return _elpCode;
    }
    
    /**
     * Set the code 
     * @param code the code
     */
    public void setElpCode(String code)
    {
        _elpCode = code;
    }
    
    /**
    * Get the title
    * @return the title
    */
    public String getTitle()
    {
        return _title;
    }

    /**
     * Set the title 
     * @param value the title
     */
    public void setTitle(String value)
    {
        _title = value;
    }
    
     /**
     * Get the NEL code 
     * @return the NEL code 
     */
    public String getNelCode()
    {
        return _nelCode;
    }
    
    /**
     * Set the NEL code 
     * @param nelCode the NEL code
     */
    public void setNelCode(String nelCode)
    {
        _nelCode = nelCode;
    }
    
}
