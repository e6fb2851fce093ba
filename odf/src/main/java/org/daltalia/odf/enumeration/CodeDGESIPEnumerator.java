/*
 * Lists the CODE_DGESIP entries through OdfEnumerationHelper; loading, lookup and the blank entry
 * come from AbstractODFEnumerator.
 */
package org.daltalia.odf.enumeration;

/**
 * Enumerator for DGESIP codes
 */
@Deprecated
public class CodeDGESIPEnumerator extends AbstractODFEnumerator
{
    /**
     * Get the enumeration name used by the {@link OdfEnumerationHelper}
     * @return the enumeration name
     */
    @Override
    protected String getEnumerationName()
    {
        return OdfEnumerationConstant.CODE_DGESIP;
    }
}
