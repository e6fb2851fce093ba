/*
 * Stand-in of the host platform: a condition of a JCR XPath query.
 */
package org.daltalia.plugins.repository.query.expression;

/**
 * A condition of a query.
 */
public interface Expression
{
    /** The comparison operators */
    enum Operator
    {
        /** Equal */
        EQ("="),
        /** Not equal */
        NE("!=");

        private final String _xpath;

        Operator(String xpath)
        {
            _xpath = xpath;
        }

        /**
         * Get the operator in XPath.
         * @return the XPath operator
         */
        public String toXPath()
        {
            return _xpath;
        }
    }

    /**
     * Build the XPath condition.
     * @return the condition
     */
    String build();
}
