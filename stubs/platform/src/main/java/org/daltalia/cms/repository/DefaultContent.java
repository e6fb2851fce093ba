/*
 * Stand-in of the host platform: a content backed by its node. Metadata are the node's "daltalia:" properties (see
 * ModifiableCompositeMetadata); changes are saved with the session.
 */
package org.daltalia.cms.repository;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.apache.jackrabbit.commons.iterator.NodeIteratorAdapter;
import org.daltalia.plugins.repository.DaltaliaObject;
import org.daltalia.plugins.repository.DaltaliaObjectIterable;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.repository.jcr.SimpleDaltaliaObject;
import org.daltalia.plugins.repository.metadata.ModifiableCompositeMetadata;

/**
 * A content backed by its node.
 */
public class DefaultContent extends SimpleDaltaliaObject implements WorkflowAwareContent
{
    /**
     * Wrap the node of a content.
     * @param node the node
     * @param resolver the resolver
     */
    public DefaultContent(Node node, DaltaliaObjectResolver resolver)
    {
        super(node, resolver);
    }

    @Override
    public String getTitle()
    {
        return getMetadataHolder().getString("title", "");
    }

    @Override
    public String getType()
    {
        return getMetadataHolder().getString("type");
    }

    @Override
    public ModifiableCompositeMetadata getMetadataHolder()
    {
        return new ModifiableCompositeMetadata(_node);
    }

    @Override
    public long getWorkflowId()
    {
        return Long.parseLong(getMetadataHolder().getString("workflowId", "-1"));
    }

    @Override
    public boolean needsSave()
    {
        try
        {
            return _node.getSession().hasPendingChanges();
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException(e);
        }
    }

    @Override
    public void saveChanges()
    {
        try
        {
            _node.getSession().save();
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Unable to save the content " + getId(), e);
        }
    }

    /**
     * Get the contents below this one.
     * @return the child contents, in their order
     */
    public DaltaliaObjectIterable<DaltaliaObject> getChildren()
    {
        try
        {
            List<Node> children = new ArrayList<>();
            for (NodeIterator nodes = _node.getNodes(); nodes.hasNext();)
            {
                Node child = nodes.nextNode();
                if (child.isNodeType("daltalia:content"))
                {
                    children.add(child);
                }
            }
            return _resolver.iterate(new NodeIteratorAdapter(children));
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException(e);
        }
    }
}
