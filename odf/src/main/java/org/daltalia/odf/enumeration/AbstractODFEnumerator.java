/*
 * Base for enumerators whose entries come from OdfEnumerationHelper. Subclasses only name the
 * enumeration and may switch to sub-items. configure reads an optional all-option setting that
 * getEntries uses to add a blank entry. service and configure must both run before getEntries.
 */
package org.daltalia.odf.enumeration;

import java.util.Map;

import org.daltalia.runtime.util.I18nizableText;
import org.daltalia.runtime.util.parameter.Enumerator;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;

/**
 * ODF Enumerator implementation using the {@link OdfEnumerationHelper}.
 */
public abstract class AbstractODFEnumerator implements Enumerator, Serviceable, Configurable
{

    protected OdfEnumerationHelper _enumerationHelper;

    /**
     * Holds "blank" when the blank entry is wanted. Any other text, or the empty value used when
     * no all-option is found, adds nothing.
     */
    protected String _allOption;

    public void service(ServiceManager manager) throws ServiceException
    {
        _enumerationHelper = (OdfEnumerationHelper) manager.lookup(OdfEnumerationHelper.ROLE);
    }

    public void configure(Configuration configuration) throws ConfigurationException
    {
        Configuration rootConf = null;
        // The setting may sit under enumeration/custom-enumerator or directly under the given
        // configuration. The nested form is used whenever an enumeration child exists.
        if (configuration.getChild("enumeration", false) != null)
        {
            rootConf = configuration.getChild("enumeration").getChild("custom-enumerator");
        }
        else
        {
            rootConf = configuration;
        }

        Configuration allOptConf = rootConf.getChild("all-option", false);

        if (allOptConf == null)
        {
            allOptConf = configuration.getChild("enumeration").getChild("custom-enumerator").getChild("all-option", false);
        }

        // getValue("blank") makes an empty <all-option/> count as "blank", which turns the entry
        // on; <all-option>none</all-option> turns it off.
        _allOption = allOptConf != null ? allOptConf.getValue("blank") : "";
    }

    @Override
    public Map<Object, I18nizableText> getEntries() throws Exception
    {
        Map<Object, I18nizableText> entries;
        if (useSubitems())
        {
            entries = _enumerationHelper.getSubitemsLabel(getEnumerationName());
        }
        else
        {
            entries = _enumerationHelper.getItemsLabel(getEnumerationName());
        }

        // The extra entry goes under the empty-string key, labelled from the plugin.cms catalogue.
        if (_allOption.equals("blank"))
        {
            entries.put("", new I18nizableText("plugin.cms", "WIDGET_COMBOBOX_ALL_OPTIONS"));
        }

        return entries;
    }

    /**
     * Always looks up the top-level item label, whatever useSubitems returns.
     */
    public I18nizableText getEntry(String value) throws Exception
    {
        return _enumerationHelper.getItemLabel(getEnumerationName(), value);
    }

    /**
     * Get the enumeration name used by the {@link OdfEnumerationHelper}
     * @return the enumeration name
     */
    protected abstract String getEnumerationName();

    /**
     * Should the enumeration choose to consider or not sub items.
     * By default, no subitems are used.
     * @return true if code is composed with code.code and uses only second value
     */
    protected boolean useSubitems()
    {
        return false;
    }
}
