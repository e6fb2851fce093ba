/*
 * Stand-in of the host platform: a text to translate (a key of a catalogue, with parameters) or a
 * plain text.
 */
package org.daltalia.runtime.util;

import java.util.List;

import org.apache.cocoon.xml.AttributesImpl;
import org.apache.cocoon.xml.XMLUtils;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * A text to translate, or a plain text.
 */
public class I18nizableText
{
    /** The namespace of the translation transformer */
    public static final String I18N_NAMESPACE = "http://apache.org/cocoon/i18n/2.1";

    private final String _catalogue;
    private final String _key;
    private final List<String> _parameters;

    /**
     * A plain text.
     * @param label the text
     */
    public I18nizableText(String label)
    {
        this(null, label, List.of());
    }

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

    /**
     * Write the text as an element: a plain text as its content, a key as an i18n:text element
     * for the translation transformer.
     * @param handler the handler
     * @param tagName the name of the element
     * @throws SAXException if it cannot be written
     */
    public void toSAX(ContentHandler handler, String tagName) throws SAXException
    {
        if (_catalogue == null)
        {
            XMLUtils.createElement(handler, tagName, _key);
            return;
        }
        XMLUtils.startElement(handler, tagName);
        AttributesImpl attrs = new AttributesImpl();
        attrs.addAttribute(I18N_NAMESPACE, "catalogue", "i18n:catalogue", "CDATA", _catalogue);
        handler.startPrefixMapping("i18n", I18N_NAMESPACE);
        handler.startElement(I18N_NAMESPACE, "text", "i18n:text", attrs);
        handler.characters(_key.toCharArray(), 0, _key.length());
        handler.endElement(I18N_NAMESPACE, "text", "i18n:text");
        handler.endPrefixMapping("i18n");
        XMLUtils.endElement(handler, tagName);
    }

    @Override
    public String toString()
    {
        return _catalogue == null ? _key : _catalogue + ":" + _key + (_parameters.isEmpty() ? "" : " " + _parameters);
    }
}
