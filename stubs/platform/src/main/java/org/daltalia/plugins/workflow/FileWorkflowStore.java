/*
 * Stand-in of the host platform: the store of the workflow entries, OSWorkflow's serializable store
 * (one file). That store writes its file on every change but the change of an entry's state (an
 * entry becoming active once created): this one writes it then too, so that the entries keep their
 * state between runs.
 */
package org.daltalia.plugins.workflow;

import java.lang.reflect.Method;

import com.opensymphony.workflow.StoreException;
import com.opensymphony.workflow.spi.memory.SerializableWorkflowStore;

/**
 * The workflow entries, kept in a file.
 */
public class FileWorkflowStore extends SerializableWorkflowStore
{
    @Override
    public void setEntryState(long entryId, int state) throws StoreException
    {
        super.setEntryState(entryId, state);
        try
        {
            Method store = Class.forName(SerializableWorkflowStore.class.getPackageName() + ".SerializableCache").getDeclaredMethod("store");
            store.setAccessible(true);
            store.invoke(null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new StoreException("Unable to write the state of the workflow entry " + entryId, e);
        }
    }
}
