/*
 * Stand-in of the host platform: a content type, as a plug-in declares it.
 */
package org.daltalia.cms.contenttype;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

/**
 * A content type.
 */
public class ContentType
{
    private String _id;
    private Class<?> _contentClass;
    private String _nodeType;
    private final Set<String> _views = new HashSet<>();
    private final Map<String, MetadataDefinition> _metadata = new LinkedHashMap<>();

    /**
     * Read the declaration of the type: &lt;content-type id="" class="" node-type=""&gt; with its
     * &lt;metadata name=""/&gt; definitions and its &lt;view name=""/&gt; views.
     * @param configuration the declaration
     * @throws ConfigurationException if it is wrong
     */
    public void configure(Configuration configuration) throws ConfigurationException
    {
        _id = configuration.getAttribute("id");
        _nodeType = configuration.getAttribute("node-type", "daltalia:content");
        for (Configuration view : configuration.getChildren("view"))
        {
            _views.add(view.getAttribute("name"));
        }
        for (Configuration metadata : configuration.getChildren("metadata"))
        {
            _metadata.put(metadata.getAttribute("name"), createMetadataDefinition(metadata));
        }
        try
        {
            _contentClass = Class.forName(configuration.getAttribute("class"));
        }
        catch (ClassNotFoundException e)
        {
            throw new ConfigurationException("Unknown class of the content type " + _id, configuration, e);
        }
    }

    /**
     * Create the definition of a metadata.
     * @param configuration its declaration
     * @return the definition
     * @throws ConfigurationException if it is wrong
     */
    protected MetadataDefinition createMetadataDefinition(Configuration configuration) throws ConfigurationException
    {
        return new MetadataDefinition(configuration);
    }

    /**
     * Get the views of the type.
     * @return the names of the views
     */
    public Set<String> getViews()
    {
        return _views;
    }

    /**
     * Get the definition of a metadata.
     * @param name the metadata's name
     * @return the definition, or null when the type declares none
     */
    public MetadataDefinition getMetadataDefinition(String name)
    {
        return _metadata.get(name);
    }

    /**
     * Get the definitions of the metadata.
     * @return the definitions by name, in the order of declaration
     */
    public Map<String, MetadataDefinition> getMetadataDefinitions()
    {
        return _metadata;
    }

    /**
     * Get the id of the type.
     * @return the id
     */
    public String getId()
    {
        return _id;
    }

    /**
     * Get the Java class of the contents of this type.
     * @return the class, with a constructor (Node, DaltaliaObjectResolver)
     */
    public Class<?> getContentClass()
    {
        return _contentClass;
    }

    /**
     * Get the node type of the contents of this type.
     * @return the node type
     */
    public String getNodeType()
    {
        return _nodeType;
    }
}
