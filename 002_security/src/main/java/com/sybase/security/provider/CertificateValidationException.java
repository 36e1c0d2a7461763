package com.sybase.security.provider;

/**
 * Thrown when a certificate chain is not valid.
 */
public class CertificateValidationException extends Exception
{
    /**
     * Exception is Serializable, so the version is pinned explicitly.
     */
    private static final long serialVersionUID = 1L;

    public CertificateValidationException(String message)
    {
        super(message);
    }
}
