package com.sybase.security.core;

import com.sybase.security.Named;
import com.sybase.security.SecException;
import com.sybase.security.SecProfile;
import com.sybase.security.internal.Messages;
import com.sybase.security.provider.BasicNamed;
import com.sybase.security.provider.PrefixMap;
import com.sybase.security.provider.Profiler;
import com.sybase.security.provider.ProviderInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A default implementation of the profile provider.  It reads 
 * the profiles defined in the property configuration for SYSSEC.
 * 
 * The property file format is
 * <pre>
 { profile.[number].name=user
 { profile.[number].description=default profile
 { profile.[number].roles.[role numbers]=user
 { profile.[number].[other property]=value
 { 
 { profile.[number + 1].name=user
 { profile.[number + 1].description=clean profile
 { profile.[number + 1].roles.[role numbers]=user
 { profile.[number + 1].[other property]=value
 </pre>
 * 
 * 
 */

public class ProfilerImpl implements Profiler, ProviderInfo
{

	private static final Messages MESSAGES=Messages.getInstance(ProfilerImpl.class);
    
	/** Prefix of a security profile property */
	private static final String SECURITY_PROFILE_PREFIX = "profile.";
	
	/** Name of a security profile */
	private static final String SECURITY_PROFILE_NAME = "name";

	/** Description of a security profile */
	private static final String SECURITY_PROFILE_DESCRIPTION = "description";

	/** Roles of a security profile */
	private static final String SECURITY_PROFILE_ROLES = "roles";
	
	/** The map from profile name to property map */
	private Map<String, PrefixMap<Object>> _profiles = new HashMap<String, PrefixMap<Object>>();
	
	/** The map from profile name to role */
	private Map<String, String[]> _profileRoles = new HashMap<String, String[]>();

	/** The map from profile name to description */
	private Map<String, String> _profileDesc = new HashMap<String, String>();
	
	/** The list of security profiles */
	private List<Named> _profileList = new ArrayList<Named>();

	/**
	 * {@inheritDoc}
	 */
	public boolean getProfile(Map<String, Object> context, SecProfile profile)
	{
		boolean retval = false;
		String name = profile.getName();

		if (_profiles.containsKey(name))
		{
			//
			// Set the configuration information in the profile
			// + description
			// + roles
			// + properties
			//
			profile.setDescription(_profileDesc.get(name));
			profile.setRoles(_profileRoles.get(name));

			Map<String, String[]> mergeProps = new HashMap<String, String[]>();
			for (Map.Entry<String, Object> entry : _profiles.get(name).entrySet())
				if (entry.getValue() instanceof String)
				{
					mergeProps.put(entry.getKey(), new String[]
					{(String) entry.getValue() });
				}
			profile.merge(mergeProps);

			retval = true;
		}

		return retval;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public List<Named> listProfiles(Map<String, Object> context)
	{
		return _profileList;
	}

	/** 
	 * {@inheritDoc}
	 */
	public void init(Map<String, ?> configuration) throws SecException
	{
		PrefixMap<Object> configMap = new PrefixMap<Object>(configuration);
		PrefixMap<Object> profilesConfig = configMap.clonePrefix(SECURITY_PROFILE_PREFIX);
		
		Iterator<String> it = profilesConfig.keySet().iterator();
		while (it.hasNext())
		{
			String key = it.next();
			// Only a key of the form "<order>.name" names a profile.
			if (key.substring(key.indexOf('.') + 1).equals(SECURITY_PROFILE_NAME))
			{
				Integer order = extractOrder(SECURITY_PROFILE_PREFIX, key);
				String profileName = (String) profilesConfig.get(key);
                // Example: the key "3.name" gives order 3, and every "3."-prefixed key belongs to
                // that profile.
                String basePrefix = order.toString() + ".";
				PrefixMap<Object> profileAttr = profilesConfig.clonePrefix(basePrefix);
				profileAttr.remove(SECURITY_PROFILE_NAME);
				String desc = (String)profileAttr.remove(SECURITY_PROFILE_DESCRIPTION);
				// The role keys stay in profileAttr until they are removed in the loop below, so
				// only the remaining keys are merged as profile properties.
				PrefixMap<Object> roles = profileAttr.clonePrefix(SECURITY_PROFILE_ROLES);
				
				Iterator<String> rit = roles.keySet().iterator();
				ArrayList<String> roleList = new ArrayList<String>();
				while (rit.hasNext())
				{
					String rkey = rit.next();
					roleList.add((String)roles.get(rkey));
					profileAttr.remove(SECURITY_PROFILE_ROLES+rkey);
				}
				// A repeated profile name replaces the maps but adds a second entry to
				// _profileList.
				_profiles.put(profileName, profileAttr);
				_profileRoles.put(profileName, roleList.toArray(new String[0]));
				_profileDesc.put(profileName, desc);
				
				_profileList.add(new BasicNamed(profileName, profileName, desc));
			}
		}
	}

	/**
	 * Extract the order from the property key.  This is in the format of 
	 * <code>order.suffix</code> and will return <code>order</code>.
	 * @param base The base key word, used in the error message.
	 * @param key The property key.
	 * @return The order.
	 * @throws SecException When the key format is invalid.
	 */
	private static Integer extractOrder(String base, String key)
			throws SecException
	{
		int index = key.indexOf('.');
		if (index == -1)
		{
			throw new SecException(MESSAGES.format("PROFILER_INVALID_PROPERTY",
					base + key));
		}
		// A non-numeric prefix throws NumberFormatException rather than SecException.
		return new Integer(key.substring(0, index));
	}
	
	/** {@inheritDoc} */
	public void destroyContext(Map<String, Object> context) throws SecException
	{
		// No state to destroy
	}

	/** {@inheritDoc} */
	public void initContext(Map<String, Object> context) throws SecException
	{
		// No action required
	}
	
	/** {@inheritDoc} */
	public String getProviderDescription()
	{
		return MESSAGES.format("PROFILER_PROVIDER_DESCRIPTION");
	}

	/** {@inheritDoc} */
	public String getProviderVersion()
	{
		return "Sybase Common Security Client API version 4.4.2";
	}

}
