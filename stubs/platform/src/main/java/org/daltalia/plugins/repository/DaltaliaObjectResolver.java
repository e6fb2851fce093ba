/*
 * Stand-in of the host platform: the repository and its objects. It opens a Jackrabbit repository kept in the
 * "repository" folder of the home folder, registers the node types of the contents, and gives the
 * objects of its nodes: a content (a node with a daltalia:type) as the Java class its content type
 * declares, any other node as a SimpleDaltaliaObject. Queries are JCR XPath queries.
 */
package org.daltalia.plugins.repository;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.query.Query;

import org.apache.avalon.framework.activity.Disposable;
import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.apache.jackrabbit.util.Text;
import com.opensymphony.workflow.spi.Step;
import org.daltalia.cms.contenttype.ContentType;
import org.daltalia.cms.contenttype.ContentTypeExtensionPoint;
import org.daltalia.plugins.repository.jcr.SimpleDaltaliaObject;
import org.daltalia.plugins.repository.metadata.ModifiableCompositeMetadata;
import org.daltalia.plugins.workflow.Workflow;
import org.daltalia.runtime.config.Config;
import org.daltalia.runtime.user.CurrentUserProvider;

/**
 * Resolves the objects of the repository.
 */
public class DaltaliaObjectResolver implements Component, Serviceable, Initializable, Disposable
{
    /** The Avalon role */
    public static final String ROLE = DaltaliaObjectResolver.class.getName();
    /** Name of the node holding the contents */
    public static final String CONTENTS_NODE = "daltalia:contents";

    private ServiceManager _manager;
    private RepositoryImpl _repository;
    private Session _session;
    private Session _lockSession;

    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _manager = manager;
    }

    @Override
    public void initialize() throws Exception
    {
        File home = new File(Config.getHomeDirectory(), "repository");
        try (InputStream xml = getClass().getResourceAsStream("repository.xml"))
        {
            _repository = RepositoryImpl.create(RepositoryConfig.create(xml, home.getAbsolutePath()));
        }
        _session = _repository.login(new SimpleCredentials("admin", "admin".toCharArray()));
        _lockSession = _repository.login(new SimpleCredentials("admin", "admin".toCharArray()));
        try (Reader cnd = new InputStreamReader(getClass().getResourceAsStream("nodetypes.cnd"), StandardCharsets.UTF_8))
        {
            CndImporter.registerNodeTypes(cnd, _session, true);
        }
        if (!_session.getRootNode().hasNode(CONTENTS_NODE))
        {
            _session.getRootNode().addNode(CONTENTS_NODE, "nt:unstructured");
            _session.save();
        }
    }

    /**
     * Get the session on the repository.
     * @return the session
     */
    public Session getSession()
    {
        return _session;
    }

    /**
     * Get the session the locks are written with, apart from the changes of the contents.
     * @return the session of the locks
     */
    public Session getLockSession()
    {
        return _lockSession;
    }

    /**
     * Get the object of an id.
     * @param <A> the type of the object
     * @param id the id
     * @return the object
     * @throws DaltaliaRepositoryException if no object has that id
     */
    public <A extends DaltaliaObject> A resolveById(String id)
    {
        try
        {
            return resolve(_session.getNodeByIdentifier(id));
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("No object of id " + id, e);
        }
    }

    /**
     * Get the object of a node.
     * @param <A> the type of the object
     * @param node the node
     * @return the object
     */
    @SuppressWarnings("unchecked")
    public <A extends DaltaliaObject> A resolve(Node node)
    {
        try
        {
            if (!node.hasProperty("daltalia:type"))
            {
                return (A) new SimpleDaltaliaObject(node, this);
            }
            Class<?> contentClass = getContentType(node.getProperty("daltalia:type").getString()).getContentClass();
            return (A) contentClass.getConstructor(Node.class, DaltaliaObjectResolver.class).newInstance(node, this);
        }
        catch (Exception e)
        {
            throw new DaltaliaRepositoryException("Unable to resolve the object of the node " + node, e);
        }
    }

    /**
     * Create the node of a content, under a name its parent does not hold yet (NAME, NAME-2...).
     * @param parent the node of the parent
     * @param name the name of the content
     * @param contentType the id of its content type
     * @param title its title
     * @param language its language
     * @return the new node, not saved
     * @throws RepositoryException if it cannot be created
     */
    public Node createContentNode(Node parent, String name, String contentType, String title, String language) throws RepositoryException
    {
        String uniqueName = Text.escapeIllegalJcrChars(name);
        for (int i = 2; parent.hasNode(uniqueName); i++)
        {
            uniqueName = Text.escapeIllegalJcrChars(name) + "-" + i;
        }
        Node node = parent.addNode(uniqueName, getContentType(contentType).getNodeType());
        ModifiableCompositeMetadata metadata = new ModifiableCompositeMetadata(node);
        metadata.setMetadata("type", contentType);
        metadata.setMetadata("title", title);
        metadata.setMetadata("language", language);
        return node;
    }

    /**
     * Get a content type.
     * @param id the id of the type
     * @return the type
     */
    public ContentType getContentType(String id)
    {
        try
        {
            return ((ContentTypeExtensionPoint) _manager.lookup(ContentTypeExtensionPoint.ROLE)).getExtension(id);
        }
        catch (ServiceException e)
        {
            throw new DaltaliaRepositoryException(e);
        }
    }

    /**
     * Get the user the repository works for.
     * @return the login of the current user
     */
    public String getCurrentUser()
    {
        try
        {
            return ((CurrentUserProvider) _manager.lookup(CurrentUserProvider.ROLE)).getUser();
        }
        catch (ServiceException e)
        {
            throw new DaltaliaRepositoryException(e);
        }
    }

    /**
     * Get the current step of a workflow entry.
     * @param workflowId the id of the entry
     * @return the id of its first current step
     */
    public long getCurrentStepId(long workflowId)
    {
        try
        {
            List<?> steps = ((Workflow) _manager.lookup(Workflow.ROLE)).getCurrentSteps(workflowId);
            if (steps.isEmpty())
            {
                throw new DaltaliaRepositoryException("The workflow " + workflowId + " has no current step");
            }
            return ((Step) steps.get(0)).getStepId();
        }
        catch (ServiceException e)
        {
            throw new DaltaliaRepositoryException(e);
        }
    }

    /**
     * Run a JCR XPath query.
     * @param <A> the type of the objects
     * @param xpathQuery the query
     * @return the objects found
     */
    @SuppressWarnings("deprecation")
    public <A extends DaltaliaObject> DaltaliaObjectIterable<A> query(String xpathQuery)
    {
        try
        {
            return iterate(_session.getWorkspace().getQueryManager().createQuery(xpathQuery, Query.XPATH).execute().getNodes());
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Unable to run the query " + xpathQuery, e);
        }
    }

    /**
     * Walk nodes as objects.
     * @param <A> the type of the objects
     * @param nodes the nodes
     * @return the objects
     */
    public <A extends DaltaliaObject> DaltaliaObjectIterable<A> iterate(NodeIterator nodes)
    {
        return new DaltaliaObjectIterable<>()
        {
            @Override
            public java.util.Iterator<A> iterator()
            {
                return this;
            }

            @Override
            public boolean hasNext()
            {
                return nodes.hasNext();
            }

            @Override
            public A next()
            {
                return resolve(nodes.nextNode());
            }
        };
    }

    @Override
    public void dispose()
    {
        _lockSession.logout();
        _session.logout();
        _repository.shutdown();
    }
}
