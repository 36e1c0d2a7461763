package com.sybase.security.provider;

import com.sybase.security.SecException;

import java.util.Map;

/**
 * Imparts an ability to react to context creation and destruction
 * 
 */
public interface SecContextProvider extends SecProvider {

    /**
     * Called each time a new SecContext is created, prior to activating the
     * context for use. This method will be called for every new shared state
     * object, for providers and modules across the system.
     * The options are configuration data for this provider only.
     * 
     * On entry to this method, the options are read-only.
     * 
     * On return from this method, the options are discarded.
     * 
     * Providers may not cache options in their {@link #initContext(Map)}
     * invocation, as the options will be destroyed upon return from
     * {@link #initContext(Map)}.
     * 
     * @param options plugin-specific configuration data and/or shared state data
     * @throws SecException if initialization fails for any reason.
     */

    public void initContext(Map<String, Object> options) throws SecException;

    /**
     * Called when a SecContext is being destroyed. Providers can perform their
     * own cleanup tasks at this point.<br>
     * 
     * Notes:<br>
     * - modification of the options is permitted
     * 
     * @param options plugin-specific configuration data and/or shared state data
     * @throws SecException
     */

    public void destroyContext(Map<String, Object> options) throws SecException;
}
