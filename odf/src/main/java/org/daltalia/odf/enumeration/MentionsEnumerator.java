/*
 * Resolves a mention code by trying three enumerations in turn (licence, professional licence,
 * then master) and returning the first label found. It offers no list of choices.
 */
package org.daltalia.odf.enumeration;

import java.util.HashMap;
import java.util.Map;

import org.daltalia.runtime.util.I18nizableText;
import org.daltalia.runtime.util.parameter.Enumerator;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;

/**
 * Enumerator for licence, professional licence and master mentions.
 */
public class MentionsEnumerator implements Enumerator, Serviceable
{
    private OdfEnumerationHelper _enumerationHelper;
    
    public void service(ServiceManager manager) throws ServiceException
    {
        _enumerationHelper = (OdfEnumerationHelper) manager.lookup(OdfEnumerationHelper.ROLE);
    }
    
    public I18nizableText getEntry(String value) throws Exception
    {
        // The order matters: a code present in several enumerations gets its licence label first,
        // then the licence pro label, then the master label.
        I18nizableText label = _enumerationHelper.getItemLabel(OdfEnumerationConstant.MENTION_LICENCE, value);
        if (label != null)
        {
            return label;
        }
        
        label = _enumerationHelper.getItemLabel(OdfEnumerationConstant.MENTION_LICENCEPRO, value);
        if (label != null)
        {
            return label;
        }
        
        label = _enumerationHelper.getItemLabel(OdfEnumerationConstant.MENTION_MASTER, value);
        if (label != null)
        {
            return label;
        }
        
        // Reached only when none of the three enumerations knows the value.
        return null;
    }

    @Override
    public Map<Object, I18nizableText> getEntries() throws Exception
    {
        // Always a new empty map, so callers listing entries get nothing; only getEntry returns
        // labels.
        return new HashMap<>();
    }
}
