/*
 * A part of a program tree that holds other parts.
 */
package org.daltalia.odf.program;

import java.util.ArrayList;
import java.util.List;

import org.daltalia.plugins.repository.DaltaliaObject;
import org.daltalia.plugins.repository.DaltaliaObjectIterable;

/**
 * A part of a program tree holding other parts.
 */
public interface TraversableProgramPart extends ProgramPart
{
    /**
     * Get the contents below this part.
     * @return the child contents
     */
    DaltaliaObjectIterable<DaltaliaObject> getChildren();

    /**
     * Get the parts below this part.
     * @return the child parts, in their order
     */
    default List<ProgramPart> getProgramPartChildren()
    {
        List<ProgramPart> parts = new ArrayList<>();
        for (DaltaliaObject child : getChildren())
        {
            if (child instanceof ProgramPart)
            {
                parts.add((ProgramPart) child);
            }
        }
        return parts;
    }
}
