/*
 * Wraps a SecContext so that each delegated security call, including access and role checks,
 * login, lookups, cipher/signature/digest creation, auditing and warning handling, runs while
 * holding the monitor of the wrapped context. The lock is the delegate object itself, so separate
 * wrappers around one context, and any other code locking that context, exclude one another.
 * getSynchronizedContext keeps wrappers from nesting. lateInit and getConfigHash take no lock, and
 * they need the delegate to be a SecContextImpl.
 */
package com.sybase.security.provider;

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
import com.sybase.security.authorization.AuthzRequest;
import com.sybase.security.authorization.AuthzResponse;
import com.sybase.security.internal.ConfigurationManager;
import com.sybase.security.internal.SecContextImpl;

import java.io.Serializable;
import java.security.AlgorithmParameters;
import java.security.Signature;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.security.auth.login.LoginException;

public class SynchronizedSecContextImpl implements SecContext, Serializable
{
  /**
   * The only delegate, and also the monitor that every synchronized method locks; it is assigned
   * only in the constructor.
   */
  private SecContext _ctx;

  /**
   * There is no null check, so a null ctx is accepted here, but the first synchronized call then
   * throws NullPointerException.
   */
  public SynchronizedSecContextImpl(SecContext ctx)
  {
    _ctx = ctx;
  }

  /**
   * Returns ctx unchanged when it is already a wrapper, so wrapping a wrapper w gives w back
   * rather than a wrapper around w.
   */
  public static SynchronizedSecContextImpl getSynchronizedContext(SecContext ctx)
  {
    if (ctx instanceof SynchronizedSecContextImpl)
      return (SynchronizedSecContextImpl)ctx;
    return new SynchronizedSecContextImpl(ctx);
  }

  public String getConfigHash()
  {
    // The cast throws ClassCastException if the delegate is any other SecContext, and unlike the
    // delegating methods this read takes no lock.
    SecContextImpl sci = (SecContextImpl)_ctx;
    return sci.getConfigHash();
  }

  public void lateInit(Object o, SecConfiguration3 store, Map<String, Object> selectors,
                       Map<String, Object> factoryLevelSharedState) throws SecException
  {
      try
      {
          // Both casts sit inside the try, so a wrong configuration object or a delegate that is
          // not a SecContextImpl surfaces as SecException instead of ClassCastException.
          ConfigurationManager.PublicConfiguration config = (ConfigurationManager.PublicConfiguration) o;

          SecContextImpl sci = (SecContextImpl)_ctx;
          // The hash passed along is taken from the same configuration object, so the two always
          // match.
          sci.lateInit(config, config.getConfigurationHash(), false, store, selectors, factoryLevelSharedState);
      }
      catch (ClassCastException e)
      {
            throw new SecException(e);
      }
  }

  public boolean checkAccess(String access, SecResource resource)
  {
    // The lock covers only the delegate call, and the boolean is returned after the monitor is
    // released.
    synchronized(_ctx)
    {
        return _ctx.checkAccess(access, resource);
    }
  }

  public boolean checkAccess(String access, SecResource resource, SecEnvironment env)
  {
    synchronized(_ctx)
    {
        return _ctx.checkAccess(access, resource, env);
    }
  }

  public boolean checkAccess(String access, SecResource resource, SecSubject subject, SecEnvironment env)
  {
    synchronized(_ctx)
    {
        return _ctx.checkAccess(access, resource, subject, env);
    }
  }

  public boolean checkRole(String roleName)
  {
    synchronized(_ctx)
    {
        return _ctx.checkRole(roleName);
    }
  }

  public boolean checkRole(String roleName, SecSubject subject)
  {
    synchronized(_ctx)
    {
        return _ctx.checkRole(roleName, subject);
    }
  }

  public void destroy()
  {
    // Runs under the same monitor as the checks, so it cannot overlap a call in progress through
    // any wrapper of this delegate.
    synchronized(_ctx)
    {
        _ctx.destroy();
    }

  }

  public void login() throws LoginException
  {
    synchronized(_ctx)
    {
        _ctx.login();
    }
  }

  public SecEnvironment getEnvironment()
  {
    synchronized(_ctx)
    {
        return _ctx.getEnvironment();
    }

  }

  public SecSubject getSubject()
  {
    synchronized(_ctx)
    {
        return _ctx.getSubject();
    }

  }

  public SecSubject getSubject(String name) throws SecException
  {
    synchronized(_ctx)
    {
        return _ctx.getSubject(name);
    }

  }

  public SecResource getResource(String className) throws SecException
  {
    synchronized(_ctx)
    {
        return _ctx.getResource(className);
    }

  }

  public Named[] listResources()
  {
    synchronized(_ctx)
    {
        return _ctx.listResources();
    }

  }

  public Named[] listResources(String resourceTypeName)
  {
    synchronized(_ctx)
    {
        return _ctx.listResources(resourceTypeName);
    }

  }

  public Named[] listResourceTypes()
  {
    synchronized(_ctx)
    {
        return _ctx.listResourceTypes();
    }
  }

  public Named[] listRoles()
  {
    synchronized(_ctx)
    {
        return _ctx.listRoles();
    }
  }

  public Named[] listActions(SecResource res)
  {
    synchronized(_ctx)
    {
        return _ctx.listActions(res);
    }
  }

  public Named[] listEnvironmentAttributes()
  {
    synchronized(_ctx)
    {
        return _ctx.listEnvironmentAttributes();
    }
  }

  public SecProfile getProfile(String profileName) throws SecException
  {
    synchronized(_ctx)
    {
        return _ctx.getProfile(profileName);
    }
  }

  public Named[] listProfiles()
  {
    synchronized(_ctx)
    {
        return _ctx.listProfiles();
    }
  }

  /**
   * Only the creation of the Cipher is serialized, and the caller then uses the returned object
   * without holding the lock.
   */
  public Cipher getCipher(String profileName, String op) throws SecException
  {
    synchronized(_ctx)
    {
        return _ctx.getCipher(profileName, op);
    }

  }

  public java.security.MessageDigest getMessageDigest(String profileName) throws SecException
  {
    synchronized(_ctx)
    {
        return _ctx.getMessageDigest(profileName);
    }

  }

  public Signature getSignature(String profileName, String op) throws SecException
  {
    synchronized(_ctx)
    {
        return _ctx.getSignature(profileName, op);
    }

  }

  public byte[] reencrypt(String src, String dest, byte[] blob) throws SecException
  {
    synchronized(_ctx)
    {
        return _ctx.reencrypt(src, dest, blob);
    }

  }

  public String getID()
  {
    synchronized(_ctx)
    {
        return _ctx.getID();
    }

  }

  public List<SecWarning> getWarnings()
  {
    synchronized(_ctx)
    {
        // The returned list is read by the caller outside the lock, so later warnings added
        // through the delegate are not guarded against that read.
        return _ctx.getWarnings();
    }
  }

  public void setMaxWarningCount(int max)
  {
    synchronized(_ctx)
    {
        _ctx.setMaxWarningCount(max);
    }

  }

  public int getMaxWarningCount()
  {
    synchronized(_ctx)
    {
        return _ctx.getMaxWarningCount();
    }
  }

  public boolean hasCapability(String name) throws SecException
  {
    synchronized(_ctx)
    {
        return _ctx.hasCapability(name);
    }

  }

  public void audit(String eventName, String subjectID, String sProps, Decision decision, Map<String, Object> props) throws SecException
  {
    synchronized(_ctx)
    {
        _ctx.audit(eventName, subjectID, sProps, decision, props);
    }

  }

  public boolean isAuditEnabled(String eventName, String subjectID, Decision decision) throws SecException
  {
    synchronized(_ctx)
    {
        return _ctx.isAuditEnabled(eventName, subjectID, decision);
    }

  }

  public Cipher getCipher(String profileName, Operation op) throws SecException
  {
    synchronized(_ctx)
    {
        return _ctx.getCipher(profileName, op);
    }
  }

  public Cipher getCipher(String profileName, Operation op, AlgorithmParameters params) throws SecException
  {
    synchronized(_ctx)
    {
        return _ctx.getCipher(profileName, op, params);
    }
  }

  public Signature getSignature(String profileName, Operation op) throws SecException
  {
    synchronized(_ctx)
    {
        return _ctx.getSignature(profileName, op);
    }
  }

  public AuthzResponse checkAuthorization(AuthzRequest authzRequest) throws SecException
  {
    synchronized(_ctx)
    {
        return _ctx.checkAuthorization(authzRequest);
    }
  }

  public boolean checkRole(String rolename, SecSubject subject, String appName)
  {
    synchronized(_ctx)
    {
        return _ctx.checkRole(rolename, subject, appName);
    }
  }

  public SecAdminContext getAdminContext() throws SecException
  {
    synchronized(_ctx)
    {
        // The raw admin context is fetched while holding the monitor, then wrapped together with
        // this synchronized context rather than the bare delegate.
        return new SynchronizedSecAdminContext(this,_ctx.getAdminContext());
    }
  }
}
