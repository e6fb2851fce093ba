package org.daltalia.odf.orgunit.synchronization;

import com.opensymphony.workflow.WorkflowException;

import java.util.List;
import java.util.Map;

import org.daltalia.odf.orgunit.OrgUnit;
import org.daltalia.odf.synchronization.ResultItem;

/**
 * This class is responsible for managing the orgunit import
 */
public interface OrgUnitsImportManager 
{
    /** Avalon role */
    public static final String ROLE = OrgUnitsImportManager.class.getName();

    /**
     * Return a list of ResultItems from a set of parameters.
     * @param resultItemParams a map of parameters where the search is based on
     * @return the list of ResultItems resulting from the search
     */
    public List<? extends ResultItem> searchOrgUnits(Map<String, String> resultItemParams);

    /**
     * Imports a given orgunit
     * @param resultItemParams a map containing the parameters needed to perform the import
     * @return the {@link OrgUnit} object created
     * @throws WorkflowException in case a workflow cannot be created
     */
    public OrgUnit importOrgUnit(Map<String, String> resultItemParams) throws WorkflowException;

    /**
     * Get the xpath query to get the imported org unit in Daltalia from resultItemParams
     * @param resultItemParams a map of parameters where the search is based on
     * @return the query as a String
     */
    public String getXPathQueryForOrgUnit(Map<String, String> resultItemParams);

    /**
     * Returns an xpath query (as String) fetching nodes in Daltalia from a ResultItem
     * @param resultItem the ResultItem to find a set of content for
     * @return the xpath query as a String
     */
    public String getXPathQueryForOrgUnit(ResultItem resultItem);
}
