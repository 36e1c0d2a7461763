package com.sybase.security.core;

import com.sybase.security.internal.Base64Tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class for processing X509Certificate objects.
 * 
 */
public class CertificateTools {
    

    /**
     * Create attribute String from X509Certificate
     * 
     * @return null if cert is null or cannot be encoded
     */
    public static String toAttributeString (Certificate cert) {
        String retval=null;

        if ( cert != null) {
            try {
                // Any encoding failure is logged and yields null rather than an exception.
                retval = getAttributeStringFromEncodedCert(cert.getEncoded());
            } catch (Exception e) {
                LOG.log(Level.WARNING, e.getMessage(),  e);
            }
        }

        return retval;
    }

    /**
     * Create certificate from attribute string
     * 
     * @return null if attribute is null or the attribute is not in the correct form
     */
    public static Certificate fromAttributeString (String attributeString) {
        Certificate cert = null;

        if (attributeString != null) {
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // Expects the plain base64 form written by toAttributeString.
                ByteArrayInputStream bis = new ByteArrayInputStream(getEncodedCertFromAttributeString(attributeString));
                cert = cf.generateCertificate(bis);
            } catch (Exception e) {
                LOG.log(Level.WARNING, e.getMessage(),  e);
            }
        }

        return cert;
    }

    /**
     * Create certificate from a PEM String
     * 
     * @return null if attribute is null or the attribute is not in the correct form
     */
    public static Certificate fromPEMString (String pemString) {
        Certificate cert = null;

        if (pemString != null) {
            
            // strip spaces and tabs
            pemString = pemString.replaceAll(" |\\t", "");
            
            // Parsing failures are logged and yield null rather than an exception.
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // CertificateFactory accepts PEM text as well as DER, so the text's bytes are
                // passed directly.
                ByteArrayInputStream bis = new ByteArrayInputStream(pemString.getBytes("UTF-8"));
                cert = cf.generateCertificate(bis);
            } catch (Exception e) {
                LOG.log(Level.WARNING, e.getMessage(),  e);
            }
        }

        return cert;
    }
 
    /**
     * Get the encoded Certificate from an attribute String.
     * 
     * @param   attributeString
     *          must be the certificate Base64 encoded
     *          
     * @return  the decoded certificate bytes
     */
    public static byte[] getEncodedCertFromAttributeString (String attributeString) throws IOException {

        // decode raw binary from base64.
        StringReader reader = new StringReader(attributeString);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // Unlike fromAttributeString, decoding errors reach the caller as IOException.
        Base64Tools.decode(reader, bos);
        return bos.toByteArray();
    }
    
    /**
     * Get attribute String from encoded certificate
     * 
     * @param   cert the DER encoded certificate
     * @return  attribute String, the Base64 encoded certificate
     */
    public static String getAttributeStringFromEncodedCert ( byte[] cert ) throws IOException {
        // encode raw binary to base64.
        ByteArrayInputStream bis = new ByteArrayInputStream(cert);
        StringWriter writer = new StringWriter();
        
        // write the attribute string without newlines
        Base64Tools.encode(bis, writer, false);
        // The result is the input expected by getEncodedCertFromAttributeString.
        return writer.toString();

    }

    /**
     * logger
     */
    private static final Logger LOG = Logger.getLogger(CertificateTools.class.getName());

}
