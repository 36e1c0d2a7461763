/*
 * Interface that accepts warnings attributed to a security provider or a login module.
 */
package com.sybase.security.provider;

import com.sybase.security.SecWarning;

import javax.security.auth.spi.LoginModule;

public interface WarningManager
{
    public void addWarning(SecProvider provider, SecWarning warning);
    public void addWarning(LoginModule module, SecWarning warning);
}
