/*
 * Stand-in of the host platform: gives the events to the observers. The host has no observer
 * here, so the events are recorded in the log.
 */
package org.daltalia.cms.observation;

import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.logger.AbstractLogEnabled;

/**
 * Gives the events to the observers.
 */
public class ObservationManager extends AbstractLogEnabled implements Component
{
    /** The Avalon role */
    public static final String ROLE = ObservationManager.class.getName();

    /**
     * Notify an event.
     * @param event the event
     */
    public void notify(Event event)
    {
        getLogger().info("Event " + event);
    }
}
