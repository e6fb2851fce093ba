/*
 * Stand-in of the host platform: an object of the repository backed by a JCR node.
 */
package org.daltalia.plugins.repository.jcr;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.daltalia.plugins.repository.DaltaliaObject;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;

/**
 * An object backed by a JCR node.
 */
public class SimpleDaltaliaObject implements DaltaliaObject
{
    /** The node */
    protected final Node _node;
    /** The resolver that gave the object */
    protected final DaltaliaObjectResolver _resolver;

    /**
     * Wrap a node.
     * @param node the node
     * @param resolver the resolver
     */
    public SimpleDaltaliaObject(Node node, DaltaliaObjectResolver resolver)
    {
        _node = node;
        _resolver = resolver;
    }

    /**
     * Get the node of the object.
     * @return the node
     */
    public Node getNode()
    {
        return _node;
    }

    @Override
    public String getId()
    {
        try
        {
            return _node.getIdentifier();
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException(e);
        }
    }

    @Override
    public String getName()
    {
        try
        {
            return _node.getName();
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException(e);
        }
    }

    @Override
    public <A extends DaltaliaObject> A getParent()
    {
        try
        {
            return _node.getDepth() == 0 ? null : _resolver.resolve(_node.getParent());
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException(e);
        }
    }
}
