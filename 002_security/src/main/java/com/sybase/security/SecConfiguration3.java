package com.sybase.security;

import java.util.Map;

/**
 * SecConfiguration3 interface to allow configuration providers
 * to support the writing of configuration information (as opposed to only reading
 * it). Supporting interfaces
 * are SecConfiguration (only supported for getting of configuration information),
 * and SecConfiguration2 (adds selector support to SecConfiguration)
 *
 * <p>
 * <ul>
 * <li>{@link SecConfiguration2#SELECTOR_FRESH_CONFIGURATION},
 * <li>{@link SecConfiguration2#SELECTOR_CONFIGURATION_NAME},
 * <li>{@link SecConfiguration2#SELECTOR_ALTERNATE_REPOSITORY}, and
 * <li>{@link SecConfiguration2#SELECTOR_PRIMARY_REPOSITORY_PREFIX}.
 * </ul>
 * All of the selectors are optional, but implementing the <i>freshConfiguration</i>
 * selector is strongly encouraged.
 * </p>
 *
 */
public interface SecConfiguration3 extends SecConfiguration2  {

    /**
     * This method will allow a configuration provider to write configuration
     * information (as opposed to only supporting the reading of configuration
     * information).
     *
     * @param selectors
     *       The selectors that may (or may not) be supported. It is undefined
     *       what will be the behavior of passing in selectors that aren't
     *       supported. This may be <code>null</code>, or an empty map.
     * @param configuration
     *       The map with configuration information to write -- this may be <code>null</code>.
     * @throws SecException
     *       If the provider fails to write the configuration or does not
     *       support writing it.
     */
    public void writeNewConfiguration(Map<String,Object> selectors,
                                      Map<String,String> configuration)  throws SecException;
	
}
