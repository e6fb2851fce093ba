/*
 * Wraps named SQL-map statements against the Apogee data source in typed lookups for programs,
 * steps, org units, containers, courses and course lists. Every method gets the SQL map client for
 * the pool "odf.apogee.datasource.jdbc.pool" and runs one statement with the given parameter map
 * or code. It rethrows any SQLException as a DataAccessException whose message names the keys used
 * for the lookup. Because no method declares that exception, it must be unchecked. Step and course
 * lookups first add the configured administrative year under "year", and getAddElements passes its
 * CLOB columns through transformClobToString.
 */
package org.daltalia.odf.apogee.daos;

import com.google.common.base.CharMatcher;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.daltalia.odf.apogee.course.CourseListResultItem;
import org.daltalia.odf.apogee.course.CourseResultItem;
import org.daltalia.odf.apogee.orgunit.OrgUnitResultItem;
import org.daltalia.odf.apogee.program.ContainerResultItem;
import org.daltalia.odf.apogee.program.ProgramResultItem;
import org.daltalia.odf.apogee.program.SubProgramResultItem;
import org.daltalia.odf.synchronization.ResultItem;
import org.daltalia.runtime.config.Config;
import org.daltalia.runtime.plugins.core.sqlmap.dao.AbstractDAO;
import org.daltalia.runtime.plugins.core.sqlmap.dao.DataAccessException;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.thread.ThreadSafe;
import org.apache.commons.io.IOUtils;

/**
 * Default implementation for data access to the Apogee database
 */
public class DefaultApogeeDAO extends AbstractDAO implements ThreadSafe, Component
{
    /** Avalon Role */
    public static final String ROLE = DefaultApogeeDAO.class.getName();
    
    /**
     * Runs "Programs.searchPrograms" with the caller's criteria and returns every row the
     * statement maps; the wildcard element type leaves the concrete row class to the statement.
     */
    public List<? extends ResultItem> searchProgramList(Map<String, String> params)
    {
        try
        {
            return _getSqlMapClient("odf.apogee.datasource.jdbc.pool").queryForList("Programs.searchPrograms", params);
        }
        catch (SQLException e)
        {
            throw new DataAccessException("Unable to get the valids programs list ", e);
        }
    }
    
    public ProgramResultItem getProgram(Map<String, String> params)
    {
        try
        {
            // The cast requires the statement to map its single row to ProgramResultItem,
            // otherwise a ClassCastException is thrown instead of a DataAccessException.
            return (ProgramResultItem) _getSqlMapClient("odf.apogee.datasource.jdbc.pool").queryForObject("Programs.getProgram", params);
        }
        catch (SQLException e)
        {
            throw new DataAccessException("Unable to get the program with codes DIP : " + params.get("dip") + ", VDI :" + params.get("vdi"), e);
        }
    }
    
    /**
     * The raw Map accepts any parameter map; this method itself reads only "dip" and "vdi", and
     * only to build the error message.
     */
    @SuppressWarnings("rawtypes")
    public List<Integer> getEducationModality(Map params)
    {
        try
        {
            return _getSqlMapClient("odf.apogee.datasource.jdbc.pool").queryForList("Programs.getEducationModality", params);            
        }
        catch (SQLException e)
        {
            throw new DataAccessException("Unable to get education modality from DIP : " + params.get("dip") + ", VDI: " + params.get("vdi"), e);
        }
    }
    
    @SuppressWarnings("rawtypes")
    public Map<String, Object> getAddElements(Map params)
    {
        try
        {
            // Expects one row as a column-name to value map; the unchecked cast assumes the
            // statement returns a Map.
            Map<String, Object> results = (Map<String, Object>) _getSqlMapClient("odf.apogee.datasource.jdbc.pool").queryForObject("Programs.getAddElements", params);            
            Map<String, Object> addElements = null;
            // When no row matches, the method returns null rather than an empty map.
            if (results != null)
            {
               addElements = transformClobToString(results);
            }
            return addElements;
        }
        catch (SQLException e)
        {
            throw new DataAccessException("Unable to get education add elements from DIP : " + params.get("dip") + ", VDI: " + params.get("vdi"), e);
        }
        catch (IOException e)
        {
            // Reading a CLOB's character stream can raise IOException; it is reported with the
            // same message as a SQL failure.
            throw new DataAccessException("Unable to get education add elements from DIP : " + params.get("dip") + ", VDI: " + params.get("vdi"), e);
        }
    }
    
    public List<OrgUnitResultItem> getProgramOrgUnits(Map<String, String> params)
    {
        try
        {
            return _getSqlMapClient("odf.apogee.datasource.jdbc.pool").queryForList("OrgUnits.getProgramOrgUnits", params);
        }
        catch (SQLException e)
        {
            throw new DataAccessException("Unable to get the orgunits list from DIP : " + params.get("dip") + ", VDI: " + params.get("vdi"), e);
        }
    }
    
    public List<OrgUnitResultItem> getProgramAssociatedOrgUnits(Map<String, String> params)
    {
        try
        {
            // Same "dip"/"vdi" parameters as getProgramOrgUnits, but runs the associated-units
            // statement instead.
            return _getSqlMapClient("odf.apogee.datasource.jdbc.pool").queryForList("OrgUnits.getAssociatedEducationUnits", params);
        }
        catch (SQLException e)
        {
            throw new DataAccessException("Unable to get the associated orgunits list from DIP : " + params.get("dip") + ", VDI: " + params.get("vdi"), e);
        }
    }
    
    public List<? extends ResultItem> searchOrgUnits(Map<String, String> params)
    {
        try
        {
            return _getSqlMapClient("odf.apogee.datasource.jdbc.pool").queryForList("OrgUnits.searchOrgUnits", params);
        }
        catch (SQLException e)
        {
            throw new DataAccessException("Unable to get the valids orgunits list ", e);
        }
    }
    
    public OrgUnitResultItem getRootOrgUnit(String code)
    {
        try
        {
            // Takes a bare code instead of a map, so the statement receives the String itself as
            // its parameter.
            return (OrgUnitResultItem) _getSqlMapClient("odf.apogee.datasource.jdbc.pool").queryForObject("OrgUnits.getRootOrgUnit", code);
        }
        catch (SQLException e)
        {
            throw new DataAccessException("Unable to get the root orgunit with code ETB : " + code, e);
        }
    }
    
    public OrgUnitResultItem getOrgUnit(String code)
    {
        try
        {
            return (OrgUnitResultItem) _getSqlMapClient("odf.apogee.datasource.jdbc.pool").queryForObject("OrgUnits.getOrgUnitByCode", code);
        }
        catch (SQLException e)
        {
            throw new DataAccessException("Unable to get the orgunit with code CMP : " + code, e);
        }
    }
    
    public List<? extends ResultItem> searchContainers(Map<String, String> params)
    {
        try
        {
            return _getSqlMapClient("odf.apogee.datasource.jdbc.pool").queryForList("EducationalElements.searchEducationalElementsContainers", params);
        }
        catch (SQLException e)
        {
            throw new DataAccessException("Unable to get the valids containers list ", e);
        }
    }
    
    public ContainerResultItem getContainer(Map<String, String> params)
    {
        try
        {
            // Looks up one container by the entries in params; the error message reports only
            // "elpCode".
            return (ContainerResultItem) _getSqlMapClient("odf.apogee.datasource.jdbc.pool").queryForObject("EducationalElements.getContainer", params);
        }
        catch (SQLException e)
        {
            throw new DataAccessException("Unable to get the Container with code :" + params.get("elpCode"), e);
        }
    }
    
    public List<? extends ResultItem> searchStepSubPrograms(Map<String, String> params)
    {
        // Reads the administrative year from the global configuration on every call, so a changed
        // setting applies to the next search.
        String administrativeYear = Config.getInstance().getValueAsString("odf.apogee.administrative.year");
        // Writes into the caller's own map, so the map passed in still holds the "year" entry
        // after the call.
        params.put("year", administrativeYear);
        try
        {
            return _getSqlMapClient("odf.apogee.datasource.jdbc.pool").queryForList("Programs.searchSteps", params);
        }
        catch (SQLException e)
        {
            throw new DataAccessException("Unable to get the valids subprograms list ", e);
        }
    }
    
    public List<? extends SubProgramResultItem> getProgramSteps(Map<String, String> params)
    {
        String administrativeYear = Config.getInstance().getValueAsString("odf.apogee.administrative.year");
        // Copies the parameters so that, unlike searchStepSubPrograms and getCourse, the caller's
        // map gains no "year" entry.
        Map<String, String> stepParams = new HashMap<String, String>(params);
        stepParams.put("year", administrativeYear);
        try
        {
            return _getSqlMapClient("odf.apogee.datasource.jdbc.pool").queryForList("Programs.getSteps", stepParams);
        }
        catch (SQLException e)
        {
            throw new DataAccessException("Unable to get the valid steps for a program ", e);
        }
    }
    
    public SubProgramResultItem getStepSubProgram(Map<String, String> params)
    {
        try
        {
            return (SubProgramResultItem) _getSqlMapClient("odf.apogee.datasource.jdbc.pool").queryForObject("Programs.getStep", params);
        }
        catch (SQLException e)
        {
            throw new DataAccessException("Unable to get the subprogram with code " + params.get("etp") + "-" + params.get("vet"), e);
        }
    }
    
    public List<ElpResultItem> getStepChildren(Map<String, String> params)
    {
        try
        {
            // Rows are mapped to ElpResultItem, giving the element code, NEL code and title of
            // each child of the step named by "etp" and "vet".
            return _getSqlMapClient("odf.apogee.datasource.jdbc.pool").queryForList("Programs.getStepElements", params);
        }
        catch (SQLException e)
        {
            throw new DataAccessException("Unable to get children of the step with code " + params.get("etp") + "-" + params.get("vet"), e);
        }
    }
    
    public List<? extends ResultItem> searchCourses(Map<String, String> params)
    {
        try
        {
            return _getSqlMapClient("odf.apogee.datasource.jdbc.pool").queryForList("EducationalElements.searchEducationalElements", params);
        }
        catch (SQLException e)
        {
            throw new DataAccessException("Unable to get the valids course list ", e);
        }
    }
    
    public CourseResultItem getCourse(Map<String, String> params)
    {
        String administrativeYear = Config.getInstance().getValueAsString("odf.apogee.administrative.year");
        // Like searchStepSubPrograms, this adds "year" to the caller's map in place before looking
        // the element up.
        params.put("year", administrativeYear);
        try
        {
            return (CourseResultItem) _getSqlMapClient("odf.apogee.datasource.jdbc.pool").queryForObject("EducationalElements.getEducationalElement", params);
        }
        catch (SQLException e)
        {
            throw new DataAccessException("Unable to get the EducationalElement with code :" + params.get("elpCode"), e);
        }
    }
    
    /**
     * Despite its name, this returns the list of strings that "EducationalElements.hasChildren"
     * yields for the code, not a boolean.
     */
    public List<String> hasChildren(String elpCode)
    {
        try
        {
            return _getSqlMapClient("odf.apogee.datasource.jdbc.pool").queryForList("EducationalElements.hasChildren", elpCode);
        }
        catch (SQLException e)
        {
            throw new DataAccessException("Unable to know if element with code :" + elpCode + "has children or not ", e);
        }
    }
    
    public List<? extends CourseListResultItem> searchCourseLists(Map<String, String> params)
    {
        try
        {
            return _getSqlMapClient("odf.apogee.datasource.jdbc.pool").queryForList("EducationalElements.searchCourseLists", params);
        }
        catch (SQLException e)
        {
            throw new DataAccessException("Unable to get the course lists", e);
        }
    }
    
    public CourseListResultItem getCourseList(Map<String, String> params)
    {
        try
        {
            return (CourseListResultItem) _getSqlMapClient("odf.apogee.datasource.jdbc.pool").queryForObject("EducationalElements.getCourseList", params);
        }
        catch (SQLException e)
        {
            throw new DataAccessException("Unable to get the course list with code :" + params.get("lseCode"), e);
        }
    }
    
    public List<String> getCourseListChildren(String lseCode)
    {
        try
        {
            // Returns the strings the statement yields for one course-list code, passed directly
            // as the statement parameter.
            return _getSqlMapClient("odf.apogee.datasource.jdbc.pool").queryForList("EducationalElements.getCourseListChildren", lseCode);
        }
        catch (SQLException e)
        {
            throw new DataAccessException("Unable to get the children from the list with code :" + lseCode, e);
        }
    }
    
    @SuppressWarnings("unchecked")
    protected Map<String, Object> transformClobToString(Map<String, Object> values) throws IOException, SQLException
    {
        Map<String, Object> transformedValues = new HashMap<String, Object>();
        for (String name : values.keySet())
        {
            Object value = values.get(name);
            if (value instanceof Clob)
            {
                Clob clob = (Clob) value;
                // IOUtils.toString drains the whole character stream, so the full CLOB content is
                // held in memory as one String.
                String strValue;
                try (Reader reader = clob.getCharacterStream())
                {
                    strValue = IOUtils.toString(reader);
                }
                String escapedStr = CharMatcher.JAVA_ISO_CONTROL.and(CharMatcher.anyOf("\r\n\t").negate()).removeFrom(strValue);
                transformedValues.put(name, escapedStr);
                
                // The string is already stored, so a failing free() loses no data and its
                // exception is swallowed.
                try
                {
                    clob.free(); // free immediately the Clob if possible
                }
                catch (SQLException e)
                {
                    // Optional free() not supported 
                }
            }
            else if (value != null)
            {
                // The cast requires every non-CLOB, non-null column in the row to be a String,
                // otherwise a ClassCastException reaches the caller.
                String escapedStr = CharMatcher.JAVA_ISO_CONTROL.and(CharMatcher.anyOf("\r\n\t").negate()).removeFrom((String) value);
                transformedValues.put(name, escapedStr);
            }
        }
        return transformedValues;
    }
}
