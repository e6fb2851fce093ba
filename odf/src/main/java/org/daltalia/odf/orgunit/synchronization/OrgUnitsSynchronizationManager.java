package org.daltalia.odf.orgunit.synchronization;

import org.daltalia.odf.orgunit.OrgUnit;
import org.daltalia.odf.synchronization.SynchronizationReport;

/**
 * Manager in charge of synchronize orgUnit with an external datasource
 */
public interface OrgUnitsSynchronizationManager
{
    /** Avalon role */
    public static final String ROLE = OrgUnitsSynchronizationManager.class.getName();

    /**
     * Method called when we want to synchronize all orgUnits with their associated record.
     * @param root The root Orgunit.
     * @return The {@link SynchronizationReport} instance
     */
    public SynchronizationReport synchronizeOrgUnits(OrgUnit root);

    /**
     * Method called when we want to synchronize a single orgUnit with one of its associated record
     * @param syncCode The sync code
     * @param orgUnit The orgUnit to synchronize
     * @return the {@link SynchronizationReport} instance
     */
    public SynchronizationReport synchronizeOrgUnit(String syncCode, OrgUnit orgUnit);

    /**
     * Method called when we want to synchronize the root orgUnit
     * @param syncCode The sync code
     * @param root The root orgUnit to synchronize
     * @return the {@link SynchronizationReport} instance
     */
    public SynchronizationReport synchronizeRootOrgUnit(String syncCode, OrgUnit root);
}
