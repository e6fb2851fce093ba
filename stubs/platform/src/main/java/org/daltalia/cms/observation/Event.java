/*
 * Stand-in of the host platform: an event of the contents, given to the observers.
 */
package org.daltalia.cms.observation;

import org.daltalia.plugins.repository.DaltaliaObject;

/**
 * An event.
 */
public class Event
{
    private final String _user;
    private final String _eventId;
    private final DaltaliaObject _target;

    /**
     * Create an event.
     * @param user the login of the user who caused it
     * @param eventId the id of the event, e.g. "content.modified"
     * @param target the object it concerns
     */
    public Event(String user, String eventId, DaltaliaObject target)
    {
        _user = user;
        _eventId = eventId;
        _target = target;
    }

    @Override
    public String toString()
    {
        return _eventId + " of " + _target.getId() + " by " + _user;
    }
}
