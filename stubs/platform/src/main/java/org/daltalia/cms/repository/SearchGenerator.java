/*
 * Stand-in of the host platform: the search of contents. It runs a query on the contents with the content-type
 * condition of createContentTypeExpressions (none by default), and with the request parameters
 * "lang" (language of the contents) and "text" (words of the contents), when given. Results are
 * ordered on their title: <search><content id="" type="" title=""/>...<total>N</total></search>.
 */
package org.daltalia.cms.repository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.generation.ServiceableGenerator;
import org.apache.cocoon.xml.AttributesImpl;
import org.apache.cocoon.xml.XMLUtils;
import org.apache.commons.lang.StringUtils;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.query.QueryHelper;
import org.daltalia.plugins.repository.query.SortCriteria;
import org.daltalia.plugins.repository.query.expression.AndExpression;
import org.daltalia.plugins.repository.query.expression.Expression;
import org.xml.sax.SAXException;

/**
 * Searches the contents.
 */
public class SearchGenerator extends ServiceableGenerator
{
    /** The resolver */
    protected DaltaliaObjectResolver _resolver;

    @Override
    public void service(ServiceManager serviceManager) throws ServiceException
    {
        super.service(serviceManager);
        _resolver = (DaltaliaObjectResolver) serviceManager.lookup(DaltaliaObjectResolver.ROLE);
    }

    /**
     * Build the condition on the content types.
     * @param request the request
     * @return the condition on the "contentType" request parameter, or null to take any type
     */
    protected Expression createContentTypeExpressions(Request request)
    {
        String contentType = request.getParameter("contentType");
        return StringUtils.isEmpty(contentType) ? null : new ContentTypeExpression(Expression.Operator.EQ, contentType);
    }

    @Override
    public void generate() throws IOException, SAXException, ProcessingException
    {
        Request request = ObjectModelHelper.getRequest(objectModel);
        List<Expression> expressions = new ArrayList<>();
        Expression contentTypes = createContentTypeExpressions(request);
        if (contentTypes != null)
        {
            expressions.add(contentTypes);
        }
        String lang = request.getParameter("lang");
        if (StringUtils.isNotEmpty(lang))
        {
            expressions.add(new ContentLanguageExpression(Expression.Operator.EQ, lang));
        }
        String text = request.getParameter("text");
        if (StringUtils.isNotBlank(text))
        {
            expressions.add(() -> "jcr:contains(., '" + text.replace("'", "''") + "')");
        }
        SortCriteria sort = new SortCriteria();
        sort.addCriterion("title", true, true);
        String query = QueryHelper.getXPathQuery(null, "daltalia:content", expressions.isEmpty() ? null : new AndExpression(expressions.toArray(new Expression[0])), sort);

        contentHandler.startDocument();
        XMLUtils.startElement(contentHandler, "search");
        int total = 0;
        for (Content content : _resolver.<Content>query(query))
        {
            AttributesImpl attrs = new AttributesImpl();
            attrs.addCDATAAttribute("id", content.getId());
            attrs.addCDATAAttribute("type", content.getType());
            attrs.addCDATAAttribute("title", content.getTitle());
            XMLUtils.createElement(contentHandler, "content", attrs);
            total++;
        }
        XMLUtils.createElement(contentHandler, "total", String.valueOf(total));
        XMLUtils.endElement(contentHandler, "search");
        contentHandler.endDocument();
    }
}
