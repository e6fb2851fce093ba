/*
 * Stand-in of the host platform: a comparison of a string metadata with a value.
 */
package org.daltalia.plugins.repository.query.expression;

/**
 * A comparison of a string metadata.
 */
public class StringExpression implements Expression
{
    private final String _metadata;
    private final Operator _operator;
    private final String _value;

    /**
     * Compare a metadata.
     * @param metadata the metadata's name
     * @param operator the operator
     * @param value the value; null stands for a metadata that is not set
     */
    public StringExpression(String metadata, Operator operator, String value)
    {
        _metadata = metadata;
        _operator = operator;
        _value = value;
    }

    @Override
    public String build()
    {
        String property = "@daltalia:" + _metadata;
        if (_value == null)
        {
            return _operator == Operator.EQ ? "not(" + property + ")" : property;
        }
        return property + " " + _operator.toXPath() + " '" + _value.replace("'", "''") + "'";
    }
}
