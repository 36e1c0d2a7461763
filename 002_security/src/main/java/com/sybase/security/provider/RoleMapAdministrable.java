/*
 * Lets a provider supply a RoleMapperAdmin bound to the given admin context.
 */
package com.sybase.security.provider;

import com.sybase.security.SecAdminContext;
import com.sybase.security.core.RoleMapperAdmin;

public interface RoleMapAdministrable {

    RoleMapperAdmin getRoleMapperAdmin(SecAdminContext ctx);
}
