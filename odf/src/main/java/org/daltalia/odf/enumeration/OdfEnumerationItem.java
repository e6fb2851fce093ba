/*
 * An item of an ODF enumeration: a code, a label and sub-items.
 */
package org.daltalia.odf.enumeration;

import java.util.LinkedHashMap;
import java.util.Map;

import org.daltalia.runtime.util.I18nizableText;

/**
 * An item of an ODF enumeration.
 */
public class OdfEnumerationItem
{
    private final String _code;
    private final I18nizableText _label;
    private final Map<String, OdfEnumerationItem> _children = new LinkedHashMap<>();

    /**
     * Create an item.
     * @param code the code
     * @param label the label
     */
    public OdfEnumerationItem(String code, I18nizableText label)
    {
        _code = code;
        _label = label;
    }

    /**
     * Get the code of the item.
     * @return the code
     */
    public String getCode()
    {
        return _code;
    }

    /**
     * Get the label of the item.
     * @return the label
     */
    public I18nizableText getLabel()
    {
        return _label;
    }

    /**
     * Get the sub-items.
     * @return the sub-items by code, in their order
     */
    public Map<String, OdfEnumerationItem> getChildren()
    {
        return _children;
    }
}
