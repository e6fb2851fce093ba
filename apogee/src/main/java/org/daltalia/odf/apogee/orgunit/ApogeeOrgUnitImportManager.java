/*
 * Imports Apogee org units into the repository as orgunit contents and provides the search and
 * XPath queries used to match them. importOrgUnit fetches the Apogee record by "cod_cmp" and
 * returns the existing content with that code if there is one. Otherwise it creates a content
 * through the configured workflow, copies the code, RNE code, title and acronym from the record
 * into it, and saves it. service must run before any import so that the resolver, workflow and DAO
 * are set, and configure supplies the workflow name used at creation.
 */
package org.daltalia.odf.apogee.orgunit;

import com.opensymphony.workflow.WorkflowException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.daltalia.cms.repository.ContentTypeExpression;
import org.daltalia.cms.repository.WorkflowAwareContent;
import org.daltalia.cms.workflow.AbstractContentWorkflowComponent;
import org.daltalia.odf.apogee.daos.DefaultApogeeDAO;
import org.daltalia.odf.orgunit.OrgUnit;
import org.daltalia.odf.orgunit.synchronization.OrgUnitsImportManager;
import org.daltalia.odf.synchronization.ResultItem;
import org.daltalia.odf.workflow.CreateOdfContentFunction;
import org.daltalia.plugins.repository.DaltaliaObjectIterable;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.repository.query.QueryHelper;
import org.daltalia.plugins.repository.query.expression.AndExpression;
import org.daltalia.plugins.repository.query.expression.Expression;
import org.daltalia.plugins.repository.query.expression.StringExpression;
import org.daltalia.plugins.workflow.Workflow;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.logger.LogEnabled;
import org.apache.avalon.framework.logger.Logger;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.commons.lang.StringUtils;

/**
 * Service to manage org units related imports from Apogee
 */
public class ApogeeOrgUnitImportManager implements OrgUnitsImportManager, Serviceable, Configurable, LogEnabled
{
    /** The resolver */
    protected DaltaliaObjectResolver _resolver;
    
    /** The workflow */
    protected Workflow _workflow;
    
    /** The name of the workflow to use */
    protected String _workflowName;
    
    /** The logger */
    protected Logger _logger;
    
    /**
     * Set in service; every read from Apogee goes through it.
     */
    private DefaultApogeeDAO _apogeeDAO;

    public void enableLogging(Logger logger)
    {
        _logger = logger;
    }
    
    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
        _workflow = (Workflow) manager.lookup(Workflow.ROLE);
        _apogeeDAO = (DefaultApogeeDAO) manager.lookup(DefaultApogeeDAO.ROLE);
    }
    
    @Override
    public void configure(Configuration configuration) throws ConfigurationException
    {
        // Null when the workflow-name child has no value, and that null is then passed to the
        // workflow when a content is created.
        _workflowName = configuration.getChild("workflow-name").getValue(null);
    }
    
    @Override
    public OrgUnit importOrgUnit(Map<String, String> params) throws WorkflowException
    {
        // Only "cod_cmp" is read from params, both for the Apogee lookup and, through
        // getXPathQueryForOrgUnit, for the repository query.
        String cmpCode = params.get("cod_cmp");
        
        OrgUnitResultItem ouItem = _apogeeDAO.getOrgUnit(cmpCode);
        if (ouItem != null)
        {
            // get the org unit if it exists (query based on code)
            String xpathQuery = getXPathQueryForOrgUnit(params);
            DaltaliaObjectIterable<WorkflowAwareContent> it = _resolver.query(xpathQuery);
            if (it.hasNext())
            {
                // An existing content is returned as it is, without refreshing its metadata from
                // the Apogee record.
                return (OrgUnit) it.next();
            }
    
            // the org unit does not exist
            String title = "";
            // Joins lib1 and lib2 with one space, using "" for an empty side, so lib1 "Sciences"
            // with an empty lib2 gives "Sciences " with a trailing space. The web label is used
            // only when both are empty, and if it is empty too the title stays "".
            if ((StringUtils.isNotEmpty(ouItem.getLib1Cmp())) || (StringUtils.isNotEmpty(ouItem.getLib2Cmp())) )
            {
                title = (StringUtils.isNotEmpty(ouItem.getLib1Cmp()) ? ouItem.getLib1Cmp() :  "") + " " + (StringUtils.isNotEmpty(ouItem.getLib2Cmp()) ? ouItem.getLib2Cmp() : "");
            }
            else
            {
                if (StringUtils.isNotEmpty(ouItem.getLibWebCmp()))
                {
                    title = ouItem.getLibWebCmp();
                }
            }
            
            // Create the content (with its name and title)
            String name = "orgunit-" + ouItem.getCodCmp();
            
            // Input parameters for the workflow
            Map<String, Object> inputs = new HashMap<>();
            // Workflow functions write their outputs into this result map, which is read back
            // after initialize to find the new content.
            inputs.put(AbstractContentWorkflowComponent.RESULT_MAP_KEY, new HashMap<>());
            inputs.put(CreateOdfContentFunction.CONTENT_NAME_KEY, name);
            inputs.put(CreateOdfContentFunction.CONTENT_TITLE_KEY, title);
            inputs.put(CreateOdfContentFunction.CONTENT_TYPE_KEY, "org.daltalia.plugins.odf.Content.orgunit");
            inputs.put(CreateOdfContentFunction.CONTENT_LANGUAGE_KEY, "fr");
                
            // Execute workflow
            _workflow.initialize(_workflowName, 1, inputs);
            
            // Retrieve workflow outputs
            Map<String, Object> workflowResult = (Map<String, Object>) inputs.get(AbstractContentWorkflowComponent.RESULT_MAP_KEY);
            // The id of the created content comes back under "contentId" in the result map.
            String contentId = (String) workflowResult.get("contentId");
            OrgUnit orgUnit = _resolver.resolveById(contentId);
            
            // Set the remote metadata from the Apogee item
            String code = ouItem.getCodCmp();
            
            orgUnit.setCode(code);
            
            String rneCode = ouItem.getCodRneCmp();
            // When Apogee has no RNE code, the org unit code is stored as the remote rneCode; in
            // both branches the local value is then set to "".
            if (StringUtils.isNotEmpty(rneCode))
            {
                orgUnit.setRemoteMetadata("rneCode", rneCode);
                orgUnit.synchronizeMetadata("rneCode", true);
                orgUnit.setRneCode("");
            }
            else
            {
                orgUnit.setRemoteMetadata("rneCode", code);
                orgUnit.synchronizeMetadata("rneCode", true);
                orgUnit.setRneCode("");
            }
            
            orgUnit.setRemoteMetadata("title", title);
            orgUnit.synchronizeMetadata("title", true);
            
            String acronym = ouItem.getAcronym();
            // The acronym metadata is set only when Apogee supplies one.
            if (StringUtils.isNotEmpty(acronym))
            {
                orgUnit.setRemoteMetadata("acronym", acronym);
                orgUnit.synchronizeMetadata("acronym", true);
                orgUnit.setAcronym("");
            }
            
            // save the changes
            try
            {
                // Nothing is persisted until saveChanges; any failure is logged and rethrown as
                // DaltaliaRepositoryException.
                orgUnit.saveChanges();
                
                return orgUnit;
            }
            catch (Exception e)
            {
                _logger.error("Unable to save content", e);
                throw new DaltaliaRepositoryException("Unable to save content", e);
            }
        }
        else
        {
            // When Apogee has no such org unit, only a warning is logged, no content is created
            // and null is returned.
            _logger.warn("Unable to retrieve the orgunit with code " + cmpCode);
        }
        
        return null;
    }
    
    @Override
    public List<? extends ResultItem> searchOrgUnits(Map<String, String> params)
    {
        return _apogeeDAO.searchOrgUnits(params);
    }
    
    @Override
    public String getXPathQueryForOrgUnit(Map<String, String> params)
    {
        // Filter on content type
        Expression cTypeExpr = new ContentTypeExpression(Expression.Operator.EQ, "org.daltalia.plugins.odf.Content.orgunit");
        
        // Matches contents whose "code" equals cod_cmp, the same value setCode writes during
        // import, so a later import finds the content created by an earlier one.
        Expression exprCmpCode = new StringExpression("code", Expression.Operator.EQ, params.get("cod_cmp"));
        
        Expression expr = new AndExpression(cTypeExpr, exprCmpCode);
        
        return QueryHelper.getXPathQuery(null, "daltalia:content", expr, null);
    }
    
    @Override
    public String getXPathQueryForOrgUnit(ResultItem item)
    {
        Map<String, String> params = new HashMap<>();
        // The cast requires an OrgUnitResultItem; its code is wrapped in a one-entry map so both
        // overloads build the same query.
        params.put("cod_cmp", ((OrgUnitResultItem) item).getCodCmp());
        
        return this.getXPathQueryForOrgUnit(params);
    }

}
