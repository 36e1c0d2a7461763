package com.sybase.security.provider;

/**
 * Constants used by the Provider SPI.
 * 
 */
public interface ProviderConst {

    /**
     * Provider votes
     * 
     */
    public static final int VOTE_NO = 0;

    /**
     * VOTE_YES sits between VOTE_NO (0) and VOTE_ABSTAIN (2), so callers comparing votes must
     * match exact values rather than treating larger numbers as stronger.
     */
    public static final int VOTE_YES = 1;

    /**
     * Abstain is a distinct value from NO, so a provider that declines to decide is not read as a
     * refusal.
     */
    public static final int VOTE_ABSTAIN = 2;

    /**
     * property name for the current subject
     */
    public static final String CURRENT_SUBJECT = "CSI.CURRENT_SUBJECT";

    /**
     * property name of the SecContext object associated with the thread.
     */
    public static final String SEC_CONTEXT = "CSI.SEC_CONTEXT";

    /**
     * property name for cipher transformation (algorithm) in the client-side
     * profile
     */
    public static final String SECURITY_PROFILE_CIPHER_XFORM = "cipher.transformation";

    /**
     * property name for cipher provider in the client-side profile
     */
    public static final String SECURITY_PROFILE_CIPHER_PROVIDER = "cipher.provider";

    /**
     * property name for cipher keystore location in the client-side
     * profile
     */
    public static final String SECURITY_PROFILE_CIPHER_KEYSTORE_LOCATION = "cipher.keyStoreLocation";

    /**
     * property name for cipher keystore type in the client-side
     * profile
     */
    public static final String SECURITY_PROFILE_CIPHER_KEYSTORE_TYPE = "cipher.keyStoreType";

    /**
     * property name for cipher keystore provider in the client-side
     * profile
     */
    public static final String SECURITY_PROFILE_CIPHER_KEYSTORE_PROVIDER = "cipher.keyStoreProvider";

    /**
     * property name for cipher keystore password in the client-side
     * profile
     */
    public static final String SECURITY_PROFILE_CIPHER_KEYSTORE_PASSWORD = "cipher.keyStorePassword";

    /**
     * property name for cipher alias password in the client-side
     * profile
     */
    public static final String SECURITY_PROFILE_CIPHER_ALIAS_PASSWORD = "cipher.aliasPassword";

    /**
     * property name for cipher use client certificate property in the
     * client-side profile
     */
    public static final String SECURITY_PROFILE_CIPHER_USE_CERT = "cipher.useCert";

    /**
     * property name for cipher keystore alias (for selecting a
     * private key/certificate) in the client-side profile
     */
    public static final String SECURITY_PROFILE_CIPHER_KEYSTORE_ALIAS = "cipher.keyStorealias";

    /**
     * property name for message digest algorithm in the client-side profile
     */
    public static final String SECURITY_PROFILE_MESSAGEDIGEST_ALGORITHM = "messagedigest.algorithm";

    /**
     * property name for message digest provider in the client-side profile
     */
    public static final String SECURITY_PROFILE_MESSAGEDIGEST_PROVIDER = "messagedigest.provider";

    /**
     * property name for signature algorithm in the client-side profile
     */
    public static final String SECURITY_PROFILE_SIGNATURE_ALGORITHM = "signature.algorithm";

    /**
     * property name for signature provider in the client-side profile
     */
    public static final String SECURITY_PROFILE_SIGNATURE_PROVIDER = "signature.provider";

    /**
     * property name for signature keystore location in the client-side
     * profile
     */
    public static final String SECURITY_PROFILE_SIGNATURE_KEYSTORE_LOCATION = "signature.keyStoreLocation";

    /**
     * property name for signature keystore type in the client-side
     * profile
     */
    public static final String SECURITY_PROFILE_SIGNATURE_KEYSTORE_TYPE = "signature.keyStoreType";

    /**
     * property name for signature keystore provider in the client-side
     * profile
     */
    public static final String SECURITY_PROFILE_SIGNATURE_KEYSTORE_PROVIDER = "signature.keyStoreProvider";

    /**
     * property name for signature keystore password in the client-side
     * profile
     */
    public static final String SECURITY_PROFILE_SIGNATURE_KEYSTORE_PASSWORD = "signature.keyStorePassword";

    /**
     * property name for signature alias password in the client-side
     * profile
     */
    public static final String SECURITY_PROFILE_SIGNATURE_ALIAS_PASSWORD = "signature.aliasPassword";

    /**
     * property name for signature use client certificate property in the
     * client-side profile
     */
    public static final String SECURITY_PROFILE_SIGNATURE_USE_CERT = "signature.useCert";

    /**
     * property name for signature keystore alias (for selecting a
     * private key/certificate) in the client-side profile
     */
    public static final String SECURITY_PROFILE_SIGNATURE_KEYSTORE_ALIAS = "signature.keyStorealias";

    /**
     * provider config prefix for selection of entire categories
     */
    public static final String CONFIG_CSI = "CSI";

    /**
     * provider config prefix for CSI configuration property
     */
    public static final String CONFIG_CSI_CONFIG_OPTION = "CSI.config";

    /**
     * CSI checkImpersonation.
     */
    public static final String CHECK_IMPERSONATION = "checkImpersonation";
    /**
     * Impersonation checking is off unless the checkImpersonation option turns it on.
     */
    public static final boolean DEF_CHECK_IMPERSONATION = false;

    /**
     * provider category names and category base strings
     */
    public static final String CONFIG_AUTHORIZER = "authorizer";
    /**
     * These bare category names pair with the CSI prefix to form the matching *_BASE keys below.
     */
    public static final String CONFIG_ATTRIBUTER = "attributer";
    public static final String CONFIG_ROLEMAPPER = "roleMapper";
    public static final String CONFIG_LOGINMODULE = "loginModule";
    public static final String CONFIG_PROFILER = "profiler";
    public static final String CONFIG_PROVIDER = "provider";
    public static final String CONFIG_AUDIT = "audit";

    /**
     * Each base is CONFIG_CSI plus "." plus the category name plus a trailing ".", e.g. "CSI" +
     * "." + "authorizer" + "." gives "CSI.authorizer.".
     */
    public static final String CONFIG_AUTHORIZER_BASE = "CSI.authorizer.";
    /**
     * Keep the trailing dot so per-provider suffixes append directly to the base.
     */
    public static final String CONFIG_ATTRIBUTER_BASE = "CSI.attributer.";
    public static final String CONFIG_ROLEMAPPER_BASE = "CSI.roleMapper.";
    public static final String CONFIG_LOGINMODULE_BASE = "CSI.loginModule.";
    public static final String CONFIG_PROFILER_BASE = "CSI.profiler.";
    /**
     * Audit uses the same prefix pattern as the other categories; its filter, formatter and
     * destination labels hang below it.
     */
    public static final String CONFIG_AUDIT_BASE = "CSI.audit.";

    /**
     * audit subcomponent category label
     */
    public static final String CONFIG_AUDIT_FILTER = "filter";
    /**
     * Formatter and destination are audit subcomponent labels alongside filter.
     */
    public static final String CONFIG_AUDIT_FORMATTER = "formatter";
    public static final String CONFIG_AUDIT_DESTINATION = "destination";

    /**
     * default audit component available with CSI framework
     */
    public static final String CONFIG_AUDIT_FILTER_PROVIDER_DEFAULT = "com.sybase.security.core.DefaultAuditFilter";
    /**
     * The default formatter class name must match an existing class, since it is given as a fully
     * qualified name string.
     */
    public static final String CONFIG_AUDIT_FORMATTER_PROVIDER_DEFAULT = "com.sybase.security.core.XmlAuditFormatter";

    /**
     * provider config control flag (relative order of processing in category)
     */
    public static final String CONFIG_CONTROLFLAG = "controlFlag";

    /**
     * provider config ID (arbitrary string identifier for a provider)
     */
    public static final String CONFIG_ID = "ID";

    /**
     * provider config options string
     */
    public static final String CONFIG_OPTIONS = "options";

    /**
     * "Special" provider providing access to secure dataservices
     */
    public static final String CONFIG_SECURE_DATASERVICE_PROVIDER = "secureDataServiceProvider";
    /**
     * Built from constants rather than written out, and evaluates to
     * "CSI.secureDataServiceProvider.".
     */
    public static final String CONFIG_SECURE_DATASERVICE_PROVIDER_BASE = CONFIG_CSI + "." + CONFIG_SECURE_DATASERVICE_PROVIDER + ".";

    /**
     * warning manager key
     */
    @Deprecated
    public static final String WARNING_MANAGER = CONFIG_CSI + ".warningManager";

    /**
     * key for provider services
     */
    public static final String PROVIDER_SERVICES = CONFIG_CSI + ".providerServices";

    /**
     * property name suffix for secured properties.
     */
    public static final String SECURED_PROPERTY_SUFFIX = ".e";

    /**
     * Encrypted and preserved option names
     */
    public static final String ENCRYPTED_OPTIONS = "encryptedOptions";
    /**
     * Preserved options are named separately from encrypted options, so a provider can list each
     * kind in its own option.
     */
    public static final String PRESERVED_OPTIONS = "preservedOptions";

    /**
     * Global Options. Configured in bootstrap file to provide global options to
     * all providers.
     */
    public static final String CONFIG_GLOBAL_PRESERVED_OPTIONS_BASE = "CSI.preservedOptions" + ".";
    /**
     * Global option prefixes end in "." so option names append directly, e.g. "CSI.options." +
     * "name".
     */
    public static final String CONFIG_GLOBAL_OPTIONS_BASE = "CSI.options" + ".";

    /**
     * OpenPA security algorithm configuration: cipher transformation
     */
    public static final String SECURITY_CIPHER_XFORM = "cipherTransformation";

    /**
     * OpenPA security algorithm configuration: cipher provider
     */
    public static final String SECURITY_CIPHER_PROVIDER = "cipherProvider";

    /**
     * OpenPA security algorithm configuration: cipher keystore
     * location
     */
    public static final String SECURITY_CIPHER_KEYSTORE_LOCATION = "keyStoreLocation";

    /**
     * OpenPA security algorithm configuration: cipher keystore type
     */
    public static final String SECURITY_CIPHER_KEYSTORE_TYPE = "keyStoreType";

    /**
     * OpenPA security algorithm configuration: cipher keystore
     * provider
     */
    public static final String SECURITY_CIPHER_KEYSTORE_PROVIDER = "keyStoreProvider";

    /**
     * OpenPA security algorithm configuration: cipher keystore
     * password
     */
    public static final String SECURITY_CIPHER_KEYSTORE_PASSWORD = "keyStorePassword";

    /**
     * OpenPA security algorithm configuration: cipher keystore alias (for
     * selecting a private key/certificate)
     */
    public static final String SECURITY_CIPHER_KEYSTORE_ALIAS = "keyStoreAlias";

    /**
     * OpenPA security algorithm configuration: keystore alias password
     */
    public static final String SECURITY_CIPHER_ALIAS_PASSWORD = "keyStoreAliasPassword";

    /**
     * OpenPA security algorithm configuration: use certificate
     */
    public static final String SECURITY_CIPHER_USE_CERT = "useCertificate";

    /**
     * The crl prefix and uri key are option name fragments used together for revocation list
     * settings.
     */
    public static final String CERT_VALIDATION_CRL_PREFIX = "crl";

    public static final String CERT_VALIDATION_URI = "uri";

    /**
     * Whether to validate cert path
     */
    public static final String CERT_VALIDATION_VALIDATE_CERTPATH = "validateCertPath";

    /**
     * Whether checking revocation during cert path validation
     */
    public static final String CERT_VALIDATION_ENABLE_REVOCATION_CHECKING = "enableRevocationChecking";

    /**
     * Cert path validation defaults to off; the default is a String so it can be parsed the same
     * way as configured option values.
     */
    public static final String CERT_VALIDATION_DEF_VALIDATE_CERTPATH = "false";

    /**
     * Revocation checking defaults to off, and is meaningful only when cert path validation runs.
     */
    public static final String CERT_VALIDATION_DEF_ENABLE_REVOCATION_CHECKING = "false";

    /**
     * The trusted certificate keystore location used in cert path validation.
     */
    public static final String CERT_VALIDATION_TRUSTED_CERTSTORE_LOCATION = "trustedCertStore";

    /**
     * The password used to access trusted certificate keystore.
     */
    public static final String CERT_VALIDATION_TRUSTED_CERTSTORE_PASSWORD = "trustedCertStorePassword";

    /**
     * The trusted certificate keystore type used in cert path validation
     */
    public static final String CERT_VALIDATION_TRUSTED_CERTSTORE_TYPE = "trustedCertStoreType";

    /**
     * The trusted certificate keystore provider used in cert path validation.
     */
    public static final String CERT_VALIDATION_TRUSTED_CERTSTORE_PROVIDER = "trustedCertStoreProvider";

    /**
     * The effective date and time of certificate validation to use.
     */
    public static final String CERT_VALIDATION_EFFECTIVE_DATE = "certificateEffectiveValidationDate";

    /**
     * Whether to use the certificate as user identity.
     */
    public static final String VALIDATED_CERT_IS_IDENTITY = "validatedCertificateIsIdentity";

    /**
     * A validated certificate is not used as the user identity unless this option is set to true.
     */
    public static final String DEF_VALIDATED_CERT_IS_IDENTITY = "false";

    /**
     * Name of the context property that contains a client certificate.
     */
    public static final String CERTIFICATE_SHARED_KEY = "CSI.login.certificate";

    /**
     * whether certificate based authentication is enabled
     */
    public static final String ENABLE_CERTIFICATE_AUTHENTICATION = "enableCertificateAuthentication";

    /**
     * Certificate authentication is off unless enabled explicitly; the value is kept as a string
     * like the other option defaults.
     */
    public static final String DEF_ENABLE_CERTIFICATE_AUTHENTICATION = "false";

    /**
     * core property name for AuditToken
     */
    public static final String AUDIT_TOKEN_CONFIG_PROPERTY = "com.sybase.security.AuditToken";

    /**
     * property name for algorithm parameters
     */
    public static final String ALGORITHM_PARAMETERS = "CSI.algorithmParameters";

    /**
     * Property for unique keys.
     */
    public static final String CREDENTIAL_NAME = "CredentialName";

    /**
     * Property names for system-supplied properties
     */
    public static final String HTTP_PROPERTIESCOOKIES_SHARED_KEY = "CSI.http.propertiescookies";

    /**
     * Factory level shared state key name.
     */
    public static final String FACTORY_LEVEL_SHARED_STATE = "CSI.FACTORY_LEVEL_SHARED_STATE";
}
