/*
 * Stand-in of the host platform: an object that can be moved in the repository.
 */
package org.daltalia.plugins.repository;

/**
 * An object that can be moved and ordered among its siblings.
 */
public interface MovableDaltaliaObject extends DaltaliaObject
{
    /**
     * Move the object under another parent (the change is saved with the parent).
     * @param newParent the new parent
     * @param renameIfExists true to take another name when the new parent has a child of that name
     */
    void moveTo(DaltaliaObject newParent, boolean renameIfExists);

    /**
     * Place the object before a sibling.
     * @param sibling the sibling, or null to place it last
     */
    void orderBefore(DaltaliaObject sibling);
}
