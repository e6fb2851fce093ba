/*
 * An org unit: the establishment or one of its components.
 */
package org.daltalia.odf.orgunit;

import java.util.Arrays;
import java.util.List;

import javax.jcr.Node;

import org.daltalia.cms.repository.DefaultContent;
import org.daltalia.odf.SynchronizableContent;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;

/**
 * An org unit: the establishment or one of its components.
 */
public class OrgUnit extends DefaultContent implements SynchronizableContent
{
    /**
     * Wrap the node of the content.
     * @param node the node
     * @param resolver the resolver
     */
    public OrgUnit(Node node, DaltaliaObjectResolver resolver)
    {
        super(node, resolver);
    }

    /**
     * Get the org units below this one.
     * @return the ids of the sub-org-units
     */
    public List<String> getSubOrgUnits()
    {
        return Arrays.asList(getMetadataHolder().getStringArray("childOrgUnits", new String[0]));
    }

    /**
     * Get the RNE code of the org unit.
     * @return the code, empty when it has none
     */
    public String getRneCode()
    {
        return getMetadataHolder().getString("rneCode", "");
    }

    /**
     * Set the RNE code of the org unit.
     * @param value the value
     */
    public void setRneCode(String value)
    {
        getMetadataHolder().setMetadata("rneCode", value);
    }

    /**
     * Set the acronym of the org unit.
     * @param value the value
     */
    public void setAcronym(String value)
    {
        getMetadataHolder().setMetadata("acronym", value);
    }
}
