/*
 * Implements OrgUnitsImportManager with four methods that ignore their arguments and return null:
 * searches give no list, imports create no OrgUnit and never throw WorkflowException, and neither
 * XPath lookup gives a query. Callers must handle null from each.
 */
package org.daltalia.odf.orgunit.synchronization;

import com.opensymphony.workflow.WorkflowException;

import java.util.List;
import java.util.Map;

import org.daltalia.odf.orgunit.OrgUnit;
import org.daltalia.odf.synchronization.ResultItem;

/**
 * Default implementation of the orgunit import manager, which does nothing
 */
public class DefaultOrgUnitsImportManager implements OrgUnitsImportManager
{
    @Override
    public List<? extends ResultItem> searchOrgUnits(Map<String, String> parameters)
    {
        return null;
    }

    @Override
    public OrgUnit importOrgUnit(Map<String, String> parameters) throws WorkflowException
    {
        return null;
    }

    @Override
    public String getXPathQueryForOrgUnit(Map<String, String> resultItemParams)
    {
        return null;
    }

    @Override
    public String getXPathQueryForOrgUnit(ResultItem resultItem)
    {
        return null;
    }
}
