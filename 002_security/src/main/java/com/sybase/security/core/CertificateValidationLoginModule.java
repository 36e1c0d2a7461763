/*
 * Authenticates a client by the certificate chain that the callback handler supplies, as a JAAS
 * login module. `initialize` must run before `login`: it reads the
 * `validatedCertificateIsIdentity` flag, and the base class supplies the handler, shared state and
 * options. `login` asks the handler for the chain and passes it to a validator. It gets that
 * validator from the `ProviderServices` object held in shared state. When the chain is valid,
 * `login` stores it and reads it back from shared state. It then records one or two principals
 * named after the first certificate. Callback, I/O and validation exceptions all reach the caller
 * as a `LoginException`.
 */
package com.sybase.security.core;

import com.sybase.security.Const;
import com.sybase.security.SecException;
import com.sybase.security.callback.CertificateCallback;
import com.sybase.security.internal.Messages;
import com.sybase.security.provider.AbstractLoginModule;
import com.sybase.security.provider.CertificateValidation;
import com.sybase.security.provider.CertificateValidationException;
import com.sybase.security.provider.OptionMapHelper;
import com.sybase.security.provider.ProviderConst;
import com.sybase.security.provider.ProviderServices;
import com.sybase.security.provider.SecProviderCapabilities;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

/**
 * This LoginModule validates the certificate chain supplied by the client
 * through a <code>CertificateCallback</code>.
 * 
 * Optional Configuration Properties:
 * <ul>
 *   <li><code>validatedCertificateIsIdentity</code>
 *      - when true, a CertificateIDPrincipal is added for the validated certificate
 *        (default false)
 *   </li>
 * </ul>
 * 
 */
public class CertificateValidationLoginModule extends AbstractLoginModule
        implements Const, ProviderConst, SecProviderCapabilities
{
    /** Logger. */
    private static final Logger LOG = Logger
            .getLogger(CertificateValidationLoginModule.class.getName());

    /** Localized messages. */
    private static final Messages MESSAGES = Messages.getInstance(CertificateValidationLoginModule.class);

    /**
     * <code>SecProviderCapabilities</code> implementation:
     * Supports X.509 Authentication capability.
     */
    public boolean hasCapability(Map<String, Object> context, String capability) throws SecException
    {
        // Only this exact capability string gives true, and any other value gives false; a null
        // capability throws `NullPointerException`, because `equals` is called on it.
        if (capability.equals("com.sybase.security.capabilities.provider.X509Authentication"))
            return true;

        return false;
    }

    /**
     * Flag to indicate whether a CertificateIDPrincipal is added for the
     * validated certificate.
     */
    private boolean _isCertIdentity;

    /* (non-Javadoc)
     * @see com.sybase.security.provider.AbstractLoginModule#initialize(javax.security.auth.Subject, javax.security.auth.callback.CallbackHandler, java.util.Map, java.util.Map)
     */
    @Override
    public void initialize(Subject subject, CallbackHandler callback,
            Map<String, ?> sharedState, Map<String, ?> options)
    {
        super.initialize(subject, callback, sharedState, options);

        LOG.fine("initialize");

        // An absent option leaves the flag false. The value is read once here and then used by
        // every later `login` call.
        _isCertIdentity = OptionMapHelper.getBooleanOption(options,
                "validatedCertificateIsIdentity",
                new Boolean("false"));
    }

    /* 
     * (non-Javadoc)
     * @see com.sybase.security.provider.AbstractLoginModule#login()
     */
    public boolean login() throws LoginException
    {
        LOG.fine("login");
        // The result and the working sets are reset first, so a failed or early-ending attempt
        // carries no principals over from an earlier login.
        _loginSuccess = false;
        // clear our working fields
        _addedPrivateCredentialSet.clear();
        _addedPrincipalSet.clear();

        // Without a handler the chain cannot be obtained, so the login fails at once instead of
        // returning false.
        if (_callback == null)
            throw new LoginException(MESSAGES.format("NO_CALLBACK_HANDLER"));

        try
        {
            // handle the CertificateCallback callback
            CertificateCallback certCallback = new CertificateCallback();

            // The handler is expected to fill the callback with the client's chain. A handler that
            // does not support `CertificateCallback` throws, and that ends in the first catch
            // block below.
            _callback.handle(new Callback[] { certCallback });

            Certificate[] retrievedCerts = certCallback.getCertificateChain();

            boolean validCertChain = false;

            // A null or empty chain skips validation entirely, so the login returns false rather
            // than throwing.
            if (retrievedCerts != null && retrievedCerts.length > 0)
            {
                // use the CertificateValidation object to validate the incoming cert chain                   
                validCertChain = getCertificateValidation()
                        .isValidCertificateChain(retrievedCerts);
            }

            if (validCertChain)
            {               
                LOG.fine("storing cert chain of length "
                                    + retrievedCerts.length + " in shared context");
                storeCertificateChain(retrievedCerts);

                // The chain is read back from the shared-state key `CSI.login.certificate` rather
                // than taken from `retrievedCerts`, and its element 0 supplies the principal name.
                Certificate[] storedCerts = (Certificate[]) 
                _sharedState.get("CSI.login.certificate");
                Certificate cert = storedCerts[0];
            
                String name;

                if (cert instanceof X509Certificate)
                {
                    X509Certificate x509 = (X509Certificate) cert;
                    // The subject DN string becomes the principal name; for example, a certificate
                    // for `CN=client, O=Example` yields principals named `CN=client, O=Example`.
                    name = x509.getSubjectDN().getName();
                }
                else
                {
                    // A certificate of any other type is named by its `toString()` text.
                    name = cert.toString();
                }

                // `CertificateIDPrincipal` is added only when the option is true.
                // `CertificatePrincipal` is always added and carries the whole stored chain.
                if (_isCertIdentity)
                    _addedPrincipalSet.add(new CertificateIDPrincipal(name));
                _addedPrincipalSet.add(new CertificatePrincipal(name, storedCerts));
                _loginSuccess = true;
            }

            // A chain that fails validation returns false. A validator that throws fails the login
            // with an exception instead.
            return _loginSuccess;             
        }
        catch (UnsupportedCallbackException uce)
        {
            throw new LoginException(MESSAGES
                    .format("CERTVALIDATION_CALLBACK_ERROR"));
        }
        catch (IOException e)
        {
            LOG.log(Level.WARNING, e.getMessage(), e);
            throw new LoginException(MESSAGES.format("UNEXPECTED_EXCEPTION",
                    e.getMessage()));
        }
        catch (CertificateValidationException cve)
        {
            // The cause is not attached, so callers see only the localized validation-error
            // message.
            throw new LoginException(MESSAGES.format("CERTVALIDATION_ERROR"));
        }
    }
   
    /* (non-Javadoc)
     * @see com.sybase.security.provider.AbstractLoginModule#getProviderDescription()
     */
    public String getProviderDescription()
    {
        return MESSAGES.format("CERTVALIDATION_PROVIDER_DESCRIPTION");
    }

    /* (non-Javadoc)
     * @see com.sybase.security.provider.AbstractLoginModule#getProviderVersion()
     */
    public String getProviderVersion()
    {
        return "Sybase Common Security Client API version 4.4.2";
    }

    
    /**
     * Returns a CertificateValidation instance, depending on the configuration
     * in the options map.
     * 
     * @return the CertificateValidation instance to use to validate the client
     *         certificate chain
     * @throws LoginException
     *             if there is a problem
     */
    private CertificateValidation getCertificateValidation()
            throws LoginException
    {
        try
        {
            // The `ProviderServices` must already be in shared state. Any failure here, such as an
            // absent entry, a wrong type or a lookup exception, is logged and reported as a
            // configuration error.
            ProviderServices ps = (ProviderServices) _sharedState
                    .get("CSI.providerServices");
            return ps
                    .getCertificateValidationInstance(_options);
        }
        catch (Exception e)
        {
            LOG.log(Level.WARNING, MESSAGES.format("CONFIG_ERROR"), e);
            throw new LoginException(MESSAGES.format("CONFIG_ERROR"));
        }
    }
}
