/*
 * Lists the JOIN_ORGUNIT enumeration through OdfEnumerationHelper; loading, lookup and the blank
 * entry are inherited from AbstractODFEnumerator.
 */
package org.daltalia.odf.enumeration;

/**
 * Enumerator for orgunits that manage thesis
 */
@Deprecated
public class JoinOrgunitEnumerator extends AbstractODFEnumerator
{
    /**
     * Get the enumeration name used by the {@link OdfEnumerationHelper}
     * @return the enumeration name
     */
    @Override
    protected String getEnumerationName()
    {
        return OdfEnumerationConstant.JOIN_ORGUNIT;
    }
}
