/*
 * Stand-in of the host platform: the values a parameter or a metadata can take.
 */
package org.daltalia.runtime.util.parameter;

import java.util.Map;

import org.daltalia.runtime.util.I18nizableText;

/**
 * The values a parameter can take.
 */
public interface Enumerator
{
    /**
     * Get the values and their labels.
     * @return the labels by value
     * @throws Exception if the values cannot be read
     */
    Map<Object, I18nizableText> getEntries() throws Exception;

    /**
     * Get the label of a value.
     * @param value the value
     * @return its label, or null when it is not a value of the enumerator
     * @throws Exception if the values cannot be read
     */
    I18nizableText getEntry(String value) throws Exception;
}
