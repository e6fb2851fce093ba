/*
 * Stand-in of the host platform: builds JCR XPath queries.
 */
package org.daltalia.plugins.repository.query;

import org.daltalia.plugins.repository.query.expression.Expression;

/**
 * Builds JCR XPath queries.
 */
public final class QueryHelper
{
    private QueryHelper()
    {
        // Static methods only
    }

    /**
     * Build a query on the nodes of a type.
     * @param nodeName the name of the nodes, or null for any name
     * @param nodeType the node type
     * @param expression the condition, or null
     * @param sortCriteria the order, or null
     * @return the query
     */
    public static String getXPathQuery(String nodeName, String nodeType, Expression expression, SortCriteria sortCriteria)
    {
        return "//element(" + (nodeName == null ? "*" : nodeName) + ", " + nodeType + ")"
            + (expression == null ? "" : "[" + expression.build() + "]")
            + (sortCriteria == null ? "" : sortCriteria.build());
    }
}
