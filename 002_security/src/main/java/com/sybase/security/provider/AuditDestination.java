package com.sybase.security.provider;

import com.sybase.security.Decision;
import com.sybase.security.SecException;

import java.util.Map;

/**
 * Audit framework aware providers generate an audit resource string,
 * action string, and map of attribute values and call an instance of
 * this interface to audit an event.
 * 
 * <p>An AuditDestination performs the actual audit of an event.  This
 * can include, but not limited, to writing it to a file, database,
 * store, external service, to standard out, the system log, or the
 * application server log.</p>
 * 
 */

public interface AuditDestination extends SecProvider
{
    /**
     * The formatter is set before audit is called, so events can be rendered as strings.
     */
    public void setFormatter(AuditFormatter auditFormatter);
    
    /**
     * Audits an event with the specified record.  The record must not
     * be null, but the attributes map may be.
     * 
     * @param resourceClass is the resource class string
     * @param resource is the resource string
     * @param action is the requested action string
     * @param attributes are attributes for the event, may be null
     * @param decision affords the AuditDestination an opportunity to
     *                 track auditing behavior appropriately
     * @throws com.sybase.security.SecException
     */
    public void audit(String resourceClass, String resource, String action, Map<String, Object> attributes, Decision decision) 
        throws SecException;
}
