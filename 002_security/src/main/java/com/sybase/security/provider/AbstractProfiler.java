/*
 * Gives Profiler implementations no-op defaults so subclasses override only what they need: the
 * lifecycle hooks do nothing, getProfile reports false and leaves the profile untouched, and
 * listProfiles returns an empty list.
 */
package com.sybase.security.provider;

import com.sybase.security.Named;
import com.sybase.security.SecException;
import com.sybase.security.SecProfile;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Base class for Profiler implementations.
 * 
 */
public abstract class AbstractProfiler implements Profiler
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

    public boolean getProfile(Map<String, Object> context, SecProfile profile)
        throws SecException
    {
        return false;
    }

    public List<Named> listProfiles(Map<String, Object> context)
        throws SecException
    {
        // Collections.emptyList is immutable, so callers must not add to the list this default
        // returns.
        return Collections.emptyList();
    }

}
