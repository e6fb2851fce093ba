/*
 * Lists the FORMOFTEACHING_ORG enumeration through OdfEnumerationHelper; loading, lookup and the
 * blank entry are inherited from AbstractODFEnumerator.
 */
package org.daltalia.odf.enumeration;

/**
 * Enumerator for bloc composition.
 */
@Deprecated
public class FormOfTeachingOrgEnumerator extends AbstractODFEnumerator
{
    /**
     * Get the enumeration name used by the {@link OdfEnumerationHelper}
     * @return the enumeration name
     */
    @Override
    protected String getEnumerationName()
    {
        return OdfEnumerationConstant.FORMOFTEACHING_ORG;
    }
}
