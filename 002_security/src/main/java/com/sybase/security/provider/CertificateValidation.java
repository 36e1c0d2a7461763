/*
 * Declares one check that decides whether a certificate chain is valid.
 */
package com.sybase.security.provider;

import java.security.cert.Certificate;

/**
 * Validates certificate chains.
 */
public interface CertificateValidation
{
    boolean isValidCertificateChain(Certificate[] chain) throws CertificateValidationException;
}
