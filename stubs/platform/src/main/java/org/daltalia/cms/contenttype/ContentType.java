/*
 * Stand-in of the host platform: a content type, as a plug-in declares it.
 */
package org.daltalia.cms.contenttype;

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

    /**
     * Read the declaration of the type: &lt;content-type id="" class="" node-type=""/&gt;.
     * @param configuration the declaration
     * @throws ConfigurationException if it is wrong
     */
    public void configure(Configuration configuration) throws ConfigurationException
    {
        _id = configuration.getAttribute("id");
        _nodeType = configuration.getAttribute("node-type", "daltalia:content");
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
