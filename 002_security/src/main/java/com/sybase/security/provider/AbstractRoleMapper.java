/*
 * Gives RoleMapper implementations no-op defaults: the lifecycle hooks do nothing, and getMapping
 * maps every package and logical role to no roles.
 */
package com.sybase.security.provider;

import com.sybase.security.SecException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base class for RoleMapper implementations.
 * 
 */
public abstract class AbstractRoleMapper implements RoleMapper
{

    public void destroyContext(Map<String, Object> context)
        throws SecException
    {
        // Do nothing
    }

    public void init(Map<String, ?> configuration)
        throws SecException
    {
        // Do nothing
    }

    public void initContext(Map<String, Object> context)
        throws SecException
    {
        // Do nothing
    }

    public List<String> getMapping(String pkg, String logicalRole)
    {
        // A new mutable list is built on each call, so a caller or subclass may add to it without
        // affecting other calls.
        return new ArrayList<String>();
    }


}
