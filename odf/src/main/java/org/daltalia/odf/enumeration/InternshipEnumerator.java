/*
 * Lists the INTERNSHIP enumeration through OdfEnumerationHelper; loading, lookup and the blank
 * entry come from AbstractODFEnumerator.
 */
package org.daltalia.odf.enumeration;

/**
 * Enumerator for internship choices.
 */
@Deprecated
public class InternshipEnumerator extends AbstractODFEnumerator
{
    /**
     * Get the enumeration name used by the {@link OdfEnumerationHelper}
     * @return the enumeration name
     */
    @Override
    protected String getEnumerationName()
    {
        return OdfEnumerationConstant.INTERNSHIP;
    }
}
