/*
 * Stand-in of the host platform: a condition on the content type.
 */
package org.daltalia.cms.repository;

import org.daltalia.plugins.repository.query.expression.StringExpression;

/**
 * A condition on the content type.
 */
public class ContentTypeExpression extends StringExpression
{
    /**
     * Compare the content type.
     * @param operator the operator
     * @param contentType the id of the content type
     */
    public ContentTypeExpression(Operator operator, String contentType)
    {
        super("type", operator, contentType);
    }
}
