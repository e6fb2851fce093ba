/*
 * Loads five Apogee-to-CDM code mapping tables from XML files and answers lookups against them.
 * The Avalon lifecycle calls service, then configure, then initialize: service supplies the source
 * resolver, configure reads the file names, and initialize resolves each file and fills its map.
 * Each file is read for child elements named after a ConversionCodes value, mapping the "code"
 * attribute to the element text. The maps are filled only in initialize and afterwards only read
 * by getCdmCode.
 */
package org.daltalia.odf.apogee.daos;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.avalon.framework.logger.AbstractLogEnabled;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.avalon.framework.thread.ThreadSafe;
import org.apache.commons.io.IOUtils;
import org.apache.excalibur.source.Source;
import org.apache.excalibur.source.SourceResolver;
import org.xml.sax.SAXException;

/**
 * Helper class for the conversion between apogee codes and Daltalia codes (coming from CDM)
 */
public class CodeConversionHelper extends AbstractLogEnabled implements Initializable, Configurable, ThreadSafe, Serviceable, Component
{
    
    /** Avalon Role */
    public static final String ROLE = CodeConversionHelper.class.getName();

    /** Source resolver */
    private SourceResolver _srcResolver;
    
    private String _teachingTermsFilePath;
    private String _levelsFilePath;
    private String _educationTypesFilePath;
    private String _degreesFilePath;
    private String _disciplinesFilePath;
    
    /**
     * Each map holds Apogee code to CDM code for one ConversionCodes type.
     */
    private HashMap<String, String> _degreeMap;
    private HashMap<String, String> _disciplinesMap;
    private HashMap<String, String> _teachingTermsMap;
    private HashMap<String, String> _educationTypesMap;
    private HashMap<String, String> _levelsMap;
    
    /**
     * Conversion codes enumeration for each type of conversion we need
     */
    public enum ConversionCodes
    {
        /** Degree code as in configuration file */
        DEGREE ("degree"), 
        /** Discipline code as in configuration file */
        DISCIPLINE ("discipline"), 
        /** Education type code as in configuration file */
        EDUCATION_TYPE ("educationType"), 
        /** Level code as in configuration file */
        LEVEL ("level"), 
        /** Teaching term code as in configuration file */
        TEACHING_TERM ("teachingTerm");
        
        /**
         * Name of the child elements read from the matching configuration file.
         */
        private final String _value;
         
        private ConversionCodes(String value) {
            _value = value;
        }
     
        /** 
         * Getter 
         * @return The value of the enumeration 
         */
        public String getValue() 
        {
            return _value;
        }
    }
    
    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _srcResolver = (SourceResolver) manager.lookup(SourceResolver.ROLE);
    }
    
    @Override
    public void configure(Configuration configuration) throws ConfigurationException
    {
        // getValue("") turns a missing configuration element into an empty file name rather than
        // an exception.
        _degreesFilePath = configuration.getChild("degrees").getValue("");
        _disciplinesFilePath = configuration.getChild("disciplines").getValue("");
        _educationTypesFilePath = configuration.getChild("educationTypes").getValue("");
        _levelsFilePath = configuration.getChild("levels").getValue("");
        _teachingTermsFilePath = configuration.getChild("teachingTerms").getValue("");
    }
    
    /**
     * Each map is created before its file is read, so a missing or unreadable file leaves an empty
     * map rather than null, and getCdmCode then returns null for every code of that type.
     */
    @Override
    public void initialize() throws Exception
    {
        
        // Degrees
        _degreeMap = new HashMap<>();
        extractValues(_degreesFilePath, _degreeMap, ConversionCodes.DEGREE.getValue());
        
        // Disciplines
        _disciplinesMap = new HashMap<>();
        extractValues(_disciplinesFilePath, _disciplinesMap, ConversionCodes.DISCIPLINE.getValue());
        
        // Educations types
        _educationTypesMap = new HashMap<>();
        extractValues(_educationTypesFilePath, _educationTypesMap, ConversionCodes.EDUCATION_TYPE.getValue());
        
        // Levels
        _levelsMap = new HashMap<>();
        extractValues(_levelsFilePath, _levelsMap, ConversionCodes.LEVEL.getValue());
        
        // teaching_terms
        _teachingTermsMap = new HashMap<>();
        extractValues(_teachingTermsFilePath, _teachingTermsMap, ConversionCodes.TEACHING_TERM.getValue());
    }

    
    
    /**
     * A file that does not exist adds nothing and logs nothing. When two entries share a code, the
     * later one overwrites the earlier; an element with no text maps its code to an empty string.
     */
    private void extractValues(String filePath, Map<String, String> resultMap, String nodeName) throws FileNotFoundException, SAXException, IOException
    {
        Source source = null;
        InputStream is = null;
        
        try
        {
            // Retrieve the configuration file
            source = _srcResolver.resolveURI("context://WEB-INF/param/odf/apogee/" + filePath);
            
            if (source.exists())
            {
                is = source.getInputStream();
                
                Configuration configuration = new DefaultConfigurationBuilder().build(is);
                for (Configuration conf : configuration.getChildren(nodeName))
                {
                    // getAttribute throws ConfigurationException when "code" is absent; the loop
                    // then stops, but entries already put into the map stay.
                    String codeId = conf.getAttribute("code");
                    String value = conf.getValue("");
                    resultMap.put(codeId, value);
                }
            }
        }
        catch (IOException e)
        {
            // FileNotFoundException is an IOException, so every read or parse failure ends here or
            // in the following handlers: it is logged and swallowed, and initialize carries on
            // with the next file.
            getLogger().error("Unable to read the content types configuration file", e);
            return;
        }
        catch (ConfigurationException e)
        {
            getLogger().error("Unable to parse the content types configuration file", e);
            return;
        }
        catch (SAXException e)
        {
            getLogger().error("Unable parse the content types configuration file", e);
            return;
        }
        finally
        {
            // The finally block also runs after the early returns in the catch blocks, so the
            // stream is closed and the source released on every path; closeQuietly accepts the
            // null stream left when the source does not exist.
            IOUtils.closeQuietly(is);
            _srcResolver.release(source);
            
        }
    }

    
    /**
     * Get the Daltalia CDM code for the specified Apogee code and type of code
     * @param type The type of code to convert (degree, discipline...)
     * @param code The apogee code to convert
     * @return The CDM code if matching ; null otherwise
     */
    public String getCdmCode(ConversionCodes type, String code)
    {
        
        // Picks the map matching the type and returns its value for the code, or null when the
        // code is absent. A null type matches no branch and also yields null.
        if (type == ConversionCodes.DEGREE)
        {
            return _degreeMap.get(code);
        }
        else if (type == ConversionCodes.EDUCATION_TYPE)
        {
            return _educationTypesMap.get(code);
        }
        else if (type == ConversionCodes.LEVEL)
        {
            return _levelsMap.get(code);
        }
        else if (type == ConversionCodes.TEACHING_TERM)
        {
            return _teachingTermsMap.get(code);
        }
        else if (type == ConversionCodes.DISCIPLINE)
        {
            return _disciplinesMap.get(code);
        }
        return null;
        
    }
    
}
