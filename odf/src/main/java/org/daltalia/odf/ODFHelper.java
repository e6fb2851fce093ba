/*
 * Helpers on the ODF program trees.
 */
package org.daltalia.odf;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.avalon.framework.component.Component;
import org.daltalia.odf.program.AbstractProgram;
import org.daltalia.odf.program.Container;
import org.daltalia.odf.program.ProgramPart;
import org.daltalia.odf.program.TraversableProgramPart;
import org.daltalia.plugins.repository.DaltaliaObject;

/**
 * Helpers on the ODF program trees.
 */
public class ODFHelper implements Component
{
    /** The Avalon role */
    public static final String ROLE = ODFHelper.class.getName();

    /** The nature of the containers that are years */
    public static final String YEAR_NATURE = "annee";

    /**
     * Get the years of a program: the containers of nature "annee" anywhere in its tree.
     * @param program the program or sub-program
     * @return the years, in the order of the tree
     */
    public Set<Container> getYears(AbstractProgram program)
    {
        Set<Container> years = new LinkedHashSet<>();
        _collectYears(program, years);
        return years;
    }

    private void _collectYears(TraversableProgramPart part, Set<Container> years)
    {
        for (ProgramPart child : part.getProgramPartChildren())
        {
            if (child instanceof Container && YEAR_NATURE.equals(((Container) child).getMetadataHolder().getString("nature", "")))
            {
                years.add((Container) child);
            }
            if (child instanceof TraversableProgramPart)
            {
                _collectYears((TraversableProgramPart) child, years);
            }
        }
    }

    /**
     * Get the part of a program tree that holds a year.
     * @param year the year
     * @param root the program the tree starts at
     * @return the nearest part above the year, the root at most
     */
    public TraversableProgramPart getParentProgramItem(Container year, AbstractProgram root)
    {
        DaltaliaObject parent = year.getParent();
        while (!(parent instanceof TraversableProgramPart) && parent != null)
        {
            parent = parent.getParent();
        }
        return parent != null ? (TraversableProgramPart) parent : root;
    }
}
