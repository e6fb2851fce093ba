/*
 * Stand-in of the host platform: the definition of a metadata of a content type.
 */
package org.daltalia.cms.contenttype;

import org.apache.avalon.framework.configuration.Configuration;

/**
 * The definition of a metadata.
 */
public class MetadataDefinition
{
    private final String _type;
    private final boolean _multiple;

    /**
     * Read the declaration &lt;metadata name="" type="string|content" multiple="true|false"/&gt;.
     * @param configuration the declaration
     */
    public MetadataDefinition(Configuration configuration)
    {
        _type = configuration.getAttribute("type", "string");
        _multiple = configuration.getAttributeAsBoolean("multiple", false);
    }

    /**
     * Get the type of the values.
     * @return "string", or "content" for references to contents
     */
    public String getType()
    {
        return _type;
    }

    /**
     * Tell whether the metadata has several values.
     * @return true if it has
     */
    public boolean isMultiple()
    {
        return _multiple;
    }
}
