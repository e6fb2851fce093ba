/*
 * Lists the TEACHING_ACTIVITY enumeration through OdfEnumerationHelper; loading, lookup and the
 * blank entry are inherited from AbstractODFEnumerator.
 */
package org.daltalia.odf.enumeration;

/**
 * Enumerator for formOfTeaching
 */
@Deprecated
public class FormOfTeachingEnumerator extends AbstractODFEnumerator
{
    /**
     * Get the enumeration name used by the {@link OdfEnumerationHelper}
     * @return the enumeration name
     */
    @Override
    protected String getEnumerationName()
    {
        return OdfEnumerationConstant.TEACHING_ACTIVITY;
    }
}
