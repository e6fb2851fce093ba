/*
 * Moves or reorders an object in the program tree, reading the object id, the old and new parent
 * ids and an optional sibling id from request parameters. The object's type picks the behaviour:
 * courses are referenced by id from course lists, so moving one edits those lists, while course
 * lists and other movable objects are moved in the repository and ordered before the sibling.
 * Every change is preceded by _isLocked, which on failure puts an error map in the request and
 * makes act return at once. After the move, applyChangesToParent runs on the program or course
 * enclosing each parent, and the result map is put in the request for ActionResultGenerator.
 */
package org.daltalia.odf.program.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.daltalia.cms.repository.Content;
import org.daltalia.cms.repository.WorkflowAwareContent;
import org.daltalia.odf.course.Course;
import org.daltalia.odf.course.actions.AbstractOdfAction;
import org.daltalia.odf.courselist.CourseList;
import org.daltalia.plugins.repository.DaltaliaObject;
import org.daltalia.plugins.repository.MovableDaltaliaObject;
import org.daltalia.plugins.repository.lock.LockHelper;
import org.daltalia.plugins.repository.lock.LockableDaltaliaObject;
import org.daltalia.runtime.user.UsersManager;
import org.daltalia.runtime.util.I18nizableText;
import org.daltalia.runtime.util.cocoon.ActionResultGenerator;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.SourceResolver;
import org.apache.commons.lang.StringUtils;

/**
 * Move courses, programs, durations...
 *
 */
public class MoveAction extends AbstractOdfAction
{
    /**
     * Used only to get the lock owner's full name for the locked error message.
     */
    private UsersManager _usersManager;

    @Override
    public void service(ServiceManager serviceManager) throws ServiceException
    {
        super.service(serviceManager);
        _usersManager = (UsersManager) serviceManager.lookup(UsersManager.ROLE);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters parameters) throws Exception
    {
        Request request = ObjectModelHelper.getRequest(objectModel);

        Map<String, String> result = new HashMap<>();

        String id = request.getParameter("id");
        String oldParentId = request.getParameter("oldParent");
        String newParentId = request.getParameter("newParent");
        String sibling = request.getParameter("sibling");

        // All three objects are resolved before anything changes, so an id that cannot be resolved
        // fails here with the tree untouched.
        DaltaliaObject object = _resolver.resolveById(id);
        DaltaliaObject oldParent = _resolver.resolveById(oldParentId);
        DaltaliaObject newParent = _resolver.resolveById(newParentId);

        // The result reports the ids as received; a moved course list later replaces objectId with
        // its own id.
        result.put("objectId", id);
        result.put("oldParentId", oldParentId);
        result.put("newParentId", newParentId);

        if (object instanceof Course)
        {
            // Same parent with a sibling means a reorder inside one course list, placing the
            // course before the sibling. Any other case, including same parent with no sibling,
            // removes the course from the old list and adds it to the new one, so both parents
            // must be CourseList objects.
            if (oldParentId.equals(newParentId) && sibling != null)
            {
                CourseList parentCl = (CourseList) newParent;

                if (_isLocked(parentCl, request))
                {
                    // The request attribute now holds the lock error map written by _isLocked, so
                    // the client receives that instead of the move result.
                    return EMPTY_MAP;
                }

                parentCl.orderCourseBefore(id, sibling);
                parentCl.saveChanges();
            }
            else
            {
                CourseList oldParentCl = (CourseList) oldParent;

                if (_isLocked(oldParentCl, request))
                {
                    return EMPTY_MAP;
                }

                oldParentCl.removeCourse(object.getId());

                CourseList newParentCl = (CourseList) newParent;

                if (_isLocked(newParentCl, request))
                {
                    return EMPTY_MAP;
                }

                newParentCl.addCourse(object.getId());
                // Both lists are saved only after both lock checks have passed.
                oldParentCl.saveChanges();
                newParentCl.saveChanges();
            }
        }
        else if (object instanceof CourseList)
        {
            // Both the moved list and its current parent must be free of another user's lock.
            if (_isLocked(object, request) || _isLocked(object.getParent(), request))
            {
                return EMPTY_MAP;
            }

            CourseList movedCl = (CourseList) object;
            if (!oldParentId.equals(newParentId))
            {
                // different parent, move it
                movedCl = movedCl.moveTo(newParent);
            }

            // With no sibling, or an empty one, orderBefore receives null.
            if (StringUtils.isNotEmpty(sibling))
            {
                DaltaliaObject brother = _resolver.resolveById(sibling);
                movedCl.orderBefore(brother);
            }
            else
            {
                movedCl.orderBefore(null);
            }

            result.put("objectId", movedCl.getId());
        }
        else if (object instanceof MovableDaltaliaObject)
        {
            // Same lock rule as for course lists: the object and its current parent are both
            // checked.
            if (_isLocked(object, request) || _isLocked(object.getParent(), request))
            {
                return EMPTY_MAP;
            }

            if (!oldParentId.equals(newParentId))
            {
                // different parent, move it
                ((MovableDaltaliaObject) object).moveTo(newParent, true);
            }

            if (StringUtils.isNotEmpty(sibling))
            {
                DaltaliaObject brother = _resolver.resolveById(sibling);
                ((MovableDaltaliaObject) object).orderBefore(brother);
            }
            else
            {
                ((MovableDaltaliaObject) object).orderBefore(null);
            }
        }

        // Both parents must sit under a WorkflowAwareContent, because the result of
        // getParentProgramOrCourse is cast. This step also runs when the object matched none of
        // the branches above and nothing was moved.
        WorkflowAwareContent newProgramOrCourse = (WorkflowAwareContent) getParentProgramOrCourse(newParent);
        WorkflowAwareContent oldProgramOrCourse = (WorkflowAwareContent) getParentProgramOrCourse(oldParent);

        applyChangesToParent(newProgramOrCourse);

        // Comparing by id applies the changes only once when the old and new parents share the
        // same enclosing program or course.
        if (!newProgramOrCourse.getId().equals(oldProgramOrCourse.getId()))
        {
            applyChangesToParent(oldProgramOrCourse);
        }

        request.setAttribute(ActionResultGenerator.MAP_REQUEST_ATTR, result);

        return EMPTY_MAP;
    }

    /**
     * Returns true only when the object is lockable, locked and not owned by the current user;
     * anything else, including an object that is not lockable, returns false. When it returns true
     * it also stores the error map in the request as a side effect. The message parameters are, in
     * order, the content title (or the object name if it is not a Content), the owner's full name
     * and the owner's login.
     */
    private boolean _isLocked(DaltaliaObject object, Request request)
    {
        LockableDaltaliaObject lockableContent = null;
        if (object instanceof LockableDaltaliaObject)
        {
            lockableContent = (LockableDaltaliaObject) object;

            if (lockableContent.isLocked() && !LockHelper.isLockOwner(lockableContent, _getCurrentUser()))
            {
                getLogger().error("User '" + _getCurrentUser() + "' try to move content '" + object.getName() + "' but it is locked by another user");

                String lockOwner = lockableContent.getLockOwner();

                List<String> i18nParams = new ArrayList<>();
                i18nParams.add(object instanceof Content ? ((Content) object).getTitle() : object.getName());
                i18nParams.add(_usersManager.getUser(lockOwner).getFullName());
                i18nParams.add(lockOwner);

                Map<String, Object> result = new HashMap<>();
                result.put("message", new I18nizableText("plugin.odf", "PLUGINS_ODF_PROGRAM_TREE_LOCKED_ERROR", i18nParams));
                result.put("locked", "true");

                request.setAttribute(ActionResultGenerator.MAP_REQUEST_ATTR, result);
                return true;
            }
        }
        return false;
    }
}
