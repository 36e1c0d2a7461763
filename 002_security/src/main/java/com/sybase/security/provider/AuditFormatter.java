package com.sybase.security.provider;

import com.sybase.security.Decision;
import com.sybase.security.SecException;

import java.util.Map;

/**
 * Audit framework aware providers generate an audit resource string,
 * action string, and map of attribute values and call an instance of
 * this interface to format an event for subsequent retrieval by a
 * provider implementing AuditDestination.
 * 
 */

public interface AuditFormatter extends SecProvider
{
    /**
     * Format a new AuditEvent with the specified attributes.
     * 
     * @param resourceClass is the resource class string
     * @param resource is the resource the action was attempted on
     * @param action is the requested action string
     * @param attributes are attributes for the event.
     *        This parameter holds information about the Audit event.   
     * @param decision affords the AuditDestination an opportunity to
     *                 track auditing behavior appropriately
     * @throws com.sybase.security.SecException
     * @return string representation of the audited event
     */
    public String format(String resourceClass, String resource, String action, Map<String, Object> attributes, Decision decision) 
        throws SecException;
    
    /**
     * Returns a header string that can be used to begin a new audit
     * destination.
     *
     * @return the provider specific header string
     */
    public String getHeader();

    /**
     * Returns a footer string that can be used to end an audit
     * destination.
     * 
     * @return the provider specific footer string
     */
    public String getFooter();
}
