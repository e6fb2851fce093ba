/*
 * Stand-in of the host platform: a content backed by its node. Metadata are the node's "daltalia:" properties (see
 * ModifiableCompositeMetadata); changes are saved with the session.
 */
package org.daltalia.cms.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.commons.iterator.NodeIteratorAdapter;
import org.daltalia.cms.contenttype.MetadataDefinition;
import org.daltalia.cms.data.ContentValue;
import org.daltalia.plugins.repository.DaltaliaObject;
import org.daltalia.plugins.repository.DaltaliaObjectIterable;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.repository.MovableDaltaliaObject;
import org.daltalia.plugins.repository.jcr.SimpleDaltaliaObject;
import org.daltalia.plugins.repository.lock.LockableDaltaliaObject;
import org.daltalia.plugins.repository.metadata.ModifiableCompositeMetadata;
import org.daltalia.plugins.repository.version.VersionableDaltaliaObject;

/**
 * A content backed by its node.
 */
public class DefaultContent extends SimpleDaltaliaObject implements WorkflowAwareContent, LockableDaltaliaObject, MovableDaltaliaObject, VersionableDaltaliaObject
{
    private static final String LOCK_OWNER = "lockOwner";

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
     * Get the value of a metadata, typed as its definition in the content type says: references
     * to contents are ContentValues, other values strings; a multiple metadata gives an array.
     * @param path the metadata's path
     * @return the value, or null when it is not set
     */
    public Object getValue(String path)
    {
        String[] values = getMetadataHolder().getStringArray(path, null);
        if (values == null)
        {
            return null;
        }
        MetadataDefinition definition = _resolver.getContentType(getType()).getMetadataDefinition(path);
        Object[] typed = definition != null && "content".equals(definition.getType()) ? Arrays.stream(values).map(ContentValue::new).toArray(ContentValue[]::new) : values;
        return definition != null && definition.isMultiple() ? typed : typed[0];
    }

    /**
     * Get the value of a metadata, or a default value.
     * @param path the metadata's path
     * @param defaultValue what to give when it is not set
     * @return the value (see getValue)
     */
    public Object getValueOrDefault(String path, Object defaultValue)
    {
        Object value = getValue(path);
        return value != null ? value : defaultValue;
    }

    @Override
    public long getCurrentStepId()
    {
        return _resolver.getCurrentStepId(getWorkflowId());
    }

    @Override
    public void checkpoint()
    {
        try
        {
            _node.getSession().getWorkspace().getVersionManager().checkpoint(_node.getPath());
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Unable to make a version of the content " + getId(), e);
        }
    }

    /**
     * Revert the unsaved changes of the content.
     */
    public void revertChanges()
    {
        try
        {
            _node.refresh(false);
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Unable to revert the content " + getId(), e);
        }
    }

    @Override
    public boolean isLocked()
    {
        return getMetadataHolder().hasMetadata(LOCK_OWNER);
    }

    @Override
    public String getLockOwner()
    {
        return getMetadataHolder().getString(LOCK_OWNER);
    }

    @Override
    public void lock()
    {
        _setLockOwner(_resolver.getCurrentUser());
    }

    @Override
    public void unlock()
    {
        _setLockOwner(null);
    }

    // The lock is written apart from the changes of the content, which stay unsaved
    private void _setLockOwner(String owner)
    {
        try
        {
            Session lockSession = _resolver.getLockSession();
            lockSession.getNodeByIdentifier(getId()).setProperty("daltalia:" + LOCK_OWNER, owner);
            lockSession.save();
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Unable to lock or unlock the content " + getId(), e);
        }
    }

    @Override
    public void moveTo(DaltaliaObject newParent, boolean renameIfExists)
    {
        try
        {
            Node parentNode = ((SimpleDaltaliaObject) newParent).getNode();
            String name = _node.getName();
            for (int i = 2; renameIfExists && parentNode.hasNode(name); i++)
            {
                name = _node.getName() + "-" + i;
            }
            _node.getSession().move(_node.getPath(), parentNode.getPath() + "/" + name);
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Unable to move the content " + getId(), e);
        }
    }

    @Override
    public void orderBefore(DaltaliaObject sibling)
    {
        try
        {
            _node.getParent().orderBefore(_node.getName(), sibling == null ? null : sibling.getName());
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Unable to order the content " + getId(), e);
        }
    }

    /**
     * Create a content below this one, of the same language (saved with this one).
     * @param <C> the type of the content
     * @param name the name of the content, also its title
     * @param contentType the id of its content type
     * @return the new content
     */
    protected <C extends DefaultContent> C _createChild(String name, String contentType)
    {
        try
        {
            return _resolver.resolve(_resolver.createContentNode(_node, name, contentType, name, getMetadataHolder().getString("language", "")));
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Unable to create a content in " + getId(), e);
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
