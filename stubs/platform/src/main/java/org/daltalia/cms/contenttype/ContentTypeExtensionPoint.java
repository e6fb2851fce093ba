/*
 * Stand-in of the host platform: the content types. They are declared in the configuration of this component:
 * <content-type id="..." class="Java class of the contents" node-type="..." [type-class="..."]/>,
 * type-class naming a subclass of ContentType.
 */
package org.daltalia.cms.contenttype;

import java.util.HashMap;
import java.util.Map;

import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

/**
 * The content types.
 */
public class ContentTypeExtensionPoint implements Configurable, Component
{
    /** The Avalon role */
    public static final String ROLE = ContentTypeExtensionPoint.class.getName();

    private final Map<String, ContentType> _contentTypes = new HashMap<>();

    @Override
    public void configure(Configuration configuration) throws ConfigurationException
    {
        for (Configuration declaration : configuration.getChildren("content-type"))
        {
            try
            {
                ContentType contentType = (ContentType) Class.forName(declaration.getAttribute("type-class", ContentType.class.getName())).getDeclaredConstructor().newInstance();
                contentType.configure(declaration);
                _contentTypes.put(contentType.getId(), contentType);
            }
            catch (ReflectiveOperationException e)
            {
                throw new ConfigurationException("Unable to create the content type", declaration, e);
            }
        }
    }

    /**
     * Get a content type.
     * @param id the id of the type
     * @return the type, or null if none is declared with that id
     */
    public ContentType getExtension(String id)
    {
        return _contentTypes.get(id);
    }
}
