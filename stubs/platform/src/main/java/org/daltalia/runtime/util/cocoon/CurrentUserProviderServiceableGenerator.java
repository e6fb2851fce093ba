/*
 * Stand-in of the host platform: base of the generators that work for the current user.
 */
package org.daltalia.runtime.util.cocoon;

import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.generation.ServiceableGenerator;
import org.daltalia.runtime.user.CurrentUserProvider;

/**
 * A generator that knows the current user.
 */
public abstract class CurrentUserProviderServiceableGenerator extends ServiceableGenerator
{
    /** The current user */
    protected CurrentUserProvider _currentUserProvider;

    @Override
    public void service(ServiceManager serviceManager) throws ServiceException
    {
        super.service(serviceManager);
        _currentUserProvider = (CurrentUserProvider) serviceManager.lookup(CurrentUserProvider.ROLE);
    }
}
