package com.sybase.security.callback;

import java.io.IOException;
import java.security.cert.Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

/**
 * This is a simple CallbackHandler object that handles CertificateCallback
 * Objects by passing them a certificate chain
 */
public class CertificateCallbackHandler implements CallbackHandler {
    
    /**
     * constructor
     */
    public CertificateCallbackHandler(Certificate[] certs) {
        _certs= certs;
    }
    
    /** 
     * Constructor using an SSLSocket object for 
     * accessing peer certificates
     */
    public CertificateCallbackHandler(SSLSocket socket) throws SSLException {
        // getPeerCertificates throws SSLPeerUnverifiedException, an SSLException, when the peer
        // sent no verified certificates, so no handler is built.
        _certs = socket.getSession().getPeerCertificates();
    }
    
    /**
     * Constructor using an HttpServletRequest object for 
     * accessing peer certificates
     * @param req the HttpServletRequest object
     */
    public CertificateCallbackHandler(HttpServletRequest req) {
        // The servlet container sets this attribute only for requests with a client certificate;
        // otherwise it is null and every callback receives null.
        _certs = (Certificate[])req.getAttribute("javax.servlet.request.X509Certificate");
    }


    /* (non-Javadoc)
     * @see javax.security.auth.callback.CallbackHandler#handle(javax.security.auth.callback.Callback[])
     */
    public void handle(Callback[] cbarray) throws IOException, UnsupportedCallbackException {
        // Callbacks are filled in array order; an unsupported one throws after the earlier ones
        // already hold the chain.
        for (int i=0; i < cbarray.length; i++ ) {
            if ( !(cbarray[i] instanceof CertificateCallback)) {
                throw new UnsupportedCallbackException(cbarray[i]);
            }
            
            CertificateCallback certcb = (CertificateCallback)cbarray[i];
            // Every callback gets the same array instance, not a copy.
            certcb.setCertificateChain(_certs);
        }
    }
    
    /**
     * certificates
     */
    private Certificate[] _certs;

}
