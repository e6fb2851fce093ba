/*
 * Builds a SAX document describing one course list. generate resolves the repository object named
 * by the request's "id" parameter and opens a course-list root. Inside that root it calls saxData
 * for the fixed fields, then saxAdditionalData as an extension hook. Each field is written three
 * times: a value, a _remote value and a _sync flag, all read from the object's metadata holder.
 * The resolver is obtained in service, so service must run before generate.
 */
package org.daltalia.odf.courselist.generators;

import java.io.IOException;

import org.daltalia.odf.courselist.CourseList;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.generation.ServiceableGenerator;
import org.apache.cocoon.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * CourseListGenerator
 */
public class CourseListGenerator extends ServiceableGenerator
{
    /** The Daltalia object resolver */
    protected DaltaliaObjectResolver _resolver;
    
    @Override
    public void service(ServiceManager sManager) throws ServiceException
    {
        super.service(sManager);
        // Looked up once per component instance; generate depends on this field being set.
        _resolver = (DaltaliaObjectResolver) sManager.lookup(DaltaliaObjectResolver.ROLE);
    }
    
    @Override
    public void generate() throws IOException, SAXException, ProcessingException
    {
        Request request = ObjectModelHelper.getRequest(objectModel);
        
        String id = request.getParameter("id");
        // The assignment casts to CourseList, so the id must designate one. Any other object fails
        // here with a ClassCastException before any SAX event is sent, so no half-open document is
        // produced.
        CourseList list = _resolver.resolveById(id);
        
        contentHandler.startDocument();
        
        XMLUtils.startElement(contentHandler, "course-list");
        
        saxData(list);
        
        // Subclass output follows the basic fields and stays inside course-list, because the root
        // element is closed only after this call returns.
        saxAdditionalData(list);
        
        XMLUtils.endElement(contentHandler, "course-list");
        
        contentHandler.endDocument();
    }
    
    /**
     * Generates the basic data of a element in SAX events
     * @param courseList the course list
     * @throws DaltaliaRepositoryException if an error occurs
     * @throws SAXException if an error occurs
     */
    protected void saxData(CourseList courseList) throws DaltaliaRepositoryException, SAXException
    {
        // Missing string metadata yields an empty element rather than no element, so every child
        // is always present. For example, a list without title_remote still emits an empty
        // title_remote.
        XMLUtils.createElement(contentHandler, "title", courseList.getMetadataHolder().getString("title", ""));
        XMLUtils.createElement(contentHandler, "title_remote", courseList.getMetadataHolder().getString("title_remote", ""));
        // Boolean flags default to false and are written through String.valueOf as the text "true"
        // or "false".
        XMLUtils.createElement(contentHandler, "title_sync", String.valueOf(courseList.getMetadataHolder().getBoolean("title_sync", false)));
        
        // Element names do not always match metadata names: choiceType feeds type here, min feeds
        // nb-choices and max feeds available-choices. Renaming either side must keep this mapping.
        XMLUtils.createElement(contentHandler, "type", courseList.getMetadataHolder().getString("choiceType", ""));
        XMLUtils.createElement(contentHandler, "type_remote", courseList.getMetadataHolder().getString("choiceType_remote", ""));
        XMLUtils.createElement(contentHandler, "type_sync", String.valueOf(courseList.getMetadataHolder().getBoolean("choiceType_sync", false)));
        
        XMLUtils.createElement(contentHandler, "ects", courseList.getMetadataHolder().getString("ects", ""));
        XMLUtils.createElement(contentHandler, "ects_remote", courseList.getMetadataHolder().getString("ects_remote", ""));
        XMLUtils.createElement(contentHandler, "ects_sync", String.valueOf(courseList.getMetadataHolder().getBoolean("ects_sync", false)));
        
        // min and max are read with getString, so they are copied to the output without any
        // numeric check.
        XMLUtils.createElement(contentHandler, "nb-choices", courseList.getMetadataHolder().getString("min", ""));
        XMLUtils.createElement(contentHandler, "nb-choices_remote", courseList.getMetadataHolder().getString("min_remote", ""));
        XMLUtils.createElement(contentHandler, "nb-choices_sync", String.valueOf(courseList.getMetadataHolder().getBoolean("min_sync", false)));
        
        XMLUtils.createElement(contentHandler, "available-choices", courseList.getMetadataHolder().getString("max", ""));
        XMLUtils.createElement(contentHandler, "available-choices_remote", courseList.getMetadataHolder().getString("max_remote", ""));
        XMLUtils.createElement(contentHandler, "available-choices_sync", String.valueOf(courseList.getMetadataHolder().getBoolean("max_sync", false)));
    }

    /**
     * Generates the additional data of a element in SAX events
     * @param element the element to serialize
     * @throws DaltaliaRepositoryException if an error occurs
     * @throws SAXException if an error occurs
     */
    protected void saxAdditionalData(CourseList element) throws DaltaliaRepositoryException, SAXException
    {
        
    }
}
