/*
 * Lists the LEVEL enumeration through OdfEnumerationHelper; loading, lookup and the blank entry
 * come from AbstractODFEnumerator.
 */
package org.daltalia.odf.enumeration;

/**
 * Enumerator for attached levels.
 */
@Deprecated
public class LevelsEnumerator extends AbstractODFEnumerator
{
    /**
     * Get enumeration name used by the {@link OdfEnumerationHelper}
     * @return the enumeration name
     */
    @Override
    protected String getEnumerationName()
    {
        return OdfEnumerationConstant.LEVEL;
    }
}
