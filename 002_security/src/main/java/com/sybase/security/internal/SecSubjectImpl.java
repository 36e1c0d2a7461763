/*
 * Authenticates a subject by running a list of JAAS login modules, then serves its attributes and
 * applies changes to them. login() initializes every module with one shared Subject and a callback
 * wrapper that records the identities supplied. It then calls login and commit while applying each
 * module's control flag, optionally checks the name for impersonation, and audits each step. On
 * success it fills CSI.NAME and CSI.ID from known principal types and keeps a read-only copy of
 * the Subject. Attribute reads and resource lookups go through the context's attributers, and
 * edits made on a ProxySubject are committed through registration attributers.
 */
package com.sybase.security.internal;

import com.sybase.security.Attributed;
import com.sybase.security.Decision;
import com.sybase.security.Named;
import com.sybase.security.SecException;
import com.sybase.security.SecResource;
import com.sybase.security.SecSubject;
import com.sybase.security.SecWarning;
import com.sybase.security.callback.CertificateCallback;
import com.sybase.security.core.AuthenticationFailureWarning;
import com.sybase.security.provider.AbstractAttributed;
import com.sybase.security.provider.Attributer;
import com.sybase.security.provider.AttributerRegistration;
import com.sybase.security.provider.AttributerRegistration2;
import com.sybase.security.provider.AuditToken;
import com.sybase.security.provider.OptionMapHelper;
import com.sybase.security.provider.ProviderServices;
import com.sybase.security.provider.SecLoginExceptionAuthenticationFailureWarningImpl;
import com.sybase.security.provider.SecLoginExceptionWarningImpl;
import com.sybase.security.provider.WarningManager;

import java.io.IOException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * Subject object whose state stays unauthenticated and empty until login succeeds; logout reverses
 * only the authenticated flag. Every attributer lookup and warning goes through the shared
 * _context map, so the context must be set before any attribute, resource or commit call.
 */
final class SecSubjectImpl extends AbstractAttributed implements SecSubject
{
    private static final Logger LOG = Logger.getLogger(SecSubjectImpl.class.getName());
    private static final Messages MESSAGES = Messages.getInstance(SecSubjectImpl.class);

    /**
     * Aliases for the JAAS control flags; flags read from configuration entries are matched
     * against them with equals.
     */
    private static final AppConfigurationEntry.LoginModuleControlFlag REQUISITE =    AppConfigurationEntry.LoginModuleControlFlag.REQUISITE;
    private static final AppConfigurationEntry.LoginModuleControlFlag REQUIRED =     AppConfigurationEntry.LoginModuleControlFlag.REQUIRED     ;
    private static final AppConfigurationEntry.LoginModuleControlFlag SUFFICIENT =     AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT     ;
    private static final AppConfigurationEntry.LoginModuleControlFlag OPTIONAL =     AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL     ;

    /**
     * Principal classes whose names count as the subject's name (NAME_PRINCIPALS) or its ID
     * (ID_PRINCIPALS); the impersonation check uses only the name set.
     */
    private static final Set<Class<Principal>> NAME_PRINCIPALS;
    private static final Set<Class<Principal>> ID_PRINCIPALS;
    
    static {
        // Names are resolved by reflection, so a class that is not on the class path is simply
        // left out of the set.
        String[] NAME_PRINCIPAL_TYPES = {
                "com.sybase.security.provider.SecNamePrincipal",
                "javax.security.auth.kerberos.KerberosPrincipal",
                "javax.security.auth.x500.X500Principal",
                "com.sun.security.auth.NTUserPrincipal",
                "com.sun.security.auth.UnixPrincipal"
        };
        String[] ID_PRINCIPAL_TYPES = {
                "com.sybase.security.provider.SecIDPrincipal",
                "com.sun.security.auth.NTSidUserPrincipal",
                "com.sun.security.auth.UnixNumericUserPrincipal"
        };
        
        // A name that cannot be loaded as a Principal raises SecException and is skipped, so each
        // set may end up smaller than its name array, or empty.
        NAME_PRINCIPALS = new TinySet<Class<Principal>>(NAME_PRINCIPAL_TYPES.length);
        for(int i = 0; i < NAME_PRINCIPAL_TYPES.length; i++) {
            try {
                Class<Principal> clz = ReflectionTools.safeForName(NAME_PRINCIPAL_TYPES[i], Principal.class);
                NAME_PRINCIPALS.add(clz);
            } catch (SecException e) {
                //ignore
            }
        }

        ID_PRINCIPALS = new TinySet<Class<Principal>>(ID_PRINCIPAL_TYPES.length);
        for(int i = 0; i < ID_PRINCIPAL_TYPES.length; i++) {
            try {
                Class<Principal> clz = ReflectionTools.safeForName(ID_PRINCIPAL_TYPES[i], Principal.class);
                ID_PRINCIPALS.add(clz);
            } catch (SecException e) {
                //ignore
            }
        }
    }

    //lateInit members
    private transient Map<String, Object> _context;

    //other members
    private boolean _authenticated = false;
    /**
     * Set by a successful login and cleared on the first internalGetAllAttributes call, which runs
     * the one-time attributer pass.
     */
    private boolean _shouldSelfAttribute = false;
    /**
     * Empty Subject until login succeeds; login then replaces it with a read-only copy holding the
     * principals and credentials the modules produced.
     */
    private javax.security.auth.Subject _subject = new javax.security.auth.Subject();
    /**
     * Stays null until the first successful login.
     */
    private Date _whenAuthenticated = null;

    /**
     * Keeps the context map given at construction; lateInit can swap it later, because the field
     * is transient and Java serialization does not restore it.
     */
    SecSubjectImpl(Map<String, Object> context)
    {
        super(true);
        _context = context;
    }

    void lateInit(Map<String, Object> context)
    {
        _context = context;
    }

    public String getID()
    {
        return getAttribute("CSI.ID");
    }

    public String getName()
    {
        return getAttribute("CSI.NAME");
    }

    public String getDescription()
    {
        return getAttribute("CSI.DESCRIPTION");
    }

    /**
     * Adds the post-login attributer pass to the base attribute map. It runs only once, on the
     * first call after a successful login.
     */
    @Override
    protected Map<String, String[]> internalGetAllAttributes()
    {
        // The base map is fetched before the attributers run; the pass below only gives them a
        // chance to act on this subject.
        Map<String, String[]> retval = super.internalGetAllAttributes();

        //Here we need to do the immediate post-login self attribution, if we need to 
        if (_shouldSelfAttribute)
        {
            //Reset so we don't get into a recursive loop!!
            _shouldSelfAttribute = false;

            //Do the initial attribution
            SecContextImpl sci = (SecContextImpl) _context.get("CSI.SEC_CONTEXT");
            // Each attributer is offered the freshly authenticated subject in the context's order;
            // the boolean it returns is not used.
            for(Attributer att: sci.getAttributers())
            {
                try
                {
                    // The flag was cleared above, so if an attributer reads this subject's
                    // attributes and re-enters this method, it gets the base map with no second
                    // pass.
                    if (att.attributeAuthenticatedSubject(_context, this)) {
                        //Result is ignored.
                    }
                }
                catch (SecException e)
                {
                    // A failing attributer is recorded as a warning against that attributer, and
                    // the loop goes on with the rest.
                    WarningManager wm = (WarningManager)_context.get("CSI.warningManager");
                    wm.addWarning(att, e);
                }
            }
        }

        return retval;
    }

    public javax.security.auth.Subject getJAASSubject()
    {
        return _subject;
    }

    public boolean isAuthenticated()
    {
        return _authenticated;
    }

    public Date whenAuthenticated()
    {
        return _whenAuthenticated;
    }

    /**
     * Collects per-resource attributes from every attributer and merges them by key; a null
     * resource is rejected with IllegalArgumentException.
     */
    public Map<String, String[]> getAttributesForResource(SecResource res)
    {
        if (res == null) {
            throw new IllegalArgumentException();
        }

        HashMap<String, String[]> retval = new HashMap<String, String[]>();
        SecContextImpl sci = (SecContextImpl) _context.get("CSI.SEC_CONTEXT");
        for(Attributer att: sci.getAttributers())
        {
            try
            {
                Map<String, String[]> moreAtts = att.getSubjectAttributesForResource(_context, res, this);
                // An attributer returning null adds nothing and is not treated as an error.
                if (moreAtts != null)
                {
                    for(Map.Entry<String, String[]> e: moreAtts.entrySet())
                    {
                        // If a key already exists the arrays are joined in attributer order. For
                        // example, A gives role=[a] and B gives role=[b,c], so the result is
                        // role=[a,b,c]. Duplicate values are kept.
                        String[] currentValue = retval.get(e.getKey());
                        if (currentValue != null) {
                            List<String> newValue = new ArrayList<String>();
                            newValue.addAll(Arrays.asList(currentValue));
                            newValue.addAll(Arrays.asList(e.getValue()));
                            retval.put(e.getKey(), newValue.toArray(new String[0]));
                        } else {
                            // On first sight the attributer's own array is stored as is, without a
                            // copy.
                            retval.put(e.getKey(), e.getValue());
                        }
                    }
                }
            }
            catch (SecException e)
            {
                WarningManager wm = (WarningManager)_context.get("CSI.warningManager");
                wm.addWarning(att, e);
            }
        }

        return retval;
    }

    /**
     * Same walk as getAttributesForResource, but it flattens the lists in attributer order with no
     * de-duplication; null lists are skipped.
     */
    public Named[] listAttributesForResource(SecResource res)
    {
        if (res == null) {
            throw new IllegalArgumentException();
        }

        ArrayList<Named> retval = new ArrayList<Named>();
        SecContextImpl sci = (SecContextImpl) _context.get("CSI.SEC_CONTEXT");
        for(Attributer att: sci.getAttributers())
        {
            try
            {
                List<Named> moreAtts = att.listSubjectAttributesForResource(_context, res, this);
                if (moreAtts != null) {
                    retval.addAll(moreAtts);
                }
            }
            catch (SecException e)
            {
                // As above, a failing attributer only adds a warning, so the result may be
                // partial.
                WarningManager wm = (WarningManager)_context.get("CSI.warningManager");
                wm.addWarning(att, e);
            }
        }

        return retval.toArray(new Named[0]);
    }

    /**
     * Direct commits are refused; edits must go through a ProxySubject from createProxy, which
     * calls the private commitModifications with an audit helper.
     */
    @Override
    public void commitModifications()
    {
        //Commit modifications can only be done by internal code, not external!
        throw new IllegalStateException("unsupported to directly call commitModifications");
    }

    /**
     * Logs out every module still in the list, but only when authenticated; a second call does
     * nothing.
     */
    void logout(List<LoginModule> loginModules)
    {
        if (_authenticated)
        {
            //Loop logout on all modules.
            for(int i = 0; i < loginModules.size(); i++)
            {
                LoginModule module = loginModules.get(i);

                try
                {
                    if (module != null)
                    {
                        module.logout();
                        // A module that logged out is set to null so later passes skip it; one
                        // that threw keeps its place.
                        loginModules.set(i, null);
                    }
                }
                catch (LoginException e)
                {
                    // Logout failures are only logged, so one failing module does not stop the
                    // others.
                    LOG.log(Level.WARNING, e.getMessage(), e);
                }
                catch (IllegalStateException e)
                {
                    LOG.log(Level.WARNING, e.getMessage(), e);
                }
            }

            // The flag is cleared even when some modules failed to log out.
            _authenticated = false;
        }
    }

    /**
     * Runs the JAAS two-phase protocol by hand. It initializes all modules, calls login in order
     * under the control flags, commits the modules that took part, and aborts them all on any
     * failure. loginEntries[i] configures loginModules[i], so both lists must be the same size.
     * Modules left out of the run are set to null in loginModules.
     */
    void login(String contextID, AuditHelper auditHelper, List<AppConfigurationEntry> loginEntries, List<LoginModule> loginModules, CallbackHandler callbackHandler, Map<String, String> csiCfgOptions) throws LoginException, SecException
    {
        if (loginEntries.size() != loginModules.size())
        {
            //Precondition
            throw new IllegalStateException();
        }

        // A second login without logout is refused before any module is touched.
        if (_authenticated)
        {
            throw new LoginException(MESSAGES.format("ALREADY_AUTHENTICATED"));
        }

        // Every module shares this Subject; it is copied into _subject only after the whole login
        // succeeds.
        javax.security.auth.Subject subject = new javax.security.auth.Subject();
        boolean atLeastOne = false;
        LoginException firstCriticalException = null;
        // Number of modules that took part; a SUFFICIENT success or a REQUISITE failure lowers it
        // to i + 1, and modules from it onward are scrubbed and never committed or aborted.
        int stopIndex = loginEntries.size();
        boolean loginFailed = false;
        // Per-module audit tokens and callback wrappers, indexed in step with the modules.
        AuditToken auditTokens[] = new AuditToken[loginModules.size()];
        ProxyCallbackHandler[] proxyHandlers = new ProxyCallbackHandler[loginModules.size()];
        // Gathers the identities every wrapper captured, for the final authentication audit.
        Set<Object> suppliedAuthIdentities = new TinySet<Object>(1);
        Map<String, Object> auditOptions = new TinyMap<String, Object>();

        //Initialize the modules
        for(int i = 0; i < loginModules.size(); i++)
        {
            // One options map serves all per-module audits, so it is cleared and refilled with the
            // context id at each pass.
            auditOptions.clear();
            auditOptions.put("context.id", contextID);

            AppConfigurationEntry entry = loginEntries.get(i);
            LoginModule module = loginModules.get(i);
            AppConfigurationEntry.LoginModuleControlFlag controlFlag = entry.getControlFlag();

            // Each module gets its own audit token, which is passed to it in its options below.
            auditTokens[i] = auditHelper.registerProvider();

            auditOptions.put("provider.id", auditTokens[i].getID());
            @SuppressWarnings("unchecked")
            Map<String, Object> originalOptions = (Map<String, Object>) entry.getOptions();
            //include the controlFlag
            if(auditHelper.isProviderActivateEnabled())
            {
                // The activation audit sees the module's options plus a controlFlag entry holding
                // the flag's name, such as "REQUIRED".
                Map<String, Object> auditableOptions = OverrideHashMap.newInstance(originalOptions, "controlFlag", getControlFlagString(controlFlag));
                auditHelper.auditProviderActivate(auditTokens[i], module, auditableOptions, true);
            }

            //NOTE: options is the same as original, except we have inserted an auditToken
            Map<String, Object> initOptions = OverrideHashMap.newInstance(originalOptions , "com.sybase.security.AuditToken", auditTokens[i]);

            // With no caller handler the modules get null; otherwise each gets its own wrapper, so
            // identities can be credited per module.
            proxyHandlers[i] = callbackHandler == null ? null : new ProxyCallbackHandler(callbackHandler);
            // All modules are initialized before any of them logs in, with the same Subject and
            // the same context map.
            module.initialize(subject, proxyHandlers[i], _context, initOptions);
        }

        for(int i = 0; i < loginModules.size(); i++)
        {
            auditOptions.clear();
            auditOptions.put("context.id", contextID);

            AppConfigurationEntry entry = loginEntries.get(i);
            LoginModule module = loginModules.get(i);
            AppConfigurationEntry.LoginModuleControlFlag controlFlag = entry.getControlFlag();

            auditOptions.put("provider.id", auditTokens[i].getID());
            // Stays false when login throws, so that module's audit records DENY.
            boolean loginStatus = false;
            try
            {
                loginStatus = module.login();
                // A false return counts as neither success nor failure, whatever the control flag.
                if (!loginStatus)
                {
                    //Just like being in OPTIONAL
                }
                else
                {
                    atLeastOne = true;

                    // A SUFFICIENT success ends the loop. With [REQUIRED, SUFFICIENT, OPTIONAL]
                    // and index 1 succeeding, stopIndex is 2 and the OPTIONAL module is skipped.
                    // An earlier REQUIRED failure still leaves loginFailed set.
                    if (controlFlag.equals(SUFFICIENT))
                    {
                        //Break now
                        stopIndex = i + 1;
                        break;
                    }
                    else
                    {
                        //just keep on truckin'
                    }
                }
            }
            catch (LoginException e)
            {
                // The failure message goes into this module's audit as failureReason.
                LOG.log(Level.FINE, e.getMessage(), e);
                auditOptions.put("failureReason", e.getMessage());

                SecWarning warn;
                // Modules may throw an exception that is already a SecWarning; any other
                // LoginException is wrapped so it can be reported through the provider services.
                if (e instanceof SecWarning)
                {
                    warn = (SecWarning)e;
                }
                else
                {
                    warn = new SecLoginExceptionWarningImpl(e);
                }

                ProviderServices ps = (ProviderServices)_context.get("CSI.providerServices");
                ps.addWarning(module, warn);

                // A REQUIRED failure dooms the login but lets later modules run; only the first
                // critical exception is kept for the caller.
                if (controlFlag.equals(REQUIRED))
                {
                    loginFailed = true;
                    if (firstCriticalException == null)
                        firstCriticalException = e;

                    //Keep going, the remaining modules still run.
                }
                else if (controlFlag.equals(REQUISITE))
                {
                    // A REQUISITE failure dooms the login and stops at once; later modules are
                    // scrubbed.
                    loginFailed = true;
                    if (firstCriticalException == null)
                        firstCriticalException = e;

                    //Immediate fail!
                    stopIndex = i + 1;
                    break;
                }
                else
                {
                    //Optional then just keep going
                }
            }
            finally
            {
                // Runs whether the module succeeded, returned false or threw, so every attempted
                // module gets one audit record with any names or certificates it asked for.
                if (proxyHandlers[i] != null)
                {
                    Set<Object> ids = proxyHandlers[i].getAuthenticationIdentities();
                    if (!ids.isEmpty())
                    {
                        suppliedAuthIdentities.addAll(ids);
                        auditOptions.put("suppliedCredentials", ids);
                    }
                }

                //Audit the outcome of this module, whether it passed, failed or threw
                auditHelper.audit(auditHelper.getCoreAuditToken(), "subject", null,
                        "authentication.provider",
                        loginStatus ? Decision.PERMIT : Decision.DENY,
                        auditOptions,
                        true);
            }

        }

        //Scrub all the remaining modules, they are assumed failure.
        for(int i = stopIndex; i < loginModules.size(); i++)
            loginModules.set(i, null);

        // No critical failure but no successful module, for example when every module returned
        // false, still fails the login.
        if (!loginFailed && !atLeastOne)
        {
            loginFailed = true;
            firstCriticalException = new LoginException(MESSAGES.format("NO_SUCCESSFUL_LOGINMODULE"));
        }

        // The commit phase runs only when the login phase succeeded, and only over modules below
        // stopIndex.
        if (!loginFailed)
        {
            atLeastOne = false;

            for(int i = 0; i < stopIndex; i++)
            {
                AppConfigurationEntry entry = loginEntries.get(i);
                AppConfigurationEntry.LoginModuleControlFlag controlFlag = entry.getControlFlag();
                LoginModule module = loginModules.get(i);

                try
                {
                    if (module.commit())
                    {
                        atLeastOne = true;
                    }
                }
                catch (LoginException e)
                {
                    // A failed commit is only logged for OPTIONAL and SUFFICIENT modules; REQUIRED
                    // keeps committing the rest, while REQUISITE stops the commit loop.
                    LOG.log(Level.FINE, e.getMessage(), e);

                    //Handled auditing above
                    if (controlFlag.equals(REQUIRED))
                    {
                        if (firstCriticalException == null)
                            firstCriticalException = e;

                        loginFailed = true;
                    }
                    else if (controlFlag.equals(REQUISITE))
                    {
                        loginFailed = true;
                        if (firstCriticalException == null)
                            firstCriticalException = e;

                        break;
                    }
                }
            }
        }

        //Crude impersonation detection, at username level
        boolean impersonationCheckFailed = false;
        String impersonationFailedMessage = null;
        if (!loginFailed)
        {
            // The check is off unless csiCfgOptions enables checkImpersonation.
            boolean checkImpersonation = OptionMapHelper.getBooleanOption(csiCfgOptions, "checkImpersonation", false);
            if (checkImpersonation)
            {
                // The name is asked of the caller's own handler again, not through a wrapper; an
                // I/O or unsupported-callback error leaves it null.
                String username = null;
                if (callbackHandler != null)
                {
                    NameCallback name = new NameCallback("Username");
                    try
                    {
                        callbackHandler.handle(new Callback[]{name});
                        username = name.getName();
                    }
                    catch (IOException e)
                    {
                        //ignore
                    }
                    catch (UnsupportedCallbackException e)
                    {
                        //ignore
                    }
                }

                // With no handler or no name there is nothing to compare, and the check passes.
                if (username != null)
                {
                    boolean usernameMatch = false;

                    // A match needs a principal of one of the name-principal types whose name
                    // equals the username exactly, case included; ID principals do not count.
                    for(Principal prin: subject.getPrincipals())
                    {
                        String principalName = prin.getName();
                        if (principalName == null) {
                            continue;
                        }

                        for(Class<Principal> clz: NAME_PRINCIPALS)
                        {
                            if (clz != null && clz.isInstance(prin))
                            {
                                if (username.equals(principalName))
                                {
                                    usernameMatch = true;
                                    break;
                                }
                            }
                        }

                        if (usernameMatch) {
                            break;
                        }
                    }

                    // A mismatch turns a successful login into a failure. It uses the
                    // impersonation failure code and files the warning with no module attached.
                    if (!usernameMatch)
                    {
                        loginFailed = true;
                        impersonationCheckFailed = true;
                        impersonationFailedMessage = MESSAGES.format("IMPERSONATION_DETECTED", username);
                        LOG.log(Level.WARNING, impersonationFailedMessage);
                        firstCriticalException = new SecLoginExceptionAuthenticationFailureWarningImpl(AuthenticationFailureWarning.FAILURE_CODE_IMPERSONATION_ERROR, impersonationFailedMessage);
                        ProviderServices ps = (ProviderServices)_context.get("CSI.providerServices");
                        ps.addWarning((LoginModule)null, (SecWarning)firstCriticalException);
                    }
                }
            }
        }

        // The finally block makes the overall authentication audit happen both when the login
        // throws and when it succeeds.
        try
        {
            if (loginFailed)
            {
                //Loop abort on all modules.
                for(int i = 0; i < stopIndex; i++)
                {
                    LoginModule module = loginModules.get(i);

                    try
                    {
                        module.abort();
                    }
                    catch (LoginException e)
                    {
                        LOG.log(Level.FINE, e.getMessage(), e);
                    }
                }

                throw firstCriticalException;
            }

            // Name and ID attributes are filled only on success, before the audit below reads the
            // ID.
            populateIdentityAttributes(subject);
        }
        finally
        {
            auditOptions.clear();
            auditOptions.put("context.id", contextID);
            if (!suppliedAuthIdentities.isEmpty()) {
                auditOptions.put("suppliedCredentials", suppliedAuthIdentities);
            }

            //Options are rebuilt here so nothing left over from the per-module audits leaks in
            String subjectID = null;
            // A failed login is audited with no subject ID.
            if (!loginFailed)  {
                subjectID = getID();
            }

            if (impersonationCheckFailed) {
                auditOptions.put("failureReason", impersonationFailedMessage);
            }

            auditHelper.audit(auditHelper.getCoreAuditToken(), "subject", subjectID,
                    "authentication",
                    loginFailed ? Decision.DENY : Decision.PERMIT,
                    auditOptions,
                    true);
        }

        //Ok we succeed, set up rest of ourselves
        _authenticated = true;
        // Attributer self-attribution is deferred until attributes are first read; see
        // internalGetAllAttributes.
        _shouldSelfAttribute = true;
        _whenAuthenticated = new ImmutableDate();
        // The first argument makes the JAAS Subject read-only, so callers of getJAASSubject cannot
        // add principals or credentials.
        _subject = new javax.security.auth.Subject(true,
            subject.getPrincipals(),
            subject.getPublicCredentials(),
            subject.getPrivateCredentials());
    }

    /**
     * Turns principals into identity attributes. Each principal with a non-null name adds CSI.NAME
     * when it is an instance of a name type and CSI.ID when it is an instance of an ID type.
     */
    void populateIdentityAttributes(javax.security.auth.Subject subject)
    {
        for(Principal prin: subject.getPrincipals())
        {
            String principalName = prin.getName();
            if (principalName == null) {
                continue;
            }

            //This shortcut works because we are dealing with Sets of Class instances
            //and not individual objects, so singleton will not come into play.
            for(Class<Principal> clz: NAME_PRINCIPALS)
            {
                // A principal that is an instance of several listed classes adds its name once per
                // class.
                if (clz != null && clz.isInstance(prin))
                {
                    //We exercise precedence of first instance, though more than 
                    //one may be suggested for addAttribute.
                    addAttribute("CSI.NAME", principalName);
                }
            }

            for(Class<Principal> clz: ID_PRINCIPALS)
            {
                if (clz != null && clz.isInstance(prin))
                {
                    //We exercise precedence of first instance, though more than 
                    //one may be suggested for addAttribute.
                    addAttribute("CSI.ID", principalName);
                }
            }
        }
    }

    /**
     * Each proxy wraps this subject and holds its own pending edits and the audit helper used when
     * they are committed.
     */
    SecSubject createProxy(AuditHelper auditHelper)
    {
        return new ProxySubject(auditHelper);
    }

    /**
     * Sends a read-only set of edits to every registration attributer and audits each attempt plus
     * the overall result. On success it copies the edits into this subject. Null or empty edits
     * return without any audit. Success means at least one attributer returned true; failures are
     * collected as causes.
     */
    private void commitModifications(Attributed modified, AuditHelper auditHelper) throws SecException
    {
        LOG.fine("committing subject self modifications");
        verifyNotReadOnly();

        if (modified == null || modified.getAllAttributes().isEmpty()) {
            return;
        }

        boolean existSelfUpdateAttributer = false;
        boolean committed = false;
        SecContextImpl sci = (SecContextImpl)_context.get("CSI.SEC_CONTEXT");

        LinkedList<SecException> caughtExceptions = null;

        //The main audit
        auditHelper.beginRequest();
        try
        {
            Map<String, Object> auditOptions = new TinyMap<String, Object>();
            auditOptions.put("context.id", sci.getID());
            for(Map.Entry<String, String[]> entry: modified.getAllAttributes().entrySet())
            {
                String key = entry.getKey();
                String[] values = entry.getValue();

                // Password values are never written to audit options; the key stays with a null
                // value.
                if (key.equals("CSI.Password"))
                    values = null;

                auditOptions.put(key, values);
            }

            for(Attributer att: sci.getAttributers())
            {
                // AttributerRegistration2 is tested first, so an attributer implementing both
                // interfaces is called through that one.
                if ((att instanceof AttributerRegistration) || (att instanceof AttributerRegistration2))
                {
                    //Default to deny if we can't
                    //even initiate.
                    Decision auditDecision = Decision.DENY;

                    // The decision stays DENY unless modifySubject returns true, including when it
                    // throws.
                    try
                    {
                        //This stays open because we are auditing
                        auditOptions.put("provider.id", att);

                        // Set before the call, so an attributer that throws still counts as
                        // present for the check after the loop.
                        existSelfUpdateAttributer = true;
                        boolean modifySubjectResult;
                        if (att instanceof AttributerRegistration2)
                        {
                            AttributerRegistration2 attReg = (AttributerRegistration2)att;
                            modifySubjectResult = attReg.modifySubject(_context, this, modified);
                        }
                        else
                        {
                            AttributerRegistration attReg = (AttributerRegistration)att;
                            modifySubjectResult = attReg.modifySubject(_context, this, modified);
                        }

                        // Any one attributer returning true marks the change committed; later
                        // attributers are still called.
                        if (modifySubjectResult)
                        {
                            committed = true;
                            auditDecision = Decision.PERMIT;
                        }
                    }
                    catch(SecException e)
                    {
                        // Provider errors are recorded and kept as causes for a COMMIT_FAILED
                        // exception if no attributer commits.
                        WarningManager wm = (WarningManager)_context.get("CSI.warningManager");
                        wm.addWarning(att, e);

                        if (caughtExceptions == null)
                            caughtExceptions = new LinkedList<SecException>();

                        caughtExceptions.add(e);
                    }
                    finally
                    {
                        auditHelper.audit(auditHelper.getCoreAuditToken(), "subject", getID(),
                                "modify.provider",
                                auditDecision,
                                auditOptions,
                                false);
                    }
                }
            }

            //De-couple internal provider.id from common options.
            auditOptions.remove("provider.id");
            // The summary audit omits provider.id and reports PERMIT only when some attributer
            // committed.
            auditHelper.audit(auditHelper.getCoreAuditToken(), "subject", getID(),
                    "modify",
                    committed ? Decision.PERMIT : Decision.DENY,
                    auditOptions,
                    true);
        }
        catch (SecException e)
        {
            // Reached when an audit call throws, since provider errors are caught inside the loop;
            // provider errors collected so far go with the audit error as causes.
            String msg = MESSAGES.format("COMMIT_AUDIT_FAILED");
            LOG.log(Level.SEVERE, msg, e);

            if (caughtExceptions == null)
                caughtExceptions = new LinkedList<SecException>();

            caughtExceptions.add(e);

            throw new SecException(msg, caughtExceptions);
        }
        finally
        {
            // Pairs with beginRequest above, so the audit request is closed on every path.
            auditHelper.endRequest();
        }

        // With no registration attributer configured, the edits cannot be applied at all.
        if (!existSelfUpdateAttributer)
        {
            throw new SecException(MESSAGES.format("NO_SELF_UPDATE_ATTRIBUTER"));
        }

        if (!committed)
        {
            throw new SecException(MESSAGES.format("COMMIT_FAILED"), caughtExceptions);
        }

        //without the exception caught, the committed values replace the old ones; no password is kept
        internalGetAllAttributes().putAll(modified.getAllAttributes());
        // Removing the password after the merge means a committed password never stays in the
        // subject's attributes.
        internalGetAllAttributes().remove("CSI.Password");
    }

    /**
     * Plain attribute holder used as the snapshot of a proxy's pending edits.
     */
    private static class BasicAttributed extends AbstractAttributed
    {
        public BasicAttributed()
        {
            super(true);
        }
    }

    /**
     * Copy-on-write view of the outer subject: edits go into the proxy's own attribute map, reads
     * overlay them on the outer attributes, and commitModifications pushes them to the outer
     * subject.
     */
    private class ProxySubject extends AbstractAttributed implements SecSubject
    {
        final AuditHelper _auditHelper;

        public ProxySubject(AuditHelper auditHelper)
        {
            super(true);
            _auditHelper = auditHelper;
        }

        /**
         * Returns a new map with every array cloned, so callers cannot change either the outer or
         * the pending attributes.
         */
        public Map<String, String[]> getAllAttributes()
        {
            Map<String, String[]> retval = new HashMap<String, String[]>();

            for(Map.Entry<String, String[]> entry: internalGetCombinedAllAttributes().entrySet())
                retval.put(entry.getKey(), entry.getValue().clone());

            return retval;
        }

        public String[] getAttributes(String name)
        {
            if (name == null) {
                throw new IllegalArgumentException();
            }

            //null is returned when the attribute is absent
            String[] retval = internalGetCombinedAllAttributes().get(name);
            if (retval != null) {
                retval = retval.clone();
            }
            
            return retval;
        }

        public String getAttribute(String name)
        {
            if (name == null) {
                throw new IllegalArgumentException();
            }

            //null is returned when the attribute is absent
            String retval = null;

            String[] values = internalGetCombinedAllAttributes().get(name);
            if (values != null) {
                // Only the first value of a multi-valued attribute is returned.
                retval = values[0];
            }
            
            return retval;
        }

        public void commitModifications() throws SecException
        {
            // The snapshot is made read-only before providers see it, so they cannot change the
            // edits they are asked to apply.
            Attributed modified = new BasicAttributed();
            modified.merge(internalGetAllAttributes());
            modified.setReadOnly();

            // If the outer commit throws, the clear below is skipped and the edits stay pending
            // for another try.
            SecSubjectImpl.this.commitModifications(modified, _auditHelper);

            //Clear the pending modifications once they are committed
            internalGetAllAttributes().clear();
        }

        public String getName()
        {
            return getAttribute("CSI.NAME");
        }

        public String getID()
        {
            return getAttribute("CSI.ID");
        }

        public String getDescription()
        {
            return getAttribute("CSI.DESCRIPTION");
        }

        public boolean isAuthenticated()
        {
            return SecSubjectImpl.this.isAuthenticated();
        }

        public Date whenAuthenticated()
        {
            return SecSubjectImpl.this.whenAuthenticated();
        }

        public Map<String, String[]> getAttributesForResource(SecResource res)
        {
            return SecSubjectImpl.this.getAttributesForResource(res);
        }

        public Named[] listAttributesForResource(SecResource res)
        {
            return SecSubjectImpl.this.listAttributesForResource(res);
        }

        public javax.security.auth.Subject getJAASSubject()
        {
            return SecSubjectImpl.this.getJAASSubject();
        }

        /**
         * Overlay of pending edits on the outer attributes, with pending keys winning. With no
         * edits the outer map itself is returned; callers above clone the arrays they give out.
         */
        private Map<String, String[]> internalGetCombinedAllAttributes()
        {
            Map<String, String[]> ownAttrs = super.internalGetAllAttributes();
            Map<String, String[]> retval;

            if (ownAttrs.size() > 0)
            {
                //Only if we have 'modified' data do we have an COW (all 'fat' attributes)
                retval = new HashMap<String, String[]>();
                // Reading the outer attributes here can trigger its one-time attributer pass.
                retval.putAll(SecSubjectImpl.this.internalGetAllAttributes());
                retval.putAll(ownAttrs);
            }
            else
            {
                retval = SecSubjectImpl.this.internalGetAllAttributes();
            }

            return retval;
        }
    }

    /**
     * Gives the name of a standard control flag for audit options; any other flag raises
     * IllegalStateException.
     */
    private static String getControlFlagString(AppConfigurationEntry.LoginModuleControlFlag controlFlag)
    {
        if(controlFlag.equals(REQUIRED)) {
            return "REQUIRED";
        }

        if(controlFlag.equals(REQUISITE)) {
            return "REQUISITE";
        }

        if(controlFlag.equals(OPTIONAL)) {
            return "OPTIONAL";
        }

        if(controlFlag.equals(SUFFICIENT)) {
            return "SUFFICIENT";
        }
        throw new IllegalStateException();
    }

    /**
     * Callback handler wrapper that records which identities a module asked for, such as names and
     * certificate subjects, so login can audit them.
     */
    private class ProxyCallbackHandler implements CallbackHandler
    {
        private CallbackHandler _rootHandler;
        private Set<Object> _authenticationIDs = new TinySet<Object>(1);
        
        ProxyCallbackHandler(CallbackHandler rootHandler)
        {
            // A null handler is rejected; login passes null to the module instead of creating a
            // wrapper.
            if (rootHandler == null)
            {
                throw new IllegalStateException();
            }

            _rootHandler = rootHandler;
        }

        public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
        {
            // The real handler runs first, so the callbacks already hold the caller's answers when
            // they are read below.
            _rootHandler.handle(callbacks);

            for(int i = 0; i < callbacks.length; i++)
            {
                // Only non-null names are recorded; the set drops repeats of the same value.
                if (callbacks[i] instanceof NameCallback)
                {
                    NameCallback cb = (NameCallback)callbacks[i];
                    String value = cb.getName();
                    if (value != null) {
                        _authenticationIDs.add(value);
                    }
                }
                else if (callbacks[i] instanceof CertificateCallback)
                {
                    CertificateCallback cb = (CertificateCallback)callbacks[i];
                    Certificate[] certs = cb.getCertificateChain();

                    // Only the first certificate of a non-empty chain is recorded. An X509
                    // certificate adds its subject DN as a Principal object and any other type
                    // adds its string form, so the set mixes object types.
                    if (certs != null && certs.length > 0)
                    {
                        if (certs[0] instanceof X509Certificate)
                        {
                            _authenticationIDs.add(((X509Certificate)certs[0]).getSubjectDN());
                        }
                        else
                        {
                            _authenticationIDs.add(certs[0].toString());
                        }
                    }
                }
            }
        }

        /**
         * Returns the live set, which keeps growing if the module makes more callbacks.
         */
        Set<Object> getAuthenticationIdentities()
        {
            return _authenticationIDs;
        }
    }
}
