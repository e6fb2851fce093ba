/*
 * Lists the DOMAIN enumeration through OdfEnumerationHelper; loading, lookup and the blank entry
 * come from AbstractODFEnumerator.
 */
package org.daltalia.odf.enumeration;

/**
 * Enumerator for domains.
 */
@Deprecated
public class DomainsEnumerator extends AbstractODFEnumerator
{
    /**
     * Get the enumeration name used by the {@link OdfEnumerationHelper}
     * @return the enumeration name
     */
    @Override
    protected String getEnumerationName()
    {
        return OdfEnumerationConstant.DOMAIN;
    }
}
