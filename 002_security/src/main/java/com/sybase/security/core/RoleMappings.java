package com.sybase.security.core;

/**
 * Root of the role-map tree: holds the RolePackages, which hold LogicalRoles, which hold
 * PhysicalRoles. The root has no name and no parent, so its parent type is Void.
 */
public class RoleMappings extends HierarchialItem<RolePackage,Void,RoleMappings>
{
    public RoleMappings() {
        super(null, null, true);
    }

    @Override
    public RolePackage addChild(String name)
	throws AlreadyExistsException {
        // A name already held by a package is refused, and the existing package is left in place.
        if (_children.get(name) != null)
	    throw new AlreadyExistsException(MESSAGES.format("ALREADY_EXISTS",
		new String[] { getClass().getName(), name }));
        RolePackage child = new RolePackage(name, this);
        _children.put(name, child);
        return child;
    }
}
