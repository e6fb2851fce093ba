/*
 * Checks whether each program whose id the client sent in the parent context, and everything it
 * refers to, is in the validated workflow step, and hands the outcome to a JSON reader through a
 * request attribute. act resolves each program and calls isProgramValid, which walks sub-programs,
 * containers and the courses of course lists recursively; each course, org unit and person is
 * tested by isContentInValidatedStep. The three instance maps are emptied at the start of act and
 * filled by the check methods as a side effect, so they hold only what one act call found and are
 * read once the walk is done.
 */
package org.daltalia.odf.program.actions;

import com.opensymphony.workflow.spi.Step;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.daltalia.cms.repository.WorkflowAwareContent;
import org.daltalia.odf.course.Course;
import org.daltalia.odf.courselist.CourseList;
import org.daltalia.odf.orgunit.OrgUnit;
import org.daltalia.odf.person.Person;
import org.daltalia.odf.program.AbstractProgram;
import org.daltalia.odf.program.Container;
import org.daltalia.odf.program.Program;
import org.daltalia.odf.program.ProgramFactory;
import org.daltalia.odf.program.SubProgram;
import org.daltalia.plugins.repository.DaltaliaObject;
import org.daltalia.plugins.repository.DaltaliaObjectIterable;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.workflow.Workflow;
import org.daltalia.runtime.cocoon.JSonReader;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.acting.ServiceableAction;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.SourceResolver;
import org.apache.commons.lang.StringUtils;

/**
 * Indicates if the selected program and all its contents can be published.
 * All the selected contents have to be in status 'valid'
 */
public class IsProgramValidAction extends ServiceableAction
{
    /** The step of workflow 'valid' */
    private final static int __VALIDATED_STEP_ID = 3;

    /** DaltaliaObject resolver */
    protected DaltaliaObjectResolver _resolver;

    /** The workflow */
    protected Workflow _workflow;

    /** Courses not yet validated */
    protected Map<String, String> _coursesToBeValidated;

    /** Org units not yet validated */
    protected Map<String, String> _orgUnitsToBeValidated;

    /** Persons not yet validated */
    protected Map<String, String> _personsToBeValidated;

    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        // The resolver and workflow fetched here are used by every check method, so service must
        // run before act.
        _resolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);
        _workflow = (Workflow) smanager.lookup(Workflow.ROLE);
    }

    @SuppressWarnings("unchecked")
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters parameters) throws Exception
    {
        Map<String, Object> jsParameters = (Map<String, Object>) objectModel.get("parent-context");
        // The parent context must contain a contentIds list; each id is cast to Program, so an id
        // of any other content type raises a ClassCastException.
        List<String> contentsId = (List<String>) jsParameters.get("contentIds");

        Map<String, Object> result = new HashMap<>();
        Map<String, String> programsInError = new HashMap<>();
        Set<String> allRightPrograms = new HashSet<>();
        // Reset on every call, so entries from an earlier request never leak into this result.
        _coursesToBeValidated = new HashMap<>();
        _orgUnitsToBeValidated = new HashMap<>();
        _personsToBeValidated = new HashMap<>();

        for (String id : contentsId)
        {
            Program program = _resolver.resolveById(id);

            // A repeated id already found in error is skipped, while a repeated valid id is
            // checked again and still appears once because allRightPrograms is a set.
            if (!programsInError.containsKey(program.getId()))
            {
                if (!isProgramValid(program))
                {
                    programsInError.put(program.getId(), program.getTitle());
                }
                else
                {
                    allRightPrograms.add(program.getId());
                }
            }
        }

        // allRightPrograms is always sent, even empty; the other keys are sent only when
        // non-empty, so a client must read a missing key as nothing to report.
        result.put("allRightPrograms", allRightPrograms);

        if (programsInError.size() > 0)
        {
            result.put("programsInError", programsInError);
        }

        if (_coursesToBeValidated.size() > 0)
        {
            result.put("coursesToBeValidated", _coursesToBeValidated);
        }

        if (_personsToBeValidated.size() > 0)
        {
            result.put("personsToBeValidated", _personsToBeValidated);
        }

        if (_orgUnitsToBeValidated.size() > 0)
        {
            result.put("orgUnitsToBeValidated", _orgUnitsToBeValidated);
        }

        Request request = ObjectModelHelper.getRequest(objectModel);
        request.setAttribute(JSonReader.MAP_TO_READ, result);

        // The real answer travels in the request attribute; the returned empty map only tells the
        // sitemap that the action succeeded.
        return EMPTY_MAP;
    }

    /**
     * Check if a program and its contents are in the status 'valid'.
     * @param program program
     * @return true if a program and its contents are in the status 'valid'
     */
    protected boolean isProgramValid(AbstractProgram<? extends ProgramFactory> program)
    {
        // Each check is written before "&& isValid" so it always runs, even after a failure, and
        // every unvalidated content gets recorded. For example, if the first of two org units
        // fails, isValid becomes false but the second is still checked and listed.
        boolean isValid = true;

        // Check org units
        for (String id : program.getOrgUnits())
        {
            isValid = isOrgUnitValid(id) && isValid;
        }

        // Check contacts
        for (String id : program.getContacts())
        {
            isValid = isPersonValid(id) && isValid;
        }

        // Check personsInCharge
        for (String id : program.getPersonsInCharge())
        {
            isValid = isPersonValid(id) && isValid;
        }

        // Check SubPrograms, Containers and the courses of CourseLists
        DaltaliaObjectIterable<DaltaliaObject> children = program.getChildren();

        // Children that are not SubProgram, Container or CourseList are ignored; a SubProgram is
        // walked by this same method since it is an AbstractProgram.
        for (DaltaliaObject child : children)
        {
            if (child instanceof SubProgram)
            {
                isValid = isProgramValid((SubProgram) child) && isValid;
            }
            else if (child instanceof Container)
            {
                isValid = isContainerValid((Container) child) && isValid;
            }
            else if (child instanceof CourseList)
            {
                for (String courseId : ((CourseList) child).getCourses())
                {
                    // A course used in several course lists is checked each time it is met, but
                    // the id-keyed maps keep a single entry for it.
                    Course childCourse = _resolver.resolveById(courseId);
                    isValid = isCourseValid(childCourse) && isValid;
                }
            }
        }

        return isValid;
    }

    /**
     * Check if a container and its contents are in the status 'valid'.
     * @param container container
     * @return true if a container and its contents are in the status 'valid'
     */
    protected boolean isContainerValid(Container container)
    {
        boolean isValid = true;

        // A container is judged only through its children; none of its own org units or persons
        // are looked at.
        DaltaliaObjectIterable<DaltaliaObject> children = container.getChildren();

        for (DaltaliaObject child : children)
        {
            if (child instanceof SubProgram)
            {
                isValid = isProgramValid((SubProgram) child) && isValid;
            }
            else if (child instanceof Container)
            {
                isValid = isContainerValid((Container) child) && isValid;
            }
            else if (child instanceof CourseList)
            {
                for (String courseId : ((CourseList) child).getCourses())
                {
                    Course childCourse = _resolver.resolveById(courseId);
                    isValid = isCourseValid(childCourse) && isValid;
                }
            }
        }

        return isValid;
    }

    /**
     * Check if a course and its content are in the status 'valid'.
     * @param course course
     * @return true if a course and its content are in the status 'valid'
     */
    protected boolean isCourseValid(Course course)
    {
        boolean isValid = true;

        // Validate the content status
        if (!isContentInValidatedStep(course))
        {
            isValid = false;
            // The failure is recorded but the method goes on, so the course's org units, persons
            // and sub-courses are still checked and listed.
            _coursesToBeValidated.put(course.getId(), course.getTitle());
        }

        // Check org units
        for (String id : course.getOrgUnits())
        {
            isValid = isOrgUnitValid(id) && isValid;
        }

        // Check contacts
        for (String id : course.getContacts())
        {
            isValid = isPersonValid(id) && isValid;
        }

        // Check personsInCharge
        for (String id : course.getPersonsInCharge())
        {
            isValid = isPersonValid(id) && isValid;
        }

        // Check the course list containing other courses
        DaltaliaObjectIterable<DaltaliaObject> children = course.getChildren();

        // Only course lists under a course are followed, recursing into their courses, so nested
        // course levels of any depth are covered.
        for (DaltaliaObject child : children)
        {
            if (child instanceof CourseList)
            {
                for (String courseId : ((CourseList) child).getCourses())
                {
                    Course childCourse = _resolver.resolveById(courseId);
                    isValid = isCourseValid(childCourse) && isValid;
                }
            }
        }

        return isValid;
    }

    /**
     * Check if an orgunit and its contacts are in the status 'valid'.
     * @param ouId orgunit id
     * @return true if an orgunit and its contacts are in the status 'valid'
     */
    protected boolean isOrgUnitValid(String ouId)
    {
        boolean isValid = true;

        // A null or empty id counts as valid and nothing is resolved.
        if (StringUtils.isNotEmpty(ouId))
        {
            OrgUnit orgUnit = _resolver.resolveById(ouId);

            // Validate the content status
            if (!isContentInValidatedStep(orgUnit))
            {
                isValid = false;
                _orgUnitsToBeValidated.put(orgUnit.getId(), orgUnit.getTitle());
            }

            // Check contacts
            for (String id : orgUnit.getContacts())
            {
                // The org unit's contacts are checked even when the org unit itself is validated,
                // so an unvalidated contact alone makes the org unit, and its caller, invalid.
                isValid = isPersonValid(id) && isValid;
            }
        }

        return isValid;
    }

    /**
     * Check if a person is in the status 'valid'.
     * @param personId person id
     * @return true if a person is in the status 'valid'
     */
    protected boolean isPersonValid(String personId)
    {
        // A null or empty id counts as valid; otherwise a person who is not validated is recorded
        // and the method returns false at once.
        if (StringUtils.isNotEmpty(personId))
        {
            Person person = _resolver.resolveById(personId);

            // Validate the content status
            if (!isContentInValidatedStep(person))
            {
                _personsToBeValidated.put(person.getId(), person.getTitle());
                return false;
            }
        }

        return true;
    }

    /**
     * Check if a content is in the status 'valid'.
     * @param content The content
     * @return true if a content is in the status 'valid'.
     */
    protected boolean isContentInValidatedStep(WorkflowAwareContent content)
    {
        // Only the first of the content's current workflow steps is compared with the validated
        // step id.
        Step currentStep = (Step) _workflow.getCurrentSteps(content.getWorkflowId()).iterator().next();

        return currentStep.getStepId() == __VALIDATED_STEP_ID;
    }
}
