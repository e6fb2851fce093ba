/*
 * Stand-in of the host platform: the views of the contents, as their content types declare them.
 */
package org.daltalia.cms.contenttype;

import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.daltalia.cms.repository.Content;
import org.daltalia.runtime.model.View;

/**
 * Gives the views of the contents.
 */
public class ContentTypesHelper implements Serviceable, Component
{
    /** The Avalon role */
    public static final String ROLE = ContentTypesHelper.class.getName();

    private ContentTypeExtensionPoint _contentTypes;

    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _contentTypes = (ContentTypeExtensionPoint) manager.lookup(ContentTypeExtensionPoint.ROLE);
    }

    /**
     * Get a view of a content, or another when its type has no such view.
     * @param viewName the name of the view
     * @param fallbackViewName the name of the other view
     * @param content the content
     * @return the view, or null when the type has neither
     */
    public View getViewWithFallback(String viewName, String fallbackViewName, Content content)
    {
        ContentType contentType = _contentTypes.getExtension(content.getType());
        return contentType.getViews().contains(viewName) ? new View(viewName)
             : contentType.getViews().contains(fallbackViewName) ? new View(fallbackViewName) : null;
    }
}
