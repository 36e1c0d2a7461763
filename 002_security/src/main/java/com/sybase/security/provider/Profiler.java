package com.sybase.security.provider;

import com.sybase.security.Named;
import com.sybase.security.SecException;
import com.sybase.security.SecProfile;

import java.util.List;
import java.util.Map;

/**
 * Interface shared by Profiler providers
 *
 */
public interface Profiler extends SecContextProvider
{
    /**
     * Get the details defining a security profile.
     * @param props a map of items assisting with selection of the named profile
     * @param profile the profile which is to be populated
     * @return <code>true</code> if the profile was found and populated, <code>false</code>
     *          otherwise
     */
    boolean getProfile(Map<String,Object> props, SecProfile profile) throws SecException;
    
    /**
     * Get a list of available profiles. 
     * @param props the items assisting with refining the list of profiles
     * @return the profiles matching the search. If no profiles found, an empty list is
     *  returned.
     */
    List<Named> listProfiles(Map<String,Object> props) throws SecException;
}
