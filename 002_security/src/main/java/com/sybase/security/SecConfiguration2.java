package com.sybase.security;

import java.util.Map;

/**
 * SecConfiguration2 interface to allow configuration providers
 * to support additional selectors to pass information to the configuration
 * provider. This interface supports the same functionality that the original
 * SecConfiguration interface supported.
 *
 * <p>
 * The standard selectors that should be implemented if possible are:
 * <ul>
 * <li>{@link SecConfiguration2#SELECTOR_FRESH_CONFIGURATION},
 * <li>{@link SecConfiguration2#SELECTOR_CONFIGURATION_NAME},
 * <li>{@link SecConfiguration2#SELECTOR_ALTERNATE_REPOSITORY}, and
 * <li>{@link SecConfiguration2#SELECTOR_PRIMARY_REPOSITORY_PREFIX}.
 * </ul>
 * All of the selectors are optional, but implementing the <i>freshConfiguration</i>
 * selector is strongly encouraged.
 * </p>
 */
public interface SecConfiguration2 extends SecConfiguration
{

    /** Name of the <i>freshConfiguration</i> selector. */
    public static final String SELECTOR_FRESH_CONFIGURATION =
            "com.sybase.security.selectors.freshConfiguration";
    /**
     * Name of the selector that limits the configuration request to a particular
     * named configuration. If the provider supports named configurations, then
     * it is recommended that the default configuration name be {@link #DEFAULT_CONFIGURATION_NAME}.
     * @see #DEFAULT_CONFIGURATION_NAME
     */
    public static final String SELECTOR_CONFIGURATION_NAME =
            "com.sybase.security.selectors.configurationName";
    /** Name of the default configuration. */
    public static final String DEFAULT_CONFIGURATION_NAME = "default";
    /**
     * Name of the selector that tells the provider to get information for
     * an alternate repository.
     */
    public static final String SELECTOR_ALTERNATE_REPOSITORY =
            "com.sybase.security.selectors.alternateRepository";
    /**
     * Name of the selector that tells the provider what the default repository
     * prefix is (since the {@link #SELECTOR_ALTERNATE_REPOSITORY} may override
     * the default repository.)
     */
    public static final String SELECTOR_PRIMARY_REPOSITORY_PREFIX =
            "com.sybase.security.selectors.primaryRepositoryPrefix";

    /**
     * Fetch the configuration map for the provider. The returned map could be
     * <code>null</code> to indicate that there is no further information to
     * return to the caller. This method may be called multiple times if
     * required.
     *
     * @param selectors
     *       The selectors that may (or may not) be supported. It is undefined
     *       what will be the behavior of passing in selectors that aren't
     *       supported. This may be <code>null</code>, or an empty map, which
     *       would indicate no additional configuration information is required
     *       with this call.
     * @return The map with configuration information -- this may be <code>null</code>
     *         to indicate that no further information is available.
     * @throws SecException
     *       If processing of the configuration fails.
     */
    public Map<String,String> getConfiguration(
        Map<String,Object> selectors ) throws SecException;
}
