/*
 * Stand-in of the host platform: the workflow engine of the contents, an OSWorkflow engine.
 */
package org.daltalia.plugins.workflow;

/**
 * The workflow engine.
 */
public interface Workflow extends com.opensymphony.workflow.Workflow
{
    /** The Avalon role */
    String ROLE = Workflow.class.getName();
}
