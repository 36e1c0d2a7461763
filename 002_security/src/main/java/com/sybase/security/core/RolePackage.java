package com.sybase.security.core;

/**
 * A package of logical roles under RoleMappings. The package named "" is the default package,
 * consulted for roles not found in a named package.
 */
public class RolePackage extends HierarchialItem<LogicalRole,RoleMappings,RolePackage>
{
    protected RolePackage(String name, RoleMappings parent) {
        super(name, parent, true);
    }

    @Override
    public LogicalRole addChild(String name)
	throws AlreadyExistsException {
        // A repeated name is refused, and the logical role already under that name is left in
        // place.
        if (_children.get(name) != null)
	    throw new AlreadyExistsException(MESSAGES.format("ALREADY_EXISTS",
		new String[] { getClass().getName(), name }));
        LogicalRole child = new LogicalRole(name, this);
        _children.put(name, child);
        return child;
    }
}
