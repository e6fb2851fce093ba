package org.daltalia.odf.ose.export;

/**
 * Interface for ODF OSE Export plugin.
 */
public interface OdfOseConstants
{
    /** The name of the attribute that marks an item as excluded from the OSE export */
    public static final String NO_OSE_EXPORT_ATTRIBUTE_NAME = "noOseExport";
}
