/*
 * Wraps an admin context so that each delegated call runs while holding that delegate's monitor,
 * and pairs it with a synchronized security context. Callers sharing the same delegate therefore
 * run their role-mapper and external-configuration operations one at a time.
 */
package com.sybase.security.provider;

import com.sybase.security.SecAdminContext;
import com.sybase.security.SecContext;
import com.sybase.security.SecException;
import com.sybase.security.core.RoleMapperAdmin;

import java.io.Reader;

/**
 * A synchronized security administration context that provides administration
 * on a shared SecContext
 * 
 */
public class SynchronizedSecAdminContext implements SecAdminContext {

    private SynchronizedSecContextImpl _sctx = null;
    private SecAdminContext _actx = null;

    /**
     * Constructor for a synchronized admin context.
     */
    protected SynchronizedSecAdminContext(SynchronizedSecContextImpl sctx, SecAdminContext actx) {
        _actx = actx;
        _sctx = sctx;
    }

    public RoleMapperAdmin getRoleMapperAdmin() {
        // Locks on the delegate itself, so any other code synchronizing on the same admin object
        // is serialized with these calls.
        synchronized (_actx) {
            return _actx.getRoleMapperAdmin();
        }
    }

    public SecContext getSecContext() {
        // Only returns the wrapped context; the lock covers just the read of the field.
        synchronized (_sctx) {
            return _sctx;
        }
    }

    public Reader loadExternalConfiguration(String reference) throws SecException {
        synchronized (_actx) {
            return _actx.loadExternalConfiguration(reference);
        }
    }

    public Reader storeExternalConfiguration(String reference, Reader intext) throws SecException {
        synchronized (_actx) {
            return _actx.storeExternalConfiguration(reference, intext);
        }
    }

    public Reader validateExternalConfiguration(String reference, Reader intext) throws SecException {
        synchronized (_actx) {
            return _actx.validateExternalConfiguration(reference, intext);
        }
    }

}
