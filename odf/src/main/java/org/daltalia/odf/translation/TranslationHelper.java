/*
 * The translations of an ODF content: the composite metadata "translations" holds, for each
 * language, the id of the content translating this one (translations/en = id).
 */
package org.daltalia.odf.translation;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;

import org.daltalia.odf.SynchronizableContent;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;

/**
 * The translations of the contents.
 */
public final class TranslationHelper
{
    private TranslationHelper()
    {
        // Static methods only
    }

    /**
     * Get the translations of a content.
     * @param content the content
     * @return the ids of the translations by language
     */
    public static Map<String, String> getTranslations(SynchronizableContent content)
    {
        Map<String, String> translations = new HashMap<>();
        try
        {
            if (content.getNode().hasNode("daltalia:translations"))
            {
                Node node = content.getNode().getNode("daltalia:translations");
                for (PropertyIterator properties = node.getProperties("daltalia:*"); properties.hasNext();)
                {
                    Property property = properties.nextProperty();
                    translations.put(property.getName().substring("daltalia:".length()), property.getString());
                }
            }
            return translations;
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Unable to read the translations of " + content.getId(), e);
        }
    }
}
