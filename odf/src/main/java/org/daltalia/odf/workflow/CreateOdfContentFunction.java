/*
 * Workflow function of the initial actions: it creates the node of an ODF content, under the
 * content given by PARENT_ID_KEY or else under the contents root, with the type, title and language
 * of the inputs and the id of its workflow entry, then writes the new content's id under
 * "contentId" in the result map.
 */
package org.daltalia.odf.workflow;

import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.jcr.SimpleDaltaliaObject;
import org.daltalia.plugins.repository.metadata.ModifiableCompositeMetadata;
import org.daltalia.plugins.workflow.AbstractWorkflowComponent;

import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.spi.WorkflowEntry;

/**
 * Creates an ODF content.
 */
public class CreateOdfContentFunction implements FunctionProvider, Serviceable
{
    /** Input: the name of the content's node */
    public static final String CONTENT_NAME_KEY = "contentName";
    /** Input: the title of the content */
    public static final String CONTENT_TITLE_KEY = "contentTitle";
    /** Input: the id of the content type */
    public static final String CONTENT_TYPE_KEY = "contentType";
    /** Input: the language of the content */
    public static final String CONTENT_LANGUAGE_KEY = "contentLanguage";
    /** Input: the id of the parent content, if any */
    public static final String PARENT_ID_KEY = "parentId";

    private DaltaliaObjectResolver _resolver;

    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException
    {
        String contentType = (String) transientVars.get(CONTENT_TYPE_KEY);
        String parentId = (String) transientVars.get(PARENT_ID_KEY);
        try
        {
            Node parent = parentId != null ? ((SimpleDaltaliaObject) _resolver.resolveById(parentId)).getNode()
                                           : _resolver.getSession().getRootNode().getNode(DaltaliaObjectResolver.CONTENTS_NODE);
            Node node = _resolver.createContentNode(parent, (String) transientVars.get(CONTENT_NAME_KEY), contentType, (String) transientVars.get(CONTENT_TITLE_KEY),
                                                    (String) transientVars.get(CONTENT_LANGUAGE_KEY));
            ModifiableCompositeMetadata metadata = new ModifiableCompositeMetadata(node);
            metadata.setMetadata("workflowId", String.valueOf(((WorkflowEntry) transientVars.get("entry")).getId()));
            node.getSession().save();
            ((Map<String, Object>) transientVars.get(AbstractWorkflowComponent.RESULT_MAP_KEY)).put("contentId", node.getIdentifier());
        }
        catch (RepositoryException e)
        {
            throw new WorkflowException("Unable to create a content of type " + contentType, e);
        }
    }
}
