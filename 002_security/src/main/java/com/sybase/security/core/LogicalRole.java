/*
 * Defines a role node whose parent is a RolePackage and whose children are PhysicalRole items kept
 * by name; addChild refuses a name that is already present.
 */
package com.sybase.security.core;

public class LogicalRole extends HierarchialItem<PhysicalRole,RolePackage,LogicalRole>
{
    protected LogicalRole(String name, RolePackage parent) {
        super(name, parent, true);
    }

    @Override
    public PhysicalRole addChild(String name)
	throws AlreadyExistsException {
        if (_children.get(name) != null)
	    throw new AlreadyExistsException(MESSAGES.format("ALREADY_EXISTS",
		new String[] { getClass().getName(), name }));
        PhysicalRole child = new PhysicalRole(name, this);
        _children.put(name, child);
        return child;
    }
}
