package com.sybase.security.provider;

/**
 * Audit framework aware providers generate an audit resource string,
 * action string, and map of attribute values and call an instance of
 * AuditService to audit an event.  AuditTokens represent a pending
 * audit operation.
 * 
 */
public interface AuditToken
{
    /** 
     * Returns a unique audit token ID for a pending audit record. 
     * 
     * @return the unique ID
     */
    public String getID();
}
