/*
 * Lists every program content in one language as a programs element holding one empty program
 * element per result, ordered by title. generate combines a content-type condition with a language
 * condition and turns them into an XPath query over daltalia:content nodes. It runs that query
 * through the resolver and hands each result to saxProgram. Subclasses can override saxProgram to
 * change what is written for each program.
 */
package org.daltalia.odf.program.generators;

import java.io.IOException;

import org.daltalia.cms.repository.ContentLanguageExpression;
import org.daltalia.cms.repository.ContentTypeExpression;
import org.daltalia.odf.program.Program;
import org.daltalia.plugins.repository.DaltaliaObjectIterable;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.query.QueryHelper;
import org.daltalia.plugins.repository.query.SortCriteria;
import org.daltalia.plugins.repository.query.expression.AndExpression;
import org.daltalia.plugins.repository.query.expression.Expression;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.generation.ServiceableGenerator;
import org.apache.cocoon.xml.AttributesImpl;
import org.apache.cocoon.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Get all the programs
 */
public class ProgramsGenerator extends ServiceableGenerator
{
    /** The Daltalia Object resolver */
    protected DaltaliaObjectResolver _resolver;

    @Override
    public void service(ServiceManager serviceManager) throws ServiceException
    {
        super.service(serviceManager);
        _resolver = (DaltaliaObjectResolver) serviceManager.lookup(DaltaliaObjectResolver.ROLE);
    }

    @SuppressWarnings("unchecked")
    public void generate() throws IOException, SAXException, ProcessingException
    {
        Request request = ObjectModelHelper.getRequest(objectModel);
        // The lang sitemap parameter wins. When it is absent, the request attribute
        // sitemapLanguage is used instead.
        String lang = parameters.getParameter("lang", (String) request.getAttribute("sitemapLanguage"));
                
        Expression cTypeExpr = new ContentTypeExpression(Expression.Operator.EQ, "org.daltalia.plugins.odf.Content.program");
        Expression langExpr = new ContentLanguageExpression(Expression.Operator.EQ, lang);
        // Both conditions must hold, so a program in another language, or a content of another
        // type, is left out.
        Expression expression = new AndExpression(new Expression[] {cTypeExpr, langExpr});
        
        SortCriteria sortCriteria = new SortCriteria();
        // Results come back ordered on their title.
        sortCriteria.addCriterion("title", true, true);
        
        String query = QueryHelper.getXPathQuery(null, "daltalia:content", expression, sortCriteria);
        
        // Iterating the result as Program relies on the type condition above. The unchecked
        // warning for this assignment is suppressed on the whole method.
        DaltaliaObjectIterable<Program> programs = _resolver.query(query);
        
        this.contentHandler.startDocument();
        // Every program element is nested inside a single programs root, which is still written
        // when the query finds nothing.
        XMLUtils.startElement(contentHandler, "programs");

        for (Program program : programs)
        {
            this.saxProgram(program);
        }
        
        XMLUtils.endElement(contentHandler, "programs");
        this.contentHandler.endDocument();
    }
    
    /**
     * Sax item
     * @param program the program to sax
     * @throws SAXException if an error occurred while writing in the content handler
     */
    protected void saxProgram(Program program) throws SAXException
    {
        // Each program becomes an empty element whose attributes carry its code, cdmCode and
        // title. It has no child elements or text.
        AttributesImpl attrs = new AttributesImpl();
        attrs.addCDATAAttribute("code", program.getCode());
        attrs.addCDATAAttribute("cdmCode", program.getCdmCode());
        attrs.addCDATAAttribute("title", program.getTitle());
        XMLUtils.createElement(contentHandler, "program", attrs);
    }
}
