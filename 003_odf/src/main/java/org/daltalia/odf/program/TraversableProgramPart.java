/*
 * A part of a program tree that holds other parts.
 */
package org.daltalia.odf.program;

/**
 * A part of a program tree holding other parts.
 */
public interface TraversableProgramPart extends ProgramPart
{
    // A part holding parts
}
