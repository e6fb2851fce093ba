package org.daltalia.odf.apogee.program;

import com.opensymphony.workflow.WorkflowException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;

import org.daltalia.cms.repository.ContentQueryHelper;
import org.daltalia.cms.repository.ContentTypeExpression;
import org.daltalia.cms.repository.WorkflowAwareContent;
import org.daltalia.cms.workflow.AbstractContentWorkflowComponent;
import org.daltalia.odf.SynchronizableContent;
import org.daltalia.odf.apogee.daos.DefaultApogeeDAO;
import org.daltalia.odf.apogee.orgunit.OrgUnitResultItem;
import org.daltalia.odf.course.synchronization.CoursesImportManager;
import org.daltalia.odf.orgunit.OrgUnit;
import org.daltalia.odf.orgunit.synchronization.OrgUnitsImportManager;
import org.daltalia.odf.program.Container;
import org.daltalia.odf.program.Program;
import org.daltalia.odf.program.SubProgram;
import org.daltalia.odf.program.synchronization.ProgramsImportManager;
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
 * Imports programs and subprograms from Apogee DAO
 */
public class ApogeeProgramsImportManager implements ProgramsImportManager, Serviceable, Configurable, LogEnabled
{
    /** The resolver */
    protected DaltaliaObjectResolver _resolver;
    
    /** The workflow component. */
    protected Workflow _workflow;
    
    /** Name of the workflow used for workflow initialization. */
    protected String _workflowName;

    /** The logger */
    protected Logger _logger;

    /** Default Apogee DAO */
    protected DefaultApogeeDAO _apogeeDAO;

    /** The courses import manager */
    protected CoursesImportManager _courseManager;
    
    /** The Org Units import manager. */
    protected OrgUnitsImportManager _orgUnitsManager;
    
    /** The helper for programs import */
    protected ProgramsImportHelper _programHelper;
    
    @Override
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
        _orgUnitsManager = (OrgUnitsImportManager) manager.lookup(OrgUnitsImportManager.ROLE);
        _courseManager = (CoursesImportManager) manager.lookup(CoursesImportManager.ROLE);
        _programHelper = (ProgramsImportHelper) manager.lookup(ProgramsImportHelper.ROLE);
    }

    @Override
    public void configure(Configuration configuration) throws ConfigurationException
    {
        _workflowName = configuration.getChild("workflow-name").getValue(null);
    }
    
    @Override
    public List<? extends ResultItem> searchPrograms(Map<String, String> params)
    {
        return _apogeeDAO.searchProgramList(params);
    }
    
    @Override
    public Program importProgram(Map<String, String> params) throws WorkflowException, DaltaliaRepositoryException
    {
        String dip = params.get("dip");
        String vdi = params.get("vdi");
        
        // Create program xpath query
        String xpathQuery = getXPathQueryForProgram(params);

        // Execute query
        DaltaliaObjectIterable<WorkflowAwareContent> it = _resolver.query(xpathQuery);
        if (it.hasNext())
        {
            _logger.warn("The program with code " + dip + "[" + vdi + "]" + " was already imported");
            return null;
        }
        else
        { 
            ProgramResultItem apogeeProgram = _apogeeDAO.getProgram(params);
            
            if (apogeeProgram != null)
            {
                // Retrieve title of the program
                String title = apogeeProgram.getVdiTitle();
                
                // Creating content
                Map<String, Object> inputs = new HashMap<>();
                inputs.put(AbstractContentWorkflowComponent.RESULT_MAP_KEY, new HashMap<>());
                inputs.put(CreateOdfContentFunction.CONTENT_NAME_KEY, dip + "-" + vdi);
                inputs.put(CreateOdfContentFunction.CONTENT_TITLE_KEY, title);
                inputs.put(CreateOdfContentFunction.CONTENT_TYPE_KEY, "org.daltalia.plugins.odf.Content.program");
                inputs.put(CreateOdfContentFunction.CONTENT_LANGUAGE_KEY, "fr");
                _workflow.initialize(_workflowName, 1, inputs);
                @SuppressWarnings("unchecked")
                Map<String, Object> workflowResult = (Map<String, Object>) inputs.get(AbstractContentWorkflowComponent.RESULT_MAP_KEY);
                
                // Retrieve the created content
                String contentId = (String) workflowResult.get("contentId");
                Program program = _resolver.resolveById(contentId);
                
                // Retrieve education modality
                List<Integer> modalities = _apogeeDAO.getEducationModality(params);
                
                // Import fields
                _programHelper.importFields(program, apogeeProgram, dip + "-" + vdi, title, modalities);

                // Retrieve add fields
                Map<String, Object> addElements = _apogeeDAO.getAddElements(params);
                if (addElements != null)
                {
                    _programHelper.importAddFields(program, addElements);
                }

                // Import subprograms and edmd
                _importProgramStructure(program, dip, vdi);
                
                // Save changes
                try
                {
                    program.saveChanges();
                }
                catch (Exception e)
                {
                    _logger.error("Unable to save the program with code : " + program.getCode(), e);
                    throw new DaltaliaRepositoryException("Unable to save the program with code : " + program.getCode(), e);
                }
                return program;
            }
            
            _logger.error("Unable to retrieve a program with code : " + dip + "-" + vdi);
            throw new DaltaliaRepositoryException("Unable to retrieve a program with code : " + dip + "-" + vdi);
        }
    }

    @Override
    public boolean importProgramOrgUnits(Map<String, String> params, Program program) throws WorkflowException
    {
        boolean importDone = false;
        List<OrgUnitResultItem> orgUnits = _apogeeDAO.getProgramOrgUnits(params);
        if (orgUnits != null) 
            {
            for (OrgUnitResultItem orgUnitItem : orgUnits)
            {
                Map<String, String> paramsOrgUnit = new HashMap<>();
                String cmpCode = orgUnitItem.getCodCmp();
                paramsOrgUnit.put("cod_cmp", cmpCode);
                paramsOrgUnit.put("cod_rne_cmp", orgUnitItem.getCodRneCmp());
                OrgUnit orgUnit = _orgUnitsManager.importOrgUnit(paramsOrgUnit);
                if (orgUnit != null)
                {
                    // Attach the Org Unit to the parent program
                	program.addOrgUnit(orgUnit.getId());
                    program.addRemoteOrgUnit(orgUnit.getId());
                    program.synchronizeMetadata("orgUnit", true);
                    try
                    {
                        program.saveChanges();
                        importDone = true;
                    }
                    catch (Exception e)
                    {
                        _logger.error("Unable to save the program with code : " + program.getCode(), e);
                        throw new DaltaliaRepositoryException("Unable to save the program with code : " + program.getCode(), e);
                    }
                }
            }
        }
        return importDone;
    }
    
    @Override
	public boolean importProgramAssociatedOrgUnits(Map<String, String> params, Program program)
	{
    	boolean importDone = false;
    	List<OrgUnitResultItem> orgUnits = _apogeeDAO.getProgramAssociatedOrgUnits(params);
        if (orgUnits != null)
        {
        	String[] orgUnitsArray = new String[orgUnits.size()];
        	for (int i =0; i<orgUnits.size(); i++)
        	{
        	    orgUnitsArray[i] = orgUnits.get(i).getLibEtb();
        	}
        	
        	// transformer pour le sync sur plusieurs valeurs
        	program.setJointOrgUnit(new String[0]);
        	program.setRemoteMetadata("jointOrgUnit", orgUnitsArray);

        	try
            {
                program.saveChanges();
                importDone = true;
            }
            catch (Exception e)
            {
                _logger.error("Unable to save the program with code : " + program.getCode(), e);
                throw new DaltaliaRepositoryException("Unable to save the program with code : " + program.getCode(), e);
            }

        }
        return importDone;
	}
	
    @Override
    public List<? extends ResultItem> searchSubProgramsFromSteps(Map<String, String> params)
    {
        return _apogeeDAO.searchStepSubPrograms(params);
    }

    @Override
    public List<? extends ResultItem> searchSubProgramsFromElps(Map<String, String> params)
    {
        return null;
    }
    
    @Override
    public SubProgram importSubProgram(Map<String, String> params) throws WorkflowException, DaltaliaRepositoryException
    {
        String etpCode = params.get("etp");
        String vetCode = params.get("vet");
        String parentId = params.get("parentId");

        // Create subprogram xpath query
        String xpathQuery = getXPathQueryForSubProgram(params);
        
        // Execute query
        DaltaliaObjectIterable<WorkflowAwareContent> it = _resolver.query(xpathQuery);
        if (it.hasNext())
        {
            // If the subprogram was already imported, retrieve it.
            _logger.info("The subProgram with code '" + etpCode + "-" + vetCode + "' was already imported");

            return (SubProgram) it.next();
        }
        else
        {
            //If the subProgram was not imported, retrieve it from Apogee
            SubProgramResultItem apogeeSubProg = _apogeeDAO.getStepSubProgram(params);
            if (apogeeSubProg != null)
            {
                // Retrieve title of the subProgram
                String title = apogeeSubProg.getVetTitle();
                
                //TODO Check CODE ?
                String code = apogeeSubProg.getEtpCode() + "-" + apogeeSubProg.getVetCode();
                
                // Creating content
                Map<String, Object> inputs = new HashMap<>();
                inputs.put(AbstractContentWorkflowComponent.RESULT_MAP_KEY, new HashMap<>());
                inputs.put(CreateOdfContentFunction.PARENT_ID_KEY, parentId);
                inputs.put(CreateOdfContentFunction.CONTENT_NAME_KEY, code);
                inputs.put(CreateOdfContentFunction.CONTENT_TITLE_KEY, title);
                inputs.put(CreateOdfContentFunction.CONTENT_TYPE_KEY, "org.daltalia.plugins.odf.Content.subProgram");
                inputs.put(CreateOdfContentFunction.CONTENT_LANGUAGE_KEY, "fr");
                _workflow.initialize(_workflowName, 11, inputs);
                
                // Retrieve the created content
                @SuppressWarnings("unchecked")
                Map<String, Object> workflowResult = (Map<String, Object>) inputs.get(AbstractContentWorkflowComponent.RESULT_MAP_KEY);
                String contentId = (String) workflowResult.get("contentId");
                SubProgram subprogram = _resolver.resolveById(contentId);
                
                // Content CDM code
                subprogram.setCode(code);
                subprogram.setCdmCode(code);
                // Title
                subprogram.synchronizeMetadata("title", true);
                subprogram.setRemoteMetadata("title", title);

                // Save ects information
                String ects = apogeeSubProg.getEcts();
                if (StringUtils.isNotEmpty(ects))
                {
                    subprogram.synchronizeMetadata("ects", true);
                    subprogram.setRemoteMetadata("ects", ects);
                    subprogram.setEcts("");
                }
                
                // Save Org Unit information
                String cmpCode = apogeeSubProg.getCmpCode();
                if (StringUtils.isNotEmpty(cmpCode))
                {
                    Map<String, String> paramsOrgUnit = new HashMap<>();
                    paramsOrgUnit.put("cod_cmp", cmpCode);
                    OrgUnit orgUnit = _orgUnitsManager.importOrgUnit(paramsOrgUnit);
                    
                    if (orgUnit != null)
                    {
                        subprogram.addRemoteOrgUnit(orgUnit.getId());
                        subprogram.synchronizeMetadata("orgUnit", true);
                        subprogram.addOrgUnit(orgUnit.getId());
                    }
                }

                // Import edmd and program structure
                _importSubProgramStructure(subprogram, etpCode, vetCode);
                
                // Save changes
                try
                {
                    subprogram.saveChanges();
                }
                catch (Exception e)
                {
                    _logger.error("Unable to save content subProgram with code '" + etpCode + "-" + vetCode + "'", e);
                    throw new DaltaliaRepositoryException("Unable to save content subProgram with code '" + etpCode + "-" + vetCode + "'", e);
                }
                return subprogram;
            }
            
            _logger.warn("Unable to retrieve the subProgram with code '" + etpCode + "-" + vetCode + "'");
            return null;
        }
    }

    @Override
    public List<? extends ResultItem> searchContainersFromElps(Map<String, String> params)
    {
        return _apogeeDAO.searchContainers(params);
    }

    @Override
    public Container importContainer(Map<String, String> params) throws WorkflowException, DaltaliaRepositoryException
    {
        String elpCode = params.get("elpCode");
        String parentId = params.get("parentId");

        // Create Container xpath query
        String xpathQuery = getXPathQueryForContainer(params);
        
        // Execute query
        DaltaliaObjectIterable<WorkflowAwareContent> it = _resolver.query(xpathQuery);
        if (it.hasNext())
        {
            // If the container was already imported, retrieve it.
            _logger.info("The container with ELP code '" + elpCode + "' was already imported");
            params.put("alreadyExists", elpCode);
            return (Container) it.next();
        }
        else
        {
            //If the container was not imported, retrieve it from Apogee
            ContainerResultItem apogeeContainer = _apogeeDAO.getContainer(params);
            if (apogeeContainer != null)
            {
                // Retrieve title of the container
                String title = apogeeContainer.getTitle();
                
                // Creating content
                Map<String, Object> inputs = new HashMap<>();
                inputs.put(AbstractContentWorkflowComponent.RESULT_MAP_KEY, new HashMap<>());
                inputs.put(CreateOdfContentFunction.PARENT_ID_KEY, parentId);
                inputs.put(CreateOdfContentFunction.CONTENT_NAME_KEY, elpCode);
                inputs.put(CreateOdfContentFunction.CONTENT_TITLE_KEY, title);
                inputs.put(CreateOdfContentFunction.CONTENT_TYPE_KEY, "org.daltalia.plugins.odf.Content.container");
                inputs.put(CreateOdfContentFunction.CONTENT_LANGUAGE_KEY, "fr");
                _workflow.initialize(_workflowName, 12, inputs);
                
                // Retrieve the created content
                @SuppressWarnings("unchecked")
                Map<String, Object> workflowResult = (Map<String, Object>) inputs.get(AbstractContentWorkflowComponent.RESULT_MAP_KEY);
                String contentId = (String) workflowResult.get("contentId");
                Container container = _resolver.resolveById(contentId);
                
                // Content CDM code
                container.setCode(elpCode);
                container.setCdmCode(elpCode);
                // Title
                container.synchronizeMetadata("title", true);
                container.setRemoteMetadata("title", title);

                // Save ects information
                String ects = apogeeContainer.getCrdElp();
                if (StringUtils.isNotEmpty(ects))
                {
                    container.synchronizeMetadata("ects", true);
                    container.setRemoteMetadata("ects", ects);
                    container.setEcts("");
                }
                
                // Import courses and subelp
                List<String> subLseCodes = _apogeeDAO.hasChildren(elpCode);
                if (subLseCodes != null)
                {
                    for (String subLseCode : subLseCodes )
                    {
                    	Map<String, String> paramsCourseList = new HashMap<>();
                    	paramsCourseList.put("elpCode", elpCode);
                    	paramsCourseList.put("lseCode", subLseCode);
                    	paramsCourseList.put("parentId", container.getId());
                        _courseManager.importCourseList(container, paramsCourseList);
                    }
                }
                
                // Save changes
                try
                {
                    container.saveChanges();
                }
                catch (Exception e)
                {
                    _logger.error("Unable to save content container with code '" + elpCode + "'", e);
                    throw new DaltaliaRepositoryException("Unable to save content container with code '" + elpCode + "'", e);
                }
                return container;
            }
            
            _logger.warn("Unable to retrieve the container with code '" + elpCode + "'");
            return null;
        }
    }

    /**
     * Get xPath query for program with given params
     * @param params dip and vdi
     * @return the xPath query
     */
    public String getXPathQueryForProgram(Map<String, String> params)
    {
        // Create program xpath query
        Expression cTypeExpr = new ContentTypeExpression(Expression.Operator.EQ, "org.daltalia.plugins.odf.Content.program");
        Expression exprDIP = new StringExpression("code", Expression.Operator.EQ, params.get("dip") + "-" + params.get("vdi"));
        Expression expr = new AndExpression(cTypeExpr, exprDIP);
        
        return QueryHelper.getXPathQuery(null, "daltalia:content", expr, null);
    }
    
    /**
     * Get xPath query for program with the result item dip and vdi
     * @param item the result item coming from apogee with dip and vdi
     * @return the xPath query
     */
    public String getXPathQueryForProgram(ResultItem item)
    {
        Map<String, String> params = new HashMap<>();
        params.put("dip", ((ProgramResultItem) item).getDip());
        params.put("vdi", ((ProgramResultItem) item).getVdi());
        return getXPathQueryForProgram(params);
    }
    
   /**
    * Create a query xpath to retrieve a container content
    * @param params a Map containing a container elpCode and an existing parentId
    * @return the xPath query
    */
    public String getXPathQueryForContainer(Map<String, String> params)
    {
        String parentId = params.get("parentId");
        try
        {
            // Get parent content
            SynchronizableContent parent = _resolver.resolveById(parentId);
            String nodeId = parent.getNode().getIdentifier();
            
            // Create query for parent
            Expression parentExpr = new NodeIdExpression(nodeId);
            String parentQuery = ContentQueryHelper.getContentXPathQuery(parentExpr);
            
            // Create query for child container
            Expression cTypeExpr = new ContentTypeExpression(Expression.Operator.EQ, "org.daltalia.plugins.odf.Content.container");
            Expression exprElp = new StringExpression("code", Expression.Operator.EQ, params.get("elpCode"));
            Expression containerExpr = new AndExpression(cTypeExpr, exprElp);
            
            // Append the container query to the parent query
            String containerQuery = QueryHelper.getXPathQuery(null, "daltalia:content", containerExpr, null);
            return parentQuery + containerQuery.substring(1);
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Error resolving the container's parent content.", e);
        }
    }
    
    /**
     * Get xPath query for container with the result item elpCode
     * @param item the result item coming from apogee with elpCode
     * @return the xPath query
     */
    public String getXPathQueryForContainer(ResultItem item)
    {
        // The item carries no parent: a container of that code anywhere
        Expression cTypeExpr = new ContentTypeExpression(Expression.Operator.EQ, "org.daltalia.plugins.odf.Content.container");
        Expression exprElp = new StringExpression("code", Expression.Operator.EQ, ((ContainerResultItem) item).getElpCode());
        return QueryHelper.getXPathQuery(null, "daltalia:content", new AndExpression(cTypeExpr, exprElp), null);
    }
    
    /**
     * Get xPath query for subProgram with given params
     * @param params etp and vet
     * @return the xPath query
     */
    public String getXPathQueryForSubProgram(Map<String, String> params)
    {
        // Create subprogram xpath query
        Expression cTypeExpr = new ContentTypeExpression(Expression.Operator.EQ, "org.daltalia.plugins.odf.Content.subProgram");
        Expression exprEtp = new StringExpression("code", Expression.Operator.EQ, params.get("etp") + "-" + params.get("vet"));
        Expression expr = new AndExpression(cTypeExpr, exprEtp);
        
        return QueryHelper.getXPathQuery(null, "daltalia:content", expr, null);
    }

    /**
     * Get xPath query for subProgram with the result item etp and vet
     * @param item the result item coming from apogee with etp and vet
     * @return the xPath query
     */
    public String getXPathQueryForSubProgram(ResultItem item)
    {
        Map<String, String> params = new HashMap<>();
        params.put("etp", ((SubProgramResultItem) item).getEtpCode());
        params.put("vet", ((SubProgramResultItem) item).getVetCode());
        return getXPathQueryForSubProgram(params);
    }
    
    /**
     * Import subprograms and edmd for program with given id
     * @param program the program
     * @param dip the program code
     * @param vdi the program vdi
     * @throws DaltaliaRepositoryException for a runtime error
     * @throws WorkflowException for a workflow error
     */
    protected void _importProgramStructure(Program program, String dip, String vdi) throws DaltaliaRepositoryException, WorkflowException
    {
        // The implementation is empty
    }

    /**
     * Import edmd for subProgram with given id
     * @param subProgram the subProgram
     * @param etpCode the code of the subProgram
     * @param vetCode the vet code of the subProgram
     * @throws DaltaliaRepositoryException for a runtime error
     * @throws WorkflowException for a workflow error
     */
    protected void _importSubProgramStructure(SubProgram subProgram, String etpCode, String vetCode) throws DaltaliaRepositoryException, WorkflowException
    {
        // The implementation is empty
    }
    
}
