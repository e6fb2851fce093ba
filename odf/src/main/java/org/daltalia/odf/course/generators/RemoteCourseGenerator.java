/*
 * Produces the SAX document a client widget uses to list remote courses for import. Request
 * parameters whose name contains the criteria marker become search criteria keyed by the text
 * after it, except the criterion hide, which decides whether courses already in the repository are
 * dropped. The import manager runs the search. The results are then paged with start and limit,
 * each one checked against the repository with the manager's XPath query and streamed with a flag
 * saying whether it exists, followed by a total element.
 */
package org.daltalia.odf.course.generators;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.daltalia.odf.course.synchronization.CoursesImportManager;
import org.daltalia.odf.synchronization.ResultItem;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.runtime.right.RightsManager;
import org.daltalia.runtime.user.UsersManager;
import org.daltalia.runtime.util.cocoon.CurrentUserProviderServiceableGenerator;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Generates the remote courses matching the search criteria
 */
public class RemoteCourseGenerator extends CurrentUserProviderServiceableGenerator
{

    /** The i18n namespace URI */
    protected static final String __I18N_NAMESPACE_URI = "http://apache.org/cocoon/i18n/2.1";

    /** Parameter names containing this prefix are considered as search criteria */
    protected static final String __ODF_CRITERIA_PREFIX = "odf-criteria-";

    /** The user manager */
    protected UsersManager _usersManager;

    /** The rights manager */
    protected RightsManager _rightsManager;

    /** The courses import manager */
    protected CoursesImportManager _importManager;

    /** The content resolver */
    protected DaltaliaObjectResolver _resolver;

    /**
     * Looks up the users and rights managers, the import manager and the resolver; generate uses
     * only the import manager and the resolver.
     */
    @Override
    public void service(ServiceManager serviceManager) throws ServiceException
    {
        super.service(serviceManager);
        _usersManager = (UsersManager) manager.lookup(UsersManager.ROLE);
        _rightsManager = (RightsManager) manager.lookup(RightsManager.ROLE);
        _importManager = (CoursesImportManager) manager.lookup(CoursesImportManager.ROLE);
        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
    }

    @Override
    public void generate() throws IOException, SAXException, ProcessingException
    {
        Request request = ObjectModelHelper.getRequest(objectModel);

        // retrieving the parameters
        boolean hideExisting = false;

        Enumeration<String> params = request.getParameterNames();
        Map<String, String> searchParams = new HashMap<String, String>();
        while (params.hasMoreElements())
        {
            String param = params.nextElement();
            if (param.contains(__ODF_CRITERIA_PREFIX))
            {
                // The criterion name is whatever follows the first occurrence of the marker, so
                // both "odf-criteria-title" and "x.odf-criteria-title" give "title".
                String criteria = param.substring(param.indexOf(__ODF_CRITERIA_PREFIX) + __ODF_CRITERIA_PREFIX.length());
                if(criteria.equalsIgnoreCase("hide"))
                {
                    // hide is matched case-insensitively and parsed with Boolean.parseBoolean, so
                    // any value other than "true" in any case leaves existing courses shown.
                    hideExisting = Boolean.parseBoolean(request.getParameter(param));
                }
                else
                {
                    String value = request.getParameter(param);
                    searchParams.put(criteria, value);
                }
            }
        }

        // start defaults to 0 and limit to Integer.MAX_VALUE, meaning every result; a non-numeric
        // value makes Integer.parseInt throw NumberFormatException.
        int begin = request.getParameter("start") != null ? Integer.parseInt(request.getParameter("start")) : 0;
        int limit = request.getParameter("limit") != null ? Integer.parseInt(request.getParameter("limit")) : Integer.MAX_VALUE;

        List<? extends ResultItem> courses = _importManager.searchCourses(searchParams);

        // technical stuff begins here : it produces the XML for the client Widget
        contentHandler.startDocument();
        contentHandler.startPrefixMapping("i18n", __I18N_NAMESPACE_URI);

        XMLUtils.startElement(contentHandler, "resultItems");
        int total = 0;
        int index = 0;
        // A null or empty search result skips the loop and yields only a total of 0.
        if (courses != null && courses.size() > 0)
        {
            // total is the full result count, taken before paging and before existing courses are
            // hidden.
            total = courses.size();
            Iterator<? extends ResultItem> it = courses.iterator();

            // skipping the begin element
            for (long i = begin; i > 0 && it.hasNext(); i--)
            {
                // Skipping runs over the raw result list, so with start 20 the first 20 search
                // results are passed over whether or not they would be hidden.
                it.next();
            }

            while (it.hasNext() && (index < limit))
            {
                ResultItem result = it.next();

                String xpathQuery = _importManager.getXPathQueryForCourse(result);
                // A course counts as present when the manager's XPath query matches at least one
                // repository object.
                boolean isExist = _resolver.query(xpathQuery).hasNext();

                if (hideExisting && isExist)
                {
                    // Hidden courses do not increase index, so the loop keeps pulling further
                    // results until limit visible items are written or the list ends.
                    continue;
                }

                // The item writes itself to the content handler, with the existence flag passed
                // along.
                result.saxResult(contentHandler, isExist);
                index++;
            }
        }
        // total is written after the items, inside resultItems.
        XMLUtils.createElement(contentHandler, "total", String.valueOf(total));
        XMLUtils.endElement(contentHandler, "resultItems");

        contentHandler.endPrefixMapping("i18n");
        contentHandler.endDocument();
    }
}
