/*
 * A person: a contact or a person in charge.
 */
package org.daltalia.odf.person;

import javax.jcr.Node;

import org.daltalia.cms.repository.DefaultContent;
import org.daltalia.odf.SynchronizableContent;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;

/**
 * A person: a contact or a person in charge.
 */
public class Person extends DefaultContent implements SynchronizableContent
{
    /**
     * Wrap the node of the content.
     * @param node the node
     * @param resolver the resolver
     */
    public Person(Node node, DaltaliaObjectResolver resolver)
    {
        super(node, resolver);
    }
}
