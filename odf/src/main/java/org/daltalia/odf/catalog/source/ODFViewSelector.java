package org.daltalia.odf.catalog.source;

import java.io.IOException;

import org.apache.excalibur.source.Source;

/**
 * Class for selecting which view to apply on the ODF file.
 */
public interface ODFViewSelector
{
    /** Name of this selector component. */

    public static final String ROLE = ODFViewSelector.class.getName();

    /**
     * builds the actual Source to use
     * @param view The name of the view registered in Daltalia
     * @param uri The actual URI to read
     * @return The Source to use
     * @throws IOException If any error occurs while trying to build the Source
     */
    Source getSource(String view, String uri) throws IOException;
}
