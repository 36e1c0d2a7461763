package com.sybase.security.ldap;

import com.sybase.security.SecException;
import com.sybase.security.SecSubject;
import com.sybase.security.core.RoleCheck;
import com.sybase.security.internal.Message;
import com.sybase.security.internal.Messages;
import com.sybase.security.internal.TinySet;
import com.sybase.security.ldap.pool.LDAPConnectionPoolAdapter;
import com.sybase.security.provider.AbstractAuthorizer;
import com.sybase.security.provider.ConfigurationProblem;
import com.sybase.security.provider.ProviderConst;
import com.sybase.security.provider.ProviderInfo;
import com.sybase.security.provider.SecConfigurationValidatingProvider;
import com.sybase.security.provider.SecNamePrincipal;

import java.security.Principal;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is an Authorizer that performs role lookup in LDAP repositories.
 * Roles already placed in the subject are checked, and when the authenticated
 * configuration differs from this authorizer's configuration, the roles are also
 * looked up with this authorizer's configuration.
 *
 *
 */
public class LDAPAuthorizer extends AbstractAuthorizer implements ProviderConst, ProviderInfo,
        SecConfigurationValidatingProvider
{
    public static final String LDAP_ROLES = "CSI.LDAP.ROLES";

    private static final Messages MESSAGES = Messages.getInstance(LDAPAuthorizer.class);

    private static final Message USER_IDENTITY_NOT_AVAILABLE = MESSAGES.getMessage("USER_IDENTITY_NOT_AVAILABLE");

    private static final Logger LOG = Logger.getLogger(LDAPAuthorizer.class.getName());

    /** The configuration for the LDAP role source. */
    private LDAPConfig _config;

    private Map _configuration;

    /**
     * The shared context is read only on the first checkRole. Later calls keep the pool and config
     * built then, whatever context they are given.
     */
    private boolean _sharedContextProcessed = false;
    
    private LDAPConnectionPoolAdapter _ldapConnectionPool;

    public List<ConfigurationProblem> validateConfiguration(Map<String, String> configuration) throws SecException
    {
        return(LDAPConfig.validateConfiguration(configuration, false));
    }

    public void init(Map configuration) throws SecException
    {
        _configuration = configuration;
    }

    /**
     * Free the cached roles.
     * @param context the authentication context.
     */
    public void destroyContext(Map context) throws SecException
    {
        context.remove(LDAP_ROLES);
    }

    public int checkRole(Map context, String roleName, SecSubject subject)
    {
        populateFromSharedContext(context);
        LOG.fine("LDAPAuthorizer.checkRole(" + roleName + ")");
        boolean inRole = false;
        if (!subject.isAuthenticated())
        {
            LOG.fine("Authorization check can only be performed for authenticated users");
            // The return values are 1 for in role and 2 for not in role; an unauthenticated
            // subject always gets 2.
            return ( VOTE_ABSTAIN );
        }

        // This is a fresh HashSet, so adding the authorizer roles below does not change the
        // subject.
        Set principalRoles = getPrincipalRoles(subject);

        // If the configuration is the same as the configuration used for the Username token, 
        // then the LDAP roles collected by the Identifier would have been placed in this subject.
        // So we check the configuration that was used for the token.  If it is different from
        // the configuration for the authorizer, then we will fetch LDAP roles for this
        // authorizer's configuration.
        boolean checkAuthorizerRoles = true;
        try
        {
            LDAPConfig authenticatedConfig = LDAPConfig.getAuthenticatedConfiguration(context);
            // Equal configs mean the roles in the subject already came from this same LDAP source,
            // so no second lookup is needed.
            if (authenticatedConfig.equals(_config))
            {
                checkAuthorizerRoles = false;
            }
        }
        catch (SecException e)
        {
            // if exception is thrown, there is no other authenticated config 
            // used in this login session, just use this authorizer's own config
        }

        //Only lookup role using this authorizer's configuration when
        //the roles were not gathered by the Identifer and are not cached yet
        // Roles are cached in the context under LDAP_ROLES until destroyContext, per set of user
        // names that populateLDAPRoles looks up, so another subject checked in the same context
        // gets its own roles. An empty set is cached too, so a failed lookup is not retried.
        Map cache = (Map) context.get(LDAP_ROLES);
        if (cache == null)
        {
            context.put(LDAP_ROLES, cache = new HashMap());
        }
        Object key = new HashSet(subject.getJAASSubject().getPrincipals(SecNamePrincipal.class));
        Set authorizerRoles = (Set) cache.get(key);
        if (checkAuthorizerRoles && authorizerRoles == null)
        {
            authorizerRoles = new TinySet(1);
            populateLDAPRoles(_config, subject, authorizerRoles);
            // Cache the roles for the authorizer with its own config for this context
            // so we won't need to look them up again when checkRole is called again later
            cache.put(key, authorizerRoles);
        }

        //Only add additional roles when the authorizer configuration
        //differs from the authenticated one
        if (checkAuthorizerRoles)
        {
            principalRoles.addAll(authorizerRoles);
        }

        Iterator it = principalRoles.iterator();
        while (it.hasNext())
        {
            Object o = it.next();
            // Only RoleCheck principals can match; anything else in the set is skipped.
            if (!( o instanceof RoleCheck ))
            {
                continue;
            }
            RoleCheck cred = (RoleCheck) o;
            if (cred.checkRole(roleName) == true)
            {
                inRole = true;
                break;
            }
        }
        return ( inRole ? VOTE_YES : VOTE_ABSTAIN );
    }

    public String getProviderDescription()
    {
        return ( MESSAGES.format("AUTHORIZER_PROVIDER_DESCRIPTION") );
    }

    public String getProviderVersion()
    {
        return "Sybase Common Security Client API version 4.4.2";
    }


    //This method gets the LDAP role and freeform role principals already placed in the subject.
    protected Set getPrincipalRoles(SecSubject subject)
    {
        Set roleSet = new HashSet();
        roleSet.addAll(subject.getJAASSubject().getPrincipals(LDAPRolePrincipal.class));
        roleSet.addAll(subject.getJAASSubject().getPrincipals(LDAPFreeformRolePrincipal.class));
        return ( roleSet );
    }

    /**
     * This looks up the LDAP roles for the user names of the subject.
     *
     * @param config   the configuration.
     * @param subject  the subject.
     * @param ldapRoles the set in which to put all discovered roles into.
     */
    protected void populateLDAPRoles(LDAPConfig config, SecSubject subject, Set ldapRoles)
    {
        // Every SecNamePrincipal is looked up and all their roles go into one set. A failed lookup
        // is logged and the next principal is still tried.
        Iterator it = subject.getJAASSubject().getPrincipals().iterator();
        boolean usernameFound = false;

        while (it.hasNext())
        {
            Principal principal = (Principal) it.next();
            if (principal instanceof SecNamePrincipal)
            {
                final String username = principal.getName();
                usernameFound = true;
                try
                {
                	LDAPQueryHelper.CredentialCallback cb = new LDAPQueryHelper.CredentialCallback() {
						@Override
						public Certificate[] getCertificateChain() {
							return(null);
						}
						@Override
						public String getName() {
							return(username);
						}
                	};
                    // This uses the field _config, not the config parameter.
                    LDAPQueryHelper ldq = new LDAPQueryHelper(_config, false, _ldapConnectionPool);
                    try
                    {
                        String dn = ldq.lookupUserDN(cb);
                        ldq.populateSubjectRoles(dn, ldapRoles);
                    }                                
                    finally 
                    {
                        // The helper is closed even when the DN or role lookup throws.
                        ldq.close();
                    }
                }
                catch (Exception e)
                {
                    LOG.severe(LDAPTools.getExceptionMessage(e));
                }
            }
        }

        if (!usernameFound)
        {
            LOG.severe(USER_IDENTITY_NOT_AVAILABLE.format());
        }
    }

    private void populateFromSharedContext(Map context)
    {
        if (!_sharedContextProcessed)
        {
            _ldapConnectionPool = LDAPTools.retrieveLDAPConnectionPool(context);
            // The false argument matches the one passed in validateConfiguration, so validation
            // and runtime use the same mode.
            _config = new LDAPConfig(_configuration, LDAPAuthorizer.class, _ldapConnectionPool, false);
            // This logs a warning when the config reports that LDAPPoolMaxActive was ignored.
            if (_config.isLdapMaxActiveOptionIgnored())
            {
                String msg = MESSAGES.format("MAX_ACTIVE_CONFIG_OPTION_IGNORED");
                LOG.log(Level.WARNING, msg);
            }
            _sharedContextProcessed = true;
        }
    }

}
