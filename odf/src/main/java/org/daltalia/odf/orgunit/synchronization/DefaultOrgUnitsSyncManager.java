/*
 * Implements OrgUnitsSynchronizationManager with three methods that ignore their arguments and
 * return null instead of a SynchronizationReport. Nothing is synchronized, and callers get no
 * report for a whole tree, a single orgUnit or the root.
 */
package org.daltalia.odf.orgunit.synchronization;

import org.daltalia.odf.orgunit.OrgUnit;
import org.daltalia.odf.synchronization.SynchronizationReport;

/**
 * Default implementation of the orgunit sync manager, which does nothing
 */
public class DefaultOrgUnitsSyncManager implements OrgUnitsSynchronizationManager
{
    @Override
    public SynchronizationReport synchronizeOrgUnits(OrgUnit root)
    {
        return null;
    }

    @Override
    public SynchronizationReport synchronizeOrgUnit(String syncCode, OrgUnit orgUnit)
    {
        return null;
    }

    @Override
    public SynchronizationReport synchronizeRootOrgUnit(String syncCode, OrgUnit root)
    {
        return null;
    }
}
