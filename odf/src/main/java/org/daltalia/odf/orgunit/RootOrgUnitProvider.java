/*
 * Gives the root org unit: the top of the org-unit tree, the org unit that holds sub-org-units
 * (metadata "childOrgUnits") and that no other org unit holds.
 */
package org.daltalia.odf.orgunit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.daltalia.cms.repository.ContentQueryHelper;
import org.daltalia.cms.repository.ContentTypeExpression;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.query.expression.Expression;

/**
 * Gives the root org unit.
 */
public class RootOrgUnitProvider implements Serviceable, Component
{
    /** The Avalon role */
    public static final String ROLE = RootOrgUnitProvider.class.getName();

    private DaltaliaObjectResolver _resolver;

    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
    }

    /**
     * Get the root org unit.
     * @return the root, or null when no org unit holds sub-org-units
     */
    public OrgUnit getRoot()
    {
        List<OrgUnit> orgUnits = new ArrayList<>();
        Set<String> held = new HashSet<>();
        for (OrgUnit orgUnit : _resolver.<OrgUnit>query(ContentQueryHelper.getContentXPathQuery(new ContentTypeExpression(Expression.Operator.EQ, "org.daltalia.plugins.odf.Content.orgunit"))))
        {
            orgUnits.add(orgUnit);
            held.addAll(orgUnit.getSubOrgUnits());
        }
        return orgUnits.stream().filter(orgUnit -> !orgUnit.getSubOrgUnits().isEmpty() && !held.contains(orgUnit.getId())).findFirst().orElse(null);
    }

    /**
     * Tell whether an org unit is the root.
     * @param orgUnit the org unit
     * @return true if it is
     */
    public boolean isRoot(OrgUnit orgUnit)
    {
        OrgUnit root = getRoot();
        return root != null && root.getId().equals(orgUnit.getId());
    }
}
