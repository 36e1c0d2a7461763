package com.sybase.security.core;

import com.sybase.security.Const;
import com.sybase.security.SecException;
import com.sybase.security.SecProfile;
import com.sybase.security.internal.Messages;
import com.sybase.security.provider.AbstractSecureDataServices;
import com.sybase.security.provider.DigitalSignature;
import com.sybase.security.provider.MessageDigest;
import com.sybase.security.provider.ProviderConst;
import com.sybase.security.provider.ProviderInfo;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

/**
 * Provide digital signatures, ciphers and message digest functionalities
 * using standard Java APIs.
 * 
 */
public class JCESecureDataServices
    extends AbstractSecureDataServices
    implements ProviderConst, Const, ProviderInfo, DigitalSignature,
	       MessageDigest {

    private static final Logger LOG = Logger.getLogger(JCESecureDataServices.class.getName());
    private static final Messages MESSAGES =
	Messages.getInstance(JCESecureDataServices.class);

    /**
     * Creates a new MessageDigest instance.
     * 
     * <p>
     * The following profile attributes are required:
     * <ol>
     * <li>messagedigest.algorithm - the name of the algorithm </li>
     * </ol>
     * 
     * <p>
     * The following profile attributes are optional:
     * <ol>
     * <li>messagedigest.provider - the JCE provider to use. By default, the
     * JRE determines which provider to use. A logical profile must specify
     * either null or no value at all to indicate that the JRE should choose which
     * provider to use. </li>
     * </ol>
     * 
     * @param context
     * The SecurityContext data as a <code>Map</code>.
     * @param profile
     * The logical profile describing the message digest to create.
     * @return
     * A new message digest using the specified algorithm, or <code>null</code>
     * if an error occurs. Using the <code>reset()</code> method, the object may
     * be subsequently reused with the same digest algorithm.
     */
    public java.security.MessageDigest getMessageDigest(
						 Map<String, Object> context,
						 SecProfile profile) {
	java.security.MessageDigest md = null;

	try {
	    String algo = profile.getAttribute("messagedigest.algorithm");
	    String provider = profile.getAttribute("messagedigest.provider");

	    // A null provider lets the JRE choose one; a named provider that is not installed ends in
	    // the catch below and yields null.
	    if (provider == null) md = java.security.MessageDigest.getInstance(algo);
	    else md = java.security.MessageDigest.getInstance(algo, provider);
	}
	catch (Exception e) {
	    LOG.warning(MESSAGES.format("JCE_UNEXPECTED_EXCEPTION_FOLLOWS"));
	    LOG.log(Level.WARNING, e.getMessage(), e);
	    md = null;
	} 	
   
	return md;
    }   

    /**
     * Creates a new Signature instance.
     * 
     * The following profile attributes are required:
     * <ol>
     * <li>signature.algorithm - the name of the algorithm </li>
     * <li>signature.keyStoreLocation - the file the key store is
     * loaded from.</li>
     * </ol>
     * 
     * <p>
     * The following profile attributes are optional. However, if 
     * any are specified, then all required attributes listed above,
     * along with the keyStoreLocation parameter must be specified as well:
     * <ol>
     * <li>signature.provider - the JCE provider to use. By default, the
     * JRE determines which provider to use. A logical profile must specify
     * either null or no value at all to indicate that the JRE should choose which
     * provider to use. </li>
     * <li>signature.keyStorealias - alias to use to the keystore to use when getting
     * the key and certificate chain. See {@link KeyStore} for more information</li>
     * <li>signature.keyStoreType - keystore type.  See {@link KeyStore}. 
     * Default is <code>KeyStore.getDefaultType()</code> </li>
     * <li>signature.keyStoreProvider - keystore provider.  See {@link KeyStore}. 
     * Default - JRE determines which provider to use. A logical profile must specify
     * either null or no value at all to indicate that the JRE should choose which
     * provider to use. </li>
     * <li>signature.keyStorePassword - password used when loading the keystore.
     * Yes, it is stored in clear-text in the logical profile.</li>
     * </ol>
     * 
     * @param context
     * The SecurityContext data as a <code>Map</code>.
     * @param profile
     * The logical profile describing the signature to create.
     * @param operation
     * The operation supported by the Signature object: either
     * "SIGN" or "VERIFY". 
     * @return
     * A new signature using the specified algorithm, initialized for signing
     * or verifying, or <code>null</code> if an error occurs.
     */
    public Signature getSignature(Map<String, Object> context, SecProfile profile, 
				  String operation) {
	Signature sig = null;
	
	try {
	    String xform = profile.getAttribute("signature.algorithm");
	    String provider = profile.getAttribute("signature.provider");
	    String keyStoreLocation = profile.getAttribute("signature.keyStoreLocation");
	    String alias = profile.getAttribute("signature.keyStorealias");
	    // Without a key store location no key can be found, so the method returns null without
	    // logging.
	    if (keyStoreLocation == null) {
		// all of the parameters required for a key store
		// must exist if any indeed exist.
		return sig;
	    }
	    else {
		String keyStoreType = profile.getAttribute("signature.keyStoreType");
		if (keyStoreType == null) keyStoreType = KeyStore.getDefaultType();
		String keyStoreProvider = profile.getAttribute("signature.keyStoreProvider");
		String keyStorePassword = 
		    profile.getAttribute("signature.keyStorePassword");
		KeyStore keyStore;
		if (keyStoreProvider == null) keyStore = KeyStore.getInstance(keyStoreType);
		else keyStore = KeyStore.getInstance(keyStoreType, keyStoreProvider);
		BufferedInputStream bis = 
		    new BufferedInputStream(new FileInputStream(keyStoreLocation));
		try {
		    // A missing keystore password throws NullPointerException here, which the catch below
		    // turns into a null result.
		    keyStore.load(bis, keyStorePassword.toCharArray());
		}
		finally {
		    // The stream is closed even when loading fails, so a bad password does not leak the
		    // file handle.
		    bis.close();
		}

		if (alias == null || !keyStore.containsAlias(alias)) {
		    LOG.fine("alias not specified or keystore does not "
			+ "contain the specified alias");
		    // consider this a non-fatal error: give up trying to create
		    // a signature
		    return sig;
		}

		if (provider == null) sig = Signature.getInstance(xform);
		else sig = Signature.getInstance(xform, provider);

		// Any operation other than "SIGN", including a misspelling, is treated as VERIFY.
		if (operation.equals("SIGN")) {
		    if (!keyStore.isKeyEntry(alias)) {
			LOG.fine("operation is SIGN but alias specified does "
			    +"not refer to a key entry");
			return null;
		    }

		    String aliasPassword = 
			profile.getAttribute("signature.aliasPassword");
		    // A missing alias password throws NullPointerException here; a key entry that is not a
		    // PrivateKey fails the cast; both end as a null result.
		    sig.initSign((PrivateKey)keyStore.getKey(alias, 
							      aliasPassword.toCharArray()));
		}

		else {
		    // VERIFY operation
		    Certificate cert = keyStore.getCertificate(alias);
		    if (cert != null) {
			sig.initVerify(keyStore.getCertificate(alias));
		    }
		    else {
			LOG.fine("specified alias does not contain a certificate");
			return null;
		    }
		}
	    }
	}
	catch (Exception e) {
	    LOG.warning(MESSAGES.format("JCE_UNEXPECTED_EXCEPTION_FOLLOWS"));
	    LOG.log(Level.WARNING, e.getMessage(), e);
	    sig = null;
	} 	
   
	return sig;
    }
 
    /**
     * Creates a new Cipher instance.
     * 
     * The following profile attributes are required:
     * <ol>
     * <li>cipher.transformation - the name of the transformation. </li>
     * <li>cipher.keyStoreLocation - the file the key store is
     * loaded from.</li>
     * </ol>
     * 
     * <p>
     * The following profile attributes are optional, but if an illegal
     * state is reached will cause getCipher() to return null. These attributes
     * may be specified only if an optional key store attributes are used:
     * <ol>
     * <li>cipher.provider - the JCE provider to use. By default, the
     * JRE determines which provider to use. A logical profile must specify
     * either null or no value at all to indicate that the JRE should choose which
     * provider to use. </li>
     * <li>cipher.keyStorealias - alias to use to the keystore to use when getting
     * the key or certificate. See {@link KeyStore} for more information.</li>
     * <li>cipher.aliasPassword - password for the alias if the useCert attribute
     * is false. Ignored if useCert=true.</li>
     * <li>cipher.useCert - whether the alias refers to a keyEntry or is to use the
     * certificate associated with the alias if present.</li>
     * <li>cipher.keyStoreType - keystore type.  See {@link KeyStore}. 
     * Default is <code>KeyStore.getDefaultType()</code> </li>
     * <li>cipher.keyStoreProvider - keystore provider.  See {@link KeyStore}. 
     * Default - JRE determines which provider to use. A logical profile must specify
     * either null or no value at all to indicate that the JRE should choose which
     * provider to use. </li>
     * <li>cipher.keyStorePassword - password used when loading the keystore.
     * Yes, it is stored in clear-text in the logical profile.</li>
     * </ol>
     * 
     * @param context
     * The SecurityContext data as a <code>Map</code>.
     * @param profile
     * The logical profile describing the cipher to create.
     * @param operation
     * The operation supported by the Cipher object: either
     * "ENCRYPT" or "DECRYPT". 
     * @return
     * A new Cipher using the specified algorithm, initialized for encrypting
     * or decrypting, or <code>null</code> if an error occurs.
     */
    @Override
    public Cipher getCipher(Map<String, Object> context, SecProfile profile, 
                            String operation) {
        Cipher cipher = null;
        
        try {
            String xform = profile.getAttribute("cipher.transformation");
            String provider = profile.getAttribute("cipher.provider");
	    // Any operation other than "ENCRYPT" selects decryption.
	    int opmode = operation.equals("ENCRYPT") ? Cipher.ENCRYPT_MODE :
		Cipher.DECRYPT_MODE;
            String keyStoreLocation = profile.getAttribute("cipher.keyStoreLocation");
            String alias = profile.getAttribute("cipher.keyStorealias");
            // Without a key store location the method returns null without logging, as in
            // getSignature.
            if (keyStoreLocation == null) {
                // all of the parameters required for a key store
                // must exist if any indeed exist.
                return cipher;
            }
            
            String keyStoreType = profile.getAttribute("cipher.keyStoreType");
            if (keyStoreType == null) keyStoreType = KeyStore.getDefaultType();
            String keyStoreProvider = profile.getAttribute("cipher.keyStoreProvider");
            String keyStorePassword = 
                profile.getAttribute("cipher.keyStorePassword");
            KeyStore keyStore;
            if (keyStoreProvider == null) keyStore = KeyStore.getInstance(keyStoreType);
            else keyStore = KeyStore.getInstance(keyStoreType, keyStoreProvider);
                BufferedInputStream bis = 
                    new BufferedInputStream(new FileInputStream(keyStoreLocation));
                try {
                    keyStore.load(bis, keyStorePassword.toCharArray());
                }
                finally {
                    bis.close();
                }
            
                if (alias == null || !keyStore.containsAlias(alias)) {
                    LOG.fine("alias not specified or keystore does not "
                      + "contain the specified alias");
                    // consider this a non-fatal error: give up trying to create
                    // a cipher
                    return cipher;
                }
                
                if (provider == null) cipher = Cipher.getInstance(xform);
                else cipher = Cipher.getInstance(xform, provider);
                
                // Algorithm parameters come from the caller's context map, not from the profile.
                AlgorithmParameters params = 
                    (AlgorithmParameters)context.get("CSI.algorithmParameters");
                String useCert = profile.getAttribute("cipher.useCert");
                // Only the exact text "true", in any case, selects certificate mode; a missing or
                // other value uses the key entry.
                if (useCert != null && useCert.equalsIgnoreCase("true")) {
                    // algorithm parameters are not allowed when
                    // using a certificate
                    if (params != null)
                        throw new SecException(MESSAGES.format(
                            "JCE_ILLEGAL_ALGORITHM_PARAMETERS"));
                    Certificate cert = keyStore.getCertificate(alias);
                    if (cert == null) {
                        LOG.fine("specified alias does not contain a "
                            + "certificate");
                        return null;
                    }
                    
                    cipher.init(opmode, keyStore.getCertificate(alias));
                }
                
                else {
                    if (keyStore.isKeyEntry(alias)) {
                        String aliasPassword = 
                            profile.getAttribute("cipher.aliasPassword");
                        Key key = keyStore.getKey(alias, aliasPassword.toCharArray()); 
                        // Without context parameters the provider picks its own defaults, such as
                        // a fresh IV for encryption.
                        if (params ==  null) cipher.init(opmode, key);
                        else cipher.init(opmode, key, params);
                    }
                    else {
                        LOG.fine("useCert is false but alias specified does not "
                            +"refer to a key entry");
                        return null;
                    }
                }
            }
            catch (Exception e) {
                LOG.warning(MESSAGES.format("JCE_UNEXPECTED_EXCEPTION_FOLLOWS"));
                LOG.log(Level.WARNING, e.getMessage(), e);
                cipher = null;
            } 	
            
            return cipher;
    }
    
    public String  getProviderDescription() {
        return MESSAGES.format("JCE_PROVIDER_DESCRIPTION");
    }

    public String getProviderVersion() {
	return "Sybase Common Security Client API version 4.4.2";
    }
}
