package com.sybase.security;

import com.sybase.security.authorization.AuthzRequest;
import com.sybase.security.authorization.AuthzResponse;

import java.security.AlgorithmParameters;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.security.auth.login.LoginException;

/**
 * SecContext encapsulates the client's security context.
 * It contains the subject's identification information as well as
 * the execution environment.
 * SecContext provides methods for verifying a subject's access to 
 * secured resources.
 *         
 */
public interface SecContext
{

    /**
     * The built-in role name based on which the administrator
     * privileges are granted.
     */
    public static final String ADMIN_ROLE_NAME =
            "AdministratorRole";

    /** 
     * Determine whether the current user is permitted to 
     * perform a given action on a given resource. 
     *                          
     * @param action the action requested
     * @param res resource on which the action is requested
     *
     * @return boolean the user is permitted to perform the given action on the
     *              given resource
     */
    public boolean checkAccess(
        String action, 
        SecResource res);
    
    /** 
     * Determine whether the current user is permitted to perform a given 
     * action on a given resource, in the given environment.
     *
     * @param action the action requested
     * @param res resource on which the action is requested
     * @param environ attributes to be included 
     *        in the decision context. They are attributes of the 
     *        environment, not the subject or the resource.
     *
     * @return boolean the user is permitted to perform the given action on the
     *              given resource
     */
    public boolean checkAccess(
        String action, 
        SecResource res, 
        SecEnvironment environ);

    /** 
     * Make a decision as to whether the given user is permitted to 
     * perform a given action on a given resource, in the given environment.
     *
     * @param action the action requested
     * @param res resource on which the action is requested
     * @param user user for which the check should be made
     * @param environ attributes to be included in the 
     *        decision context.   They are attributes of the 
     *        environment, not the subject or the resource.
     *
     * @return boolean the user is permitted to perform the given action on the
     *              given resource
     */
    public boolean checkAccess(
        String action,
        SecResource res,
        SecSubject user, 
        SecEnvironment environ);
    
    /**
     * Obtains a decision from this security provider for the supplied 
     * authorization request.
     * @param authzRequest the request
     * @throws SecException if any unexpected error occurs during 
     *         authorization
     * @return the response to the supplied request.
     **/
    public AuthzResponse checkAuthorization(
        AuthzRequest authzRequest)
        throws SecException;
   
    /** 
     * Check whether the user is a member of a given role. 
     * This is functionally equivalent to invoking 
     * {@link #checkRole(String, SecSubject)} 
     * and supplying the value <code>this.getSubject</code> as the second 
     * parameter.
     *                         
     * @param role being compared against the user's roles
     *
     * @return true iff the user is a member of a given role
     */
    public boolean checkRole(String role);

    /** 
     * Check whether a user is a member of a given role. 
     *
     * @param role being compared against the user's role
     * @param user being compared against the role
     *
     * @return true iff the user is a member of a given role
     */
    public boolean checkRole(String role, SecSubject user);
    
    /** 
     * Check whether a user is a member of a given role in the context 
     * of a provider with the given ID.
     * 
     * @param role being compared against the user's roles
     * @param user being compared against the role
     * @param serverID ID of the provider whose role definitions should be used.
     *
     * @return true iff the user is a member of a given role
     */
    public boolean checkRole(String role, SecSubject user, String serverID);

    /**
     * Destroy this context. 
     */
    public void destroy();

    /** 
     * Authenticate the user of this context.
     */
    public void login()
        throws LoginException;	

    /**
     * Get the environment associated with this SecContext.
     */
    public SecEnvironment getEnvironment();
    
    /** 
     * Get the subject for which this context was created.
     */
    public SecSubject getSubject();

    /** Get the user specified subject. */
    public SecSubject getSubject(String subjectID) throws SecException;

    /** Get the resource specified. */
    public SecResource getResource(String resourceName) throws SecException;

    /** 
     * List those resources against which the current user is permitted to 
     * execute at least one action.
     * 
     * @return an array of SecResource objects representing the resources
     */
    public Named[] listResources();
    
    /** 
     * List those resources of the given type against which the current user is 
     * permitted to execute at least one action.
     *       
     * @param resourceTypeName the name of the resource types whose resources 
     * are requested
     * 
     * @return an array of SecResource objects representing the resources
     * of the given type
     */
    public Named[] listResources(
        String resourceTypeName);
    
    /** 
     * List those resource types for which the current user is permitted to 
     * execute at least one action.
     * 
     * @return an array of objects 
     * representing the resource types
     * 
     * @see Const#CAPABILITY_FINE_GRAIN_ACCESS_CONTROL
     */
    public Named[] listResourceTypes();

    /** 
     * List those roles which the user is a member of.
     * 
     * @return an array of objects 
     * representing the roles of this subject
     */
    public Named[] listRoles();

    /** 
     * List the actions on the given resource.
     * @param resource the resource whose actions are requested
     * @return an array of objects representing the actions 
     */
    public Named[] listActions(
        SecResource resource);

    /** 
     * List the environment attributes defined in this system.
     * 
     * @return an array of objects 
     *         representing the environment attributes
     */
    public Named[] listEnvironmentAttributes();
    
    /**
     * Get a SecProfile.
     *   
     * @param name is the name
     * @return SecProfile
     * @throws SecException
     * @deprecated use {@link #listProfiles} to get list of available profiles
     */
    @Deprecated
    public SecProfile getProfile(String name) throws SecException;

    /**
     * Lists the profiles that this SecContext is authorized to use.
     * 
     * @return an array of SecProfile
     */
    public Named[] listProfiles();

    /**
     * Get a cipher for the given algorithm and operation.
     * @param algorithm - JCE algorithm name constant, e.g. "AES/CBC/PKCS5Padding"
     * @param operation - String with value Const.OP_ENCRYPT or Const.OP_DECRYPT
     * 
     * @return Cipher
     */
    @Deprecated
    public Cipher getCipher(
        String algorithm,
        String operation)
        throws SecException; 

    /**
     * Get a cipher for the given algorithm and operation.
     * @param algorithm - JCE algorithm name constant, e.g. "AES/CBC/PKCS5Padding"
     * @param operation - Operation with value
     *                    Operation.ENCRYPT or Operation.DECRYPT
     * 
     * @return Cipher
     */
    public Cipher getCipher(
        String algorithm, Operation operation)
        throws SecException;

    /**
	 * Get a cipher for the given algorithm, operation and algorithm parameters.
	 * @param algorithm - JCE algorithm name constant, e.g. "AES/CBC/PKCS5Padding"
	 * @param operation - Operation with value
	 *                    Operation.ENCRYPT or Operation.DECRYPT
	 * @param parameters - the algorithm parameters
	 *
	 * @return Cipher
	 */
public Cipher getCipher(
		        String algorithm, Operation operation, AlgorithmParameters parameters)
		        throws SecException;

    
    /**
     * get a MessageDigest object that implements the specified digest algorithm.
     *
     * @param algorithm the name of the algorithm requested. See the MessageDigest
     * section in the Java Cryptography Architecture API Specification and Reference
     * for information about standard algorithm names.
     * @return a MessageDigest object that implements the specified algorithm
     * @throws SecException when provider does not support the desired algorithm.
     */ 
    public MessageDigest getMessageDigest(
        String algorithm ) 
        throws SecException;
    
    /**
     * Get a Signature for the given algorithm and operation.
     * @param algorithm - JCE signature algorithm name
     * @param operation - String with value Const.OP_SIGN or Const.OP_VERIFY
     * 
     * @return Signature
     */
    @Deprecated
    public Signature getSignature(
        String algorithm, 
        String operation)
        throws SecException;
    
    /**
     * Get a Signature for the given algorithm and operation.
     * @param algorithm - JCE signature algorithm name
     * @param operation - Operation with value Operation.SIGN or Operation.VERIFY
     * 
     * @return Signature
     */
    public Signature getSignature(
        String algorithm, 
        Operation operation)
        throws SecException;


    /**
	 * Reencrypts the given data from one encryption method to another.
	 * This is functionally equivalent to calling getCipher( source, DECRYPT) and then
	 * getCipher ( target, ENCRYPT ) and calling doFinal( data ) on each.
	 * 
	 * @param sourceAlgorithm name of cipher to decrypt data.
	 * @param targetAlgorithm name of cipher to encrypt data.
	 * @param data the data to reencrypt.
	 * @return reencrypted data.
	 */
    public byte[] reencrypt(
        String sourceAlgorithm,
        String targetAlgorithm,
        byte[] data ) throws SecException;

    
    /**
     * Get the identifier of the user associated with this SecContext.
     * The identifier may not be the user's name.
     * 
     * @return String
     */
    public String getID();
    
    /**
     * Get the list of {@link SecWarning warnings} that are currently assigned to this
     * object.
     *
     * @return A list of the warnings that have been generated by
     * 	any of the methods of this object so far. This could be empty
     * 	if no operations have been invoked yet, or if they have not
     * 	generated any warnings.
     */
    public List<SecWarning> getWarnings();
    
    /**
     * Set the maximum number of warnings to be returned. Any warnings
     * beyond this count will be discarded.
     *
     * @param maxnum The new maximum. 0 indicates that
     *  no maximum should be set for the number of warnings that
     *  will be cached in this object.
     */
    public void setMaxWarningCount( int maxnum );
    
    /**
     * Get the maximum number of warnings.
     *
     * @return The maximum count, if any. A value of 0 means that
     * no maximum is currently set.
     */
    public int getMaxWarningCount();

    /**
     * Test the capability of this service provider to support certain
     * functionality.
     */
    public boolean hasCapability(String capabilityName) throws SecException;

    /**
     * Log Security related auditable information
     */
    public void audit(String component, String subcomponent, String severity,
                      Decision status, Map<String, Object> attributes) throws SecException;

    /**
     * Determine whether Security related auditing is enabled.
     */
    public boolean isAuditEnabled(String component, String subcomponent,
                                  Decision status) throws SecException;

    /** 
     * Get the administrative context for this context if available.  There
     * is potentially not an admin context if the provider for this context
     * does not support administration.  If that is the case this method will
     * return null.
     */
    public SecAdminContext getAdminContext() throws SecException;
}
