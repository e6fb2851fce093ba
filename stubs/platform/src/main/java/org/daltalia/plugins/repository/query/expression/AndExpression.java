/*
 * Stand-in of the host platform: conditions that must all hold.
 */
package org.daltalia.plugins.repository.query.expression;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Conditions that must all hold.
 */
public class AndExpression implements Expression
{
    private final Expression[] _expressions;

    /**
     * Join conditions.
     * @param expressions the conditions
     */
    public AndExpression(Expression... expressions)
    {
        _expressions = expressions;
    }

    @Override
    public String build()
    {
        return Arrays.stream(_expressions).map(Expression::build).collect(Collectors.joining(" and ", "(", ")"));
    }
}
