package com.sybase.security.core;

import java.io.Serializable;
import java.security.Principal;
import java.security.cert.Certificate;

/**
 * A Principal that represents a set of X509 certificates.
 * 
 */
public class CertificatePrincipal implements Serializable, Principal {
    /**
     * The array of certificates
     * 
     * @serial
     */
    protected final Certificate[] _certs;

    /**
     * The identifying string
     * 
     * @serial
     */
    protected final String _name;

    /**
     * Constructor
     */
    public CertificatePrincipal(String name, Certificate[] certs) {
        _name = name;
        // The array is kept by reference, so later changes by the caller show through, and equals
        // depends on this exact instance.
        _certs = certs;
    }

    /**
     * Returns the certificate chain ( as passed to the constructor )
     * 
     * @return the certificate chain
     */
    public Certificate[] getCertificateChain() {
        // A shallow copy: the array can be reordered freely but the Certificate objects are
        // shared.
        return _certs.clone();
    }

    /**
     * @return the hashcode of the name
     */
    @Override
    public int hashCode() {
        return _name.hashCode();
    }

    /**
     * @see java.security.Principal#getName()
     */
    public String getName() {
        return _name;
    }
    
    /**
     * Compares the name and the identity of the certificate array
     * 
     * @param o
     *            the object to compare with
     * @return true if the name is equal and the certificate array is the same
     *         object as in the supplied principal.
     */
    @Override
    public boolean equals(Object o) {
        boolean retval = false;
        if (o instanceof CertificatePrincipal) {
            CertificatePrincipal p = (CertificatePrincipal)o;
            // Arrays compare by identity here, so principals with equal but separately built
            // chains are unequal even though their hash codes agree.
            retval = (_name.equals(p._name) && _certs.equals(p._certs));
        }
        return retval;
    }
}
