/*
 * Stand-in of the host platform: the objects a query or a parent gives, walked once.
 */
package org.daltalia.plugins.repository;

import java.util.Iterator;

/**
 * Objects walked once, either as an iterable or as an iterator.
 * @param <A> the type of the objects
 */
public interface DaltaliaObjectIterable<A extends DaltaliaObject> extends Iterable<A>, Iterator<A>
{
    // Both forms
}
