/*
 * Stand-in of the host platform: the order of the results of a query.
 */
package org.daltalia.plugins.repository.query;

import java.util.ArrayList;
import java.util.List;

/**
 * The order of the results of a query.
 */
public class SortCriteria
{
    private final List<String> _criteria = new ArrayList<>();

    /**
     * Add a criterion.
     * @param metadata the metadata to sort on
     * @param ascending true to sort from the lowest value
     * @param normalize true to sort without regard to case
     */
    public void addCriterion(String metadata, boolean ascending, boolean normalize)
    {
        String property = "@daltalia:" + metadata;
        _criteria.add((normalize ? "fn:lower-case(" + property + ")" : property) + (ascending ? " ascending" : " descending"));
    }

    /**
     * Build the XPath order clause.
     * @return the clause, empty when there is no criterion
     */
    public String build()
    {
        return _criteria.isEmpty() ? "" : " order by " + String.join(", ", _criteria);
    }
}
