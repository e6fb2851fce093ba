/*
 * Stand-in of the host platform: a content that goes through a workflow.
 */
package org.daltalia.cms.repository;

/**
 * A content with a workflow.
 */
public interface WorkflowAwareContent extends ModifiableContent
{
    /**
     * Get the workflow of the content.
     * @return the id of its workflow entry
     */
    long getWorkflowId();

    /**
     * Get the current step of the content's workflow.
     * @return the id of the step
     */
    long getCurrentStepId();
}
