/*
 * Stands in as an unauthenticated subject for self-registration: attributes are collected on it,
 * and committing hands it to a freshly created security context, which creates the subject and is
 * then destroyed. Construction fails unless at least one configured attributer supports
 * registration. Operations that need an authenticated subject throw IllegalStateException.
 */
package com.sybase.security.internal;

import com.sybase.security.Named;
import com.sybase.security.SecContextFactory;
import com.sybase.security.SecException;
import com.sybase.security.SecResource;
import com.sybase.security.SecSubject;
import com.sybase.security.provider.AbstractAttributed;
import com.sybase.security.provider.Attributer;
import com.sybase.security.provider.AttributerRegistration;
import com.sybase.security.provider.AttributerRegistration2;

import java.util.Date;
import java.util.Map;

import javax.security.auth.Subject;

/**
 * The non-authenticated subject to be used for self-registration operations.
 * 
 */
public class SelfRegistrationSubjectImpl extends AbstractAttributed implements SecSubject {
    private static final Messages MESSAGES = Messages.getInstance(SelfRegistrationSubjectImpl.class);
    private final ConfigurationManager.Configuration _config;
    private final SecContextImpl _contextImpl;
    
    public SelfRegistrationSubjectImpl(SecContextFactory factory, ConfigurationManager.PublicConfiguration config) throws SecException {
        super(true);
        // The public configuration must actually be a ConfigurationManager.Configuration, since
        // its attributer list is read next; another implementation fails the cast.
        _config = (ConfigurationManager.Configuration) config;
        
        boolean foundRegistrationProvider = false;
        // Stops at the first attributer implementing either registration interface; if none do, a
        // SecException is thrown before any context is created.
        for (Attributer att : _config._attributers) {
            if (att instanceof AttributerRegistration || att instanceof AttributerRegistration2) {
                foundRegistrationProvider = true;
                break;
            }
        }
        
        if (!foundRegistrationProvider)
            throw new SecException(MESSAGES.format("NO_SELF_REGISTRATION_ATTRIBUTER"));

        // The context is made only after the check passes and is kept for commitModifications.
        _contextImpl = (SecContextImpl) factory.newContext();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sybase.security.SecSubject#isAuthenticated()
     */
    public boolean isAuthenticated() {
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sybase.security.SecSubject#whenAuthenticated()
     */
    public Date whenAuthenticated() {
        // This subject was never authenticated, so there is no time to report.
        throw new IllegalStateException();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sybase.security.SecSubject#getAttributesForResource(com.sybase.security.SecResource)
     */
    public Map<String, String[]> getAttributesForResource(SecResource res) {
        // Resource attributes belong to authenticated subjects only, so this and the listing and
        // JAAS methods below refuse.
        throw new IllegalStateException();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sybase.security.SecSubject#listAttributesForResource(com.sybase.security.SecResource)
     */
    public Named[] listAttributesForResource(SecResource res) {
        throw new IllegalStateException();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sybase.security.SecSubject#getJAASSubject()
     */
    public Subject getJAASSubject() {
        throw new IllegalStateException();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sybase.security.SecSubject#getID()
     */
    public String getID() {
        // Identity values come from the attributes set on this subject under the CSI keys.
        return getAttribute("CSI.ID");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sybase.security.SecSubject#getName()
     */
    public String getName() {
        return getAttribute("CSI.NAME");
    }

    /** {@inheritDoc} */
    public String getDescription() {
        return getAttribute("CSI.DESCRIPTION");
    }

    /** {@inheritDoc} */
    @Override
    public void commitModifications() throws SecException {
        // Creates the subject from this object's attributes through the held context and then
        // destroys that context, so the context serves a single commit.
        _contextImpl.createSubject(this);
        _contextImpl.destroy();
    }

}
