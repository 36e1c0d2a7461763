package com.sybase.security.provider;

/**
 * This interface enumerates audit strings to facilitate IDE support
 * for scrolling through a list of available possibilities.
 * 
 */
public interface AuditConst
{
    /** Prefix for Audit Resource Class processing * */
    public static final String CORE_RESOURCECLASS_PREFIX = "core.";
    
    /** Prefix for Audit Resource Class processing * */
    public static final String PROVIDER_RESOURCECLASS_PREFIX = "provider.";

    /** Prefix for Audit Resource Class processing * */
    public static final String CLIENT_RESOURCECLASS_PREFIX = "client.";
    
    /** Audit resource class for core provider management * */
    public static final String RESOURCECLASS_CORE_PROVIDER = "provider";
    
    /** Audit resource class for core profile management * */
    public static final String RESOURCECLASS_CORE_PROFILE = "profile";
    
    /** Audit resource class for core subject management * */
    public static final String RESOURCECLASS_CORE_SUBJECT = "subject";
    
    /** Audit action for strong logout indication  * */
    public static final String ACTION_LOGOUT = "logout";
    
    /** Audit action for strong active cipher access indication  * */
    public static final String ACTION_ACCESS = "access";
    
    /** Audit action for authenticator strong creation activities  * */
    public static final String ACTION_ACTIVATE = "activate";
    
    /** Audit action for core SecProvider strong creation activities * */
    public static final String ACTION_CREATE = "create";
    
    /** Audit action for strong authentication processing  * */
    public static final String ACTION_AUTHENTICATION = "authentication";
    
    /** Audit action for strong authentication provider creation activities * */
    public static final String ACTION_AUTHENTICATION_PROVIDER = ACTION_AUTHENTICATION + ".provider";
    
    /** Audit action for strong authorization processing  * */
    public static final String ACTION_AUTHORIZATION_AUTHORIZATION = "authorization.authorization";
    
    /** Audit action for strong authorization Role processing  * */
    public static final String ACTION_AUTHORIZATION_ROLE = "authorization.role";
    
    /** Audit action for strong authorization role provider creation activities * */
    public static final String ACTION_AUTHORIZATION_ROLE_PROVIDER = ACTION_AUTHORIZATION_ROLE + ".provider";

    /** Audit action for strong authorization resource processing  * */
    public static final String ACTION_AUTHORIZATION_RESOURCE = "authorization.resource";
    
    /** Audit action for strong authorization resource provider creation activities * */
    public static final String ACTION_AUTHORIZATION_RESOURCE_PROVIDER = ACTION_AUTHORIZATION_RESOURCE + ".provider";
    
    /** Audit action for cipher creation creation activities * */
    public static final String ACTION_CREATE_CIPHER = ACTION_CREATE + ".cipher";
    
    /** Audit action for signature creation creation activities * */
    public static final String ACTION_CREATE_SIGNATURE = ACTION_CREATE + ".signature";
    
    /** Audit action for digest creation creation activities * */
    public static final String ACTION_CREATE_DIGEST = ACTION_CREATE + ".digest";
    
    /** Audit action for create core SecProvider creation activities  * */
    public static final String ACTION_CREATE_PROVIDER = ACTION_CREATE + "." + "provider";
    
    /** Audit action for core SecProvider modification activities  * */
    public static final String ACTION_MODIFY = "modify";
    
    /** Audit action for modify core SecProvider modification activities  * */
    public static final String ACTION_MODIFY_PROVIDER = ACTION_MODIFY + ".provider";
    
    /** Audit Attribute Constant for provider ID  * */
    public static final String ATTRIBUTE_PROVIDER_ID = "provider.id";
    
    /** Audit Attribute Constant for request id  * */
    public static final String ATTRIBUTE_CSI_REQUEST_ID = "request.id";            
    
    /** Audit Attribute Constant for control flag  * */
    public static final String ATTRIBUTE_CONTROL_FLAG = "controlFlag";
    
    /** Audit Attribute Constant for failure reason  * */
    public static final String ATTRIBUTE_FAILURE_REASON = "failureReason";
    
    /** Audit Attribute Constant for subject ID  * */
    public static final String ATTRIBUTE_SUBJECT_ID = "subject.id";
    
    /** Audit Attribute Constant for context ID  * */
    public static final String ATTRIBUTE_CONTEXT_ID = "context.id";
    
    /** Audit Attribute Constant for role name  * */
    public static final String ATTRIBUTE_ROLE_NAME = "roleName";

    /** Audit Attribute Constant for role scope  * */
    public static final String ATTRIBUTE_ROLE_SCOPE = "roleScope";

    /** Audit Attribute Constant for subject access on a resource  * */
    public static final String ATTRIBUTE_AUTHORIZATION_ACTION = "action";
    
    /** Audit Attribute Constant for subject access on a resource  * */
    public static final String ATTRIBUTE_AUTHORIZATION_RESOURCE = "resource";
    
    /** Audit Attribute Constant for an alternate subject  * */
    public static final String ATTRIBUTE_ALTERNATE_SUBJECT = "alternateSubject";
    
    /** Audit Attribute Constant for supplied  credentials information  * */
    public static final String ATTRIBUTE_SUPPLIED_CREDENTIALS = "suppliedCredentials";

}
