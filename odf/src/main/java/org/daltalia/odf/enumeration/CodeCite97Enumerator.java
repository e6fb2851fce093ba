/*
 * Lists the CODE_CITE97 entries through OdfEnumerationHelper; loading, lookup and the blank entry
 * come from AbstractODFEnumerator.
 */
package org.daltalia.odf.enumeration;

/**
 * Enumerator for CITE'97 ISCED
 */
@Deprecated
public class CodeCite97Enumerator extends AbstractODFEnumerator
{
    /**
     * Get the enumeration name used by the {@link OdfEnumerationHelper}
     * @return the enumeration name
     */
    @Override
    protected String getEnumerationName()
    {
        return OdfEnumerationConstant.CODE_CITE97;
    }
}
