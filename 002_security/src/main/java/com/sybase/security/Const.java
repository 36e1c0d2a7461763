package com.sybase.security;

/**
 * Interface holding constants used by many classes of the Common Security API.
 */
public interface Const {

    /**
     * String identifying this version of the Common Security API.
     * <p>
     * The part before the first "/" is the short version, here <em>4.4.2M2</em>;
     * the rest is the build time, so "4.4.2M2/2014/01/14 06:15:22 PST" in this case.
     */
    public static final String VERSIONID = "4.4.2M2/2014/01/14 06:15:22 PST";

    /**
     * Short string identifying this version of the
     * Common Security API.
     */
    public static final String SHORTVERSION = "4.4.2";

    /**
     * String identifying this version of the
     * Common Security API.
     */
    public static final String VERSION = "Sybase Common Security Client API version 4.4.2";

    /**
     * Time when this version of the API was built.
     */
    public static final String BUILDTIME = "2014/01/14 06:15:22 PST";

    /**
     * <a id="CONFIGURATION_PROVIDER_PROPERTY"></a>
     * The name of the property containing the name of the configuration provider.
     * Without this property set, the value from
     * {@link #CONFIGURATION_PROVIDER_PROPERTY_DEFAULT} is the default.
     */
    public static final String CONFIGURATION_PROVIDER_PROPERTY =
            "com.sybase.security.ConfigurationProvider";

    /** Default value if there is no property for the configuration provider. */
    public static final String CONFIGURATION_PROVIDER_PROPERTY_DEFAULT =
            "com.sybase.security.core.PropertiesConfiguration";

    /** Name of the property containing the name of the context retriever. */
    public static final String CONTEXT_RETRIEVER_PROVIDER_PROPERTY =
            "com.sybase.security.ContextRetriever";

    /** Name of the property containing the name of the factory retriever. */
    public static final String FACTORY_RETRIEVER_PROVIDER_PROPERTY =
            "com.sybase.security.FactoryRetriever";

    /**
     * <a id="MAX_WARNINGS_PROPERTY"></a>
     * Name of the property to set the maximum number of warnings in a
     * {@link SecException} to be listed in the exception message.
     */
    public static final String MAX_WARNINGS_PROPERTY =
            "com.sybase.security.MaxWarnings";

    /** Default value for the maximum warnings. */
    public static final String MAX_WARNINGS_PROPERTY_DEFAULT =
            "0";

    /**
     * <a id="REGEX_AUDIT_ATTRIBUTE_MASK_PROPERTY"></a> Name of the
     * property to set the regular expression used to determine if an
     * attribute should be masked as a password for audit functions.
     */
    public static final String REGEX_AUDIT_ATTRIBUTE_MASK_PROPERTY =
            "com.sybase.security.RegexAuditAttrMask";

    /** Default value for the audit attribute mask. */
    public static final String REGEX_AUDIT_ATTRIBUTE_MASK_PROPERTY_DEFAULT =
            ".*(Password|Secret)";
    
    /**
     * <a id="LOG_WARNINGS_PROPERTY"></a>
     * Name of the property to set whether exception warnings are logged.
     * This property should be set to true or false.
     * @see #LOG_WARNINGS_PROPERTY_DEFAULT
     */
    public static final String LOG_WARNINGS_PROPERTY =
            "com.sybase.security.LogWarnings";
    
    /** 
     * <a id="LOG_WARNINGS_PROPERTY_DEFAULT"></a>
     *  Default value for the property to set whether exception warnings
     *  are logged.
     */
    public static final String LOG_WARNINGS_PROPERTY_DEFAULT = "true";
    
    /**
     * <a id="WARNINGS_LOG_LEVEL_PROPERTY"></a>
     * Name of the property for the log level used when logging exception
     * warnings. This property value is a string in Java log level format
     * (that is, SEVERE, WARNING, INFO, CONFIG, FINE, FINER, FINEST).
     * @see #WARNINGS_LOG_LEVEL_PROPERTY_DEFAULT
     */
    public static final String WARNINGS_LOG_LEVEL_PROPERTY =
            "com.sybase.security.LogWarningsAtLevel";
    
    /**
     * <a id="WARNINGS_LOG_LEVEL_PROPERTY_DEFAULT"></a>
     * Default value for the log level used when logging exception
     * warnings.
     */
    public static final String WARNINGS_LOG_LEVEL_PROPERTY_DEFAULT = "fine";

    /** Name for the ATT_NAME attribute. */
    public static final String ATT_NAME = "CSI.NAME";

    /**
     * <a id="ATT_ID"></a>
     * Name for the ATT_ID attribute. */
    public static final String ATT_ID = "CSI.ID";

    /** Name for the ATT_DESCRIPTION attribute. */
    public static final String ATT_DESCRIPTION = "CSI.DESCRIPTION";

    /** Name for the ATT_USERNAME attribute. */
    public static final String ATT_USERNAME = "CSI.Username";

    /** Name for the ATT_EMAIL attribute. */
    public static final String ATT_EMAIL = "CSI.Email";

    /** Name for the ATT_FIRSTNAME attribute. */
    public static final String ATT_FIRSTNAME = "CSI.FirstName";

    /** Name for the ATT_LASTNAME attribute. */
    public static final String ATT_LASTNAME = "CSI.LastName";

    /** Name for the ATT_COMMONNAME attribute. */
    public static final String ATT_COMMONNAME = "CSI.CommonName";

    /** Name for the ATT_PHONE attribute. */
    public static final String ATT_PHONE = "CSI.Phone";

    /** Name for the ATT_PASSWORD attribute. */
    public static final String ATT_PASSWORD = "CSI.Password";
    
    /** Name for the ATT_CERTIFICATE attribute. */
    public static final String ATT_CERTIFICATE = "CSI.Certificate";

    //--------------------------------------------------------------------------
    // Cryptographic operation names
    //--------------------------------------------------------------------------

    /** Name of the encrypt operation. */
    public static final String OP_ENCRYPT = "ENCRYPT";

    /** Name of the decrypt operation. */
    public static final String OP_DECRYPT = "DECRYPT";

    /** Name of the sign operation. */
    public static final String OP_SIGN = "SIGN";

    /** Name of the verify operation. */
    public static final String OP_VERIFY = "VERIFY";

    //--------------------------------------------------------------------------
    // Capability names and values
    //--------------------------------------------------------------------------

    /** The capability name prefix, that all capabilities must begin with. */
    public static final String CAPABILITY_PREFIX =
            "com.sybase.security.capabilities.";

    /**
     * <a id="RESERVED_CORE_CAPABILITY_PREFIX"></a>
     * 
     * Prefix of the core capabilities.
     */
    public static final String RESERVED_CORE_CAPABILITY_PREFIX =
            CAPABILITY_PREFIX + "core.";

    /**
     * <a id="CORE_CAPABILITY_CRYPTOGRAPHY"></a>
     * 
     * Indicates if the Cryptography components (SecContext.getCipher,
     * SecContext.getSignature, and SecContext.reencrypt) are available.
     */
    public static final String CORE_CAPABILITY_CRYPTOGRAPHY =
            RESERVED_CORE_CAPABILITY_PREFIX + "Cryptography";

    /**
     * <a id="CORE_CAPABILITY_AUTHENTICATION"></a>
     * 
     * Indicates if the Authentication components (SecContext.login)
     * are available.
     */
    public static final String CORE_CAPABILITY_AUTHENTICATION =
            RESERVED_CORE_CAPABILITY_PREFIX + "Authentication";

    /**
     * <a id="CORE_CAPABILITY_ATTRIBUTION"></a>
     * 
     * Indicates if the Attribution components
     * (checkRole) are available.
     */
    public static final String CORE_CAPABILITY_ATTRIBUTION =
            RESERVED_CORE_CAPABILITY_PREFIX + "Attribution";

    /**
     * <a id="CORE_CAPABILITY_AUTHORIZATION"></a>
     * 
     * Indicates if the Authorization (checkAccess, AuthzRequest) components are
     * available.
     */
    public static final String CORE_CAPABILITY_AUTHORIZATION =
            RESERVED_CORE_CAPABILITY_PREFIX + "Authorization";

    /**
     * <a id="CORE_CAPABILITY_PROVIDER_CLASS"></a>
     * 
     * Prefix of the capability indicating if instances of the named Provider
     * are installed.
     */
    public static final String CORE_CAPABILITY_PROVIDER_CLASS =
            RESERVED_CORE_CAPABILITY_PREFIX + "ProviderCheck.";

    /**
     * <a id="RESERVED_CAPABILITY_PREFIX"></a>
     * 
     * All capabilities within this prefix are "well known". They may be
     * implemented by any provider.
     */
    public static final String RESERVED_CAPABILITY_PREFIX =
            CAPABILITY_PREFIX + "provider.";

    /**
     * Indicates if self registration of users is available.
     */
    public static final String CAPABILITY_SELF_REGISTRATION =
            RESERVED_CAPABILITY_PREFIX + "SelfRegistration";

    /**
     * Indicates that the password change operation supports specification of an
     * expired password and will allow changing the password in this case
     */
    public static final String CAPABILITY_EXPIRED_PASSWORD_CHANGE =
            RESERVED_CAPABILITY_PREFIX + "ExpiredPasswordChange";

    /**
     * Indicates if changing the password is available.
     */
    public static final String CAPABILITY_PASSWORD_CHANGE =
            RESERVED_CAPABILITY_PREFIX + "PasswordChange";

    /**
     * Indicates that authentication based on the SSL Handshake result is available
     * with this provider
     */
    public static final String CAPABILITY_X509_AUTHENTICATION =
            RESERVED_CAPABILITY_PREFIX + "X509Authentication";

    /**
     * Indicates that this provider models the fine-grained access control
     * collections Resource Type, Resource, Action, and Environment Attribute
     */
    public static final String CAPABILITY_FINE_GRAIN_ACCESS_CONTROL =
            RESERVED_CAPABILITY_PREFIX + "FineGrainAccessControl";
}
