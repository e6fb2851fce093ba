/*
 * Copies the synchronized metadata of an ODF content to its translations: for each metadata its
 * content type declares, the remote value and the synchronization flag.
 */
package org.daltalia.odf.translation;

import java.util.Arrays;

import org.daltalia.odf.contenttype.ODFContentType;
import org.daltalia.plugins.repository.metadata.ModifiableCompositeMetadata;

/**
 * Copies metadata between contents.
 */
public final class ContentCopyHelper
{
    private ContentCopyHelper()
    {
        // Static methods only
    }

    /**
     * Copy the synchronized metadata of a content: the "_remote" and "_sync" values of every
     * metadata the content type declares. Only the values that differ are written.
     * @param source the metadata of the content
     * @param destination the metadata of its translation
     * @param contentType the type of the content
     */
    public static void copySynchronizedMetadatas(ModifiableCompositeMetadata source, ModifiableCompositeMetadata destination, ODFContentType contentType)
    {
        for (String name : contentType.getMetadataDefinitions().keySet())
        {
            for (String suffix : new String[] {"_remote", "_sync"})
            {
                String[] values = source.getStringArray(name + suffix, null);
                if (values != null && !Arrays.equals(values, destination.getStringArray(name + suffix, null)))
                {
                    destination.setMetadata(name + suffix, values);
                }
            }
        }
    }
}
