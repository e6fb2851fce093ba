/*
 * Stand-in of the host platform: a text to translate (a key of a catalogue, with parameters) or a plain text.
 */
package org.daltalia.runtime.util;

import java.util.List;

/**
 * A text to translate.
 */
public class I18nizableText
{
    private final String _catalogue;
    private final String _key;
    private final List<String> _parameters;

    /**
     * A key of a catalogue.
     * @param catalogue the catalogue
     * @param key the key
     */
    public I18nizableText(String catalogue, String key)
    {
        this(catalogue, key, List.of());
    }

    /**
     * A key of a catalogue, with parameters.
     * @param catalogue the catalogue
     * @param key the key
     * @param parameters the parameters
     */
    public I18nizableText(String catalogue, String key, List<String> parameters)
    {
        _catalogue = catalogue;
        _key = key;
        _parameters = parameters;
    }

    @Override
    public String toString()
    {
        return _catalogue + ":" + _key + (_parameters.isEmpty() ? "" : " " + _parameters);
    }
}
