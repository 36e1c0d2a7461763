/*
 * Builds security subjects from LDAP directory entries, and lets users register, edit their own
 * entry or change an expired password in the same directory. Each public entry point that reaches
 * the directory first calls populateFromSharedContext. On its first call that method takes the
 * connection pool from the shared context and builds the local configuration from the map given to
 * init; later calls reuse both. Operations use the local configuration when it is complete,
 * otherwise the configurations carried in the context, and methods that span several
 * configurations try each in turn and collect the failures. Every directory access borrows a
 * pooled context, retries recursively with a fresh one after a CommunicationException, and returns
 * the context in a finally block.
 */
package com.sybase.security.ldap;

import com.sybase.security.Attributed;
import com.sybase.security.Const;
import com.sybase.security.Named;
import com.sybase.security.SecException;
import com.sybase.security.SecResource;
import com.sybase.security.SecSubject;
import com.sybase.security.core.CertificateTools;
import com.sybase.security.internal.Message;
import com.sybase.security.internal.Messages;
import com.sybase.security.ldap.pool.LDAPConnectionPoolAdapter;
import com.sybase.security.ldap.pool.LDAPConnectionPoolException;
import com.sybase.security.provider.Attributer;
import com.sybase.security.provider.AttributerRegistration2;
import com.sybase.security.provider.ConfigurationProblem;
import com.sybase.security.provider.ProviderConst;
import com.sybase.security.provider.ProviderInfo;
import com.sybase.security.provider.SecConfigurationValidatingProvider;
import com.sybase.security.provider.SecProviderCapabilities;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapReferralException;
import javax.naming.ldap.Rdn;

/**
 * LDAP Attributer is responsible for constructing {@link SecSubject} objects.
 * It usually operates on the results of a successful authentication.
 */
public class LDAPAttributer implements Const, ProviderConst,
					 Attributer, ProviderInfo,
					AttributerRegistration2,
                                        SecProviderCapabilities,
                                        SecConfigurationValidatingProvider {

    /** Logger */
    private final static Logger LOG =
	Logger.getLogger(LDAPAttributer.class.getName());

    /** Message catalog */
    private final static Messages MESSAGES =
	Messages.getInstance(LDAPAttributer.class);

    /**
     * Message templates, formatted with arguments where each failure occurs: no stored user
     * password, no matching user, a filter matching several entries, and no authentication search
     * base configured.
     */
    private static final Message NO_STORED_USER_CREDENTIALS =
                             MESSAGES.getMessage("NO_STORED_USER_CREDENTIALS");
    private static final Message USER_NOT_FOUND =
                            MESSAGES.getMessage("USER_NOT_FOUND");
    private static final Message FILTER_NOT_UNIQUE =
                            MESSAGES.getMessage("FILTER_NOT_UNIQUE");
    private static final Message NO_AUTH_SEARCH_BASE =
                             MESSAGES.getMessage("NO_AUTH_SEARCH_BASE");

    /**
     * Provider specific configuration
     */
    private LDAPConfig _localConfig;
    /**
     * Pool from which every directory context is borrowed; it is null until
     * populateFromSharedContext first runs, so the public methods that reach the directory call
     * that method before using it.
     */
    private LDAPConnectionPoolAdapter _ldapConnectionPool;
    /**
     * Raw provider map stored by init and read once, when populateFromSharedContext builds
     * _localConfig; init must therefore run before the first call that takes a context.
     */
    private Map _configuration;
    /**
     * Guards the one-time setup in populateFromSharedContext; once true, a different shared
     * context passed later does not replace the pool or the configuration.
     */
    private boolean _sharedContextProcessed = false;

    //
    // Configuration validation
    //

    public List<ConfigurationProblem> validateConfiguration (
        Map<String, String> configuration) throws SecException
    {
        return LDAPConfig.validateConfiguration (configuration, true);
    }

    //
    // Attributer Interface
    //

    public void init (Map<String, ?> configuration) throws SecException
    {
        // Only stores the map; parsing waits for the first call with a shared context, because
        // building the configuration also needs the connection pool held there.
        _configuration = configuration;
    }

    /**
     * Nothing is released here: each operation returns its pooled contexts in a finally block, so
     * none are held between calls.
     */
    public void destroyContext(Map<String, Object> context)
	throws SecException {
        
    }

    public void initContext(Map<String, Object> context)
	throws SecException {
        // Setup runs here so that later calls on the same instance find the pool and configuration
        // ready.
        populateFromSharedContext(context);
    }

    /**
     * Answers three capability names and yields false for any other. Self-registration is offered
     * when any available configuration allows self-management. Password change and
     * expired-password change are checked only against the authenticated configuration, which must
     * also allow self-management. A SecException from the configuration lookup is logged and also
     * yields false instead of propagating.
     */
    public boolean hasCapability (Map<String, Object> context, String capability) {
        populateFromSharedContext (context);

        boolean retval = false;

        try {
            if (capability.equals ("com.sybase.security.capabilities.provider.SelfRegistration"))
            {
                List<LDAPConfig> configs = getAvailableConfigurations (context);
                for (LDAPConfig config: configs)
                {
                    if (config._allowSelfRegistrationAndManagement) {
                        retval = true;
                        break;
                    }
                }
            }
            else
            {
                // For the other capabilities only the single authenticated configuration matters;
                // if looking it up fails, the catch below turns the failure into false.
                LDAPConfig config = getAuthenticatedConfig (context);
                if (config._allowSelfRegistrationAndManagement) {
                    if (capability.equals ("com.sybase.security.capabilities.provider.PasswordChange")) {
                        // Password change needs an authenticated current subject that carries at
                        // least one LDAPDNPrincipal, which means it has been resolved to a
                        // directory entry.
                        SecSubject subject = (SecSubject)context.get ("CSI.CURRENT_SUBJECT");
                        if (subject != null && subject.isAuthenticated()
                            && isSubjectAuthenticatedByLDAPLoginModule(subject))
                                retval = true;
                    } else if (capability.equals ("com.sybase.security.capabilities.provider.ExpiredPasswordChange")) {
                        // No subject check is made here; the PasswordExpired key in the context is
                        // enough to offer the change.
                        if (isPasswordExpired(context))
                            retval = true;
                    }
                }
            }
        } catch (SecException e) {
            LOG.log (Level.WARNING, e.getMessage(), e);
            retval = false;
        }
        return retval;
    }

    /**
     * Reads all attributes of the entry at dn through an admin context. The method either returns
     * those attributes or throws; a NamingException or a pool failure is wrapped in a
     * SecException.
     */
    private Attributes getAttributesFromAdminContext (LDAPConfig config,
                                                          String dn)
        throws SecException
    {
        Attributes attrs = null;
 
        try {
            // Get an admin context
            LdapContext adminCtx = _ldapConnectionPool.borrowLdapContext(
                    config, true);
            try {
                // search the LDAP tree for the user
                attrs = adminCtx.getAttributes(dn);
            } catch (CommunicationException ce) {
                // possibly a stale connection, try again with new connection
                LOG.log(Level.INFO, MESSAGES.format("INVALIDATE_CONN_RETRY", 
                    ce.getMessage()), ce);
                // After a communication failure the broken context is dropped from the pool, and
                // the whole read is repeated with a newly borrowed context.
                _ldapConnectionPool.invalidateLdapContext(config, adminCtx);
                // ensure invalidated connection not returned to pool again
                adminCtx = null; 
                // recursive call
                return getAttributesFromAdminContext(config, dn);
            } finally {
                // Close LDAP connection
                if (adminCtx != null) {
                    _ldapConnectionPool.returnLdapContext(config, adminCtx);
                }
            }
        } catch (NamingException e) {
            throw new SecException (e);
        } catch(LDAPConnectionPoolException e) {
            throw new SecException(e);
        }
        return attrs;
    }

    /**
     * Fills in attributes for a subject that has already been resolved to a directory entry. The
     * DN comes from its LDAPDNPrincipal; without one the method returns false and never touches
     * the directory. Only the authenticated configuration is consulted, whereas attributeSubject
     * tries every available one.
     */
    public boolean attributeAuthenticatedSubject (Map<String, Object> context, SecSubject subject)
        throws SecException
    {
        populateFromSharedContext (context);

	// Get the authenticated ldap user
        LDAPConfig config = getAuthenticatedConfig (context);
            
	// Get the DN of the user
        String dn = getDN (subject);
        if (dn == null)
            return false;
        try {
            // The entry is read with admin credentials, not the user's own, and its attributes are
            // copied onto the subject without adding any principals.
            Attributes attrs = getAttributesFromAdminContext (config, dn);
            return internalAttributeSubject (attrs, subject, config);
        } catch (IOException e) {
            throw new SecException (e);
        } catch (NamingException e) {
            throw new SecException (e);
        }
    }

    /**
     * Resolves id against each available configuration in order and stops at the first that
     * attributes the subject. A configuration that finds no unique entry returns false and records
     * no failure. Afterwards, no failures gives false, one failure is rethrown (wrapped if it is
     * not a SecException), and several are combined into one SecException carrying the list. For
     * example, if the first of two configurations throws and the second finds no user, the first
     * exception is rethrown.
     */
    public boolean attributeSubject (Map<String, Object> context, SecSubject subject, String id)
        throws SecException
    {
        populateFromSharedContext (context);

        LinkedList<Exception> failureList = new LinkedList ();

        Iterator<LDAPConfig> it = getAvailableConfigurations (context).iterator();
        while (it.hasNext())
        {
            LDAPConfig config = it.next();
            try {
                if (internalAttributeSubject (config, subject, id))
                    return true;
            } catch (SecException e) {
                failureList.add (e);
            } catch (Exception e) {
                // Unexpected exceptions are logged with their stack trace before being collected,
                // while SecExceptions are collected without logging.
                LOG.log (Level.WARNING, e.getMessage(), e);
                failureList.add (e);
            }
        }

        if (!failureList.isEmpty()) {
            if (failureList.size() == 1) {
	        Exception e = failureList.getFirst ();
                if (e instanceof SecException)
                    throw (SecException)e;
                else
                    throw new SecException (e);
            } else
                throw new SecException (MESSAGES.format ("UNAUTHENTICATED_SUBJECT_ATTRIBUTE_FAILURE"), failureList);
        }

        return false;
    }

    /**
     * Concatenates the roles of every available configuration and never stops early. A single
     * failure in any configuration makes the method throw, even when other configurations returned
     * roles; those roles are then discarded.
     */
    public List<Named> listRoles (Map<String, Object> context)
        throws SecException
    {
        populateFromSharedContext (context);

        LinkedList<Exception> failureList = new LinkedList ();

        List<Named> retval = new LinkedList();

        for (LDAPConfig config: getAvailableConfigurations (context))
        {
            try {
                // Roles are read through the shared pool, and each configuration's list is
                // appended in configuration order, duplicates included.
                List<Named> roles = LDAPTools.listRolesWithPooling (config, _ldapConnectionPool);
                retval.addAll (roles);
            } catch (SecException e) {
                failureList.add (e);
            } catch (Exception e) {
                LOG.log (Level.WARNING, e.getMessage(), e);
                failureList.add (e);
            }
        }

        if (!failureList.isEmpty()) {
            if (failureList.size() == 1) {
	        Exception e = failureList.getFirst ();
                if (e instanceof SecException)
                    throw (SecException)e;
                else
                    throw new SecException (e);
            } else
                throw new SecException (MESSAGES.format ("LIST_ROLES_FAILURE"), failureList);
        }

        return retval;
    }

    /**
     * Copies each LDAP attribute onto the subject under its mapped CSI names, or under a fallback
     * name when the attribute is unmapped. String values go to every mapped name, while binary
     * values are handled only for the first mapped name. The method always returns true; problems
     * surface as exceptions from enumeration or certificate conversion.
     */
    private boolean internalAttributeSubject (Attributes attrs,
                                              SecSubject subject,
                                              LDAPConfig config)
        throws NamingException, IOException
    {
        // Add attributes to SecSubject
        NamingEnumeration<? extends Attribute> subjectEnum = attrs.getAll();
        while (subjectEnum.hasMore()) {
            Attribute attr = subjectEnum.next();
            Set<String> mappings =
                config.getCSIAttributeSetFromLDAP(attr.getID());

            // Example: with prefix ldap an unmapped attribute mail becomes ldap.mail; with an
            // empty prefix it stays mail. modifySubject and internalCreateSubject apply the
            // reverse of this rule when writing.
            if (mappings == null)
            {
                // Attribute is not mapped
                if (config._unmappedAttributePrefix.length() == 0)
                    // Map to the same name
                    mappings = Collections.singleton (attr.getID());
                else
                    // Add prefix
                    mappings =
                        Collections.singleton (
                            config._unmappedAttributePrefix+"."+attr.getID());
            }

            NamingEnumeration<?> valueEnum = attr.getAll();
            while (valueEnum.hasMore()) {
                Object o = valueEnum.next();
                if (o instanceof String) {
                    Iterator<String> it = mappings.iterator();
                    while (it.hasNext())
                        subject.addAttribute(it.next(), (String)o);
                } else {
                    // For non-string values only the first mapped name is examined, so an
                    // attribute mapped to several CSI names contributes its binary values to at
                    // most one of them.
                    Iterator<String> it = mappings.iterator();
                    String key = it.next();
                    // A certificate that arrives as bytes is turned into the attribute-string form
                    // by CertificateTools, and the write paths use the reverse conversion. Binary
                    // password values are dropped and never reach the subject; any other binary
                    // value is only logged.
                    if ("CSI.Certificate".equals(key)) {
                        if (o instanceof byte[]) {
                            String attrString = CertificateTools.getAttributeStringFromEncodedCert((byte[])o);
                            subject.addAttribute(key, attrString);
                        } else {
                            LOG.warning(MESSAGES.format("NON_BYTE_CERT_ATTRIBUTE_VALUE"));
                        }
                    } else if ("CSI.Password".equals(key)) {
                        // do nothing
                    } else {
                        LOG.warning(MESSAGES.format("NON_STRING_ATTRIBUTE_VALUE",
                                new Object[] {attr.getID(), o.getClass().getName()}));
                    }
                }
            }
        }

        return true;
    }

    /**
     * Resource queries are not served: this attributer attributes no resources and returns empty
     * immutable lists or maps for every listing.
     */
    public boolean attributeResource (Map<String, Object> context, 
                                      SecResource resource, 
                                      String id) {
        return false;
    }
    
    public List<Named> listResources (Map<String, Object> context, String resourceTypeName) {
        return Collections.emptyList ();
    }

    public List<Named> listResourceTypes (Map<String, Object> context) {
        return Collections.emptyList ();
    }

    public Map<String, String[]> getSubjectAttributesForResource (Map<String, Object> context, SecResource res, SecSubject subject) {
        return Collections.emptyMap ();
    }

    public List<Named> listSubjectAttributesForResource (Map<String, Object> context, SecResource res, SecSubject subject) {
        return Collections.emptyList ();
    }

    public List<Named> listActions (Map<String, Object> context, SecResource res) {
        return Collections.emptyList ();
    }

    public List<Named> listEnvironmentAttributes (Map<String, Object> context) {
        return Collections.emptyList ();
    }

    //
    // Provider Info Interface
    //

    public String getProviderDescription()
    {
        return MESSAGES.format("ATTRIBUTER_PROVIDER_DESCRIPTION");
    }

    public String getProviderVersion()
    {
        return "Sybase Common Security Client API version 4.4.2";
    }

    //
    // Register Subject Interface
    //

    public boolean createSubject (Map<String, Object> context, SecSubject subject)
        throws SecException
    {
        // Registers the subject in the first configuration where creation succeeds.
        // internalCreateSubject either returns true or throws, so false results only when no
        // configuration is available. Failures are reported as in attributeSubject: one is
        // rethrown and several are combined.
        populateFromSharedContext (context);

        LinkedList<Exception> failureList = new LinkedList ();

        Iterator<LDAPConfig> it = getAvailableConfigurations (context).iterator();
        while (it.hasNext())
        {
            LDAPConfig config = it.next();
            try {
                if (internalCreateSubject (config, subject))
                    return true;
            } catch (SecException e) {
                failureList.add (e);
            } catch (Exception e) {
                LOG.log (Level.WARNING, e.getMessage(), e);
                failureList.add (e);
            }
        }

        if (failureList.isEmpty())
            return false;
        else if (failureList.size() == 1) {
	    Exception e = failureList.getFirst ();
            if (e instanceof SecException)
                throw (SecException)e;
            else
                throw new SecException (e);
        }
        else
            throw new SecException (MESSAGES.format ("CREATE_SUBJECT_FAILURE"), failureList);
    }

    /**
     * Writes the subject's changed attributes back to its own entry. An unauthenticated subject is
     * accepted only when the context marks its password as expired, and it is routed to
     * changeExpiredPassword. An authenticated subject must carry an LDAPDNPrincipal, and its
     * configuration must allow self-management; otherwise false is returned with no change. All
     * the resulting modifications are sent in one modifyAttributes call.
     */
    public boolean modifySubject (Map<String, Object> context, SecSubject subject, Attributed modifiedAttributes) throws SecException {

        populateFromSharedContext(context);

        if (!subject.isAuthenticated()) {
            if (!isPasswordExpired(context))
                throw new SecException(MESSAGES.format("USER_NOT_VERIFIED_BY_LDAPLOGINMODULE"));

            return changeExpiredPassword(context, subject, modifiedAttributes);
        }

        if (!isSubjectAuthenticatedByLDAPLoginModule(subject))
            throw new SecException (MESSAGES.format("USER_NOT_AUTHENTICATED_BY_LDAPLOGINMODULE"));

        LDAPConfig config = getAuthenticatedConfig (context);
        if (!config._allowSelfRegistrationAndManagement)
            return false;
        // Read once, because it decides below whether the old password is taken from the stored
        // login credentials.
        boolean useUserCredentials = config._useUserCredentials;

	// get map of modified attributes
	Map<String, String[]> attributes = modifiedAttributes.getAllAttributes();

        // Directory names of the password and certificate attributes; a changed attribute whose
        // mapped name equals one of them is encoded specially below. If either mapping is absent,
        // no key can match it, and such values are written as plain strings.
        String pwdAttr = config._attributes.get("CSI.Password");
        String certAttr = config._attributes.get("CSI.Certificate");

	// Get the DN of the user
	String dn = getDN(subject);

	Iterator<Map.Entry<String, String[]>> it = attributes.entrySet().iterator();
        
	// build a list of modification items
	List<ModificationItem> list = new LinkedList<ModificationItem>();
	while (it.hasNext()) {
	    Map.Entry<String, String[]> entry = it.next();
            String key = entry.getKey();
	    
	    // create a User attribute - LDAP attribute mapping
	    String mappedKey = config._attributes.get(key);
	    
	    // This reverses the read-side prefix rule. Example: with prefix ldap, the key ldap.mail
	    // gives mail, the key ldap. leaves nothing and is skipped, and any key without the prefix
	    // is ignored. With an empty prefix the key must start with a dot, so .mail gives mail.
	    if (mappedKey == null) {
                if (!key.startsWith(config._unmappedAttributePrefix + "."))
                {
                    LOG.fine("Ignore unmapped user attribute:"+key);
                    continue;
                }
	        
	        // strip prefix and see if anything is left
	        mappedKey = key.substring(config._unmappedAttributePrefix.length() + 1);
		if (mappedKey.length() == 0) {
		    LOG.fine("Invalid user attribute: " + key);
		    continue;
		}
	    }
	    
	    ModificationItem item;
	    // Each certificate string is converted back to encoded bytes, and together they replace
	    // the stored values. A single conversion failure aborts the whole modification before
	    // anything is sent.
	    if (mappedKey.equals(certAttr)) {
	    	String[] values = entry.getValue(); // get the cert attribute string
		BasicAttribute attr = new BasicAttribute(mappedKey);
		try {
                    for (int i=0; i<values.length; i++) {
                        byte[] encodedCert = CertificateTools.getEncodedCertFromAttributeString(values[i]); // convert it to encoded cert
	                attr.add(encodedCert);
                    }
		    item = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attr);
		} catch (IOException e) {
		    LOG.log(Level.SEVERE, e.getLocalizedMessage(), e);
		    throw new SecException(e);
		}
                list.add(item);
            } else if (mappedKey.equals(pwdAttr)) {	             
                String[] values = entry.getValue();
                // Only values[1] is written here. In the branch that uses the user's credentials,
                // the old value comes from the login password in the context, not from values[0].
                if (values.length < 2)
                    throw new SecException(MESSAGES.format("TWO_PASSWORDS_NOT_SPECIFIED"));

                // values[0] is the old password, values[1] the new one
                String newPassword = values[1];
		
		// For the msad2k server type the new password is wrapped in double quotes and encoded as
		// UTF-16LE; for example, pw becomes the four characters "pw", which is 8 bytes. When the
		// user's own credentials are used, the change is sent as a REMOVE of the old value
		// followed by an ADD of the new one, so two items are added. Otherwise a single REPLACE is
		// used.
		if (config._serverType.equals("msad2k")) {
		    String quotedPassword = "\"" + newPassword + "\"";
		    try {
			if (useUserCredentials) {
			    if (!context.containsKey("javax.security.auth.login.password")) {
				String msg = NO_STORED_USER_CREDENTIALS.format();
				LOG.severe(msg);
				throw new SecException(msg);
			    }
			    // The login password is kept in the context as a char array; building a String
			    // from it lets it be quoted and encoded like the new password.
			    String oldPassword = new String((char [])context.get("javax.security.auth.login.password"));
			    String quotedOldPassword = "\"" + oldPassword + "\"";
			    item = new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
				new BasicAttribute(mappedKey, quotedOldPassword.getBytes("UTF-16LE")));
			    list.add(item);
			    item = new ModificationItem(DirContext.ADD_ATTRIBUTE,
				new BasicAttribute(mappedKey, quotedPassword.getBytes("UTF-16LE")));
			} else {
			    item = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
				new BasicAttribute(mappedKey, quotedPassword.getBytes("UTF-16LE")));
			}
		    } catch (UnsupportedEncodingException e) {
			LOG.log(Level.SEVERE, e.getLocalizedMessage(), e);
			throw new SecException(e);
		    }
		} else {
		    // Other server types receive the new password as a plain-string REPLACE.
		    item = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
			new BasicAttribute(mappedKey, newPassword));
		}
	        list.add(item);
            } else {
	        // The first value seeds the attribute and the rest are appended, so a multi-valued
	        // attribute is replaced in full by exactly the given values.
	        String[] values = entry.getValue();
	        BasicAttribute attr = new BasicAttribute(mappedKey,values[0]);
	        for (int i = 1; i < values.length; i++) 
	    	    attr.add(values[i]);
   
                item = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attr);
	        list.add(item);
            }
        }
        
	// Array for exception list
        ModificationItem[] items = list.toArray (new ModificationItem[0]);

	// dn is non-null here because the LDAPDNPrincipal check above already passed. If every changed
	// attribute was ignored, an empty modification array is still sent.
	return internalModifySubject(context, config, dn, items);
    }

    /**
     * Changes the password of a user whose login failed because the password expired. The username
     * is the first CSI.Username value, and the old and new passwords are CSI.Password values 0 and
     * 1. A single REPLACE item is built and handed to verifyAndResetPassword, which applies it
     * only after proving that the old password is correct but expired.
     */
    protected boolean changeExpiredPassword(Map<String, Object> context, SecSubject subject,
            Attributed modifiedAttributes) throws SecException {
        LDAPConfig config = getAuthenticatedConfig (context);

        // get map of modified attributes
        Map<String, String[]> attributes = modifiedAttributes.getAllAttributes();
        String[] values = attributes.get("CSI.Username");
        String username = values == null ? null : values[0];
        if (username == null)
            throw new SecException(MESSAGES.format("USERNAME_NOT_SPECIFIED"));

        String key = "CSI.Password";
        String mappedKey = config._attributes.get(key);
        // Without a mapping, the CSI name itself is used as the directory attribute name.
        if (mappedKey == null)
            mappedKey = key;

        values = attributes.get(key);
        if (values == null || values.length < 2)
            throw new SecException(MESSAGES.format("TWO_PASSWORDS_NOT_SPECIFIED"));

        String oldPassword = values[0];
        String newPassword = values[1];
        ModificationItem item;
        if (config._serverType.equals("msad2k")) {
            String quotedPassword = "\"" + newPassword + "\"";
            try {
                item = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(mappedKey,
                        quotedPassword.getBytes("UTF-16LE")));
            } catch (UnsupportedEncodingException e) {
                LOG.log(Level.SEVERE, e.getLocalizedMessage(), e);
                throw new SecException(e);
            }
        } else {
            item = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                    new BasicAttribute(mappedKey, newPassword));
        }

        try {
            // The referral and partial-result handlers must come before NamingException, because
            // both are its subclasses; in the reverse order the code would not compile. The first
            // two failures get dedicated messages, and the rest are logged and wrapped.
            verifyAndResetPassword(config, username, oldPassword.toCharArray(), item);
        } catch (LdapReferralException lre) {
           LOG.log(Level.INFO, lre.getMessage(), lre);
           throw new SecException(MESSAGES.format("ENABLE_REFERRAL"));
        } catch (PartialResultException pre) {
           LOG.log(Level.INFO, pre.getMessage(), pre);
           throw new SecException(MESSAGES.format("OPERATION_NOT_COMPLETED"));
        } catch (NamingException e) {
            LOG.log(Level.SEVERE, e.getLocalizedMessage(), e);
            throw new SecException(e);
        } catch (LDAPConnectionPoolException e) {
            LOG.log(Level.SEVERE, e.getLocalizedMessage(), e);
            throw new SecException(e);
        }
        
        return true;
    }

    /**
     * Applies all the modification items to dn in one call, bound either as admin or as the user
     * depending on the configuration (see getLdapContext). Returns true on success; every failure
     * becomes a SecException, and referrals and partial results get their own messages.
     */
    private boolean internalModifySubject (Map<String, Object> context, LDAPConfig config,
                                           String dn, ModificationItem[] items)
	throws SecException
    {

	try { 
            LdapContext userCtx = getLdapContext(config, context, dn);
            try {
                userCtx.modifyAttributes(dn, items);
            } catch (CommunicationException ce) {
                // possibly a stale connection, try again with new connection
                LOG.log(Level.INFO, MESSAGES.format("INVALIDATE_CONN_RETRY", 
                        ce.getMessage()), ce);
                // The broken context is dropped from the pool and the modification is retried from
                // the start, which borrows a new context under the same credential rule.
                _ldapConnectionPool.invalidateLdapContext(config, userCtx);
                // ensure invalidated connection not returned to pool again
                userCtx = null; 
                // recursive call
                return internalModifySubject(context, config, dn, items); 
            }
            finally {
                // Close LDAP connection
                _ldapConnectionPool.returnLdapContext(config, userCtx);
            }
	} catch (LdapReferralException lre) {
            LOG.log(Level.INFO, lre.getMessage(), lre);
            throw new SecException(MESSAGES.format("ENABLE_REFERRAL"));
        } catch (PartialResultException pre) {
            LOG.log(Level.INFO, pre.getMessage(), pre);
            throw new SecException(MESSAGES.format("OPERATION_NOT_COMPLETED"));
	} catch (NamingException e) {
	    LOG.log(Level.SEVERE, e.getLocalizedMessage(), e);
	    throw new SecException(e);
        } catch(LDAPConnectionPoolException e) {
            LOG.log(Level.SEVERE, e.getLocalizedMessage(), e);
            throw new SecException(e);
        }
        return true;
    }

    /**
     * Proves the old password by binding as the user, and changes the password only when that bind
     * fails with an expiry error. The user is found through an admin context, and exactly one
     * entry under the search base must match the authentication filter. A successful bind, or an
     * authentication error matching neither known text, ends with PASSWORD_NOT_EXPIRED, and an
     * invalid-password error ends with INVALID_CREDENTIALS. The new value is written through the
     * admin context, because the user bind has just failed.
     */
    private void verifyAndResetPassword(LDAPConfig config, String username, 
                        char[] password, ModificationItem item)
            throws LdapReferralException, PartialResultException, 
                   SecException, NamingException, LDAPConnectionPoolException{

        String searchBase = getSearchBase(config);
        SearchControls controls = new SearchControls();
        controls.setSearchScope(config._authenticationScope);
        // An empty attribute list asks the server to return no attributes; only the entry name is
        // needed.
        controls.setReturningAttributes(new String[0]);
        Object[] filterArgs = new Object[1];
        // The filter's {uid} placeholder becomes {0}, so the username travels as a search argument
        // instead of being spliced into the filter text; for example, (uid={uid}) becomes
        // (uid={0}).
        String filter = LDAPTools.replace(config._authenticationFilter, 
                                               "{uid}", "{0}");
        // The search escapes the name, as it does every filter argument.
        filterArgs[0] = username;
     
        LdapContext adminCtx = _ldapConnectionPool.borrowLdapContext(
                config, true);
        LdapContext userCtx = null;
        try {
            boolean passwordExpired = false;
            NamingEnumeration<?> elist = adminCtx.search(searchBase, 
                                                       filter, filterArgs, 
                                                       controls);
            String dn;
            if (elist.hasMore()) {
                SearchResult results = (SearchResult) elist.next();
                // Search result names are relative to the base, so the base is appended: uid=user1
                // under ou=people,dc=example,dc=com gives uid=user1,ou=people,dc=example,dc=com.
                dn = LDAPTools.processStringFromLDAPServer(results.getName()) + ","
                        + searchBase;
            } else {
                String msg = USER_NOT_FOUND.format(new Object[] { filter, searchBase });
                throw new SecException(msg);
            }
            // A second match means the filter does not identify a single user, so the change is
            // refused.
            if (elist.hasMore()) {
                String msg = FILTER_NOT_UNIQUE.format(filter);
                throw new SecException(msg);
            }

            LOG.fine("verifying old password for dn: " + dn);

            try {
                // Simple binds use the DN. Other methods also use the DN unless the digest format
                // is Username, in which case the plain username is the bind identity.
                if (config._authenticationMethod.equals("simple"))
                    userCtx = _ldapConnectionPool.borrowLdapContext(config, 
                                                                dn, password, 
                                                                false);
                else {
                     String uid = dn;
                     if (config._digestMD5AuthenticationFormat.equals("Username"))
                         uid = username;
                     userCtx = _ldapConnectionPool.borrowLdapContext(config, 
                                                                uid, password, 
                                                                false);
                }
            } 
            catch (CommunicationException ce) {
                // possibly a stale connection, try again with new connection
                LOG.log(Level.INFO, MESSAGES.format("INVALIDATE_CONN_RETRY", ce.getMessage()), ce);
                // A communication failure on the user bind invalidates the admin context and
                // reruns the whole lookup and verification. The return stops this call from going
                // on after the recursive call has done the work.
                _ldapConnectionPool.invalidateLdapContext(config, adminCtx);
                // ensure invalidated connection not returned to pool again
                adminCtx = null; 
                // recursive call
                verifyAndResetPassword(config, username, password, item);
                return;
            } catch (AuthenticationException e) {
                LOG.log(Level.FINE, e.getMessage(), e);
                boolean passwordInvalid = false;
                String exceptionMsg = LDAPTools.getExceptionMessage(e);
                // Expiry and invalid passwords are recognised only from the exception text, and
                // which strings are matched depends on the useUserAccountControlAttr setting.
                if (config._useUserAccountControlAttr) {
                    // AcceptSecurityContext error, data 52e - invalid password
                    // AcceptSecurityContext error, data 532 - password expired
                    if (exceptionMsg.indexOf("AcceptSecurityContext error, data 532") != -1)
                        passwordExpired = true;
                    else if (exceptionMsg.indexOf("AcceptSecurityContext error, data 52e") != -1)
                        passwordInvalid = true;
                } else {
                    if (exceptionMsg.indexOf("password expired") != -1)
                        passwordExpired = true;
                    else if (exceptionMsg.indexOf("Invalid Credentials") != -1)
                        passwordInvalid = true;
                }

                // Only an invalid password is reported here; any other authentication failure
                // leaves passwordExpired as set above and falls through to the check below.
                if (passwordInvalid) {
                    throw new SecException(MESSAGES.format("INVALID_CREDENTIALS"));
                }
            } catch (InvalidAttributeValueException e) {
                // not expected; ignored
            } catch (OperationNotSupportedException e) {
                // not expected; ignored
            }

            // Reaching this point without an expiry error, including after a successful bind,
            // means the password is still valid, so nothing is changed.
            if (!passwordExpired) {
                throw new SecException(MESSAGES.format("PASSWORD_NOT_EXPIRED"));
            }

            // change expired password.
            ModificationItem [] list = {item};
            adminCtx.modifyAttributes(dn, list);
        } finally {
            // Both contexts are handed back in every outcome. Either may be null, when the user
            // bind never succeeded or the admin context was invalidated before a retry, and the
            // null is passed to the pool as is.
            _ldapConnectionPool.returnLdapContext(config, userCtx);
            _ldapConnectionPool.returnLdapContext(config, adminCtx);
        }
    }

    /**
     * The user search cannot run without an authentication search base, so a missing value becomes
     * a SecException built from NO_AUTH_SEARCH_BASE.
     */
    private String getSearchBase(LDAPConfig config) throws SecException {

        String base = config._authenticationSearchBase;
    
        if (base == null)
            throw new SecException(NO_AUTH_SEARCH_BASE.format());
        return base;
    }


    /**
     * Get an ldap context using the connection pool. If the configuration
     *  allows for the usage of the user's credentials we will get an
     *  LdapContext for the user, otherwise we will get a standard admin
     *  context.
     *  <p/>
     *  Note that if the configuration allows the usage of user credentials
     *  and the user's credentials are not available in the given context,
     *  a {@link SecException} will be thrown to indicate that
     *  user/password authentication should take place through the CSI
     *  authentication mechanisms (the LDAP login module will do this)
     * <p/>
     *
     * @param ldapConfig        the configuration for the provider
     * @param shared_context    the authentication stack context
     * @param dn                the users dn (used if user credentials are to be used)
     * @return LdapContext      the context for doing tasks
     * @throws NamingException
     * @throws SecException
     */
    protected LdapContext getLdapContext(LDAPConfig ldapConfig, 
                                          Map<String, Object> shared_context, 
                                          String dn)
        throws SecException, NamingException, LDAPConnectionPoolException {

        if (!ldapConfig._useUserCredentials) {
            return _ldapConnectionPool.borrowLdapContext(ldapConfig, true);
        } else {
            if (!shared_context.containsKey("javax.security.auth.login.password")) {
                String msg = NO_STORED_USER_CREDENTIALS.format();
                LOG.severe(msg);
                // we need catch this specific exception and try the authentication
                // using the CSI authentication mechanism for credentials
                throw new SecException(msg);
            }
            // The password stored in the shared context is bound with the user's DN instead of
            // admin credentials, so the operation runs under the user's own identity.
            char[] pwd = (char[]) shared_context.get("javax.security.auth.login.password");
            return _ldapConnectionPool.borrowLdapContext(ldapConfig, dn, pwd, false);
        }
    }

    /**
     * Expiry is signalled only by the presence of this key in the shared context; its value is
     * never read.
     */
    private boolean isPasswordExpired(Map<String, Object> context) {
        return context.containsKey("com.sybase.security.ldap.PasswordExpired");
    }

    /**
     * internalAttributeSubject also adds an LDAPDNPrincipal, so a subject attributed by this class
     * passes this check as well.
     */
    private boolean isSubjectAuthenticatedByLDAPLoginModule(SecSubject subject) {
        // Check if there are LDAPDNPrincipals among the Subject's principals;
        // this is a good indication that the LDAPLoginModule was used to 
        // authenticate this Subject
        Set<LDAPDNPrincipal> ldapPrincipalSet = subject.getJAASSubject().
                          getPrincipals(LDAPDNPrincipal.class);

        return !ldapPrincipalSet.isEmpty();
    }

    /**
     * Returns the name of the first LDAPDNPrincipal, or null when the subject has none; with
     * several, the principal set's iteration order decides which one is used.
     */
    protected String getDN (SecSubject subject)
    {
        String dn = null;

	Iterator<LDAPDNPrincipal> it = subject.getJAASSubject().
            getPrincipals(LDAPDNPrincipal.class).iterator();
	if (it.hasNext()) {
            LDAPDNPrincipal cred = it.next();
	    dn = cred.getName();
	}
	return dn;
    }

    protected LDAPConfig getAuthenticatedConfig (Map<String, Object> context)
        throws SecException
    {
        // A complete local configuration always takes precedence over configurations in the
        // context. _localConfig is built by populateFromSharedContext, so callers must have run
        // that method first.
        if (_localConfig.isComplete())
            return _localConfig;
        else
            return LDAPConfig.getAuthenticatedConfiguration (context);
    }

    protected List<LDAPConfig> getAvailableConfigurations (Map<String, Object> context)
        throws SecException
    {
        // Unlike getAuthenticatedConfig, this method performs the one-time setup itself, so it is
        // usable before any other call.
        populateFromSharedContext (context);
        if (_localConfig.isComplete())
            return Collections.singletonList (_localConfig);
        else
            return LDAPConfig.getAvailableConfigurations (context);
    }

    /**
     * Applies the same rule as getSearchBase; the id search in internalAttributeSubject uses it to
     * choose where to look.
     */
    protected String getUserSearchBase (LDAPConfig config)
        throws SecException
    {
        String base = config._authenticationSearchBase;
    
        if (base == null)
            throw new SecException(NO_AUTH_SEARCH_BASE.format());
        return base;
    }

    protected String getRoleSearchBase (LDAPConfig config)
        throws SecException
    {
        return LDAPTools.getRoleSearchBase (config);
    }

    /**
     * Resolves id to one directory entry and fills the subject from it. id is first tried as a DN
     * with a direct attribute read; if that fails with another naming error, id is treated as a
     * username and searched for with the authentication filter. Once the entry is found, a DN
     * principal, an optional username principal and role principals are added before the
     * attributes are copied. Returns false when the search finds no entry or more than one.
     */
    private boolean internalAttributeSubject (LDAPConfig config,
                                              SecSubject subject,
                                              String id)
        throws Exception
    {
        // Get an admin context
        LdapContext adminCtx = _ldapConnectionPool.borrowLdapContext(
                config, true);
        try {
            Attributes attrs;
            String dn;

            try {

                // search the LDAP tree for the user - assume first argument is DN
                // to improve performance so it is minimim that needs to be
                // done to validate search
                attrs = adminCtx.getAttributes(id);

                // first argument was the dn, use it as the DN
                dn = id;

            } catch (CommunicationException ce) {
                // possibly a stale connection, try again with new connection
                LOG.log(Level.INFO, MESSAGES.format("INVALIDATE_CONN_RETRY", ce.getMessage()), ce);
                _ldapConnectionPool.invalidateLdapContext(config, adminCtx);
                // ensure invalidated connection not returned to pool again
                adminCtx = null; 
                // The retry restarts from the DN attempt with a newly borrowed admin context.
                return internalAttributeSubject(config, subject, id);
            } catch (LdapReferralException lre) {
                // These handlers sit before the general NamingException handler because both types
                // are its subclasses; they abort instead of falling back to a search.
                LOG.log(Level.INFO, lre.getMessage(), lre);
                throw new SecException(MESSAGES.format("ENABLE_REFERRAL"));
            } catch (PartialResultException pre) {
                LOG.log(Level.INFO, pre.getMessage(), pre);
                throw new SecException(MESSAGES.format("OPERATION_NOT_COMPLETED"));
            } catch (NamingException e) {
                // the filter was not a dn
                LOG.fine("could not find entry with dn '"+id+"'");
            
                // treat the filter as wild card and search for it
                // locate the entry in the ldap tree
                SearchControls controls = new SearchControls();
                controls.setSearchScope(config._authenticationScope);

		// Unlike verifyAndResetPassword, the id is escaped by LDAPTools and inserted directly into
		// the filter text.
		String filter = LDAPTools.replace(config._authenticationFilter, "{uid}",
						  LDAPTools.escapeFilterString(id));

                // try and locate the user with the given userid
                String searchBase = getUserSearchBase (config);

                NamingEnumeration<SearchResult> elist = adminCtx.search (searchBase,
                                                                  filter,
                                                                  controls);

                // if we have a result
                if (elist.hasMore()) {

                    SearchResult res = elist.next();

                    // get the resident attributes of the entry
                    attrs = res.getAttributes();

                    // if we have more than one search result, we
                    // have an invalid search result
                    if (elist.hasMore()) {
                        LOG.fine ("return value of search filter " + filter + " not unique");
                        // An ambiguous match is not an error: returning false lets
                        // attributeSubject move on to the next configuration.
                        return false;
                    }

                    // Get DN only from the LDAP search result
                    dn =
                        LDAPTools.processStringFromLDAPServer(res.getName()) + ","
                        + searchBase;

                } else {
                    LOG.fine ("user meeting search filter "+filter+" not found");
                    return false;
                }
            }
            // The DN principal added here is what getDN and
            // isSubjectAuthenticatedByLDAPLoginModule look for later.
            subject.getJAASSubject().getPrincipals().add (new LDAPDNPrincipal (dn));

            // When a username attribute is configured and present on the entry, its value becomes
            // an LDAPUsernamePrincipal.
            String uattr = LDAPTools.getUsernameAttribute (config);
            if (uattr != null)
            {
                // Extract username from the entry's attributes
                String username = LDAPTools.getUsernameAttributeValue (uattr, attrs);
                
                if (username != null)
                    subject.getJAASSubject().getPrincipals().add (new LDAPUsernamePrincipal (username));
            }

            // Get role principals
            LDAPTools.populateSubjectRoles (adminCtx, dn, subject.getJAASSubject().getPrincipals(), config);

            return internalAttributeSubject (attrs, subject, config);
        } finally {
            // Close LDAP connection
            _ldapConnectionPool.returnLdapContext(config, adminCtx);
        }
    }

    /**
     * Builds a new directory entry from the subject's attributes and creates it under the
     * self-registration search base. Attributes are mapped as in modifySubject, and only the first
     * value is stored, except for certificates, where every value is encoded. The username and
     * common-name values are kept because one of them forms the DN. Returns true or throws.
     */
    private boolean internalCreateSubject (LDAPConfig config, SecSubject subject) throws Exception
    {
	// get a map of the users attributes
        String uidAttr = config._attributes.get("CSI.Username");
        String cnAttr = config._attributes.get("CSI.CommonName");
        String certAttr = config._attributes.get("CSI.Certificate");
        
        String cn = null;
        String uid = null;

	Map<String, String[]> attributes = subject.getAllAttributes();

	// get a basic attributes container
	BasicAttributes attrs = new BasicAttributes(false);

	// build up the attributes
        Iterator<Map.Entry<String, String[]>> it = attributes.entrySet().iterator();
	while (it.hasNext()) {
	    Map.Entry<String, String[]> entry = it.next();
	    String	key = entry.getKey();

	    // create a User attribute - LDAP attribute mapping
	    String mappedKey = config._attributes.get(key);
            
            if (mappedKey == null) {
                if (!key.startsWith(config._unmappedAttributePrefix + "."))
                {
                    LOG.fine ("Ignore unmapped user attribute:"+key);
                    continue;
                }

	    	// strip prefix and see if anything is left
	    	mappedKey = key.substring(config._unmappedAttributePrefix.length() + 1);
	    	if (mappedKey.length() == 0) {
		    LOG.fine ("Invalid user attribute:"+key);
		    continue;
	    	}
            }

            // Only the first value is taken, and for the username and common-name attributes it is
            // also the value used in the DN.
            String value = entry.getValue()[0];

            if(uidAttr.equals(mappedKey))
                uid = value;
            else if(cnAttr.equals(mappedKey))
                cn = value;

            // A unicodePwd attribute, matched regardless of case, is stored as quoted UTF-16LE
            // bytes, the same form modifySubject sends for msad2k.
            if (mappedKey.compareToIgnoreCase("unicodePwd") == 0) {
		String quotedPassword = "\"" + value + "\"";
		attrs.put(mappedKey, quotedPassword.getBytes("UTF-16LE"));
            } else if (certAttr.equals(mappedKey)) {
                String[] values = entry.getValue();
		BasicAttribute attr = new BasicAttribute(mappedKey);
                for (int j=0; j<values.length; j++) {
                    byte[] encodedCert = CertificateTools.getEncodedCertFromAttributeString(values[j]); // convert it to encoded cert
	            attr.add(encodedCert);
                }
                attrs.put(attr);
  	    } else
                attrs.put(mappedKey, value);
	}

	// create the object classes
	BasicAttribute oc = new BasicAttribute("objectclass");
	oc.add("top");
                
	String dn;

	// sAMAccountName (which is equivalent to uid in x500 base) cannot 
	// used for dn, also need to add other attributes and set a password
	if (config._serverType.equals("msad2k")) {		
            oc.add("user");
	    oc.add("organizationalPerson");
            oc.add("Person");

            // For msad2k the entry is named by its common name. With cn as the attribute, the
            // value Sales, East and base ou=users,dc=example,dc=com, the DN is cn=Sales\,
            // East,ou=users,dc=example,dc=com, the comma escaped by Rdn.escapeValue.
            dn = cnAttr + "=" + Rdn.escapeValue(String.valueOf(cn)) + "," + config._selfRegistrationSearchBase;
	    
	    // The username goes into sAMAccountName instead of the DN, and the account-control and
	    // pwdLastSet values are the same for every new entry.
	    attrs.put("sAMAccountName", uid);
	    attrs.put("userAccountControl", Integer.toString(0x200));// NORMAL_ACCOUNT
	    attrs.put("pwdLastSet", "-1");
	
	} else {
            oc.add("person");
            oc.add("organizationalperson");
            oc.add("inetorgperson");
		
            // In the other branch the DN is built from the uid, escaped as an RDN value so that
            // separators in it stay part of the name. When no username attribute was supplied, uid
            // is still null and the DN contains "null".
            dn = uidAttr + "=" + Rdn.escapeValue(String.valueOf(uid)) + "," + config._selfRegistrationSearchBase;
        }

	// put replaces any attribute with the same id, so a mapped attribute named exactly objectclass
	// is overwritten by this set.
	attrs.put(oc);

        // Creation failures propagate to createSubject, which records them as this configuration's
        // failure.
        internalCreateLdapSubject(config, dn, attrs);
        return true;
    }
    
    /**
     * Creates the entry at dn with the given attributes through an admin context; after a
     * communication failure it invalidates the broken context and tries the creation again with a
     * fresh one.
     */
    private void internalCreateLdapSubject (LDAPConfig config, 
                                            String dn,
                                            BasicAttributes attrs) 
                                            throws NamingException, LDAPConnectionPoolException {
    
        // Get an admin context
        LdapContext adminCtx = _ldapConnectionPool.borrowLdapContext(
                config, true);
        try {
            // create the object
            adminCtx.createSubcontext(dn, attrs);
        } catch(CommunicationException ce) {
            // possibly a stale connection, try again with new connection
            LOG.log(Level.INFO, MESSAGES.format("INVALIDATE_CONN_RETRY", ce.getMessage()), ce);
            _ldapConnectionPool.invalidateLdapContext(config, adminCtx);
            // ensure invalidated connection not returned to pool again
            adminCtx = null; 
            // recursive call
            internalCreateLdapSubject(config, dn, attrs);
        } finally {
            _ldapConnectionPool.returnLdapContext(config, adminCtx);
        }
    }

    /**
     * Does its work once per instance: it takes the connection pool from the shared context, then
     * builds _localConfig from the map saved by init together with that pool. Later calls return
     * at once, whatever context they receive. The flag is set last, so a failure while building
     * the configuration leaves it false and the setup is tried again on the next call.
     */
    private void populateFromSharedContext (Map context)
    {
        if (!_sharedContextProcessed)
        {
            _ldapConnectionPool = 
                LDAPTools.retrieveLDAPConnectionPool(context); 
            _localConfig = new LDAPConfig(_configuration, LDAPAuthorizer.class, _ldapConnectionPool, false);
            // A maximum-active setting the pool ignores is only logged, not treated as an error.
            if (_localConfig.isLdapMaxActiveOptionIgnored()) {
                String msg = MESSAGES.format("MAX_ACTIVE_CONFIG_OPTION_IGNORED");
                LOG.log(Level.WARNING, msg);
            }
            _sharedContextProcessed = true;
        }
    }
}
