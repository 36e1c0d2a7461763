/*
 * Leaf role whose parent is a LogicalRole; it accepts no children of its own.
 */
package com.sybase.security.core;

/**
 * A Physical role belonging to a LogicalRole.
 *  
 */
public class PhysicalRole
	extends HierarchialItem<PhysicalRole, LogicalRole, PhysicalRole>
{

	protected PhysicalRole( final String name, LogicalRole lr )
	{
		super( name, lr, false );
	}

	/** {@inheritDoc} */
	@Override
	public PhysicalRole addChild( String name )
		throws AlreadyExistsException
	{
		// Always throws, so a physical role stays a leaf beneath its logical role.
		throw new UnsupportedOperationException();
	}
}
