/*
 * Stand-in of the host platform: resolves the URIs of sources. "context://PATH" names the
 * resource PATH of the host's class path, where the plug-ins ship their files (WEB-INF/...); any
 * other URI is a file or URL.
 */
package org.daltalia.runtime.source;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.avalon.framework.component.Component;
import org.apache.excalibur.source.Source;
import org.apache.excalibur.source.SourceResolver;
import org.apache.excalibur.source.impl.FileSource;
import org.apache.excalibur.source.impl.ResourceSource;

/**
 * Resolves the URIs of sources.
 */
public class ContextSourceResolver implements SourceResolver, Component
{
    private static final String CONTEXT = "context://";

    @Override
    public Source resolveURI(String location) throws IOException
    {
        return resolveURI(location, null, null);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Source resolveURI(String location, String base, Map parameters) throws IOException
    {
        return location.startsWith(CONTEXT) ? new ResourceSource("resource://" + location.substring(CONTEXT.length())) : new FileSource("file", new File(location));
    }

    @Override
    public void release(Source source)
    {
        // Nothing is held
    }
}
