package com.sybase.security.callback;

import java.security.cert.Certificate;

import javax.security.auth.callback.Callback;

/**
 * Callback for the transmission of x509 certificates
 * <p>
 * The Callback is passed a Certificate chain during Callback handling, and
 * subsequently the Certificates are returned with a call to
 * getCertificateChain().
 * </p>
 * 
 */
public class CertificateCallback implements Callback {
    /**
     * Returns the certificate chain
     * 
     * @return Certificate[] the chain of Certificates
     */
    public Certificate[] getCertificateChain() {
        // The array itself is returned, not a copy, so changes made by a caller are seen by every
        // holder of it.
        return _certs;
    }

    /**
     * Sets the chain of Certificates for authentication
     * 
     * @param certChain Certificate[]
     */
    public void setCertificateChain(Certificate[] certChain) {
        // Only the reference is kept; null is accepted and later returned unchanged.
        _certs = certChain;
    }

    /**
     * The certificate chain.
     */
    private Certificate[] _certs;

}
