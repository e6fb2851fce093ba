/*
 * The factory of a kind of program: it only bounds the type of AbstractProgram.
 */
package org.daltalia.odf.program;

/**
 * Factory of a kind of program.
 */
public interface ProgramFactory
{
    // Type bound only
}
