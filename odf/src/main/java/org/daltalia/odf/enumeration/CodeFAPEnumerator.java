/*
 * Lists the CODE_FAP entries through OdfEnumerationHelper; loading, lookup and the blank entry
 * come from AbstractODFEnumerator.
 */
package org.daltalia.odf.enumeration;

/**
 * Enumerator for FAP codes
 */
@Deprecated
public class CodeFAPEnumerator extends AbstractODFEnumerator
{
    /**
     * Get the enumeration name used by the {@link OdfEnumerationHelper}
     * @return the enumeration name
     */
    @Override
    protected String getEnumerationName()
    {
        return OdfEnumerationConstant.CODE_FAP;
    }
}
