/*
 * A part of a program tree: a program, a sub-program, a container or a course list.
 */
package org.daltalia.odf.program;

import org.daltalia.cms.repository.Content;

/**
 * A part of a program tree.
 */
public interface ProgramPart extends Content
{
    // A content of the tree
}
