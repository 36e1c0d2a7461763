package com.sybase.security;

import java.util.Date;
import java.util.Map;

import javax.security.auth.Subject;

/**
 * Defines the operations associated with the JAAS Subject.
 *
 * @see com.sybase.security.SecContextFactory#newSubject()
 */
public interface SecSubject extends Attributed, Named
{
    /**
     * Returns <code>true</code> if and only if the current Subject has already been authenticated.
     * @return <code>true</code> if this subject was already 'authenticated'.
     */
    boolean isAuthenticated();

    /**
     * Returns the date this Subject was last authenticated.
     * @return null if the subject isn't authenticated, otherwise the Date
     * the authentication took place
     */
    Date whenAuthenticated();

    /**
     * Retrieves the set of attributes that this subject has on the
     * resource specified.
     * @param resource An instance of a SecResource.
     * @return A map of attributes.
     */
    Map<String, String[]> getAttributesForResource(SecResource resource);

    /**
     * Lists all attributes attached to this resource for current subject.
     * @param resource An instance of a SecResource.
     * @return The set of attributes.
     */
    Named[] listAttributesForResource(SecResource resource);

    /** Returns a JAAS Subject encapsulated by this subject.
     */
    public Subject getJAASSubject();
}
