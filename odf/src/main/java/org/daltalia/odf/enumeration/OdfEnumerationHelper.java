/*
 * The ODF enumerations (degrees, domains, levels, mentions, codes...), read from the data file
 * odf-enumerations.xml beside this class:
 * <enumerations><enumeration name="DEGREE"><item code="" label="">sub-items</item>...</enumeration></enumerations>.
 * The names are those of OdfEnumerationConstant.
 */
package org.daltalia.odf.enumeration;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.daltalia.runtime.util.I18nizableText;

/**
 * The ODF enumerations.
 */
public class OdfEnumerationHelper implements Initializable, Component
{
    /** The Avalon role */
    public static final String ROLE = OdfEnumerationHelper.class.getName();

    private final Map<String, Map<String, OdfEnumerationItem>> _enumerations = new HashMap<>();

    @Override
    public void initialize() throws Exception
    {
        try (InputStream is = getClass().getResourceAsStream("odf-enumerations.xml"))
        {
            for (Configuration enumeration : new DefaultConfigurationBuilder().build(is).getChildren("enumeration"))
            {
                Map<String, OdfEnumerationItem> items = new LinkedHashMap<>();
                _readItems(enumeration, items);
                _enumerations.put(enumeration.getAttribute("name"), items);
            }
        }
    }

    private void _readItems(Configuration parent, Map<String, OdfEnumerationItem> items) throws Exception
    {
        for (Configuration itemConf : parent.getChildren("item"))
        {
            OdfEnumerationItem item = new OdfEnumerationItem(itemConf.getAttribute("code"), new I18nizableText(itemConf.getAttribute("label")));
            _readItems(itemConf, item.getChildren());
            items.put(item.getCode(), item);
        }
    }

    /**
     * Get the items of an enumeration.
     * @param enumerationName the name of the enumeration
     * @return the items by code, empty for an unknown enumeration
     */
    public Map<String, OdfEnumerationItem> getItems(String enumerationName)
    {
        return _enumerations.getOrDefault(enumerationName, Map.of());
    }

    /**
     * Get the labels of the items of an enumeration.
     * @param enumerationName the name of the enumeration
     * @return a new map of the labels by code
     */
    public Map<Object, I18nizableText> getItemsLabel(String enumerationName)
    {
        Map<Object, I18nizableText> labels = new LinkedHashMap<>();
        getItems(enumerationName).values().forEach(item -> labels.put(item.getCode(), item.getLabel()));
        return labels;
    }

    /**
     * Get the labels of the sub-items of an enumeration.
     * @param enumerationName the name of the enumeration
     * @return a new map of the labels by sub-item code
     */
    public Map<Object, I18nizableText> getSubitemsLabel(String enumerationName)
    {
        Map<Object, I18nizableText> labels = new LinkedHashMap<>();
        getItems(enumerationName).values().forEach(item -> item.getChildren().values().forEach(subItem -> labels.put(subItem.getCode(), subItem.getLabel())));
        return labels;
    }

    /**
     * Get the label of an item.
     * @param enumerationName the name of the enumeration
     * @param code the code of the item
     * @return its label, or null when the enumeration has no such item
     */
    public I18nizableText getItemLabel(String enumerationName, String code)
    {
        OdfEnumerationItem item = getItems(enumerationName).get(code);
        return item != null ? item.getLabel() : null;
    }
}
