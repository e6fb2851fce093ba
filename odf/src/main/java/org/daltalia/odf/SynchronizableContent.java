/*
 * An ODF content that can be imported from and synchronized with a remote source.
 */
package org.daltalia.odf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jcr.Node;

import org.daltalia.cms.repository.WorkflowAwareContent;
import org.daltalia.plugins.repository.lock.LockableDaltaliaObject;

/**
 * An ODF content kept in step with a remote source.
 */
public interface SynchronizableContent extends WorkflowAwareContent, LockableDaltaliaObject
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

    /**
     * Set the value a boolean metadata has in the remote source (metadata "NAME_remote").
     * @param name the metadata's name
     * @param value the remote value
     */
    default void setRemoteMetadata(String name, boolean value)
    {
        setRemoteMetadata(name, String.valueOf(value));
    }

    /**
     * Set the code of the content.
     * @param code the code
     */
    default void setCode(String code)
    {
        getMetadataHolder().setMetadata("code", code);
    }

    /**
     * Set the CDM code of the content.
     * @param cdmCode the code
     */
    default void setCdmCode(String cdmCode)
    {
        getMetadataHolder().setMetadata("cdmCode", cdmCode);
    }

    /**
     * Set the ECTS credits of the content.
     * @param ects the credits
     */
    default void setEcts(String ects)
    {
        getMetadataHolder().setMetadata("ects", ects);
    }

    /**
     * Add an org unit to the content.
     * @param orgUnitId the id of the org unit
     */
    default void addOrgUnit(String orgUnitId)
    {
        _addValue("orgUnit", orgUnitId);
    }

    /**
     * Remove an org unit from the content.
     * @param orgUnitId the id of the org unit
     */
    default void removeOrgUnit(String orgUnitId)
    {
        List<String> orgUnits = new ArrayList<>(getOrgUnits());
        orgUnits.remove(orgUnitId);
        getMetadataHolder().setMetadata("orgUnit", orgUnits.toArray(new String[0]));
    }

    /**
     * Get the org units the remote source gives the content.
     * @return the ids of the org units
     */
    default List<String> getRemoteOrgUnits()
    {
        return Arrays.asList(getMetadataHolder().getStringArray("orgUnit_remote", new String[0]));
    }

    /**
     * Add an org unit that the remote source gives the content.
     * @param orgUnitId the id of the org unit
     */
    default void addRemoteOrgUnit(String orgUnitId)
    {
        _addValue("orgUnit_remote", orgUnitId);
    }

    private void _addValue(String name, String value)
    {
        List<String> values = new ArrayList<>(Arrays.asList(getMetadataHolder().getStringArray(name, new String[0])));
        values.add(value);
        getMetadataHolder().setMetadata(name, values.toArray(new String[0]));
    }
}
