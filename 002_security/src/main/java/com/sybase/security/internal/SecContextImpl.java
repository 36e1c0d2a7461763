package com.sybase.security.internal;

import com.sybase.security.Decision;
import com.sybase.security.Named;
import com.sybase.security.Operation;
import com.sybase.security.SecAdminContext;
import com.sybase.security.SecConfiguration3;
import com.sybase.security.SecContext;
import com.sybase.security.SecEnvironment;
import com.sybase.security.SecException;
import com.sybase.security.SecProfile;
import com.sybase.security.SecResource;
import com.sybase.security.SecSubject;
import com.sybase.security.SecWarning;
import com.sybase.security.authorization.AuthorizationChecker;
import com.sybase.security.authorization.AuthorizationCheckerFactory;
import com.sybase.security.authorization.AuthzRequest;
import com.sybase.security.authorization.AuthzResponse;
import com.sybase.security.authorization.AuthzResponseImpl;
import com.sybase.security.core.LogicalRole;
import com.sybase.security.core.PhysicalRole;
import com.sybase.security.core.RoleMapperAdmin;
import com.sybase.security.core.RolePackage;
import com.sybase.security.provider.Attributer;
import com.sybase.security.provider.AttributerRegistration;
import com.sybase.security.provider.AttributerRegistration2;
import com.sybase.security.provider.AuditToken;
import com.sybase.security.provider.Authorizer;
import com.sybase.security.provider.BasicNamed;
import com.sybase.security.provider.CertificateValidation;
import com.sybase.security.provider.DigitalSignature;
import com.sybase.security.provider.Profiler;
import com.sybase.security.provider.ProviderConst;
import com.sybase.security.provider.ProviderServices;
import com.sybase.security.provider.RoleMapper;
import com.sybase.security.provider.SecContextProvider;
import com.sybase.security.provider.SecProvider;
import com.sybase.security.provider.SecProviderCapabilities;
import com.sybase.security.provider.SecProviderPersistence;
import com.sybase.security.provider.SecureDataServices;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.AlgorithmParameters;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * Concrete implementation of com.sybase.security.SecContext
 */
//
// Warning: this class is NOT thread safe
//
public final class SecContextImpl implements SecContext, Serializable {
  private static final boolean _logWarnings;

  private static final Level _warningsLogLevel;

  private static ResourceTracker _tracker;

  private static final AuthorizationCheckerFactory _acf = new AuthorizationCheckerFactory();

  static {
    // CHECKSTYLE:OFF
    final String logWarnings = SystemPropsTools.safeGetProperty("com.sybase.security.LogWarnings",
                                                                "true");
    // Any value other than "true", ignoring case, turns off warning logging.
    _logWarnings = new Boolean(logWarnings);

    Map<String, Level> logLevelMap = new HashMap<String, Level>();
    logLevelMap.put("finest", Level.FINEST);
    logLevelMap.put("fine", Level.FINE);
    logLevelMap.put("debug", Level.FINE);
    logLevelMap.put("finer", Level.FINER);
    logLevelMap.put("info", Level.INFO);
    logLevelMap.put("warn", Level.WARNING);
    logLevelMap.put("severe", Level.SEVERE);
    logLevelMap.put("error", Level.SEVERE);
    logLevelMap.put("off", Level.OFF);
    logLevelMap.put("config", Level.CONFIG);
    String logLevel = SystemPropsTools
      .safeGetProperty("com.sybase.security.LogWarningsAtLevel", "fine");
    // The level name is matched ignoring case, and an unknown name falls back to "fine". For
    // example, "WARN" maps to WARNING, and "verbose" maps to FINE.
    if (!logLevelMap.containsKey(logLevel.toLowerCase())) {
      logLevel = "fine";
    }
    _warningsLogLevel = logLevelMap.get(logLevel.toLowerCase());

    // Setup resource tracker
    final boolean tracking = SystemPropsTools.safeGetProperty("com.sybase.security.SecContextTracking") != null;

    if (tracking) {
      final boolean doShutdownHook = SystemPropsTools.safeGetProperty("com.sybase.security.SecContextTrackingShutdownHook") != null;

      // Track created instances of this class until they are destroyed.
      _tracker = new ResourceTracker(SecContextImpl.class.getName(), doShutdownHook); 

    } else {
      _tracker = null;
    }
    // CHECKSTYLE:ON
  }

  private static final Logger LOG = Logger.getLogger(SecContextImpl.class.getName());

  private static final Messages MESSAGES = Messages.getInstance(SecContextImpl.class);

  /*
   * The configuration for this SecContext. Set in lateInit().
   */
  protected transient ConfigurationManager.Configuration _config;

  /*
   * The LoginModule objects created from the configured login module entries.
   */
  private transient List<LoginModule> _loginModules;

  /*
   * The global configuration store, set in lateInit().
   */
  protected transient SecConfiguration3 _store;

  /**
   * Selector map (set in lateInit()).
   */
  protected transient Map<String, Object> _selectors;

  /**
   * The CallbackHandler used for interactive authentication (set in ctor).
   */
  private transient CallbackHandler _callbackHandler;

  /**
   * The per-context map to be passed to the providers.
   */
  private transient TinyMap<String, Object> _context = new TinyMap<String, Object>();

  private transient LinkedList<SecWarning> _trueWarningList;

  private transient WarningList _clientWarningList;

  private transient ProviderServices _providerServices;

  private transient LoginException _savedLoginException;

  private boolean _destroyed = false;

  private String _id;
  
  private String _configHash;

  private int _maxWarnings;

  /**
   * Constructs a new SecContext with the provided CallbackHandler and configuration
   * settings.
   * 
   * @param ch
   *          the CallbackHandler to be passed to the LoginModules.
   * @param maxWarnings
   *          the initial warning threshold.
   */
  public SecContextImpl(CallbackHandler ch, int maxWarnings,
                        Map<String, Object> factoryLevelSharedState) {
    _maxWarnings = maxWarnings;
    _callbackHandler = ch;
    // The context map carries this object and its services to every provider. writeObject removes
    // these same keys, and readObject puts them back.
    _context.put("CSI.SEC_CONTEXT", this);
    _providerServices = new ProviderServicesImpl();
    _context.put("CSI.warningManager", _providerServices);
    _context.put("CSI.providerServices", _providerServices);
    _context.put("CSI.FACTORY_LEVEL_SHARED_STATE", factoryLevelSharedState);

    //Track the creation of instances of this class.
    if (_tracker != null) {
      _tracker.createResource();
    }
  }

  public String getConfigHash() {
    return _configHash;
  }

  /**
   * Binds the configuration and runs initContext on every provider in order. When completeInit is
   * false, persistence-capable login modules are initialized and then all persistence providers
   * reactivate the context, which is what a deserialized context needs.
   */
  public void lateInit(ConfigurationManager.PublicConfiguration config, String configHash, boolean completeInit,
                       SecConfiguration3 store, Map<String, Object> selectors,
                       Map<String, Object> factoryLevelSharedState) throws SecException {
    _store = store;
    _selectors = selectors;
    _config = (ConfigurationManager.Configuration) config;
    _configHash = configHash;
    _context.put("CSI.FACTORY_LEVEL_SHARED_STATE", factoryLevelSharedState);

    for (SecContextProvider scp : _config._allProviders) {
      scp.initContext(_context);
    }

    if (!completeInit) {
      int count = safeEnsureLoginModulesInit(SecProviderPersistence.class);

      // The login module list is wrapped only when at least one module was initialized. Modules
      // that are not persistence providers are dropped from the list here.
      if (count > 0) {
        providerActivateContext(_context, new ReadonlyFilteringList<LoginModule>(_loginModules));
      }

      providerActivateContext(_context, _config._allProviders);
    }
  }

  /**
   * Deauthenticates the subject (if authentication has not already been attempted, this method will not try
   * to force it).
   * 
   * Sets so that the context will throw an IllegalStateException for any future operations.
   */
  public void destroy() {
    // The id is read before the context is marked destroyed, so the logout audit can still carry
    // it.
    String contextid = getID();
    _destroyed = true;

    if (_tracker != null) {
      _tracker.destroyResource();
    }

    // call destroyContext on all configured providers
    for (SecContextProvider scp : _config._allProviders) {
      try {
        scp.destroyContext(_context);
      } catch (SecException e) {
        logWarnSecException(e, scp);
      }
    }

    SecSubjectImpl ss = (SecSubjectImpl) _context.get("CSI.CURRENT_SUBJECT");

    // A logout audit is written only when the subject is authenticated. Logout itself runs for any
    // subject that was created. _destroyed is already set, so calls after this point fail.
    if (ss != null) {
      if (ss.isAuthenticated()) {
        beginAuditRequest();

        try {
          final TinyMap<String, Object> auditAttributes = new TinyMap<String, Object>();
          auditAttributes.put("context.id", contextid);
          internalAudit("subject", ss.getID(), "logout",
                        Decision.NOTAPPLICABLE, auditAttributes);
        } catch (SecException e) {
          LOG.warning(MESSAGES.format("DESTROY_AUDIT_FAILED"));
        } finally {
          endAuditRequest();
        }
      }

      ss.logout(_loginModules);
    }

    _context.remove("CSI.CURRENT_SUBJECT");
  }

  /**
   * Checks if the authenticated subject is allowed to perform an action on a resource. If
   * authentication has not already been performed, the subject is unauthenticated.
   * 
   * @param action
   *          the action name.
   * @param resource
   *          the resource to be accessed.
   * @return true if the access is allowed, false otherwise.
   */
  public boolean checkAccess(String action, SecResource resource) {
    return checkAccess(action, resource, (SecEnvironment) null);
  }

  /**
   * Checks if the authenticated subject is allowed to perform an action on a resource with
   * respect to the given environment. This is the same as the {@link #checkAccess(String, SecResource) } but does the check in a given environment. If authentication has not 
   * already been performed, the subject is unauthenticated.
   * 
   * @param action
   *          the action name.
   * @param resource
   *          the resource to be accessed.
   * @param env
   *          a SecEnvironment object describing certain environment conditions.
   * @return true if the access is allowed, false otherwise.
   */
  public boolean checkAccess(String action, SecResource resource, SecEnvironment env) {
    return checkAccess(action, resource, null, env);
  }

  /**
   * Checks if the given subject is allowed to perform an action on a resource
   * with respect to the given environment.
   * 
   * <p>
   * This is the same as the {@link #checkAccess(String, SecResource, SecEnvironment) }
   * but does the check for the given subject.
   * </p>
   * 
   * <p>
   * If authentication has not already been performed, the subject is
   * unauthenticated.
   * </p>
   * 
   * @param action
   *          the action name.
   * @param resource
   *          the resource to be accessed.
   * @param subject
   *          the subject to be checked.
   * @param env
   *          a SecEnvironment object describing certain environment conditions.
   * @return true if the access is allowed, false otherwise.
   */
  public boolean checkAccess(String action, SecResource resource, SecSubject subject,
                             SecEnvironment env) {
    if (action == null || resource == null) {
      throw new IllegalArgumentException();
    }

    boolean decision = false;
    // Audit requests do not nest: beginRequest throws IllegalStateException when a request is
    // already open. Only the caller that opened the request closes it in the finally block.
    boolean startedAudit = true; // false if a request is already in progress

    try {
      beginAuditRequest();
    } catch (IllegalStateException ise) {
      startedAudit = false;
    }

    try {
      final TinyMap<String, Object> auditAttributes = new TinyMap<String, Object>();
      auditAttributes.put("action", action);
      auditAttributes.put("resource", resource.getID());
      auditAttributes.put("context.id", getID());

      if (subject == null) {
        subject = ensureAuthenticationAttempted();
      } else {
        auditAttributes.put("alternateSubject", subject);
      }

      // Authorizers are polled in order. A veto (0) ends the loop at once with DENY, while a later
      // accept (1) can override an earlier accept or abstain. Each poll is audited with the
      // provider id, even if it threw.
      for (Authorizer auth : _config._authorizers) {
        Decision auditDecision = Decision.ABSTAIN;

        try {
          // 0 = veto, 1 = accept, 2 = abstain
          int vote = auth.checkAccess(_context, action, resource, subject, env);

          if (vote == ProviderConst.VOTE_NO) {
            auditDecision = Decision.DENY;
            decision = false;

            break;
          } else if (vote == ProviderConst.VOTE_YES) {
            auditDecision = Decision.PERMIT;
            decision = true;
          } else if (vote != ProviderConst.VOTE_ABSTAIN) {
            String msg = MESSAGES.format("INVALID_AUTHORIZER_CHECKACCESS_RETVAL", auth.getClass()
              .getName());
            LOG.warning(msg);
          }
        } catch (SecException e) {
          _providerServices.addWarning(auth, e);
        } finally {
          auditAttributes.put("provider.id", auth);
          // The audit records getSubject(), the context's own subject, even when an alternate
          // subject was checked. The alternate one is only logged as the alternateSubject
          // attribute.
          internalAudit("subject", getSubject().getID(),
                        "authorization.resource.provider", auditDecision,
                        auditAttributes);
        }
      }

      auditAttributes.remove("provider.id");
      internalAudit("subject", getSubject().getID(),
                    "authorization.resource",
                    decision ? Decision.PERMIT : Decision.DENY, auditAttributes);

      return decision;
    } catch (SecException e) {
      //CHECKSTYLE:OFF
      LOG.severe(MESSAGES.format("CHECK_ACCESS_AUDIT_FAILED"));
      //CHECKSTYLE:ON
      return false;
    } finally {
      if (startedAudit) {
        endAuditRequest();
      }
    }
  }

  /**
   * Checks if the authenticated subject belongs to the given role in the global scope. If
   * authentication has not already been performed, the subject is unauthenticated.
   * <p>
   * The role must either be one returned from the {@link #listRoles } method, or one defined in the
   * Role Mapper.
   * 
   * @param roleName
   *          the role name.
   * @return true if the subject belongs to the role, false otherwise.
   */
  public boolean checkRole(String roleName) {
    return checkRole(roleName, null);
  }

  /**
   * Checks if the given subject belongs to the given role in the global scope. If authentication
   * has not already been performed, the subject is unauthenticated.
   * <p>
   * The role must either be one returned from the {@link #listRoles } method, or one defined in the
   * Role Mapper.
   * 
   * @param roleName
   *          the role name.
   * @param subject
   *          the subject to be checked.
   * @return true if the subject belongs to the role, false otherwise.
   */
  public boolean checkRole(String roleName, SecSubject subject) {
    return checkRole(roleName, subject, "");
  }

  /**
   * Checks if the given subject belongs to the given role in the specified scope.
   * <p>
   * The subject parameter can be null, in which case the authenticated subject is used instead. If
   * authentication has not already been performed, the default subject is unauthenticated.
   * <p>
   * The role must either be one returned from the {@link #listRoles } method, or one defined in the
   * Role Mapper.
   * 
   * @param roleName
   *          the role name.
   * @param subject
   *          the subject to be checked, or null to check the authenticated subject.
   * @param scope
   *          the scope in which the role should be checked.
   * @return true if the subject belongs to the role, false otherwise.
   */
  public boolean checkRole(String roleName, SecSubject subject, String scope) {
    if (roleName == null) {
      throw new IllegalArgumentException();
    }

    boolean alreadyInRequest = false;

    try {
      beginAuditRequest();
    } catch (IllegalStateException e) {
      alreadyInRequest = true;
    }

    final TinyMap<String, Object> auditAttributes = new TinyMap<String, Object>();
    boolean decision = false;
    Decision auditDecision = Decision.ABSTAIN;
    Authorizer auth = null;

    try {
      auditAttributes.put("roleName", roleName);
      auditAttributes.put("roleScope", scope);
      auditAttributes.put("context.id", getID());

      if (subject == null) {
        subject = ensureAuthenticationAttempted();
      } else {
        auditAttributes.put("alternateSubject", subject);
      }

      final ArrayList<String> mappedRoles = new ArrayList<String>();

      // Without role mappers the name is checked as given. With mappers, only the mapped physical
      // roles are checked; the logical name itself is not. A mapper returning an empty list makes
      // the check fail.
      if (_config._roleMappers.size() > 0) {
        for (RoleMapper rm : _config._roleMappers) {
          mappedRoles.addAll(rm.getMapping(scope, roleName));
        }
      } else {
        mappedRoles.add(roleName);
      }

      for (String role : mappedRoles) {
        // Within one mapped role, a veto stops the remaining authorizers for that role only, and
        // the next mapped role is still tried. The first role that ends with PERMIT wins.
        for (Authorizer authorizer : _config._authorizers) {
          auth = authorizer;

          // 0 = veto, 1 = accept, 2 = abstain
          int vote = auth.checkRole(_context, role, subject);

          if (vote == ProviderConst.VOTE_NO) {
            auditDecision = Decision.DENY;
            decision = false;

            break;
          } else if (vote == ProviderConst.VOTE_YES) {
            auditDecision = Decision.PERMIT;
            decision = true;
          } else if (vote == ProviderConst.VOTE_ABSTAIN) {
            continue;
          } else {
            String msg = MESSAGES.format("INVALID_AUTHORIZER_CHECKROLE_RETVAL", auth.getClass()
              .getName());
            LOG.warning(msg);
          }
        }

        if (decision) {
          break;
        }
      }

      return decision;
    } catch (SecException e) {
      _providerServices.addWarning(auth, e);
      return decision;
    } finally {
      // The per-provider audit entry is written once, for the last authorizer polled, not once per
      // authorizer.
      try {
        auditAttributes.put("provider.id", auth);
        internalAudit("subject", getSubject().getID(),
                      "authorization.role.provider", auditDecision,
                      auditAttributes);

        auditAttributes.remove("provider.id");

        internalAudit("subject", getSubject().getID(),
                      "authorization.role",
                      decision ? Decision.PERMIT : Decision.DENY, auditAttributes);
      } catch (SecException se) {
        LOG.log(Level.SEVERE, MESSAGES.format("CHECK_ROLE_AUDIT_FAILED"), se);
        // This return in the finally block overrides the normal result, and any exception in
        // flight, when auditing fails; the request is closed first.
        if (!alreadyInRequest) {
          endAuditRequest();
        }
        return false;
      }

      if (!alreadyInRequest) {
        endAuditRequest();
      }
    }
  }

  /**
   * Creates a new instance of SecEnvironment.
   *
   * @return An instance of SecEnvironment.
   */
  public SecEnvironment getEnvironment() {
    return new SecEnvironmentImpl();
  }

  /**
   * Perform authentication using the context's internal callback handler.
   */
  public void login() throws LoginException {
    ensureNotDestroyed();

    // The current subject is present after any attempt, implicit or explicit. A second login is
    // never run on the same context.
    if (_context.containsKey("CSI.CURRENT_SUBJECT")) {
      /*
       * Authentication was already attempted. If it failed, the saved exception is thrown
       * (once); otherwise the context is already authenticated.
       */
      if (null != _savedLoginException) {
        // The saved failure is cleared before it is thrown, so a second call gets
        // ALREADY_AUTHENTICATED instead of the same exception again.
        final LoginException toThrow = _savedLoginException;
        _savedLoginException = null;

        throw toThrow;
      }

      throw new LoginException(MESSAGES.format("ALREADY_AUTHENTICATED"));
    }

    final SecSubjectImpl ss = new SecSubjectImpl(_context);
    internalLogin(ss, true);
  }

  /**
   * Returns a wrapper object exposing attributes on the current (effective) user.
   * <p>
   * If authentication has not been performed already, it will be attempted first.
   * <p>
   * When there is no authenticated subject, an unauthenticated subject will be returned.
   * 
   * @return an object describing the current subject.
   */
  public SecSubject getSubject() {
    return ensureAuthenticationAttempted().createProxy(getAuditHelper());
  }

  /**
   * Returns a SecSubject corresponding to a potential user login name (without performing
   * authentication). This can be used to look up other users (e.g., to suggest possible delegation
   * targets).
   * 
   * <p>
   * If none of the attributers was able to assert a subject with the given id, a SecException will
   * be thrown.
   * <p>
   * If authentication has not been performed already, it will be attempted first.
   * 
   * @param userid
   *          the login name for the user.
   * @return an object describing the requested subject.
   */
  public SecSubject getSubject(String userid) throws SecException {
    if (userid == null) {
      throw new IllegalArgumentException();
    }

    ensureAuthenticationAttempted();

    final SecSubjectImpl subject = new SecSubjectImpl(_context);
    boolean atLeastOneAttributed = false;
    LinkedList<SecException> caughtExceptions = null;

    // The subject is found if any attributer returns true. Failures are collected and attached to
    // the NOSUBJECT error.
    for (Attributer attr : _config._attributers) {
      try {
        if (attr.attributeSubject(_context, subject, userid)) {
          atLeastOneAttributed = true;
        }
      } catch (SecException e) {
        if (caughtExceptions == null) {
          caughtExceptions = new LinkedList<SecException>();
        }

        caughtExceptions.add(e);
        _providerServices.addWarning(attr, e);
      }
    }

    if (!atLeastOneAttributed) {
      throw new SecException(MESSAGES.format("NOSUBJECT", userid), caughtExceptions);
    }

    // Copy the identity attributes from the JAAS subject
    subject.populateIdentityAttributes(subject.getJAASSubject()); 

    // Sets CSI.ID to the requested userid only when no attributer or JAAS identity supplied one.
    if (subject.getAttribute("CSI.ID") == null) {
      subject.setAttribute("CSI.ID", userid);
    }

    subject.setReadOnly();
    return subject;
  }

  /**
   * Returns a SecResource corresponding to a unique (but logical) resource name. The resource does
   * not necessarily already exist at the time where the method is called. This can be used to get
   * information about other resources (e.g., to derive resources that should be accessed).
   * <p>
   * If none of the attributers was able to assert a resource with the given id, a SecException will
   * be thrown.
   * <p>
   * If authentication has not been performed already, it will be attempted first.
   * 
   * @param resourceid
   *          the current context's unique identifier for the resource.
   * @return the requested resource object.
   */
  public SecResource getResource(String resourceid) throws SecException {
    if (resourceid == null) {
      throw new IllegalArgumentException();
    }

    ensureAuthenticationAttempted();

    final SecResourceImpl resource = new SecResourceImpl();
    LinkedList<SecException> caughtExceptions = null;
    boolean atLeastOneAttributed = false;

    for (Attributer attr : _config._attributers) {
      try {
        if (attr.attributeResource(_context, resource, resourceid)) {
          atLeastOneAttributed = true;
        }
      } catch (SecException e) {
        if (caughtExceptions == null) {
          caughtExceptions = new LinkedList<SecException>();
        }

        caughtExceptions.add(e);
        _providerServices.addWarning(attr, e);
      }
    }

    if (!atLeastOneAttributed) {
      throw new SecException(MESSAGES.format("NORESOURCE", resourceid), caughtExceptions);
    }

    if (resource.getAttribute("CSI.ID") == null) {
      resource.setAttribute("CSI.ID", resourceid);
    }

    resource.setReadOnly();
    return resource;
  }

  /**
   * Returns a list of all currently defined resources accessible through the context. This list
   * spans all supported resource types (see {@link #listResourceTypes() }.
   * <p>
   * If authentication has not been performed already, it will be attempted first.
   * 
   * @return an array of Named objects, acting as proxies for the list of names
   *         and descriptions.
   */
  public Named[] listResources() {
    return listResources(null);
  }

  /**
   * Returns a list of all currently defined roles accessible through the context.
   * <p>
   * If authentication has not been performed already, it will be attempted first.
   * 
   * @return an array of Named objects, acting as proxies for the list of names
   *         and descriptions.
   */
  public Named[] listRoles() {
    ensureAuthenticationAttempted();
    // Roles from different attributers and from the role mapper are combined and de-duplicated by
    // the BasicNamed comparator, so the result comes back sorted.
    final TreeSet<Named> roles = new TreeSet<Named>(new BasicNamed.Comparator());

    for (Attributer attr : _config._attributers) {
      try {
        List<Named> more = attr.listRoles(_context);

        if (more != null) {
          roles.addAll(more);
        }
      } catch (SecException e) {
        _providerServices.addWarning(attr, e);
      }
    }

    // Mapper roles add only physical role names, and each name is used as its own description.
    final SecAdminContext adminCtx = new SecAdminContextImpl(this);
    final RoleMapperAdmin rma = adminCtx.getRoleMapperAdmin();

    if (rma != null) {
      for (RolePackage pkg : rma.getMappings()) {
        for (LogicalRole lrole : pkg) {
          for (PhysicalRole prole : lrole) {
            roles.add(new BasicNamed(prole.getName(), prole.getName(), null));
          }
        }
      }
    }

    return roles.toArray(new Named[] {});
  }

  /**
   * Returns a list of all currently supported actions for the given resource.
   * <p>
   * If authentication has not been performed already, it will be attempted first.
   * 
   * @param resource
   *          describe the list of supported actions for this resource.
   * @return an array of Named objects, acting as proxies for the list of names
   *         and descriptions.
   */
  public Named[] listActions(SecResource resource) {
    if (resource == null) {
      throw new IllegalArgumentException();
    }

    ensureAuthenticationAttempted();
    final ArrayList<Named> actions = new ArrayList<Named>();

    // Unlike listRoles, the results are simply appended, so duplicates across attributers are
    // kept.
    for (Attributer attr : _config._attributers) {
      try {
        List<Named> more = attr.listActions(_context, resource);

        if (more != null) {
          actions.addAll(more);
        }
      } catch (SecException e) {
        _providerServices.addWarning(attr, e);
      }
    }

    return actions.toArray(new Named[] {});
  }

  /**
   * Returns a list of all supported environment attributes.
   * <p>
   * If authentication has not been performed already, it will be attempted first.
   * 
   * @return an array of Named objects, acting as proxies for the list of names
   *         and descriptions.
   */
  public Named[] listEnvironmentAttributes() {
    ensureAuthenticationAttempted();
    final ArrayList<Named> env = new ArrayList<Named>();

    for (Attributer attr : _config._attributers) {
      try {
        List<Named> more = attr.listEnvironmentAttributes(_context);

        if (more != null) {
          env.addAll(more);
        }
      } catch (SecException e) {
        _providerServices.addWarning(attr, e);
      }
    }

    return env.toArray(new Named[] {});
  }

  /**
   * Returns a list of all resources of a given type. The resource type must be null or
   * one of the types returned by {@link #listResourceTypes() }.
   * <p>
   * If authentication has not been performed already, it will be attempted first.
   * 
   * @param resourcetype
   *          restrict the list of returned names to resources of this type.
   * @return an array of Named objects, acting as proxies for the list of names
   *         and descriptions.
   */
  public Named[] listResources(String resourcetype) {
    ensureAuthenticationAttempted();
    final ArrayList<Named> resources = new ArrayList<Named>();

    for (Attributer attr : _config._attributers) {
      try {
        List<Named> more = attr.listResources(_context, resourcetype);

        if (more != null) {
          resources.addAll(more);
        }
      } catch (SecException e) {
        _providerServices.addWarning(attr, e);
      }
    }

    return resources.toArray(new Named[] {});
  }

  /**
   * Returns a list of supported resource types.
   * <p>
   * If authentication has not been performed already, it will be attempted first.
   * 
   * @return an array of Named objects, acting as proxies for the list of names
   *         and descriptions of the supported resource types.
   */
  public Named[] listResourceTypes() {
    ensureAuthenticationAttempted();
    final ArrayList<Named> resources = new ArrayList<Named>();

    for (Attributer attr : _config._attributers) {
      try {
        List<Named> more = attr.listResourceTypes(_context);

        if (more != null) {
          resources.addAll(more);
        }
      } catch (SecException e) {
        _providerServices.addWarning(attr, e);
      }
    }

    return resources.toArray(new Named[] {});
  }

  /**
   * Returns a list of defined profiles.
   * <p>
   * If authentication has not been performed already, it will be attempted first.
   * 
   * @return an array of Named objects, acting as proxies for for the list of
   *         names and descriptions.
   */
  public Named[] listProfiles() {
    ensureAuthenticationAttempted();
    final ArrayList<Named> profiles = new ArrayList<Named>();

    for (Profiler profiler : _config._profilers) {
      try {
        List<Named> more = profiler.listProfiles(_context);

        if (more != null) {
          profiles.addAll(more);
        }
      } catch (SecException e) {
        _providerServices.addWarning(profiler, e);
      }
    }

    return profiles.toArray(new Named[] {});
  }

  /**
   * Returns the security profile with the given name.
   * <p>
   * If authentication has not been performed already, it will be attempted first.
   * <p>
   * If the profile requires roles, the subject must belong to at least one of them.
   * 
   * @param name
   *          identifies a profile held by the underlying security system.
   * @return an object that describes the requested profile
   */
  public SecProfile getProfile(String name) throws SecException {
    return auditGetProfile(name, true, "access");
  }

  /**
   * Returns a cipher obtained from the configured SecureDataServices providers for the
   * given profile name and operation.
   * <p>
   * If authentication has not been performed already, it will be attempted first.
   * <p>
   * The operation must be either "ENCRYPT" or "DECRYPT".
   *
   * @param profileName
   *          the name of the profile to be used for creating the Cipher.
   * @param operation
   *          the operation for which the cipher is to be set up. Must be either the string "ENCRYPT" or "DECRYPT".
   * @return a Cipher object.
   *         <p>
   * @throws IllegalArgumentException
   *           if the operation argument is any other value than the strings "ENCRYPT" or "DECRYPT".
   */
  public Cipher getCipher(String profileName, String operation) throws SecException {
    return getCipher(profileName, Operation.valueOf(operation), null);
  }

  /**
   * Same as {@link #getCipher(String, String) }.
   * 
   * @param profileName
   *          the name of the profile to be used for creating the Cipher.
   * @param operation
   *          the operation for which the cipher is to be set up. Must be either ENCRYPT or DECRYPT.
   * @return a Cipher object.
   *         <p>
   * @throws IllegalArgumentException
   *           if the operation argument is any other value than ENCRYPT or DECRYPT.
   */
  public Cipher getCipher(String profileName, Operation operation) throws SecException {
    return getCipher(profileName, operation, null);
  }

  /**
   * Returns a cipher for the given profile, operation, and algorithm parameters.
   * <p>
   * If algorithm parameters are given, they are passed to the providers in the context map.
   *
   * @param profileName
   *          the name of the profile to be used for creating the Cipher.
   * @param operation
   *          the operation for which the cipher is to be set up. Must be either ENCRYPT or DECRYPT.
   * @param algoParms the optional algorithm parameters to use for initializing the cipher.
   * @return a Cipher object.
   *         <p>
   * @throws IllegalArgumentException
   *           if the operation argument is any other value than ENCRYPT or DECRYPT.
   */
  public Cipher getCipher(String profileName, Operation operation, AlgorithmParameters algoParms)
                                                                                                 throws SecException {
    if (!Operation.ENCRYPT.equals(operation) && !Operation.DECRYPT.equals(operation)) {
      throw new IllegalArgumentException();
    }

    final SecProfile profile = auditGetProfile(profileName, true,
                                               "create.cipher");
    Cipher retval = null;
    LinkedList<SecException> caughtExceptions = null;

    // Algorithm parameters reach the providers only through an overlay map. _context itself is
    // never changed, so the parameters do not leak into later calls.
    final HashMap<String, Object> context = (algoParms == null) ? _context : OverrideHashMap
      .newInstance(_context, "CSI.algorithmParameters", algoParms);

    // the first provider returning a cipher wins
    for (SecureDataServices sds : _config._dataServiceProviders) {
      try {
        retval = sds.getCipher(context, profile, operation.toString());

        if (retval == null) {
          continue;
        }
      } catch (SecException e) {
        if (caughtExceptions == null) {
          caughtExceptions = new LinkedList<SecException>();
        }

        caughtExceptions.add(e);
        _providerServices.addWarning(sds, e);

        continue;
      }

      break;
    }

    if (retval == null) {
      throw new SecException(MESSAGES.format("NODSPROVIDER"), caughtExceptions);
    }

    return retval;
  }

  /**
   * Returns a signature object obtained from the configured DigitalSignature providers for the
   * given profile name and operation.
   * <p>
   * If authentication has not been performed already, it will be attempted first.
   * <p>
   * The operation must be either "SIGN" or "VERIFY".
   *
   * @param profileName
   *          the name of the profile to be used for creating the object.
   * @param operation
   *          the operation for which the object is to be set up. Must be either the string "SIGN" or "VERIFY".
   * @return a Signature object.
   * @throws IllegalArgumentException
   *           if the operation argument is any other value than the strings "SIGN" and "VERIFY".
   */
  public Signature getSignature(String profileName, String operation) throws SecException {
    return getSignature(profileName, Operation.valueOf(operation));
  }

  /**
   * Same as {@link #getSignature(String, String) }.
   * 
   * @param profileName
   *          the name of the profile to be used for creating the object.
   * @param operation
   *          the operation for which the object is to be set up. Must be either SIGN or VERIFY.
   * @return a Signature object.
   * @throws IllegalArgumentException
   *           if the operation argument is any other value than SIGN and VERIFY.
   */
  public Signature getSignature(String profileName, Operation operation) throws SecException {
    if (!Operation.SIGN.equals(operation) && !Operation.VERIFY.equals(operation)) {
      throw new IllegalArgumentException();
    }

    final SecProfile profile = auditGetProfile(profileName, true,
                                               "create.signature");
    Signature retval = null;
    LinkedList<SecException> caughtExceptions = null;

    // the first provider returning a signature wins
    Iterator<SecureDataServices> it = _config._dataServiceProviders
      .filteringIterator(DigitalSignature.class);

    while (it.hasNext()) {
      DigitalSignature sds = (DigitalSignature) it.next();

      try {
        retval = sds.getSignature(_context, profile, operation.toString());

        if (retval == null) {
          continue;
        }
      } catch (SecException e) {
        if (caughtExceptions == null) {
          caughtExceptions = new LinkedList<SecException>();
        }

        caughtExceptions.add(e);
        _providerServices.addWarning(sds, e);

        continue;
      }

      break;
    }

    if (retval == null) {
      throw new SecException(MESSAGES.format("NODSPROVIDER"), caughtExceptions);
    }

    return retval;
  }

  /**
   * Returns a message digest object initialized according to a given profile.
   * <p>
   * If authentication has not been performed already, it will be attempted first.
   * <p>
   * The profile identifies the algorithm to be used to compute the digest.
   * 
   * @param profileName
   *          the name of the profile to be used during the computation.
   * @return a MessageDigest object that is ready to use.
   */
  public MessageDigest getMessageDigest(String profileName) throws SecException {
    final SecProfile profile = auditGetProfile(profileName, true,
                                               "create.digest");
    LinkedList<SecException> caughtExceptions = null;
    MessageDigest retval = null;

    // the first provider returning a digest wins
    Iterator<SecureDataServices> it = _config._dataServiceProviders
      .filteringIterator(com.sybase.security.provider.MessageDigest.class);

    while (it.hasNext()) {
      com.sybase.security.provider.MessageDigest sds = (com.sybase.security.provider.MessageDigest) it
        .next();

      try {
        retval = sds.getMessageDigest(_context, profile);

        if (retval == null) {
          continue;
        }
      } catch (SecException e) {
        if (caughtExceptions == null) {
          caughtExceptions = new LinkedList<SecException>();
        }

        caughtExceptions.add(e);
        _providerServices.addWarning(sds, e);

        continue;
      }

      break;
    }

    if (retval == null) {
      throw new SecException(MESSAGES.format("NODSPROVIDER"), caughtExceptions);
    }

    return retval;
  }

  /**
   * Reencrypts a piece of data from one profile to another by decrypting it with the source
   * profile and encrypting the result with the destination profile.
   * <p>
   * If authentication has not been performed already, it will be attempted first.
   * 
   * @param srcProfileName
   *          the profile name associated with the input argument.
   * @param dstProfileName
   *          the profile name to use to reencrypt the input data.
   * @param data
   *          the input data, assumed to be encrypted according to srcProfileName.
   * @return the data reencrypted with the profile dstProfileName.
   * 
   * @throws SecException
   *           if the re-encryption cannot be perfomed.
   */
  public byte[] reencrypt(String srcProfileName, String dstProfileName, byte[] data)
                                                                                     throws SecException {
    // Decrypts fully into memory and then encrypts with the destination profile. Each getCipher
    // call is audited and role-checked on its own.
    try {
      Cipher cipher = getCipher(srcProfileName, "DECRYPT");
      byte[] plainData = cipher.doFinal(data);

      cipher = getCipher(dstProfileName, "ENCRYPT");

      return cipher.doFinal(plainData);
    } catch (IllegalBlockSizeException e) {
      throw new SecException(e);
    } catch (BadPaddingException e) {
      throw new SecException(e);
    }
  }

  /**
   * Returns the object's identifier, generating it on first use.
   * 
   * @return the context's unique identifier
   */
  public String getID() {
    // The id is created on first use and then kept. Because it is not transient, it survives
    // serialization, so a restored context keeps the same id.
    if (_id == null) {
      _id = GUIDTools.generateGUID("CTX");
    }

    return _id;
  }

  /**
   * Returns the set of warnings currently attached to the object.
   * <p>
   * When the maximum number of warnings is reached, the oldest warning is dropped to add a
   * new one. See setMaxWarningCount(int).
   * 
   * @return a list of SecWarning objects.
   */
  public List<SecWarning> getWarnings() {
    initWarningLists();

    return _clientWarningList;
  }

  /**
   * Sets the maximum number of warnings the SecContext object can hold.
   * <p>
   * After this limit is reached, the oldest warnings are dropped as new ones are added.
   * Setting the value to 0 means that no maximum is set.
   * 
   * @param count
   *          the new warning threshold.
   */
  public void setMaxWarningCount(int count) {
    _maxWarnings = count;
  }

  /**
   * Returns the currently configured maximum number of warnings.
   * <p>
   * See setMaxWarningCount(int).
   * 
   * @return the maximum number of warnings this object may hold.
   */
  public int getMaxWarningCount() {
    return _maxWarnings;
  }

  /**
   * Returns whether this particular Security Services configuration supports
   * a given feature.
   * 
   * @param feature
   *          denotes the searched feature.
   * @return true if the feature is supported, false otherwise.
   */
  public boolean hasCapability(String feature) throws SecException {
    if (feature == null) {
      throw new IllegalArgumentException();
    }

    // Core capabilities are answered from the configuration alone, without asking providers. For
    // example, Authentication is true exactly when at least one login module entry is configured.
    if (feature.startsWith("com.sybase.security.capabilities.core.")) {
      if (feature.equals("com.sybase.security.capabilities.core.Authentication")) {
        return !_config._loginModuleEntries.isEmpty();
      } else if (feature.equals("com.sybase.security.capabilities.core.Attribution")) {
        return !_config._attributers.isEmpty();
      } else if (feature.equals("com.sybase.security.capabilities.core.Authorization")) {
        return !_config._authorizers.isEmpty();
      } else if (feature.equals("com.sybase.security.capabilities.core.Cryptography")) {
        return !_config._dataServiceProviders.isEmpty();
      } else if (feature.startsWith("com.sybase.security.capabilities.core.ProviderCheck.")) {
        // A ProviderCheck suffix is compared with fully qualified class names, both of the
        // providers and of the configured login modules.
        String checkClass = feature.substring("com.sybase.security.capabilities.core.ProviderCheck.".length());

        for (SecContextProvider p : _config._allProviders) {
          String clz = p.getClass().getName();

          if (clz.equals(checkClass)) {
            return true;
          }
        }

        for (AppConfigurationEntry entry : _config._loginModuleEntries) {
          if (entry.getLoginModuleName().equals(checkClass)) {
            return true;
          }
        }

        return false;
      } else {
        return false;
      }
    } else { // deferred feature check
      if (feature.startsWith("com.sybase.security.capabilities.provider.")) {
        if (feature.equals("com.sybase.security.capabilities.provider.SelfRegistration")
            || feature.equals("com.sybase.security.capabilities.provider.PasswordChange")
            || feature.equals("com.sybase.security.capabilities.provider.ExpiredPasswordChange")) {
          // Registration features are asked first of AttributerRegistration2 providers, then of
          // AttributerRegistration ones. The first true answer wins.
          boolean retval = providersHaveCapability(_config._attributers,
                                                   AttributerRegistration2.class, feature);

          if (!retval) {
            retval = providersHaveCapability(_config._attributers, AttributerRegistration.class,
                                             feature);
          }

          return retval;
        } else if (feature.equals("com.sybase.security.capabilities.provider.X509Authentication")) {
          return loginModulesHaveCapability(feature);
        } else if (feature.equals("com.sybase.security.capabilities.provider.FineGrainAccessControl")) {
          return providersHaveCapability(_config._authorizers, null, feature);
        } else {
          return false;
        }
      } else { // look for the feature in all providers.
        boolean retval = providersHaveCapability(_config._allProviders, null, feature);

        if (!retval) {
          retval = loginModulesHaveCapability(feature);
        }

        return retval;
      }
    }
  }

  /**
   * Adds an audit entry. The context must be authenticated.
   * <p>
   * The resourceclass, resourceid, action and decision parameters are mandatory.
   * 
   * @param resourceclass
   *          class of the audited resource.
   * @param resourceid
   *          identifies the audited resource.
   * @param action
   *          identifies the action taken on the resource.
   * @param decision
   *          identifies as "PERMIT", "DENY", "NOTAPPLICABLE", or "INDETERMINATE"
   *          the result of access requested on the resource.
   * @param attributes
   *          an optional set of attributes for the audit entry (optional).
   */
  public void audit(String resourceclass, String resourceid, String action, Decision decision,
                    Map<String, Object> attributes) throws SecException {
    // The non-short-circuit | still evaluates every null test, so any null argument is rejected.
    if (resourceclass == null || resourceid == null | action == null | decision == null) {
      throw new IllegalArgumentException();
    }

    final SecSubjectImpl ss = ensureAuthenticationAttempted();

    if (!ss.isAuthenticated()) {
      throw new SecException(MESSAGES.format("NEED_AUTHENTICATION"));
    }

    // context.id is laid over the caller's attributes in a new map, so the caller's map is left
    // unchanged.
    final OverrideHashMap<String, Object> newMap = OverrideHashMap.newInstance(attributes,
                                                                               "context.id",
                                                                               getID());
    getAuditHelper().audit(getAuditHelper().getClientAuditToken(), resourceclass, resourceid,
                           action, decision, newMap, true);
  }

  /**
   * Returns true if information would be audited for a given resourceclass, action and decision
   * value. The context must be authenticated.
   * 
   * @param resourceclass
   *          class of the audited resource.
   * @param action
   *          identifies the action taken on the resource.
   * @param decision
   *          identifies as "PERMIT", "DENY", "NOTAPPLICABLE", or "INDETERMINATE"
   *          the result of access requested on the resource.
   * @return whether auditing should be performed or not.
   */
  public boolean isAuditEnabled(String resourceclass, String action, Decision decision)
                                                                                       throws SecException {
    if (resourceclass == null || action == null | decision == null) {
      throw new IllegalArgumentException();
    }

    final SecSubjectImpl ss = ensureAuthenticationAttempted();

    if (!ss.isAuthenticated()) {
      throw new SecException(MESSAGES.format("NEED_AUTHENTICATION"));
    }

    return getAuditHelper().isAuditEnabled(getAuditHelper().getClientAuditToken(), resourceclass,
                                           action, decision);
  }

  //
  // From this point up to serialization are methods used internally by the
  // implementation.
  //
  /**
   * Returns the list of configured attributers.
   */
  List<Attributer> getAttributers() {
    return _config._attributers;
  }

  /**
   * Creates a self registered subject through every attributer supporting registration.
   * Each attempt is audited; the password attribute is not passed to the auditor.
   * 
   * @throws SecException
   *           if auditing fails or none of the providers created the subject.
   */
  void createSubject(SelfRegistrationSubjectImpl subject) throws SecException {
    LOG.fine("committing self registered subject");

    safeEnsureLoginModulesInit(null);

    boolean committed = false;
    LinkedList<SecException> caughtExceptions = null;

    getAuditHelper().beginRequest();

    try {
      final Map<String, Object> auditOptions = new TinyMap<String, Object>();

      // Audit attributes are a copy of the subject's attributes, with the password value set to
      // null. The key stays so the audit shows that a password was supplied.
      for (Map.Entry<String, String[]> entry : subject.getAllAttributes().entrySet()) {
        String key = entry.getKey();
        Object values = entry.getValue();

        // If this is the password, do not pass it off to the auditor.
        if (key.equals("CSI.Password")) {
          values = null;
        }

        auditOptions.put(key, values);
      }

      for (Attributer att : _config._attributers) {
        // Only attributers that support registration take part. The subject counts as created if
        // any one of them returns true, and every attempt is audited.
        if (!(att instanceof AttributerRegistration) && !(att instanceof AttributerRegistration2)) {
          continue;
        }

        auditOptions.put("provider.id", att);
        Decision auditDecision = Decision.DENY;

        try {
          boolean createSubjectResult;

          if (att instanceof AttributerRegistration2) {
            final AttributerRegistration2 attReg = (AttributerRegistration2) att;
            createSubjectResult = attReg.createSubject(_context, subject);
          } else {
            final AttributerRegistration attReg = (AttributerRegistration) att;
            createSubjectResult = attReg.createSubject(subject);
          }

          if (createSubjectResult) {
            committed = true;
            auditDecision = Decision.PERMIT;
          }
        } catch (SecException e) {
          logWarnSecException(e, att);

          if (caughtExceptions == null) {
            caughtExceptions = new LinkedList<SecException>();
          }

          caughtExceptions.add(e);
        } finally {
          getAuditHelper()
            .audit(getAuditHelper().getCoreAuditToken(), "subject",
                   subject.getID(), "create.provider", auditDecision,
                   auditOptions, false);
        }
      }

      auditOptions.remove("provider.id");
      getAuditHelper()
        .audit(getAuditHelper().getCoreAuditToken(), "subject",
               subject.getID(), "create",
               committed ? Decision.PERMIT : Decision.DENY, auditOptions, true);
    } catch (SecException e) {
      String msg = MESSAGES.format("COMMIT_AUDIT_FAILED");
      LOG.log(Level.SEVERE, msg, e);

      if (caughtExceptions == null) {
        caughtExceptions = new LinkedList<SecException>();
      }

      caughtExceptions.add(e);

      throw new SecException(msg, caughtExceptions);
    } finally {
      getAuditHelper().endRequest();
    }

    if (!committed) { // none of the providers returned true
      throw new SecException(MESSAGES.format("COMMIT_FAILED"), caughtExceptions);
    }
  }

  private SecProfile auditGetProfile(String name, boolean doAudit, String action)
                                                                                   throws SecException {
    ensureAuthenticationAttempted();
    return internalGetProfile(name, doAudit, action);
  }

  private SecProfileImpl internalGetProfile(String name, boolean doAudit, String action)
                                                                                        throws SecException {
    if (name == null) {
      throw new IllegalArgumentException();
    }

    final SecProfileImpl retval = new SecProfileImpl(name);
    String failureReason = null;
    final TinyMap<String, Object> auditAttributes = new TinyMap<String, Object>();
    boolean decision = false;
    Profiler profiler = null;

    if (doAudit) {
      auditAttributes.put("context.id", getID());
      beginAuditRequest();
    }

    try {
      LinkedList<SecException> caughtExceptions = null;

      // The first profiler that fills the profile and returns true wins. A profiler returning
      // false, or throwing, is skipped, and its exception is collected for the NOPROFILE error.
      for (Profiler p : _config._profilers) {
        profiler = p;

        try {
          if (!profiler.getProfile(_context, retval)) {
            continue;
          }

          decision = true;
        } catch (SecException e) {
          if (caughtExceptions == null) {
            caughtExceptions = new LinkedList<SecException>();
          }

          caughtExceptions.add(e);
          _providerServices.addWarning(profiler, e);
          continue;
        }

        break;
      }

      if (!decision) {
        throw new SecException(MESSAGES.format("NOPROFILE", name), caughtExceptions);
      }

      final String[] roles = retval.getRoles();
      boolean hasReqRole = false;
      int i = 0;

      // The profile is granted if the current subject has any one of its roles. A profile with no
      // roles needs no role at all. Each checkRole call runs inside the audit request opened here,
      // so it does not open or close its own.
      for (; i < roles.length; i++) {
        if (checkRole(roles[i])) {
          hasReqRole = true;
          break;
        }
      }

      if (roles.length != 0 && !hasReqRole) {
        throw new SecException(MESSAGES.format("PROFILE_ROLE_REQUIRED"));
      }
    } catch (SecException e) {
      // Any failure, including a missing role, is audited as DENY with the failure message, and
      // then rethrown to the caller.
      decision = false;
      failureReason = e.getMessage();
      throw e;
    } finally {
      if (doAudit) {
        if (decision) {
          // On success the audit names the profiler that supplied the profile. On failure,
          // profiler holds the last one tried, and it is not recorded.
          auditAttributes.put("provider.id", profiler);
        } else { // no successful provider
          if (failureReason != null) {
            auditAttributes.put("failureReason", failureReason);
          }
        }

        try {
          internalAudit("profile", name, action,
                        decision ? Decision.PERMIT : Decision.DENY, auditAttributes);
        } finally {
          endAuditRequest();
        }
      }
    }

    retval.setReadOnly();

    return retval;
  }

  private void internalAudit(String resourceclass, String resourceid, String action,
                             Decision decision, Map<String, Object> attributes) throws SecException {
    getAuditHelper().audit(getAuditHelper().getCoreAuditToken(), resourceclass, resourceid, action,
                           decision, attributes, false);
  }

  private boolean loginModulesHaveCapability(String feature) throws SecException {
    try {
      ensureLoginModulesCreated(false);
    } catch (LoginException e) {
      throw new IllegalStateException("login exception should never occur here");
    }

    for (LoginModule module : _loginModules) {
      if (module instanceof SecProviderCapabilities) {
        final SecProviderCapabilities provider = (SecProviderCapabilities) module;

        if (provider.hasCapability(_context, feature)) {
          return true;
        }
      }
    }

    return false;
  }

  // relies on ReadonlyFilteringList<E> filtering by multiple interfaces
  private boolean providersHaveCapability(ReadonlyFilteringList<?> list, Class<?> moreClass,
                                          String feature) throws SecException {
    // Asking a capability starts authentication first, so providers are queried with a populated
    // context.
    ensureAuthenticationAttempted();

    // A provider is asked only if it matches both interfaces. A null second class means only
    // SecProviderCapabilities is required.
    Iterator<?> it = list.filteringIterator(new Class[] { SecProviderCapabilities.class,
                                                         moreClass });

    while (it.hasNext()) {
      final SecProviderCapabilities provider = (SecProviderCapabilities) it.next();

      if (provider.hasCapability(_context, feature)) { // Call the provider impl
        return true;
      }
    }

    return false;
  }

  private void ensureNotDestroyed() {
    if (_destroyed) {
      throw new IllegalStateException(MESSAGES.format("CONTEXT_DESTROYED"));
    }
  }

  /**
   * Lazily starts authentication: the first call with no current subject runs a non-interactive
   * login and stores the subject in the context map before the login runs, so later calls see a
   * subject even if login failed. A failed login is saved in _savedLoginException and surfaces
   * only through login(). Throws IllegalStateException if the context was destroyed.
   */
  private SecSubjectImpl ensureAuthenticationAttempted() {
    ensureNotDestroyed();

    SecSubjectImpl ss = (SecSubjectImpl) _context.get("CSI.CURRENT_SUBJECT");

    if (ss == null) {
      ss = new SecSubjectImpl(_context);

      try {
        internalLogin(ss, false);
      } catch (LoginException e) {
        throw new IllegalStateException();
      } // should never happen
    }

    return ss;
  }

  /**
   * Creates the login modules once, in configuration order, so index i in _loginModules matches
   * entry i in _loginModuleEntries. A module that cannot be instantiated leaves a null slot and
   * records a LoginException. With throwException false this never throws, and the return value
   * reports whether every module was created.
   */
  private boolean ensureLoginModulesCreated(boolean throwException) throws LoginException {
    if (_loginModules == null) {
      _savedLoginException = null;

      // this is the list of AppConfigurationEntry
      final int moduleCount = _config._loginModuleEntries.size();

      // A fixed-size list; only set() is used on it, never add() or remove().
      _loginModules = Arrays.asList(new LoginModule[moduleCount]);

      for (int i = 0; i < moduleCount; i++) {
        AppConfigurationEntry entry = _config._loginModuleEntries.get(i);
        LoginModule module = null;

        try {
          module = ReflectionTools.instantiateProvider(entry.getLoginModuleName(),
                                                                     LoginModule.class);
        } catch (SecException e) {
          logWarnSecException(e, this);
          _savedLoginException = new LoginException(MESSAGES.format("LOGINMODULE_ERROR", entry
            .getLoginModuleName()));
        }

        _loginModules.set(i, module);
      }
    }

    // Rethrowing clears the saved exception, so a creation failure is reported only once.
    if (throwException) {
      if (null != _savedLoginException) {
        final LoginException temp = _savedLoginException;
        _savedLoginException = null;

        throw temp;
      }
    }

    return (_savedLoginException == null);
  }

  private void internalLogin(SecSubjectImpl ss, boolean throwException) throws LoginException {
    // The subject is stored before the login runs, so a nested call from a login module into
    // ensureAuthenticationAttempted finds this subject and does not start a second login.
    _context.put("CSI.CURRENT_SUBJECT", ss);

    boolean alreadyInRequest = false;

    try {
      beginAuditRequest();
    } catch (IllegalStateException e) {
      alreadyInRequest = true;
    }

    try {
      ensureLoginModulesCreated(true);

      try {
        ss.login(getID(), getAuditHelper(), _config._loginModuleEntries, _loginModules,
                 _callbackHandler, _config._csiCfgOptions);
      } catch (SecException e) {
        throw new LoginException(e.getMessage());
      }
    } catch (LoginException e) {
      if (throwException) {
        throw e;
      } else {
        // In the implicit path the failure is kept, not thrown. The subject stays in the context
        // as unauthenticated, and the next explicit login() rethrows this exception once.
        _savedLoginException = e;

        return;
      }
    } finally {
      // The callback handler is used for one login attempt only. It is cleared whether the attempt
      // succeeds or fails, so a later login() runs without a handler.
      _callbackHandler = null;

      if (!alreadyInRequest) {
        endAuditRequest();
      }
    }
  }

  private void initWarningLists() {
    if (_trueWarningList == null) {
      _trueWarningList = new LinkedList<SecWarning>();
      _clientWarningList = new WarningList(_trueWarningList);
    }
  }

  private void endAuditRequest() {
    _config._auditHelper.endRequest();
  }

  private void beginAuditRequest() {
    _config._auditHelper.beginRequest();
  }

  private AuditHelper getAuditHelper() {
    return _config._auditHelper;
  }

  private void providerDeactivateContext(Map<String, Object> context,
                                         ReadonlyFilteringList<?> list) {
    Iterator<?> it = list.filteringIterator(SecProviderPersistence.class);

    while (it.hasNext()) {
      SecProviderPersistence provider = (SecProviderPersistence) it.next();
      try {
        provider.deactivateContext(context);
      } catch (SecException e) {
        if (provider instanceof LoginModule) {
          _providerServices.addWarning((LoginModule) provider, e);
        } else {
          _providerServices.addWarning((SecProvider) provider, e);
        }
      }
    }
  }

  private void providerActivateContext(Map<String, Object> context, ReadonlyFilteringList<?> list) {
    Iterator<?> it = list.filteringIterator(SecProviderPersistence.class);

    while (it.hasNext()) {
      SecProviderPersistence provider = (SecProviderPersistence) it.next();
      try {
        provider.activateContext(context);
      } catch (SecException e) {
        if (provider instanceof LoginModule) {
          _providerServices.addWarning((LoginModule) provider, e);
        } else {
          _providerServices.addWarning((SecProvider) provider, e);
        }
      }
    }
  }

  /**
   * Writes the non-transient fields, then a copy of _context after the login modules and
   * providers have deactivated it and the non-serializable entries have been removed,
   * followed by the current subject (which may be null).
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    // Serializing forces authentication first, so the written state includes a subject.
    ensureAuthenticationAttempted();
    out.defaultWriteObject();

    // Works on a copy of the context map so the live context stays active and usable after
    // serialization.
    final TinyMap<String, Object> temp = (TinyMap<String, Object>) _context.clone();

    // de-activate providers in this thread
    providerDeactivateContext(temp, new ReadonlyFilteringList<LoginModule>(_loginModules));
    providerDeactivateContext(temp, _config._allProviders);

    // Remove other non-serializable objects.
    temp.remove("CSI.SEC_CONTEXT");
    temp.remove("CSI.warningManager");
    temp.remove("CSI.providerServices");
    temp.remove("CSI.FACTORY_LEVEL_SHARED_STATE");

    // The subject is written separately so that readObject can call lateInit on it with the
    // rebuilt map.
    final SecSubjectImpl subject = (SecSubjectImpl) temp.remove("CSI.CURRENT_SUBJECT");

    if (LOG.isLoggable(Level.FINE)) {
      LOG.fine("serializing context map: " + temp);
    }

    out.writeObject(temp);
    out.writeObject(subject); // could be null
  }

  /*
   * Restores the provider services, the context map and the subject.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    // All transient fields except _context and _providerServices come back null, including
    // _config. The restored context needs lateInit before it is used.
    in.defaultReadObject();

    // step 1 is to create the provider services
    _providerServices = new ProviderServicesImpl();

    // step 2 is to add persisted objects back into the context
    _context = (TinyMap<String, Object>) in.readObject();

    final SecSubjectImpl subject = (SecSubjectImpl) in.readObject();

    // The map's back references are rebuilt to point at this new instance and its fresh provider
    // services.
    _context.put("CSI.SEC_CONTEXT", this);
    _context.put("CSI.warningManager", _providerServices);
    _context.put("CSI.providerServices", _providerServices);

    if (subject != null) {
      _context.put("CSI.CURRENT_SUBJECT", subject);
      subject.lateInit(_context);
    }
  }

  /**
   * Log a warning SecException thrown while executing an API method.
   * If the exception has causes, the direct cause is logged; if the cause message differs
   * from the SecException message, that message is logged separately as well.
   * Otherwise the SecException itself is logged.
   */
  public static void logWarnSecException(SecException e, Object provider) {
    Logger log = Logger.getLogger(provider.getClass().getName());
    String msg = e.getMessage();

    // When there are causes, the direct cause is logged with its stack. The wrapper's own message
    // gets a separate line only when it differs from the cause's message.
    if (!e.getCauseList().isEmpty()) { // there is at least one deeper exception
      String logMsg = msg;
      final String causeMsg = e.getCause().getMessage();

      if (causeMsg != null && !causeMsg.equals(msg)) {
        logMsg = causeMsg;

        if (msg != null) {
          log.warning(msg);
        }
      }

      log.log(Level.WARNING, logMsg == null ? "" : logMsg, e.getCause());
    } else {
      log.log(Level.WARNING, msg == null ? "" : msg, e); // log one message/exception.
    }
  }

  /**
   * Implementation of the ProviderServices interface used by the context object.
   */
  class ProviderServicesImpl implements ProviderServices {

    /**
     * Add a warning thrown by a provider scp.
     * <p>
     * The method adds the warning to the list of accumulated warnings. In the case the max
     * warning number has been reached, the oldest warnings are dropped first.
     * </p>
     */
    public void addWarning(SecProvider scp, SecWarning warning) {
      logSecWarning(warning, scp);
      addWarning(warning);
    }

    /**
     * Add a warning thrown by a loginModule.
     */
    public void addWarning(LoginModule loginModule, SecWarning warning) {
      logSecWarning(warning, loginModule);
      addWarning(warning);
    }

    // put the warning on the SecContextImpl's live list.
    private void addWarning(SecWarning warning) {
      initWarningLists();

      // if the max warnings limit (0 means no limit) has been reached shrink the list first.
      while (_maxWarnings > 0 && _trueWarningList.size() >= _maxWarnings) {
        _trueWarningList.removeFirst();
      }

      // add the new warning - this will update the un-modifiable list as well.
      _trueWarningList.addLast(warning);
    }

    private void logSecWarning(SecWarning e, Object scp) {
      if (!_logWarnings) {
        return;
      }

      Logger log = null;

      if (scp != null) {
        log = Logger.getLogger(scp.getClass().getName());
      } else {
        // no provider involved here
        log = Logger.getLogger(getClass().getName());
      }

      log.log(_warningsLogLevel, e.getMessage());
    }

    /**
     * Returns the named profile without auditing the lookup.
     */
    public SecProfile getProfile(String name) throws SecException {
      // Used by providers: no audit request is opened, but the role check still runs, and its
      // checkRole calls audit on their own.
      final SecProfileImpl retval = SecContextImpl.this.internalGetProfile(name, false, null);

      retval.setReadOnly();

      return retval;
    }

    public CertificateValidation getCertificateValidationInstance(Map<String, Object> configMap)
                                                                                                throws Exception {
      return CertificateValidationImpl.getInstance(configMap);
    }

    public void audit(AuditToken at, String resourceclass, String resourceid, String action,
                      Decision decision, Map<String, Object> attributes) throws SecException {
      if (at == null || resourceclass == null || resourceid == null || action == null | decision == null) {
        throw new IllegalArgumentException();
      }

      final OverrideHashMap<String, Object> newMap = OverrideHashMap.newInstance(attributes);
      newMap.put("context.id", getID());
      newMap.put("provider.id", at.getID());
      getAuditHelper().audit(at, resourceclass, resourceid, action, decision, newMap, true);
    }

    public boolean isAuditEnabled(AuditToken at, String resourceclass, String action,
                                  Decision decision) throws SecException {
      if (at == null || resourceclass == null | action == null | decision == null) {
        throw new IllegalArgumentException();
      }

      return getAuditHelper().isAuditEnabled(at, resourceclass, action, decision);
    }
  }

  /*
   * Ensure login modules are created and initialized. Optionally filter by class.
   * Returns the number of modules initialized.
   */
  private int safeEnsureLoginModulesInit(Class<?> filterClass) {
    // Relies on ensureLoginModulesCreated(false) never throwing. The IllegalStateException marks a
    // broken invariant, not a login failure.
    int count = 0; // # init'd

    // safely create the modules.
    try {
      ensureLoginModulesCreated(false);
    } catch (LoginException e) {
      throw new IllegalStateException("login exception should never occur here");
    }

    for (int i = 0; i < _config._loginModuleEntries.size(); i++) {
      LoginModule module = _loginModules.get(i);

      // When filterClass is null, every created module is initialized. A null slot left by a
      // failed instantiation is always skipped.
      if (module != null && (filterClass == null || filterClass.isInstance(module))) {
        AppConfigurationEntry entry = _config._loginModuleEntries.get(i);

        // initialize the module using _context.
        module.initialize(new Subject(), _callbackHandler, _context, entry.getOptions());
        count++;
      } else {
        // an uninitialized module has nothing to log out, so destroy() must skip it.
        _loginModules.set(i, null);
      }
    }

    return count;
  }

  public AuthzResponse checkAuthorization(AuthzRequest request) throws SecException {
    boolean alreadyInRequest = false;

    try {
      beginAuditRequest();
    } catch (IllegalStateException e) {
      alreadyInRequest = true;
    }

    AuthzResponseImpl ari = new AuthzResponseImpl();
    // Set the initial decision.
    ari.setDecision(Decision.DENY);

    SecSubject subject = request.getSubject();

    try {

      final TinyMap<String, Object> auditAttributes = new TinyMap<String, Object>();

      if (subject == null) {
        subject = this.ensureAuthenticationAttempted();
      } else {
        auditAttributes.put("alternateSubject", subject);
      }

      // A request without a subject is changed in place to carry the resolved current subject
      // before the checker sees it.
      if (request.getSubject() == null) {
        request.setSubject(subject);
      }

      AuthorizationChecker ac = _acf.getChecker(request);

      AuthzResponse ar = ac.performAuthorization(request, _context, auditAttributes);

      auditAttributes.remove("provider.id");
      // The final audit is written only after the checker returns. A checker exception is logged
      // as an audit failure and rethrown.
      internalAudit("subject", getSubject().getID(),
                    "authorization.authorization", ar.getDecision(),
                    auditAttributes);

      return ar;
    } catch (SecException e) {
      //CHECKSTYLE:OFF
      LOG.severe(MESSAGES.format("CHECK_AUTHORIZATION_AUDIT_FAILED"));
      //CHECKSTYLE:ON
      throw e;
    } finally {

      if (!alreadyInRequest) {
        endAuditRequest();
      }
    }

  }

  public SecAdminContext getAdminContext() throws SecException {
    // The administrator role is read from the options of the first login module entry. With no
    // login modules configured, get(0) throws. Without an AdministratorRole option, no role is
    // required.
    AppConfigurationEntry ace = _config._loginModuleEntries.get(0);
    Map<String, ?> options = ace.getOptions();
    String adminRole = (String) options.get("AdministratorRole");

    if ((adminRole != null) && !checkRole(adminRole)) {
      throw new SecException(MESSAGES.format("NOT_AUTHORIZED_FOR_ADMIN", adminRole));
    }

    return new SecAdminContextImpl(this);
  }
}
