/*
 * Stand-in of the host platform: base of the workflow components working on a content.
 */
package org.daltalia.cms.workflow;

import org.daltalia.plugins.workflow.AbstractWorkflowComponent;

/**
 * Base of the workflow components working on a content.
 */
public abstract class AbstractContentWorkflowComponent extends AbstractWorkflowComponent
{
    /** Key of the input holding the content */
    public static final String CONTENT_KEY = "content";
}
