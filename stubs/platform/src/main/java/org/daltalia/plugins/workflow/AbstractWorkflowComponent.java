/*
 * Stand-in of the host platform: base of the workflow functions and conditions, holding the keys of their inputs.
 */
package org.daltalia.plugins.workflow;

/**
 * Base of the workflow components.
 */
public abstract class AbstractWorkflowComponent
{
    /** Key of the input map into which the functions write their results */
    public static final String RESULT_MAP_KEY = "result";
}
