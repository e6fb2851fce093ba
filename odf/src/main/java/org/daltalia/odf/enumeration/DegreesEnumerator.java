/*
 * Lists the DEGREE enumeration through OdfEnumerationHelper; loading, lookup and the blank entry
 * come from AbstractODFEnumerator.
 */
package org.daltalia.odf.enumeration;

/**
 * Enumerator for degrees.
 */
@Deprecated
public class DegreesEnumerator extends AbstractODFEnumerator
{
    /**
     * Get the enumeration name used by the {@link OdfEnumerationHelper}
     * @return the enumeration name
     */
    @Override
    protected String getEnumerationName()
    {
        return OdfEnumerationConstant.DEGREE;
    }   
}
