/*
 * Collects, as interface constants, the string keys that name LDAP settings, many paired with a
 * DEF_ default of string, boolean or int type. It also names four server types and keeps per-type
 * default search filters, with separate MSAD variants for user lookup, certificate lookup, role
 * lookup and the user account control default, plus keys for values placed in a shared context.
 * Nothing here computes anything; the values matter only to the code that reads them, so renaming
 * a key changes which configuration entry is picked up.
 */
package com.sybase.security.ldap;

/**
 * This lists the constants that are used by the LDAP identifier and authenticator.
 *
 */
public interface LDAPConst 
{
//    ============== PROPERTY NAMES ============================
    public static final String PROP_URL = "ProviderURL";
    /**
     * Its default, DEF_CTX_FACTORY, is the class name of the JDK's own JNDI LDAP context factory.
     */
    public static final String PROP_CTX_FACTORY = "InitialContextFactory";
    /**
     * The SERVER_TYPE_ constants name the server kinds declared here, and several defaults below
     * come in an MSAD-specific variant.
     */
    public static final String PROP_SERVER_TYPE = "ServerType";
    public static final String PROP_DEFAULT_SEARCHBASE = "DefaultSearchBase";
    public static final String PROP_SELFREGISTRATION_SEARCHBASE = "SelfRegistrationSearchBase";
    public static final String PROP_AUTHENTICATION_SEARCHBASE = "AuthenticationSearchBase";
    public static final String PROP_AUTHENTICATION_SCOPE = "AuthenticationScope";
    public static final String PROP_AUTHENTICATION_FILTER = "AuthenticationFilter";
    public static final String PROP_CERTIFICATE_AUTHENTICATION_FILTER = "CertificateAuthenticationFilter";
    public static final String PROP_AUTHENTICATION_METHOD = "AuthenticationMethod";
    public static final String PROP_ATTRIBUTES_PREFIX = "Attributes";
    public static final String PROP_UNMAPPED_ATTRIBUTE_PREFIX = "UnmappedAttributePrefix";
    public static final String PROP_BINDDN = "BindDN";
    public static final String PROP_BINDPASSWORD = "BindPassword";
    public static final String PROP_ROLE_SEARCHBASE = "RoleSearchBase";
    public static final String PROP_ROLE_SCOPE = "RoleScope";
    public static final String PROP_ROLE_FILTER = "RoleFilter";
    public static final String PROP_ROLE_NAME_ATTRIBUTE = "RoleNameAttribute";
    public static final String PROP_USER_FREEFORM_ROLE_MEMBERSHIP_ATTRIBUTES = "UserFreeformRoleMembershipAttributes";
    public static final String PROP_USER_ROLE_MEMBERSHIP_ATTRIBUTES = "UserRoleMembershipAttributes";    
    public static final String PROP_ROLE_MEMBER_ATTRIBUTES = "RoleMemberAttributes";
    public static final String PROP_REFERRAL = "Referral";
    public static final String PROP_SERIALIZATION_KEY = "SerializationKey";
    public static final String PROP_SKIP_ROLE_LOOKUP = "SkipRoleLookup";
    public static final boolean DEF_SKIP_ROLE_LOOKUP = false;
    public static final String PROP_LDAP_POOL_MAX_ACTIVE = "LDAPPoolMaxActive";
    public static final int DEF_LDAP_POOL_MAX_ACTIVE = 8;

    /**
     * The default matches one of the standard JNDI referral settings.
     */
    public static final String DEF_REFERRAL = "ignore";
    public static final String PROP_SECURITY_PROTOCOL = "SecurityProtocol";
    public static final String DEF_SECURITY_PROTOCOL = "";

    //  ============== DEFAULT VALUES ==============================

    public static final String DEF_URL = "ldap://localhost:389";
    public static final String DEF_CTX_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
    public static final String DEF_AUTHENTICATION_METHOD = "simple";
    public static final String DEF_UNMAPPED_ATTRIBUTE_PREFIX = "LDAP";
    public static final String DEF_ROLE_NAME_ATTRIBUTE = "cn";
    
    //  ============= SERVER TYPE CONSTANTS ====================

    public static final String SERVER_TYPE_SUNONE = "sunone5";
    public static final String SERVER_TYPE_NETSCAPE = "nsds4";
    public static final String SERVER_TYPE_OPENLDAP = "openldap";
    public static final String SERVER_TYPE_MSAD = "msad2k";

    //  ============= DEFAULT FILTER SETTINGS ==================
    public static final String DEF_AUTHENTICATION_FILTER = "(&(uid={uid})(objectclass=person))";
    /**
     * Differs from the generic filter by matching userPrincipalName and object class user instead
     * of uid and person; both keep the same {uid} token.
     */
    public static final String DEF_MSAD_AUTHENTICATION_FILTER = "(&(userPrincipalName={uid})(objectclass=user))";
    /**
     * Both certificate filters hold two tokens, {certattr} and {0}, and the MSAD variant differs
     * only in requiring object class user instead of person.
     */
    public static final String DEF_CERTIFICATE_AUTHENTICATION_FILTER = 
    		"(&({certattr}={0})(objectclass=person))";
    public static final String DEF_MSAD_CERTIFICATE_AUTHENTICATION_FILTER = 
    		"(&({certattr}={0})(objectclass=user))";
    /**
     * SunONE roles are found as role-definition subentries, while the other server types look for
     * group entries.
     */
    public static final String DEF_SUNONE_ROLE_FILTER = "(&(objectclass=ldapsubentry)(objectclass=nsroledefinition))";
    public static final String DEF_NETSCAPE_ROLE_FILTER = "(|(objectclass=groupofnames)(objectclass=groupofuniquenames))";
    public static final String DEF_MSAD_ROLE_FILTER = "(|(objectclass=groupofnames)(objectclass=group))";
    /**
     * Identical to the Netscape role filter, so both server types match the same group object
     * classes.
     */
    public static final String DEF_OPENLDAP_ROLE_FILTER = "(|(objectclass=groupofnames)(objectclass=groupofuniquenames))";

    //  ============== MISC CONFIG PROPERTIES ==================

    public static final String PROP_USE_USER_CREDENTIALS_TO_BIND = "useUserCredentialsToBind";
    /**
     * Held as the string "false", unlike the neighbouring defaults, which are declared as
     * booleans.
     */
    public static final String DEF_USE_USER_CREDENTIALS_TO_BIND = "false";
    
    public static final String PROP_ALLOW_SELF_REGISTRATION_AND_MANAGEMENT = "AllowSelfRegistrationAndManagement";
    public static final boolean DEF_ALLOW_SELF_REGISTRATION_AND_MANAGEMENT = true;

    //    key used in shared context
    public static final String PROP_LDAP_ATTRIBUTES = "ldapAttributes";
    public static final String PROP_CERTIFICATE_ATTRIBUTES = "certificateAttributes";

    public static final String DIGESTMD5_AUTHENTICATION_FORMAT = "DigestMD5AuthenticationFormat";
    public static final String DIGESTMD5_AUTHENTICATION_FORMAT_DN = "DN";
    public static final String DIGESTMD5_AUTHENTICATION_FORMAT_USERNAME = "Username";
    /**
     * Of the two DigestMD5 formats declared, DN and Username, the default is DN.
     */
    public static final String DEF_DIGESTMD5_AUTHENTICATION_FORMAT = 
    		DIGESTMD5_AUTHENTICATION_FORMAT_DN;
    
    public static final String PROP_USE_USERACCOUNTCTRL_ATTRIBUTE = "UseUserAccountControlAttribute";

    public static final String PROP_ENABLE_LDAP_CONNECTION_TRACE = "EnableLDAPConnectionTrace";

    
    public static final boolean DEF_ENABLE_LDAP_CONNECTION_TRACE = false;
    
    public static final boolean DEF_USE_USERACCOUNTCTRL_ATTRIBUTE = false;
    
    /**
     * The generic default for the user account control setting is false, but the MSAD variant is
     * true, so the setting's default depends on the server type.
     */
    public static final boolean DEF_MSAD_USE_USERACCOUNTCTRL_ATTRIBUTE = true;
    
    public static final String PROP_CONNECTION_CREATION_TIMEOUT_INTERVAL = "ConnectTimeout";
    
    public static final int DEF_CONNECTION_CREATION_TIMEOUT_INTERVAL = 0;

    public static final String PROP_READ_TIMEOUT_INTERVAL = "ReadTimeout";
      
    public static final int DEF_READ_TIMEOUT_INTERVAL = 0;

    public static final String LDAP_CONNECTION_POOL_SHARED_KEY = "CSI.ldap.connection.pool";
}
