/*
 * Lists the PROGRAM_TYPE enumeration through OdfEnumerationHelper; loading, lookup and the blank
 * entry come from AbstractODFEnumerator.
 */
package org.daltalia.odf.enumeration;

/**
 * Enumerator for education types.
 */
@Deprecated
public class EducationTypesEnumerator extends AbstractODFEnumerator
{
    /**
     * Get the enumeration name used by the {@link OdfEnumerationHelper}
     * @return the enumeration name
     */
    @Override
    protected String getEnumerationName()
    {
        return OdfEnumerationConstant.PROGRAM_TYPE;
    }
}
