package org.daltalia.odf.apogee.program;

import org.daltalia.plugins.repository.query.expression.Expression;

/**
 * Expression on node ID.
 */
public class NodeIdExpression implements Expression
{
    
    /** The node ID */
    protected String _identifier;

    /**
     * Constructor.
     * @param identifier The ID
     */
    public NodeIdExpression(String identifier)
    {
        _identifier = identifier;
    }

    @Override
    public String build()
    {
        // Quotes are doubled so the identifier cannot break out of the literal
        return "@jcr:uuid = '" + String.valueOf(_identifier).replace("'", "''") + "'";
    }

}
