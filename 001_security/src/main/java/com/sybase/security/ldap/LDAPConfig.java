/*
 * Turns a flat option map into LDAP connection, search, role and attribute-mapping settings, with
 * defaults picked by the ServerType option. The static validateConfiguration builds a throwaway
 * instance, checks required search bases and the bind password, then opens a directory context to
 * try role listing and role lookup, returning any problems. Login modules share state through a
 * caller-supplied map under three string keys plus a deactivated-keys entry: registerInstance
 * records the serialization key and the available list, storeInstance and activateInstance add
 * config/module pairs, deactivateInstance removes them, and getAuthenticatedConfiguration expects
 * exactly one stored pair. equals and hashCode compare the option-derived fields only.
 */
package com.sybase.security.ldap;

import com.sybase.security.Const;
import com.sybase.security.SecException;
import com.sybase.security.internal.Messages;
import com.sybase.security.internal.TinySet;
import com.sybase.security.ldap.pool.LDAPConnectionPoolAdapter;
import com.sybase.security.provider.ConfigurationProblem;
import com.sybase.security.provider.OptionMapHelper;
import com.sybase.security.provider.PrefixMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;

/**
 * A representation of all the options for the LDAP provider.
 */
public class LDAPConfig extends OptionMapHelper implements LDAPConst, Const
{
    /**
     * A messages object for retrieving tokenized and localized strings for user visible strings.
     */
    private static final Messages MESSAGES = Messages.getInstance(LDAPConfig.class);

    /**
     * Read raw from the options with no default, so it stays null when BindDN is absent;
     * validation reports an error when it is set but the password is blank.
     */
    final String _bindDN;

    /**
     * Defaults to the empty string rather than null, so a BindDN given without BindPassword fails
     * the blank-password check in validateConfiguration.
     */
    final String _bindPassword;

    /**
     * Identifies this configuration in the shared registered and deactivated key sets; when not
     * given it is "URL:" plus the normalized URL, so two configurations with the same URL and no
     * explicit key collide.
     */
    final String _serializationKey;

    /**
     * Trimmed ProviderURL; an "ldaps" scheme is rewritten to "ldap" when no SecurityProtocol was
     * given, with the protocol set to "ssl" instead.
     */
    final String _url;

    final String _contextFactory;

    /**
     * May be null; it is the fallback for the self-registration, authentication and role search
     * bases.
     */
    final String _defaultSearchBase;

    final String _selfRegistrationSearchBase;

    final String _authenticationMethod;

    final String _authenticationSearchBase;

    /**
     * Either SearchControls.SUBTREE_SCOPE or SearchControls.ONELEVEL_SCOPE, as produced by
     * getLDAPScope.
     */
    final int _authenticationScope;

    final String _authenticationFilter;

    /**
     * The default filters carry {certattr} and {0} placeholders that are filled in elsewhere, not
     * in this class.
     */
    final String _certificateAuthenticationFilter;

    /**
     * Mutable per-instance map from "CSI." names to LDAP attribute names, built from the defaults,
     * then server-type overrides, then "Attributes." options; it is not changed after the
     * constructor.
     */
    final Map<String, String> _attributes;

    final String _unmappedAttributePrefix;

    final String _roleSearchBase;

    final int _roleScope;

    final String _roleFilter;

    final String _roleNameAttribute;

    /**
     * Parsed from a comma-separated option; an empty array when the option is absent.
     */
    final String[] _userFreeformRoleMembershipAttributes;

    /**
     * Comma-separated list whose default depends on the server type, such as {"memberOf"} for
     * "msad2k".
     */
    final String[] _userRoleMembershipAttributes;

    /**
     * Comma-separated list defaulting to {"member", "uniquemember"} for "nsds4" and "openldap",
     * empty otherwise.
     */
    final String[] _roleMemberAttributes;

    /**
     * The class passed as "who"; it is only used in the log line of internalStoreInstance and
     * takes no part in equals or hashCode.
     */
    final Class<?> _whichClass;

    final String _serverType;

    final String _securityProtocol;

    final String _referral;

    /**
     * Parsed with Boolean.valueOf, so any value other than a case-insensitive "true" gives false.
     */
    final boolean _useUserCredentials;

    final String[] _certAttributes;

    final String[] _ldapAttributes;

    final String _digestMD5AuthenticationFormat;

    final boolean _useUserAccountControlAttr;

    final boolean _allowSelfRegistrationAndManagement;

    /**
     * When true, neither validateConfiguration nor isComplete requires a role search base.
     */
    final boolean _skipRoleLookup;

    final boolean _enableLdapConnectionTrace;

    /**
     * Defaults to DEF_LDAP_POOL_MAX_ACTIVE from the implemented constants interfaces; it is pushed
     * to the pool only under the conditions checked in the constructor.
     */
    final int _ldapPoolMaxActive;

    final int _connectionTimeout;

    final int _readTimeout;

    /**
     * Set only when the instance is not built for validation and LDAPPoolMaxActive is given
     * explicitly; true means the pool's setConnectionPoolMaxActive returned false. Not part of
     * equals or hashCode.
     */
    private boolean ldapMaxActiveOptionIgnored;

    /**
     * Lazily built inverse of _attributes, keyed by lowercased LDAP attribute name; filled and
     * read only inside the synchronized getCSIAttributeSetFromLDAP.
     */
    private Map<String, Set<String>> _reverseAttributeMap;

    /**
     * the default attribute mappings.
     */
    public static final Map<String, String> DEFAULT_ATTRIBUTE_MAPPINGS;

    /**
     * Shared-map key for the Set of StoredConfiguration pairs read by
     * getAuthenticatedConfiguration.
     */
    private static final String SHARED_CONFIGURATIONS = "com.sybase.security.ldap.SharedConfigKey";

    /**
     * Shared-map key for the List of every LDAPConfig passed to registerInstance.
     */
    private static final String AVAILABLE_CONFIGURATIONS = "com.sybase.security.ldap.AvailConfigKey";

    /**
     * Shared-map key for the Set of serialization keys seen by registerInstance, used to warn on
     * reuse.
     */
    private static final String REGISTERED_SERIALIZATION_KEYS = "com.sybase.security.ldap.RegSerKeys";

    /**
     * Filled in a temporary map and then wrapped unmodifiable, so the public constant cannot be
     * changed; each constructor copies it before applying overrides.
     */
    static
    {
        HashMap<String, String> temp = new HashMap<String, String>();
        temp.put("CSI.Username", "uid");
        temp.put("CSI.Email", "mail");
        temp.put("CSI.FirstName", "givenName");
        temp.put("CSI.DESCRIPTION", "description");
        temp.put("CSI.LastName", "sn");
        temp.put("CSI.CommonName", "cn");
        temp.put("CSI.Phone", "telephoneNumber");
        temp.put("CSI.Password", "userPassword");
        temp.put("CSI.Certificate", "userCertificate");
        DEFAULT_ATTRIBUTE_MAPPINGS = Collections.unmodifiableMap(temp);
    }

    /**
     * Returns the live list stored by registerInstance, not a copy, or an immutable empty list
     * when none exists, so callers must not add to the result.
     */
    @SuppressWarnings("unchecked")
    static List<LDAPConfig> getAvailableConfigurations(Map<String, Object> shared)
    {
        List<LDAPConfig> list = (List<LDAPConfig>) shared.get(AVAILABLE_CONFIGURATIONS);
        if (list == null)
        {
            list = Collections.emptyList();
        }
        return list;
    }

    /**
     * Get the LDAPConfig corresponding to a LDAPLoginModule's authenticated state.
     * 
     * @param shared the Subject's shared for the LDAPLoginModule this is being called against.
     * @return the LDAPConfig either being used by the LDAPLoginModule instance or being share by all providers.
     * @throws SecException not properly configured and authenticated
     */
    @SuppressWarnings("unchecked")
    static LDAPConfig getAuthenticatedConfiguration(Map<String, Object> shared) throws SecException
    {
        LOG.fine("looking for shared/authenticated configuration");
        Set<StoredConfiguration> retrievedConfigurations = null;
        if (shared != null)
        {
            retrievedConfigurations = (Set<StoredConfiguration>) shared.get(SHARED_CONFIGURATIONS);
        }
        // A null shared map, a missing set, and an empty set all mean no login module stored a
        // configuration.
        if (retrievedConfigurations == null || retrievedConfigurations.isEmpty())
        {
            throw new SecException(MESSAGES.format("NO_LDAP_CONFIG_AVAILABLE"));
        }
        // More than one stored pair is treated as ambiguous rather than picking one.
        if (retrievedConfigurations.size() > 1)
        {
            throw new SecException(MESSAGES.format("MULTIPLE_AUTHENTICATED_LDAP"));
        }
        StoredConfiguration config = retrievedConfigurations.iterator().next();

        return config._config;
    }

    /**
     * Validate a configuration map, used during configuration.
     * 
     * @param configuration the configuration options.
     * @param canShareConfig true indicates the auth configuration may be shared with other providers.
     * @return a list of problems, an empty list indicates no problems.
     */
    public static List<ConfigurationProblem> validateConfiguration(Map<String, String> configuration, boolean canShareConfig)
    {
        List<ConfigurationProblem> problemSet = new ArrayList<ConfigurationProblem>();
        // Built with a null pool and the validation flag set, so the constructor never calls the
        // pool.
        LDAPConfig config = new LDAPConfig(configuration, LDAPConfig.class, null, true);

        // With sharing allowed, an incomplete configuration returns an empty list at once, without
        // the field checks or a connection attempt.
        if (canShareConfig && !config.isComplete())
        {
            return problemSet;
        }

        // Check for blank bind passwords
        if (config._bindDN != null && (config._bindPassword == null || config._bindPassword.trim().length() == 0))
        {
            // BindPassword defaults to "", so setting BindDN without BindPassword reaches this
            // error.
            ConfigurationProblem cfgProblem = new ConfigurationProblem(ConfigurationProblem.Severity.ERROR, null,
                    MESSAGES.format("NO_BLANK_PASSWORD_AUTH"));
            problemSet.add(cfgProblem);
        }

        // check for non-blank role search base
        if (!config._skipRoleLookup && (config._roleSearchBase == null || config._roleSearchBase.trim().length() == 0))
        {
            ConfigurationProblem cfgProblem = new ConfigurationProblem(ConfigurationProblem.Severity.ERROR, null,
                    MESSAGES.format("NO_ROLE_SEARCH_BASE"));
            problemSet.add(cfgProblem);
        }

        // check for non-blank auth search base
        if (config._authenticationSearchBase == null || config._authenticationSearchBase.trim().length() == 0)
        {
            ConfigurationProblem cfgProblem = new ConfigurationProblem(ConfigurationProblem.Severity.ERROR, null,
                    MESSAGES.format("NO_AUTH_SEARCH_BASE"));
            problemSet.add(cfgProblem);
        }

        // if there were errors so far, return them before continuing
        if (!problemSet.isEmpty())
        {
            // All three field checks run before returning, so every blank-field error is reported
            // together and no connection is attempted.
            return problemSet;
        }

        // try listing roles to make sure configuration works
        try
        {
            // A failure to create the context is caught by the outer catch and reported as a
            // VALIDATION_ERROR_CONNECTING error.
            LdapContext ctx = LDAPTools.createExtendedLdapContext(config);
            // See if the default role search base points to anything real
            if (config._roleSearchBase == null || config._roleSearchBase.trim().length() == 0)
            {
                ctx.close();
                return problemSet; // no role search base to check against
            }
            try
            {
                // A role-listing failure is only a WARNING; validation goes on to the bind DN role
                // lookup.
                LDAPTools.listRolesFromLdapContext(config, ctx, false);
            }
            catch (Exception e)
            {
                String msg = LDAPTools.getExceptionMessage(e);
                LOG.warning(msg);
                ConfigurationProblem cfgProblem = new ConfigurationProblem(ConfigurationProblem.Severity.WARNING, null,
                        MESSAGES.format("VALIDATION_ERROR_LISTING_ROLES", msg));
                problemSet.add(cfgProblem);
            }
            try
            {
                // validate that we have bind credentials and want to look up roles for the
                // bind DN
                if (!config._skipRoleLookup && config._bindDN != null && config._bindDN.trim().length() != 0
                        && config._bindPassword != null && config._bindPassword.length() != 0)
                {
                    // Note this is doing a role lookup on the bind DN
                    LDAPTools.populateSubjectRoles(ctx, config._bindDN, new HashSet<>(), config);
                }
            }
            catch (InvalidNameException e)
            {
                // ignore this, it is valid to have the bindDN not in the role search base,
                // though it is unusual

            }
            catch (NameNotFoundException e)
            {
                // ignore this, it is valid to have the bindDN not in the role search base,
                // though it is unusual
            }
            catch (Exception e)
            {
                String msg = LDAPTools.getExceptionMessage(e);
                // Other failures are reported as ERROR unless the message contains "error code
                // 34", which is dropped without logging.
                if (!msg.contains("error code 34"))
                {
                    LOG.fine(msg);
                    ConfigurationProblem cfgProblem = new ConfigurationProblem(ConfigurationProblem.Severity.ERROR, null,
                            MESSAGES.format("VALIDATION_ERROR_GET_ROLES", msg));
                    problemSet.add(cfgProblem);
                }
            }
            finally
            {
                // Closes the context on every path past the early return, which closes it itself.
                ctx.close();
            }
        }
        catch (Exception e)
        {
            // Also receives an exception thrown by the close in the finally block.
            String msg = LDAPTools.getExceptionMessage(e);
            LOG.fine(msg);
            ConfigurationProblem cfgProblem = new ConfigurationProblem(ConfigurationProblem.Severity.ERROR, null,
                    MESSAGES.format("VALIDATION_ERROR_CONNECTING", msg));
            problemSet.add(cfgProblem);
        }
        return problemSet;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    LDAPConfig(Map<String, ?> configuration, Class<?> who, LDAPConnectionPoolAdapter ldapConnectionPool, boolean createForConfigValidation)
    {
        // The raw cast lets a Map<String, ?> be wrapped as a PrefixMap<Object> for the option
        // getters below.
        PrefixMap<Object> options = new PrefixMap<Object>((Map) configuration);

        _contextFactory = getStringOption(options, "InitialContextFactory", "com.sun.jndi.ldap.LdapCtxFactory");

        String url = getStringOption(options, "ProviderURL", "ldap://localhost:389").trim();

        String protocol = getStringOption(options, "SecurityProtocol", "").trim();

        // exceptional case, if the protocol is blank and the URL starts with ldaps then
        // use ssl protocol and trim the URL.
        if (protocol.equals("") && url.toLowerCase().startsWith("ldaps"))
        {
            protocol = "ssl";
            url = "ldap" + url.substring("ldaps".length());
        }

        String referral = getStringOption(options, "Referral", "ignore").trim();

        _referral = referral;
        _securityProtocol = protocol;
        _url = url;
        _serializationKey = getStringOption(options, "SerializationKey", "URL:" + _url);
        _bindPassword = getStringOption(options, "BindPassword", "");
        // Read directly rather than through getStringOption, so it has no default and is not
        // trimmed; a non-String value fails the cast with ClassCastException.
        _bindDN = ((String) options.get("BindDN"));
        _useUserCredentials = Boolean.valueOf(getStringOption(options, "useUserCredentialsToBind",
                "false"));
        // Null when absent; it becomes the default for the three search bases read next.
        _defaultSearchBase = (String) options.get("DefaultSearchBase");
        _selfRegistrationSearchBase = getStringOption(options, "SelfRegistrationSearchBase", _defaultSearchBase);
        _authenticationMethod = getStringOption(options, "AuthenticationMethod", "simple");
        _authenticationSearchBase = getStringOption(options, "AuthenticationSearchBase", _defaultSearchBase);
        _authenticationScope = getLDAPScope(options, "AuthenticationScope");
        _unmappedAttributePrefix = getStringOption(options, "UnmappedAttributePrefix", "LDAP");
        _roleSearchBase = getStringOption(options, "RoleSearchBase", _defaultSearchBase);
        _roleScope = getLDAPScope(options, "RoleScope");
        _roleNameAttribute = getStringOption(options, "RoleNameAttribute", "cn");
        _userFreeformRoleMembershipAttributes = getMultiValuedStringOption(options, "UserFreeformRoleMembershipAttributes",
                new String[0], ',');
        _skipRoleLookup = getBooleanOption(options, "SkipRoleLookup", false);
        _ldapPoolMaxActive = getIntOption(options, "LDAPPoolMaxActive", DEF_LDAP_POOL_MAX_ACTIVE);

        // The pool limit is changed only for a real instance and only when the option is
        // explicitly present; in that case the pool argument must not be null.
        if (!createForConfigValidation && options.get("LDAPPoolMaxActive")!=null)
        {
            ldapMaxActiveOptionIgnored = !ldapConnectionPool.setConnectionPoolMaxActive(_ldapPoolMaxActive);
        }
        // Generic defaults used when ServerType is empty or unknown; the branches below overwrite
        // them before the matching options are read.
        String defaultRoleFilter = null;
        String[] defaultUserRoleMembershipAttributes = new String[0];
        String[] defaultRoleMemberAttributes = new String[0];
        String defaultAuthenticationFilter = "(&(uid={uid})(objectclass=person))";
        String defaultCertificateAuthenticationFilter = "(&({certattr}={0})(objectclass=person))";
        String defaultDigestMD5AuthenticationFormat = "DN";
        boolean defaultUseUserAccountControlAttr = false;
        _certAttributes = getMultiValuedStringOption(options, "certificateAttributes", new String[0], ',');
        _ldapAttributes = getMultiValuedStringOption(options, "ldapAttributes", new String[0], ',');

        String server = getStringOption(options, "ServerType", "");
        _serverType = server;

        // build attribute mappings
        _attributes = new HashMap<String, String>(DEFAULT_ATTRIBUTE_MAPPINGS);
        // ServerType is compared case-sensitively. For "msad2k", users are found by
        // userPrincipalName with objectclass=user, roles come from memberOf, the user account
        // control attribute is on by default, and the Username and Password mappings change to
        // userPrincipalName and unicodePwd.
        if (server.equals("sunone5"))
        {
            defaultRoleFilter = "(&(objectclass=ldapsubentry)(objectclass=nsroledefinition))";
            defaultUserRoleMembershipAttributes = new String[] { "nsRoleDN" };
        }
        else if (server.equals("nsds4"))
        {
            defaultRoleFilter = "(|(objectclass=groupofnames)(objectclass=groupofuniquenames))";
            defaultRoleMemberAttributes = new String[] { "member", "uniquemember" };
        }
        else if (server.equals("msad2k"))
        {
            defaultRoleFilter = "(|(objectclass=groupofnames)(objectclass=group))";
            defaultUserRoleMembershipAttributes = new String[] { "memberOf" };
            defaultAuthenticationFilter = "(&(userPrincipalName={uid})(objectclass=user))";
            defaultCertificateAuthenticationFilter = "(&({certattr}={0})(objectclass=user))";
            defaultUseUserAccountControlAttr = true;
            _attributes.put("CSI.Username", "userPrincipalName");
            _attributes.put("CSI.Password", "unicodePwd");
        }
        else if (server.equals("openldap"))
        {
            defaultDigestMD5AuthenticationFormat = "Username";
            defaultRoleFilter = "(|(objectclass=groupofnames)(objectclass=groupofuniquenames))";
            defaultRoleMemberAttributes = new String[] { "member", "uniquemember" };
        }
        else if (!server.equals(""))
        {
            // An unrecognized non-empty type only logs a warning and keeps the generic defaults.
            LOG.warning(MESSAGES.format("UNRECOGNIZED_SERVER", server));
        }

        _enableLdapConnectionTrace = getBooleanOption(options, "EnableLDAPConnectionTrace", false);
        // pick up options after server-type based defaults are determined
        _roleFilter = getStringOption(options, "RoleFilter", defaultRoleFilter);
        _userRoleMembershipAttributes = getMultiValuedStringOption(options, "UserRoleMembershipAttributes",
                defaultUserRoleMembershipAttributes, ',');
        _roleMemberAttributes = getMultiValuedStringOption(options, "RoleMemberAttributes", defaultRoleMemberAttributes,
                ',');
        _authenticationFilter = getStringOption(options, "AuthenticationFilter", defaultAuthenticationFilter);
        _certificateAuthenticationFilter = getStringOption(options, "CertificateAuthenticationFilter",
                defaultCertificateAuthenticationFilter);
        _digestMD5AuthenticationFormat = getStringOption(options, "DigestMD5AuthenticationFormat",
                defaultDigestMD5AuthenticationFormat);
        _useUserAccountControlAttr = getBooleanOption(options, "UseUserAccountControlAttribute",
                defaultUseUserAccountControlAttr);
        _allowSelfRegistrationAndManagement = getBooleanOption(options, "AllowSelfRegistrationAndManagement", true);
        _connectionTimeout = getIntOption(options, "ConnectTimeout", DEF_CONNECTION_CREATION_TIMEOUT_INTERVAL);
        _readTimeout = getIntOption(options, "ReadTimeout", DEF_READ_TIMEOUT_INTERVAL);

        // copy modified representations of presented attribute values.
        PrefixMap<Object> map = options.clonePrefix("Attributes.");
        Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();

        while (it.hasNext())
        {
            Map.Entry<String, Object> entry = it.next();
            Object value = entry.getValue();
            if (value instanceof String)
            {
                String strVal = (String) value;
                // if it is an override of attribute to nothing, just remove
                // the mapping, don't add a blank value. This allows us to
                // unset mappings to "".
                if (strVal.trim().length() == 0)
                {
                    _attributes.remove(entry.getKey());
                }
                else
                {
                    _attributes.put(entry.getKey(), strVal);
                }
            }
        }
        // Stored last; only the storing log line reads it.
        _whichClass = who;
    }

    /**
     * Matches "subtree" or "onelevel" ignoring case, defaulting to one level. Example: "SubTree"
     * gives SUBTREE_SCOPE, while "base" logs an UNEXPECTED_VALUE_FOR_PROPERTY warning and falls
     * back to ONELEVEL_SCOPE.
     */
    private int getLDAPScope(Map<String, ?> options, String prop)
    {
        String value = getStringOption(options, prop, "onelevel");
        if (value.equalsIgnoreCase("subtree"))
        {
            return SearchControls.SUBTREE_SCOPE;
        }
        if (value.equalsIgnoreCase("onelevel"))
        {
            return SearchControls.ONELEVEL_SCOPE;
        }
        LOG.log(Level.WARNING, MESSAGES.format("UNEXPECTED_VALUE_FOR_PROPERTY", new Object[] { prop, value }));
        return SearchControls.ONELEVEL_SCOPE;
    }

    /**
     * Reverse lookup from an LDAP attribute name to every CSI name mapped to it, ignoring case.
     * Example: under "msad2k", "USERPRINCIPALNAME" yields {"CSI.Username"}. Returns null for an
     * unmapped name; the returned set is the cached one.
     */
    synchronized Set<String> getCSIAttributeSetFromLDAP(String ldapAttribute)
    {
        // initialize reverse attribute map
        if (_reverseAttributeMap == null)
        {
            // Built once on first call; the cache stays valid because _attributes is not changed
            // after construction.
            _reverseAttributeMap = new HashMap<String, Set<String>>();
            Iterator<Map.Entry<String, String>> it = _attributes.entrySet().iterator();

            while (it.hasNext())
            {
                Map.Entry<String, String> entry = it.next();
                String csiAttr = entry.getKey();
                String ldapAttr = entry.getValue();

                ldapAttr = ldapAttr.toLowerCase();

                // Several CSI names mapped to one LDAP attribute share one set under that
                // lowercased key.
                Set<String> maps = _reverseAttributeMap.get(ldapAttr);
                if (maps == null)
                {
                    maps = new TinySet<String>(1);
                    _reverseAttributeMap.put(ldapAttr, maps);
                }
                maps.add(csiAttr);
            }
        }
        // search for entries
        return _reverseAttributeMap.get(ldapAttribute.toLowerCase());
    }

    /**
     * Registers this configuration's serialization key and makes it available for self registration.
     * 
     * @param shared the shared configuration
     * @param module the login module that is being instanciated.
     */
    @SuppressWarnings("unchecked")
    void registerInstance(Map<String, Object> shared, LDAPLoginModule module)
    {
        // The key set is created on first use and then shared by every later registration.
        Set<String> set = (Set<String>) shared.get(REGISTERED_SERIALIZATION_KEYS);
        if (set == null)
        {
            set = new TinySet<String>(2);
            shared.put(REGISTERED_SERIALIZATION_KEYS, set);
        }
        // A reused serialization key only logs a warning; registration still goes ahead.
        if (!set.add(_serializationKey))
        {
            LOG.warning(MESSAGES.format("SERIALIZATION_KEY_REUSE"));
        }

        // regardless of if it is complete or not, it is still internally registered
        // for self registration reference.
        List<LDAPConfig> selfreg = (List<LDAPConfig>) shared.get(AVAILABLE_CONFIGURATIONS);
        if (selfreg == null)
        {
            selfreg = new LinkedList<LDAPConfig>();
            shared.put(AVAILABLE_CONFIGURATIONS, selfreg);
        }
        // The list allows duplicates, so registering the same configuration twice adds it twice.
        selfreg.add(this);
    }

    /**
     * Removes the stored configuration of the given instance and remembers its serialization key as deactivated.
     * 
     * @param shared the shared configuration
     * @param instance the instance of the module being deactivated.
     */
    @SuppressWarnings("unchecked")
    void deactivateInstance(Map<String, Object> shared, LDAPLoginModule instance) throws SecException
    {
        // Removes the whole available list and registered key set, not just this instance's
        // entries; when the key set existed, the deactivated set is cleared too before this key
        // may be re-added below.
        shared.remove(AVAILABLE_CONFIGURATIONS);

        if (shared.remove(REGISTERED_SERIALIZATION_KEYS) != null)
        {
            shared.remove("com.sybase.security.ldap.DeactivatedKeys");
        }

        Set<StoredConfiguration> set = (Set<StoredConfiguration>) shared.get(SHARED_CONFIGURATIONS);
        if (set == null)
        {
            // nothing stored here: a failed login, or a module skipped after a sufficient one
            return;
        }
        // the shared map may be a shallow copy of a live context, so the set is copied, not changed
        Set<StoredConfiguration> copy = new TinySet<StoredConfiguration>(set.size());
        copy.addAll(set);
        // The shared map now holds the copy, so the removal below never changes the set another
        // map still references.
        shared.put(SHARED_CONFIGURATIONS, set = copy);

        boolean found = false;
        Iterator<StoredConfiguration> it = set.iterator();
        while (it.hasNext())
        {
            StoredConfiguration config = it.next();
            // Matches by module identity, not equality, so only this module's own pair is removed.
            if (config._instance == instance)
            {
                found = true;
                it.remove();
                break;
            }
        }
        if (found)
        {
            if (set.size() == 0)
            {
                // Removing the empty set makes getAuthenticatedConfiguration report that no
                // configuration is available.
                shared.remove(SHARED_CONFIGURATIONS);
            }
            Set<String> deactivatedSet = (Set<String>) shared.get("com.sybase.security.ldap.DeactivatedKeys");
            if (deactivatedSet == null)
            {
                deactivatedSet = new TinySet<String>(2);
                shared.put("com.sybase.security.ldap.DeactivatedKeys", deactivatedSet);
            }
            // Recorded only when this module had a stored pair, so activateInstance can restore it
            // later.
            deactivatedSet.add(_serializationKey);
        }
    }

    /**
     * If this configuration was previously stored and stopped, then it will be started here.
     * 
     * @param shared the shared memory being accessed.
     */
    @SuppressWarnings("unchecked")
    void activateInstance(Map<String, Object> shared, LDAPLoginModule module)
    {
        // Incomplete configurations are never restored, matching the requirement in storeInstance.
        if (!isComplete())
        {
            return;
        }
        Set<String> deactivatedKeys = (Set<String>) shared.get("com.sybase.security.ldap.DeactivatedKeys");
        if (deactivatedKeys == null)
        {
            return;
        }
        Iterator<String> it = deactivatedKeys.iterator();
        while (it.hasNext())
        {
            String key = it.next();
            // Only the first matching key is consumed before storing; internalStoreInstance throws
            // IllegalStateException if this module already has a pair.
            if (_serializationKey.equals(key))
            {
                it.remove();
                internalStoreInstance(shared, module);
                break;
            }
        }
        if (deactivatedKeys.size() == 0)
        {
            // Removing the empty set leaves no stale entry, so later activations return early.
            shared.remove("com.sybase.security.ldap.DeactivatedKeys");
        }
    }

    /**
     * used to store a shared configuration.
     * 
     * @param shared the shared configuration
     * @param instance the instance of the module being initialized.
     */
    void storeInstance(Map<String, Object> shared, LDAPLoginModule instance)
    {
        // Callers must check isComplete first; an incomplete configuration causes an
        // IllegalStateException instead of being stored.
        if (!this.isComplete())
        {
            throw new IllegalStateException("Should never try to store a non-complete configuration");
        }
        internalStoreInstance(shared, instance);
    }

    /**
     * Complete means every search base in use can be resolved: the authentication base, and the
     * role base unless role lookup is skipped (as validateConfiguration accepts); both fall back to
     * the default base.
     */
    boolean isComplete()
    {
        // Example: with only DefaultSearchBase "dc=x" set, both bases become "dc=x" and the result
        // is true; with no bases and SkipRoleLookup false it is false.
        return _authenticationSearchBase != null && (_roleSearchBase != null || _skipRoleLookup);
    }

    /**
     * shared implementation of the storeInstance(...) methods.
     */
    @SuppressWarnings("unchecked")
    private void internalStoreInstance(Map<String, Object> shared, LDAPLoginModule instance)
    {
        LOG.fine("storing shared config from provider " + _whichClass.getName());
        Set<StoredConfiguration> set = (Set<StoredConfiguration>) shared.get(SHARED_CONFIGURATIONS);
        if (set == null)
        {
            set = new TinySet<StoredConfiguration>(1);
            shared.put(SHARED_CONFIGURATIONS, set);
        }
        else
        {
            // Distinct modules may store the same configuration; only a second pair for the same
            // module instance is rejected.
            Iterator<StoredConfiguration> it = set.iterator();
            while (it.hasNext())
            {
                StoredConfiguration config = it.next();
                if (config._instance == instance)
                {
                    throw new IllegalStateException("Configuration already stored for this instance, should not happen");
                }
            }
        }
        set.add(new StoredConfiguration(this, instance));
    }

    /**
     * This is a tuple containing both a LDAPConfig and it's LDAPLoginModule instance.
     */
    static class StoredConfiguration
    {
        /**
         * Compared by identity in deactivateInstance and internalStoreInstance to find a module's
         * own pair.
         */
        final LDAPLoginModule _instance;

        final LDAPConfig _config;

        private StoredConfiguration(LDAPConfig config, LDAPLoginModule instance)
        {
            _instance = instance;
            _config = config;
        }
    }

    /**
     * Covers the option-derived fields but not _whichClass, ldapMaxActiveOptionIgnored or the
     * reverse map, so configurations built by different classes from the same options are equal
     * and hash alike.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
        result = prime * result + (_allowSelfRegistrationAndManagement ? 1231 : 1237);
        result = prime * result + ((_attributes == null) ? 0 : _attributes.hashCode());
        result = prime * result + ((_authenticationFilter == null) ? 0 : _authenticationFilter.hashCode());
        result = prime * result + ((_authenticationMethod == null) ? 0 : _authenticationMethod.hashCode());
        result = prime * result + _authenticationScope;
        result = prime * result + ((_authenticationSearchBase == null) ? 0 : _authenticationSearchBase.hashCode());
        result = prime * result + ((_bindDN == null) ? 0 : _bindDN.hashCode());
        result = prime * result + ((_bindPassword == null) ? 0 : _bindPassword.hashCode());
        // Arrays are hashed by content, in line with the Arrays.equals comparisons in equals.
        result = prime * result + hashCode(_certAttributes);
        result = prime * result + ((_certificateAuthenticationFilter == null) ? 0 : _certificateAuthenticationFilter.hashCode());
        result = prime * result + _connectionTimeout;
        result = prime * result + ((_contextFactory == null) ? 0 : _contextFactory.hashCode());
        result = prime * result + ((_defaultSearchBase == null) ? 0 : _defaultSearchBase.hashCode());
        result = prime * result + ((_digestMD5AuthenticationFormat == null) ? 0 : _digestMD5AuthenticationFormat.hashCode());
        result = prime * result + (_enableLdapConnectionTrace ? 1231 : 1237);
        result = prime * result + hashCode(_ldapAttributes);
        result = prime * result + _ldapPoolMaxActive;
        result = prime * result + _readTimeout;
        result = prime * result + ((_referral == null) ? 0 : _referral.hashCode());
        result = prime * result + ((_roleFilter == null) ? 0 : _roleFilter.hashCode());
        result = prime * result + hashCode(_roleMemberAttributes);
        result = prime * result + ((_roleNameAttribute == null) ? 0 : _roleNameAttribute.hashCode());
        result = prime * result + _roleScope;
        result = prime * result + ((_roleSearchBase == null) ? 0 : _roleSearchBase.hashCode());
        result = prime * result + ((_securityProtocol == null) ? 0 : _securityProtocol.hashCode());
        result = prime * result + ((_selfRegistrationSearchBase == null) ? 0 : _selfRegistrationSearchBase.hashCode());
        result = prime * result + ((_serializationKey == null) ? 0 : _serializationKey.hashCode());
        result = prime * result + ((_serverType == null) ? 0 : _serverType.hashCode());
        result = prime * result + (_skipRoleLookup ? 1231 : 1237);
        result = prime * result + ((_unmappedAttributePrefix == null) ? 0 : _unmappedAttributePrefix.hashCode());
        result = prime * result + ((_url == null) ? 0 : _url.hashCode());
        result = prime * result + (_useUserAccountControlAttr ? 1231 : 1237);
        result = prime * result + (_useUserCredentials ? 1231 : 1237);
        result = prime * result + hashCode(_userFreeformRoleMembershipAttributes);
        result = prime * result + hashCode(_userRoleMembershipAttributes);
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Requires the exact same runtime class, so a subclass instance is never equal to an
        // LDAPConfig.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        LDAPConfig other = (LDAPConfig) obj;
        if (_allowSelfRegistrationAndManagement != other._allowSelfRegistrationAndManagement)
        {
            return false;
        }
        if (_attributes == null)
        {
            if (other._attributes != null)
            {
                return false;
            }
        }
        else if (!_attributes.equals(other._attributes))
        {
            return false;
        }
        if (_authenticationFilter == null)
        {
            if (other._authenticationFilter != null)
            {
                return false;
            }
        }
        else if (!_authenticationFilter.equals(other._authenticationFilter))
        {
            return false;
        }
        if (_authenticationMethod == null)
        {
            if (other._authenticationMethod != null)
            {
                return false;
            }
        }
        else if (!_authenticationMethod.equals(other._authenticationMethod))
        {
            return false;
        }
        if (_authenticationScope != other._authenticationScope)
        {
            return false;
        }
        if (_authenticationSearchBase == null)
        {
            if (other._authenticationSearchBase != null)
            {
                return false;
            }
        }
        else if (!_authenticationSearchBase.equals(other._authenticationSearchBase))
        {
            return false;
        }
        if (_bindDN == null)
        {
            if (other._bindDN != null)
            {
                return false;
            }
        }
        else if (!_bindDN.equals(other._bindDN))
        {
            return false;
        }
        if (_bindPassword == null)
        {
            if (other._bindPassword != null)
            {
                return false;
            }
        }
        else if (!_bindPassword.equals(other._bindPassword))
        {
            return false;
        }
        // Content comparison in order; arrays with the same values in a different order are not
        // equal.
        if (!Arrays.equals(_certAttributes, other._certAttributes))
        {
            return false;
        }
        if (_certificateAuthenticationFilter == null)
        {
            if (other._certificateAuthenticationFilter != null)
            {
                return false;
            }
        }
        else if (!_certificateAuthenticationFilter.equals(other._certificateAuthenticationFilter))
        {
            return false;
        }
        if (_connectionTimeout != other._connectionTimeout)
        {
            return false;
        }
        if (_contextFactory == null)
        {
            if (other._contextFactory != null)
            {
                return false;
            }
        }
        else if (!_contextFactory.equals(other._contextFactory))
        {
            return false;
        }
        if (_defaultSearchBase == null)
        {
            if (other._defaultSearchBase != null)
            {
                return false;
            }
        }
        else if (!_defaultSearchBase.equals(other._defaultSearchBase))
        {
            return false;
        }
        if (_digestMD5AuthenticationFormat == null)
        {
            if (other._digestMD5AuthenticationFormat != null)
            {
                return false;
            }
        }
        else if (!_digestMD5AuthenticationFormat.equals(other._digestMD5AuthenticationFormat))
        {
            return false;
        }
        if (_enableLdapConnectionTrace != other._enableLdapConnectionTrace)
        {
            return false;
        }
        if (!Arrays.equals(_ldapAttributes, other._ldapAttributes))
        {
            return false;
        }
        if (_ldapPoolMaxActive != other._ldapPoolMaxActive)
        {
            return false;
        }
        if (_readTimeout != other._readTimeout)
        {
            return false;
        }
        if (_referral == null)
        {
            if (other._referral != null)
            {
                return false;
            }
        }
        else if (!_referral.equals(other._referral))
        {
            return false;
        }
        if (_roleFilter == null)
        {
            if (other._roleFilter != null)
            {
                return false;
            }
        }
        else if (!_roleFilter.equals(other._roleFilter))
        {
            return false;
        }
        if (!Arrays.equals(_roleMemberAttributes, other._roleMemberAttributes))
        {
            return false;
        }
        if (_roleNameAttribute == null)
        {
            if (other._roleNameAttribute != null)
            {
                return false;
            }
        }
        else if (!_roleNameAttribute.equals(other._roleNameAttribute))
        {
            return false;
        }
        if (_roleScope != other._roleScope)
        {
            return false;
        }
        if (_roleSearchBase == null)
        {
            if (other._roleSearchBase != null)
            {
                return false;
            }
        }
        else if (!_roleSearchBase.equals(other._roleSearchBase))
        {
            return false;
        }
        if (_securityProtocol == null)
        {
            if (other._securityProtocol != null)
            {
                return false;
            }
        }
        else if (!_securityProtocol.equals(other._securityProtocol))
        {
            return false;
        }
        if (_selfRegistrationSearchBase == null)
        {
            if (other._selfRegistrationSearchBase != null)
            {
                return false;
            }
        }
        else if (!_selfRegistrationSearchBase.equals(other._selfRegistrationSearchBase))
        {
            return false;
        }
        if (_serializationKey == null)
        {
            if (other._serializationKey != null)
            {
                return false;
            }
        }
        else if (!_serializationKey.equals(other._serializationKey))
        {
            return false;
        }
        if (_serverType == null)
        {
            if (other._serverType != null)
            {
                return false;
            }
        }
        else if (!_serverType.equals(other._serverType))
        {
            return false;
        }
        if (_skipRoleLookup != other._skipRoleLookup)
        {
            return false;
        }
        if (_unmappedAttributePrefix == null)
        {
            if (other._unmappedAttributePrefix != null)
            {
                return false;
            }
        }
        else if (!_unmappedAttributePrefix.equals(other._unmappedAttributePrefix))
        {
            return false;
        }
        if (_url == null)
        {
            if (other._url != null)
            {
                return false;
            }
        }
        else if (!_url.equals(other._url))
        {
            return false;
        }
        if (_useUserAccountControlAttr != other._useUserAccountControlAttr)
        {
            return false;
        }
        if (_useUserCredentials != other._useUserCredentials)
        {
            return false;
        }
        if (!Arrays.equals(_userFreeformRoleMembershipAttributes, other._userFreeformRoleMembershipAttributes))
        {
            return false;
        }
        if (!Arrays.equals(_userRoleMembershipAttributes, other._userRoleMembershipAttributes))
        {
            return false;
        }
        return true;
    }

    /**
     * Gives the same result as Arrays.hashCode(Object[]): 0 for a null array and 1 for an empty
     * one, otherwise folded with 31.
     */
    private static int hashCode(Object[] array)
    {
        final int PRIME = 31;
        if (array == null)
            return 0;
        int result = 1;
        for (int index = 0; index < array.length; index++)
        {
            result = PRIME * result + (array[index] == null ? 0 : array[index].hashCode());
        }
        return result;
    }

    public String getUrl()
    {
        return _url;
    }

    public String getContextFactory()
    {
        return _contextFactory;
    }

    public String getAuthenticationMethod()
    {
        return _authenticationMethod;
    }

    public String getSecurityProtocol()
    {
        return _securityProtocol;
    }

    public String getReferral()
    {
        return _referral;
    }

    public String getDigestMD5AuthenticationFormat()
    {
        return _digestMD5AuthenticationFormat;
    }

    public boolean isEnableLdapConnectionTrace()
    {
        return _enableLdapConnectionTrace;
    }

    public String getBindDN()
    {
        // Null when BindDN was not configured.
        return _bindDN;
    }

    public String getBindPassword()
    {
        return _bindPassword;
    }

    /**
     * Return the connect timeout value.
     */
    public int getConnectionTimeout()
    {
        return _connectionTimeout;
    }

    /**
     * Return the read timeout value.
     */
    public int getReadTimeout()
    {
        return _readTimeout;
    }

    /**
     * Create a LDAP config instance.
     * 
     * @param configuration LDAP configuration options
     * @param who the class that causes this instance to be created.
     * @param ldapConnectionPool pool of LDAP connection
     * @param createForConfigValidation true indicates that the instance is only created for validating the configuration.
     */
    public static LDAPConfig createLDAPConfig(Map<String, ?> configuration, Class<?> who,
            LDAPConnectionPoolAdapter ldapConnectionPool, boolean createForConfigValidation)
    {
        // Delegates to the package-private constructor; pass a non-null pool when
        // createForConfigValidation is false and LDAPPoolMaxActive is set.
        return new LDAPConfig(configuration, who, ldapConnectionPool, createForConfigValidation);
    }

    public boolean isLdapMaxActiveOptionIgnored()
    {
        // Always false for validation instances and for instances built without an explicit
        // LDAPPoolMaxActive option.
        return ldapMaxActiveOptionIgnored;
    }

    /**
     * Static fields initialize in textual order, so this is set after the static block; that block
     * does not log, so the order is harmless.
     */
    private static final Logger LOG = Logger.getLogger(LDAPConfig.class.getName());
}
