/*
 * Stand-in of the host platform: the definition of a metadata of a content type.
 */
package org.daltalia.cms.contenttype;

import org.apache.avalon.framework.configuration.Configuration;
import org.daltalia.runtime.util.I18nizableText;

/**
 * The definition of a metadata.
 */
public class MetadataDefinition
{
    private final String _type;
    private final boolean _multiple;
    private final I18nizableText _label;
    private final String _enumerator;

    /**
     * Read the declaration &lt;metadata name="" type="string|content" multiple="true|false"
     * label="" enumerator="role of the enumerator of its values"/&gt;.
     * @param configuration the declaration
     */
    public MetadataDefinition(Configuration configuration)
    {
        _type = configuration.getAttribute("type", "string");
        _multiple = configuration.getAttributeAsBoolean("multiple", false);
        _label = new I18nizableText(configuration.getAttribute("label", configuration.getAttribute("name", "")));
        _enumerator = configuration.getAttribute("enumerator", null);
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

    /**
     * Get the label of the metadata.
     * @return the label
     */
    public I18nizableText getLabel()
    {
        return _label;
    }

    /**
     * Get the enumerator of the values.
     * @return the role of the enumerator, or null when the values are free
     */
    public String getEnumerator()
    {
        return _enumerator;
    }
}
