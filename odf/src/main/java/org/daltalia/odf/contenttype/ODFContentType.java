/*
 * A content type of the ODF plug-in: it tells which of its metadata take their values from an
 * enumerator.
 */
package org.daltalia.odf.contenttype;

import java.util.LinkedHashMap;
import java.util.Map;

import org.daltalia.cms.contenttype.ContentType;
import org.daltalia.cms.contenttype.MetadataDefinition;

/**
 * An ODF content type.
 */
public class ODFContentType extends ContentType
{
    /**
     * Get the metadata whose values come from an enumerator.
     * @return their definitions by path, in the order of declaration
     */
    public Map<String, MetadataDefinition> getEnumeratedMetadatas()
    {
        Map<String, MetadataDefinition> enumerated = new LinkedHashMap<>();
        getMetadataDefinitions().forEach((path, definition) -> {
            if (definition.getEnumerator() != null)
            {
                enumerated.put(path, definition);
            }
        });
        return enumerated;
    }
}
