package com.sybase.security;

import com.sybase.security.core.RoleMapperAdmin;

import java.io.Reader;

/**
 * <p>
 * Common interface for all security administrative contexts.
 * </p>
 */
public interface SecAdminContext {

    /**
     * Get the {@link RoleMapperAdmin} instance associated with this
     * admin context.
     * 
     * @see com.sybase.security.core.RoleMapperAdmin
     */
    public RoleMapperAdmin getRoleMapperAdmin();

    /**
     * Get a reference to the legacy context that can be used with older
     * APIs.
     */
    SecContext getSecContext();

    /**
     * Loads external configuration data for a particular server. The data 
     * is loaded from the storage area configured for the particular 
     * provider/extension.
     * 
     * @param serverName the server to which the configuration data belongs
     * @return Reader over the data
     */
    public Reader loadExternalConfiguration(
        String serverName) throws SecException;
    
    /**
     * Saves external configuration data for a particular server. The data 
     * is stored in the storage area configured for the particular 
     * provider/extension.
     * 
     * @param serverName the server to which the configuration data belongs
     * @param rdr Reader over the data to be saved
     * @return Reader over the data that was saved (obtained from the 
     * storage area). Typically it is the one passed in, but this may 
     * not be so if, in the process of reading it, the content is modified (e.g. 
     * encrypted, signed etc.).
     */
    public Reader storeExternalConfiguration(
        String serverName, Reader rdr) throws SecException;
    
    /**
     * Validates external configuration data for a particular server. The 
     * validation is based on the validation rules specified for the particular 
     * provider/extension.
     * 
     * @param serverName the server to which the configuration data belongs
     * @param rdr Reader over the data to be validated
     * @return Reader over the originally passed-in data, but may be 
     * modified if, in the process of validating it, the content is modified 
     * (e.g. decrypted etc.).
     */    
    public Reader validateExternalConfiguration(
        String serverName, Reader rdr) throws SecException;
}
