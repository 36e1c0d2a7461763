package com.sybase.security.provider;

import java.util.List;

/**
 * SPI for role mapping providers.
 * 
 */
public interface RoleMapper extends SecContextProvider {
    /**
     * An empty string denotes the default package; callers pass it as targetPackage to mean no
     * specific package.
     */
    public static final String DEFAULT_PACKAGE = "";
    /**
     * NO_ROLE is also the empty string, so it cannot be told apart from DEFAULT_PACKAGE by value
     * alone.
     */
    public static final String NO_ROLE = "";

    /**
     * Returns the role mappings in the package targetPackage.
     * 
     * @param targetPackage
     *            name of target package.
     * @param roleURNServer
     *            role name.
     * @return list of role names.
     */
    public List<String> getMapping(String targetPackage,
            String roleURNServer);
}
