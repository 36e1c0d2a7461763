package com.sybase.security.provider;

import com.sybase.security.Decision;
import com.sybase.security.SecException;

/**
 * Audit framework filters determine whether or not a particular event
 * should be audited to all AuditDestination SecProviders.
 * 
 * <p>Providers consult a series of AuditFilters to determine whether
 * or not they should audit an event.  In particular, filters are
 * consulted to indicate that audit processing should occur for the
 * specified resource/action pair.  One or more filters must indicate
 * that processing should continue until another filter stops it.
 * Once an audit filter indicates audit processing for the particular
 * event should be stopped processing of remaining AuditFilters stops
 * and the audit is dropped.</p>
 *
 * <p>Given the received resource/action pair filters determine based,
 * on filter criteria, if the audit processing should continue to the
 * remaining filters and subsequently to all audit providers.</p>
 * 
 */

public interface AuditFilter extends SecProvider
{
    /**
     * Returns true if the audit should be processed by remaining
     * AuditFilters and all registered audit AuditDestinations.
     * Otherwise, returns false. 
     * 
     * @param resourceClass is the resource class string
     * @param action is the action string
     * @param decision corresponds to whether or not the requested
     *        operation succeeded or failed.
     * @return true to continue processing
     * @throws com.sybase.security.SecException
     */
    public boolean isAuditEnabled(String resourceClass, String action, Decision decision) throws SecException;
}
