package com.sybase.security.provider;

import com.sybase.security.Decision;
import com.sybase.security.SecException;
import com.sybase.security.SecProfile;

import java.util.Map;

/**
 * Services the framework hands to providers; it inherits warning reporting from WarningManager.
 */
public interface ProviderServices extends WarningManager {

    /**
     * Returns the security profile with the given id.
     * 
     * @param id
     * @return the client-side profile, or null if not used/not found.
     * @throws SecException
     */
    public SecProfile getProfile(String id) throws SecException;

    /**
     * Returns a CertificateValidation interface from the provider that is used
     * for certificate path validation.
     * 
     * @param loginModuleOptions
     * @return the CertificateValidation object, or null if not used/not found.
     */
    public CertificateValidation getCertificateValidationInstance(Map<String, Object> loginModuleOptions) throws Exception;

    /**
     * Audits a security operation
     * 
     * @param at
     *            the audit token to use
     * @param resource
     *            security resource
     * @param action
     *            security action
     * @param impl
     *            implementation integration category
     * @param decision
     *            authorization decision
     * @param details
     *            implementation detail properties
     */
    public void audit(AuditToken at,
            String resource,
            String action,
            String impl,
            Decision decision,
            Map<String, Object> details) throws SecException;

    /**
     * Returns true if auditing is enabled for the given operation.
     * 
     * @param at
     *            the audit token to use
     * @param resource
     *            security resource
     * @param action
     *            security action
     * @param decision
     *            authorization decision
     */
    public boolean isAuditEnabled(AuditToken at,
            String resource, String action, Decision decision) throws SecException;

}
