package com.sybase.security;

import com.sybase.security.internal.Base64Tools;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

/**
 * Credential that wraps over a certificate.
 */
public class CertificateCredential implements NamedCredential {
    /**
     * Default name to use for the certificate credential.
     */
    public static final String DEFAULT_CREDENTIAL_NAME = "SSL_CLIENT_CERT";

    private Certificate _certificate;
    private String _name;
    
    /**
     * The certificate is stored as given and is not checked for null here; getValue reads it on
     * every call.
     */
    public CertificateCredential(Certificate cert) {
        _certificate = cert;
        setName(DEFAULT_CREDENTIAL_NAME);
    }

    public void setName(String name) {
        _name = name;
    }
    
    public Certificate getCertificate() {
        return _certificate;
    }
    
    public String getName() {
        return _name;
    }

    /**
     * Returns the Base64 encoded form of the certificate.
     */
    public String getValue() {
        try {
            return Base64Tools.encode(_certificate.getEncoded());
        } catch (CertificateEncodingException e) {
            // The checked encoding failure is rethrown unchecked, since getValue cannot declare
            // it.
            throw new RuntimeException(e);
        }
    }
}
