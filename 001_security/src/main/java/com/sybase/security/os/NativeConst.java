package com.sybase.security.os;

/**
 * Constants for configuration of primitive operating system integration modules.
 * 
 * @hide
 */
public interface NativeConst {
    /**
     * Configuration parameter for default domain used for authentication with NT.
     */
    String PROP_NT_DEFAULTDOMAIN = "defaultDomain";
    
    /**
     * Configuration parameter indicating that authentication's domain must be
     * the last portion of the username, indicated by the "@" symbol.
     */
    String PROP_NT_EXTRACTDOMAINFROMUSERNAME = "extractDomainFromUsername";
    /**
     * Domain extraction from "user@domain" is on unless configured otherwise.
     */
    boolean PROP_NT_EXTRACTDOMAINFROMUSERNAME_DEFAULT = true;
    
    /**
     * Configuration parameter to specifically define the machine name of the
     * authentication server to use for proxy authentication.
     */
    String PROP_NT_DEFAULTAUTHENTICATIONSERVER = "defaultAuthenticationServer";
    
    /**
     * Some Windows-domain Login Modules must fail if no roles can be retrieved
     * from the operating system.  Others must succeed, 
     * mark the subject as authenticated and depend on other modules to determine roles.
     * 
     * If this boolean is true, a failure will be generated if no roles are retrieved.
     */
    String PROP_NT_FAIL_AUTHENTICATION_IF_NO_ROLES = "failAuthenticationIfNoRoles";
    /**
     * By default an empty role set does not fail authentication.
     */
    boolean PROP_NT_FAIL_AUTHENTICATION_IF_NO_ROLES_DEFAULT = false;

}
