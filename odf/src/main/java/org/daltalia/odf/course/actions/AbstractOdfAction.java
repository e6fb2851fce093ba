/*
 * Base of the ODF actions that change a program tree: the resolver, the current user, the program
 * or course a change belongs to, and the saving of that program or course.
 */
package org.daltalia.odf.course.actions;

import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.acting.ServiceableAction;
import org.daltalia.cms.repository.WorkflowAwareContent;
import org.daltalia.odf.course.Course;
import org.daltalia.odf.program.Program;
import org.daltalia.plugins.repository.DaltaliaObject;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.runtime.user.CurrentUserProvider;

/**
 * Base of the ODF actions on a program tree.
 */
public abstract class AbstractOdfAction extends ServiceableAction
{
    /** The resolver */
    protected DaltaliaObjectResolver _resolver;
    /** The current user */
    protected CurrentUserProvider _currentUserProvider;

    @Override
    public void service(ServiceManager serviceManager) throws ServiceException
    {
        super.service(serviceManager);
        _resolver = (DaltaliaObjectResolver) serviceManager.lookup(DaltaliaObjectResolver.ROLE);
        _currentUserProvider = (CurrentUserProvider) serviceManager.lookup(CurrentUserProvider.ROLE);
    }

    /**
     * Get the current user.
     * @return the login of the current user
     */
    protected String _getCurrentUser()
    {
        return _currentUserProvider.getUser();
    }

    /**
     * Get the program or course an object belongs to.
     * @param object the object
     * @return the object itself when it is a program or a course, else the nearest such ancestor,
     *         or null
     */
    protected DaltaliaObject getParentProgramOrCourse(DaltaliaObject object)
    {
        DaltaliaObject current = object;
        while (current != null && !(current instanceof Program) && !(current instanceof Course))
        {
            current = current.getParent();
        }
        return current;
    }

    /**
     * Save the changes made in the tree of a program or course.
     * @param programOrCourse the program or course
     */
    protected void applyChangesToParent(WorkflowAwareContent programOrCourse)
    {
        programOrCourse.saveChanges();
    }
}
