/*
 * Stand-in of the host platform: builds queries on the contents.
 */
package org.daltalia.cms.repository;

import org.daltalia.plugins.repository.query.QueryHelper;
import org.daltalia.plugins.repository.query.expression.Expression;

/**
 * Builds queries on the contents.
 */
public final class ContentQueryHelper
{
    private ContentQueryHelper()
    {
        // Static methods only
    }

    /**
     * Build a query on the contents.
     * @param expression the condition
     * @return the query, starting with "//"
     */
    public static String getContentXPathQuery(Expression expression)
    {
        return QueryHelper.getXPathQuery(null, "daltalia:content", expression, null);
    }
}
