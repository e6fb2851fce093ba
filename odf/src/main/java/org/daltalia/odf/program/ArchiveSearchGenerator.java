/*
 * Narrows the inherited search so its content-type filter excludes subprogram and container
 * contents, by overriding the method that builds that filter.
 */
package org.daltalia.odf.program;

import org.daltalia.cms.repository.ContentTypeExpression;
import org.daltalia.cms.repository.SearchGenerator;
import org.daltalia.plugins.repository.query.expression.AndExpression;
import org.daltalia.plugins.repository.query.expression.Expression;
import org.apache.cocoon.environment.Request;

/**
 * This specialized {@link SearchGenerator} excluded the container and sub-program
 */
public class ArchiveSearchGenerator extends SearchGenerator
{
    @Override
    protected Expression createContentTypeExpressions(Request request)
    {
        // Both not-equal conditions must hold, so a content matches only when its type is neither
        // of the two; the request argument is ignored.
        return new AndExpression(new Expression[] {
            new ContentTypeExpression(Expression.Operator.NE, "org.daltalia.plugins.odf.Content.subProgram"),
            new ContentTypeExpression(Expression.Operator.NE, "org.daltalia.plugins.odf.Content.container")});
    }
}
