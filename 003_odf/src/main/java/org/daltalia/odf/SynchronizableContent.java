/*
 * An ODF content that can be imported from and synchronized with a remote source.
 */
package org.daltalia.odf;

import java.util.Arrays;
import java.util.List;

import javax.jcr.Node;

import org.daltalia.cms.repository.WorkflowAwareContent;

/**
 * An ODF content kept in step with a remote source.
 */
public interface SynchronizableContent extends WorkflowAwareContent
{
    /**
     * Get the node of the content.
     * @return the node
     */
    Node getNode();

    /**
     * Get the code of the content.
     * @return the code, empty when it has none
     */
    default String getCode()
    {
        return getMetadataHolder().getString("code", "");
    }

    /**
     * Get the org units of the content.
     * @return the ids of the org units
     */
    default List<String> getOrgUnits()
    {
        return Arrays.asList(getMetadataHolder().getStringArray("orgUnit", new String[0]));
    }

    /**
     * Get the contacts of the content.
     * @return the ids of the persons to contact
     */
    default List<String> getContacts()
    {
        return Arrays.asList(getMetadataHolder().getStringArray("contacts", new String[0]));
    }

    /**
     * Get the persons in charge of the content.
     * @return the ids of the persons in charge
     */
    default List<String> getPersonsInCharge()
    {
        return Arrays.asList(getMetadataHolder().getStringArray("personsInCharge", new String[0]));
    }

    /**
     * Set the value a metadata has in the remote source (metadata "NAME_remote").
     * @param name the metadata's name
     * @param value the remote value
     */
    default void setRemoteMetadata(String name, String value)
    {
        getMetadataHolder().setMetadata(name + "_remote", value);
    }

    /**
     * Set the values a multiple metadata has in the remote source (metadata "NAME_remote").
     * @param name the metadata's name
     * @param values the remote values
     */
    default void setRemoteMetadata(String name, String[] values)
    {
        getMetadataHolder().setMetadata(name + "_remote", values);
    }

    /**
     * Set whether a metadata follows the remote source (metadata "NAME_sync").
     * @param name the metadata's name
     * @param synchronize true to follow the remote value
     */
    default void synchronizeMetadata(String name, boolean synchronize)
    {
        getMetadataHolder().setMetadata(name + "_sync", String.valueOf(synchronize));
    }
}
