/*
 * Offers the enumerated metadata of the program content type as choices. getEntries maps each
 * metadata path to its label, and getEntry looks a path up in that map. The content type extension
 * point is obtained in service, which must run first.
 */
package org.daltalia.odf.enumeration;

import java.util.LinkedHashMap;
import java.util.Map;

import org.daltalia.cms.contenttype.ContentType;
import org.daltalia.cms.contenttype.ContentTypeExtensionPoint;
import org.daltalia.cms.contenttype.MetadataDefinition;
import org.daltalia.odf.contenttype.ODFContentType;
import org.daltalia.runtime.util.I18nizableText;
import org.daltalia.runtime.util.parameter.Enumerator;
import org.apache.avalon.framework.logger.AbstractLogEnabled;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;

/**
 * Enumerator which enumerate all metadata configured as enumerator type.
 */
public class EnumeratedMetadataEnumerator extends AbstractLogEnabled implements Enumerator, Serviceable
{
    /** The content type extension point */
    protected ContentTypeExtensionPoint _cTypeEP;

    @Override
    public void service(ServiceManager serviceManager) throws ServiceException
    {
        _cTypeEP = (ContentTypeExtensionPoint) serviceManager.lookup(ContentTypeExtensionPoint.ROLE);
    }

    @Override
    public Map<Object, I18nizableText> getEntries() throws Exception
    {
        ContentType programCType = _cTypeEP.getExtension("org.daltalia.plugins.odf.Content.program");
        // A LinkedHashMap keeps entries in the order the keys of getEnumeratedMetadatas are
        // iterated.
        Map<Object, I18nizableText> entries = new LinkedHashMap<>();
        // instanceof is also false for null, so a missing or non-ODF program type yields an empty
        // map rather than an error.
        if (programCType instanceof ODFContentType)
        {
            Map<String, MetadataDefinition> enumeratedMetadatas = ((ODFContentType) programCType).getEnumeratedMetadatas();
            for (String path : enumeratedMetadatas.keySet())
            {
                MetadataDefinition metadataDefinition = enumeratedMetadatas.get(path);
                entries.put(path, metadataDefinition.getLabel());
            }
        }

        return entries;
    }

    public I18nizableText getEntry(String value) throws Exception
    {
        // Rebuilds the whole map on every call; an unknown path gives null.
        return getEntries().get(value);
    }

}
