/*
 * Lists the DISTANCE_LEARNING_MODALITIES enumeration through OdfEnumerationHelper; all loading,
 * lookup and blank-entry handling are inherited from AbstractODFEnumerator.
 */
package org.daltalia.odf.enumeration;

/**
 * Enumerator for distance learning options.
 */
@Deprecated
public class DistanceLearningModalitiesEnumerator extends AbstractODFEnumerator
{
    
    /**
     * Get the enumeration name used by the {@link OdfEnumerationHelper}
     * @return the enumeration name
     */
    @Override
    protected String getEnumerationName()
    {
        return OdfEnumerationConstant.DISTANCE_LEARNING_MODALITIES;
    }
}
