/*
 * Stand-in of the host platform: the metadata of a content. A metadata "name" is the node property "daltalia:name"; a
 * composite metadata is a child node, so that a path "a/b" names the property "daltalia:b" of the
 * child node "daltalia:a". Changes are kept in the session until the content is saved.
 */
package org.daltalia.plugins.repository.metadata;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.daltalia.plugins.repository.DaltaliaRepositoryException;

/**
 * The metadata of a content, to read and to change.
 */
public class ModifiableCompositeMetadata
{
    private static final String PREFIX = "daltalia:";

    private final Node _node;

    /**
     * Wrap the node of a content.
     * @param node the node
     */
    public ModifiableCompositeMetadata(Node node)
    {
        _node = node;
    }

    /**
     * Tell whether a metadata is set.
     * @param name the metadata's path
     * @return true if it is set
     */
    public boolean hasMetadata(String name)
    {
        return _getProperty(name) != null;
    }

    /**
     * Get a metadata as a string (the first value of a multiple one).
     * @param name the metadata's path
     * @param defaultValue what to give when it is not set
     * @return its value
     */
    public String getString(String name, String defaultValue)
    {
        String[] values = getStringArray(name, null);
        return values != null && values.length > 0 ? values[0] : defaultValue;
    }

    /**
     * Get a metadata as a string.
     * @param name the metadata's path
     * @return its value, or null when it is not set
     */
    public String getString(String name)
    {
        return getString(name, null);
    }

    /**
     * Get a metadata as strings.
     * @param name the metadata's path
     * @param defaultValue what to give when it is not set
     * @return its values
     */
    public String[] getStringArray(String name, String[] defaultValue)
    {
        try
        {
            Property property = _getProperty(name);
            if (property == null)
            {
                return defaultValue;
            }
            Value[] values = property.isMultiple() ? property.getValues() : new Value[] {property.getValue()};
            String[] strings = new String[values.length];
            for (int i = 0; i < values.length; i++)
            {
                strings[i] = values[i].getString();
            }
            return strings;
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException(e);
        }
    }

    /**
     * Get a metadata as a boolean.
     * @param name the metadata's path
     * @param defaultValue what to give when it is not set
     * @return its value
     */
    public boolean getBoolean(String name, boolean defaultValue)
    {
        String value = getString(name, null);
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    /**
     * Set a metadata.
     * @param name the metadata's path
     * @param value its value
     */
    public void setMetadata(String name, String value)
    {
        _set(name, value);
    }

    /**
     * Set a multiple metadata.
     * @param name the metadata's path
     * @param values its values
     */
    public void setMetadata(String name, String[] values)
    {
        _set(name, values);
    }

    private void _set(String name, Object value)
    {
        try
        {
            Node node = _node;
            String[] path = name.split("/");
            for (int i = 0; i < path.length - 1; i++)
            {
                node = node.hasNode(PREFIX + path[i]) ? node.getNode(PREFIX + path[i]) : node.addNode(PREFIX + path[i], "nt:unstructured");
            }
            String property = PREFIX + path[path.length - 1];
            if (node.hasProperty(property) && node.getProperty(property).isMultiple() != value instanceof String[])
            {
                node.getProperty(property).remove();
            }
            if (value instanceof String[])
            {
                node.setProperty(property, (String[]) value);
            }
            else
            {
                node.setProperty(property, (String) value);
            }
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Unable to set the metadata " + name, e);
        }
    }

    private Property _getProperty(String name)
    {
        try
        {
            String relativePath = PREFIX + name.replace("/", "/" + PREFIX);
            return _node.hasProperty(relativePath) ? _node.getProperty(relativePath) : null;
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException(e);
        }
    }
}
