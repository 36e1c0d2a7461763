/*
 * Encrypts and decrypts strings into Base64 text, using either a key or certificate loaded from a
 * keystore or a fixed built-in AES key. The setters must run before init, and init must run before
 * encrypt or decrypt. init fills defaults, loads the keystore, picks the key or certificate for
 * the alias, and creates the one Cipher that every later call re-initialises. A header on the
 * ciphertext tells decrypt which path to take: "1-" for the keystore key, "2-" for the fixed key,
 * or no header for the legacy raw form. genericEncrypt and genericDecrypt share one frame layout,
 * so a change to one must be mirrored in the other.
 */
package com.sybase.security.provider;

import com.sybase.security.SecException;
import com.sybase.security.internal.Base64Tools;
import com.sybase.security.internal.Messages;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionTools implements ProviderConst
{
    /**
     * Used only for legacy-mode byte conversion, and only when setCharset left the charset null;
     * the framed modes use writeUTF and ignore it.
     */
    private static final String DEFAULT_CHARSET = "UTF-8"; //$NON-NLS-1$
    /**
     * Used when no transformation is set, and always by the fixed-key methods; on decrypt, the
     * part before any '/' also names the AlgorithmParameters algorithm.
     */
    private static final String DEFAULT_CIPHER_TRANSFORM = "AES"; //$NON-NLS-1$
    
    private static final Logger LOG = Logger.getLogger(EncryptionTools.class.getName());
    private static final Messages MESSAGES = Messages.getInstance(EncryptionTools.class);
    
    /**
     * decrypt checks for these exact prefixes, so changing one makes existing ciphertext fall
     * through to the legacy path.
     */
    private static final String HEADERVERSION_1 = "1-"; //$NON-NLS-1$
    private static final String HEADERVERSION_2 = "2-"; //$NON-NLS-1$
    
    /**
     * The pad length is the minimum plus nextInt(maximum - minimum), so with these defaults it is
     * 20 to 39 bytes.
     */
    private static final int MINIMUM_PADDING = 20;
    private static final int MAXIMUM_PADDING = MINIMUM_PADDING * 2;
    
    private String _cipherTransform, _cipherProvider;
    private String _useCert, _keyStoreLocation, _keyStoreType, _keyStoreProvider, _keyStorePassword, _keyStoreAlias;
    private String _keyStoreAliasPassword;
    /**
     * init sets only one of _key and _cert, depending on _useCert; when the certificate is
     * non-null, encrypt uses it ahead of the key.
     */
    private Key _key;
    private Certificate _cert;
    private KeyStore _keyStore;
    /**
     * Created once by init and re-initialised by every encrypt and decrypt, so calls on one
     * instance should not overlap; while it is null, those methods throw NO_CIPHER_INSTANCE.
     */
    private Cipher _cipher;
    private String _legacyCharset;
    
    private int _paddingMinimum = MINIMUM_PADDING;
    private int _paddingMaximum = MAXIMUM_PADDING;
    
    private SecureRandom _random;
    private boolean _encryptWithLegacyMode = false;
    
    /**
     * Initializing class
     * @throws SecException
     */
    public void init() throws SecException {
        
        if (_legacyCharset == null) {
            LOG.fine("Encoding not specified. Default encoding will be used");
            _legacyCharset = DEFAULT_CHARSET;
        }
        
        // The location is required: a blank or whitespace-only value fails before any keystore
        // work starts.
        if (_keyStoreLocation == null || _keyStoreLocation.trim().length() == 0) {
            throw new SecException(MESSAGES.format("NO_KEYSTORE_LOCATION"));
        }
        
        if (_keyStoreType == null) {
            LOG.fine("Keystore type is not set. Default keystore type is used.");
            _keyStoreType = KeyStore.getDefaultType();
        }
        
        if (_random == null) {
            _random = new SecureRandom();
        }
        
        // Failures such as a missing file or an unknown type or provider are wrapped in
        // SecException, so callers see a single exception type.
        try {
            if (_keyStoreProvider == null) {
                LOG.fine("KeyStore provider is not provided. Default KeyStore provider will be used.");
                _keyStore = KeyStore.getInstance(_keyStoreType);
            } else {
                _keyStore = KeyStore.getInstance(_keyStoreType, _keyStoreProvider);
            }
            
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(_keyStoreLocation));
            try {
                // A keystore password is required here, because toCharArray is called on it
                // directly; the finally closes the file even when load fails.
                _keyStore.load(bis, _keyStorePassword.toCharArray());
            } finally {
                bis.close();
            }
            
            // A null alias and an alias that is absent from the store both fail with NO_ALIAS.
            if (_keyStoreAlias == null || !_keyStore.containsAlias(_keyStoreAlias)) {
                LOG.fine("alias not specified or keystore does not contain the specified alias");
                throw new SecException(MESSAGES.format("NO_ALIAS"));
            }
            // Only a case-insensitive "true" selects the certificate. Null or any other value uses
            // the key entry, which then needs the alias password.
            if (_useCert != null && _useCert.equalsIgnoreCase("true")) { //$NON-NLS-1$
                _cert = _keyStore.getCertificate(_keyStoreAlias);
                if (_cert == null) {
                    throw new SecException(MESSAGES.format("ALIAS_NO_CERTIFICATE"));
                }
            } else {
                if (!_keyStore.isKeyEntry(_keyStoreAlias)) {
                    LOG.fine("Alias specified does not refer to a key entry");
                    throw new SecException(MESSAGES.format("ALIAS_NOT_KEYENTRY"));
                } else {
                    _key = _keyStore.getKey(_keyStoreAlias, _keyStoreAliasPassword.toCharArray());
                }
            }
            // The cipher is created only after the key or certificate has loaded, so any failure
            // above leaves _cipher null.
            if (_cipherTransform == null) {
                LOG.fine("Cipher transformation is not specified. Default AES transformation will be used.");
                _cipherTransform = DEFAULT_CIPHER_TRANSFORM;
            }
            if (_cipherProvider == null) {
                LOG.fine("Cipher provider is not specified. Default cipher provider will be used.");
                _cipher = Cipher.getInstance(_cipherTransform);
            } else {
                _cipher = Cipher.getInstance(_cipherTransform, _cipherProvider);
            }
        } catch (GeneralSecurityException e) {
            throw new SecException(e);
        } catch (IOException e) {
            throw new SecException(e);
        }
    }
    
    /**
     * Shared by both fixed-key methods as a 16-byte AES key; changing it makes all existing "2-"
     * text unreadable.
     */
    private static byte[] KEY_BYTES = 
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    
    /**
     * Encrypt with the built-in fixed key.
     * @param plaintext
     * @return encrypted text
     */
    public static String encryptWithFixedKey(String plaintext) throws SecException {
        // Static and independent of init: each call makes a fresh SecureRandom and Cipher and uses
        // the default padding bounds and header "2-". Any instance's decrypt, or
        // decryptWithFixedKey, can therefore read the result.
        SecureRandom random = new SecureRandom();
        SecretKey key = new SecretKeySpec(KEY_BYTES, "AES");
        Cipher cipher;
        try {
            cipher = Cipher.getInstance(DEFAULT_CIPHER_TRANSFORM);
            cipher.init(Cipher.ENCRYPT_MODE, key, random);
        } catch (GeneralSecurityException e) {
            throw new SecException(e);
        }
        return genericEncrypt(plaintext, cipher, 
                random, MINIMUM_PADDING, MAXIMUM_PADDING, HEADERVERSION_2);
    }
    /**
     * Decrypt text that was encrypted with the built-in fixed key.
     * @param cipherText to decrypt
     * @return decrypted text
     */
    public static String decryptWithFixedKey(String cipherText) throws SecException {
        // Only "2-" text is accepted, and the header is stripped before Base64 decoding.
        if (!cipherText.startsWith(HEADERVERSION_2)) {
            throw new SecException(MESSAGES.format("NOT_ENCRYPTED_WITH_FIXEDKEY"));
        }
        String str = cipherText.substring(HEADERVERSION_2.length());
        SecureRandom random = new SecureRandom();
        SecretKey key = new SecretKeySpec(KEY_BYTES, "AES");
        try {
            Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_TRANSFORM);
            // genericDecrypt replaces this init, re-initialising the cipher with the parameters it
            // reads from the frame.
            cipher.init(Cipher.DECRYPT_MODE, key, random);
            return genericDecrypt(str, cipher, DEFAULT_CIPHER_TRANSFORM, null, key, random);
        } catch (GeneralSecurityException e) {
            throw new SecException(e);
        } catch (IOException ioe) {
            throw new SecException(ioe);
        }
    }

    /**
     * Encrypt a plaintext
     * 
     * @param plaintext
     * @return encrypted text
     * @throws SecException
     */
    public String encrypt(String plaintext) throws SecException {
        if (_cipher == null) {
            throw new SecException(MESSAGES.format("NO_CIPHER_INSTANCE"));
        } 
        try {
            // Re-initialising on each call lets the cipher generate fresh parameters, such as an
            // IV, which genericEncrypt then writes into the frame.
            if (_cert != null) {
                _cipher.init(Cipher.ENCRYPT_MODE, _cert, _random);
            } else {
                _cipher.init(Cipher.ENCRYPT_MODE, _key, _random);
            }
            // Legacy output is bare Base64 of doFinal over the charset bytes, with no header,
            // parameter block or padding.
            if (_encryptWithLegacyMode) {
                byte[] encryptedBytes = _cipher.doFinal(plaintext.getBytes(_legacyCharset));
                ByteArrayInputStream bais = new ByteArrayInputStream(encryptedBytes);
                StringWriter sw = new StringWriter();     
                Base64Tools.encode(bais, sw, false);
                sw.close();
                bais.close();
                return sw.toString();
            }
            return genericEncrypt(plaintext, _cipher, 
                    _random, _paddingMinimum, _paddingMaximum, HEADERVERSION_1);
        } catch (GeneralSecurityException e) {
            throw new SecException(e);
        } catch (IOException e) {
            throw new SecException(e);
        }
    }

    /**
     * Decrypt an encrypted string.
     * 
     * @param ciphertext
     * @return decrypted text
     * @throws SecException
     */
    public String decrypt(String ciphertext) throws SecException {
        // Checked in this order: "2-" first, then "1-", and anything else is treated as legacy.
        // The "2-" path uses the built-in key whatever keystore entry this instance loaded.
        if (_cipher == null) {
            throw new SecException(MESSAGES.format("NO_CIPHER_INSTANCE"));
        } else {
            try {
                if (ciphertext.startsWith(HEADERVERSION_2)) {
                    return decryptWithFixedKey(ciphertext);
                } else if (ciphertext.startsWith(HEADERVERSION_1)) {
                    return genericDecrypt(ciphertext.substring(HEADERVERSION_1.length()), 
                        _cipher, _cipherTransform, _cipherProvider, _key, _random);
                } else {
                    return decryptLegacy(ciphertext);
                }
            } catch (IOException e) {
                throw new SecException(e);
            } catch (GeneralSecurityException e) {
                throw new SecException(e);
            }
        }
    }
    /**
     * Set the padding Maximum length
     * @param maximum
     */
    public void setPaddingMaximum(int maximum) {
        // Must stay greater than the minimum. genericEncrypt calls nextInt(max - min), which
        // throws IllegalArgumentException for a bound of zero or less, and that exception is not
        // wrapped in SecException.
        _paddingMaximum = maximum;
    }
    /**
     * Set the padding minimum length
     * @param minimum
     */
    public void setPaddingMinimum(int minimum) {
        // A negative minimum is allowed because lengths below zero are clamped to 0. For example,
        // min -10 and max 5 give -10 plus 0..14, so any draw under 10 yields no padding.
        _paddingMinimum = minimum;
    }
    /**
     * Set random for setting random bytes.
     * @param random
     */
    public void setRandom(SecureRandom random) {
        // If this is still null, init creates a SecureRandom; one generator feeds cipher
        // initialisation, the pad length and the pad bytes.
        _random = random;
    }
    /**
     * Set the cipher transformation to use.
     * 
     * @param transform
     */
    public void setCipherTransform(String transform) {
        _cipherTransform = transform;
    }
    /**
     * Set the cipher provider to use.
     * 
     * @param provider
     */
    public void setCipherProvider(String provider) {
        _cipherProvider = provider;
    }
    
    /**
     * Set the keyStoreLocation
     * 
     * @param storeLocation
     */
    public void setKeyStoreLocation(String storeLocation) {
        _keyStoreLocation = storeLocation;
    }
    
    /**
     * KeyStore type. Defaults to the platform default keystore type.
     * 
     * @param storeType
     */
    public void setKeyStoreType(String storeType) {
        _keyStoreType = storeType;
    }
    
    /**
     * Provider for the KeyStore class.
     * 
     * @param provider
     */
    public void setKeyStoreProvider(String provider) {
        _keyStoreProvider = provider;
    }
    
    /**
     * Password to access the KeyStore 
     * 
     * @param storePasswd
     */
    public void setKeyStorePassword(String storePasswd) {
        _keyStorePassword = storePasswd;
    }

    /**
     * Alias of the KeyStore entry to use.
     * 
     * @param storeAlias
     */
    public void setKeyStoreAlias(String storeAlias) {
        _keyStoreAlias = storeAlias;
    }
    
    /**
     * Password to access the keyStoreEntry.
     * 
     * @param aliasPasswd
     */
    public void setKeyStoreAliasPassword(String aliasPasswd) {
        _keyStoreAliasPassword = aliasPasswd;
    }
        
    /**
     * Indicates whether to use the certificate or key for encryption
     * Supported values are true/false with true indicating certificate
     * should be used. Default is false.
     * 
     * @deprecated
     */
    @Deprecated
    public void setUseCertKey(String useCert) {
        // Read only by init, so a change made after init has no effect until init runs again.
        _useCert = useCert;
    }

    /**
     * The charset to use
     * 
     * @deprecated
     */
    @Deprecated
    public void setCharset(String charset) {
        // Read by init (where null becomes UTF-8) and by legacy encrypt and decrypt.
        _legacyCharset = charset;
    }
    
    /**
     * Selects the legacy encryption mode.
     * 
     * @param legacyMode
     *            true to use legacy encryption mode.
     *            
     * @deprecated
     */
    @Deprecated
    public void setEncryptWithLegacyMode(boolean legacyMode) {
        // Affects encrypt only; decrypt recognises legacy text by its missing header, whatever
        // this flag is set to.
        _encryptWithLegacyMode = legacyMode;
    }
    
    /**
     * Before Base64, the frame holds an int parameter length and the encoded parameters in the
     * clear. It then holds, through the cipher, writeUTF(plaintext), an int pad length and that
     * many random bytes. The parameters stay unencrypted because the decrypting side needs them to
     * initialise its cipher.
     */
    private static String genericEncrypt(String plaintext, Cipher cipher, SecureRandom random, 
            int minPadding, int maxPadding, String headerVersion)
            throws SecException {
        try {
            //      
            // Write the cipher parameters first, unencrypted.
            //
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream rawOut = new DataOutputStream(baos);        
            AlgorithmParameters params = cipher.getParameters();
            if (params != null) {
                byte[] encoded = params.getEncoded();
                LOG.finer("output param length = " + encoded.length);
                // A zero length signals that there are no parameters, and genericDecrypt then
                // initialises with null parameters.
                rawOut.writeInt(encoded.length);
                rawOut.write(encoded);
            } else {
                rawOut.writeInt(0);
            }
            // Closing this also closes baos, which has no effect on a ByteArrayOutputStream, so
            // the cipher stream can keep appending to it.
            rawOut.close();
            // now start working on the cipherOutput Stream.
            
            DataOutputStream encryptedOut = new DataOutputStream(new CipherOutputStream(baos, cipher));
            try {
                // writeUTF stores a two-byte length, so plaintext whose modified UTF-8 form
                // exceeds 65535 bytes throws UTFDataFormatException, which surfaces as
                // SecException.
                encryptedOut.writeUTF(plaintext);
                // With defaults 20 and 40, nextInt(20) gives 0..19, so there are 20..39 pad bytes
                // and the ciphertext length varies between calls for the same text.
                int padLength = Math.max(0, minPadding + random.nextInt(maxPadding - minPadding));
                encryptedOut.writeInt(padLength);
                byte[] bytes = new byte[padLength];
                random.nextBytes(bytes);
                encryptedOut.write(bytes);
            } finally {
                // Closing the CipherOutputStream runs doFinal and flushes the final block into
                // baos; reading baos before this point would miss that block.
                encryptedOut.close();
            }
            byte[] encryptedBytes = baos.toByteArray();
            ByteArrayInputStream bais = new ByteArrayInputStream(encryptedBytes);
            StringWriter sw = new StringWriter();
            if (headerVersion != null) {
                sw.write(headerVersion);
            }
            Base64Tools.encode(bais, sw, false);
            sw.close();
            bais.close();
            return sw.toString();
        } catch (IOException e) {
            throw new SecException(e);
        } 
    }

    /**
     * A certificate takes precedence over the key. The key branch passes params, which is null
     * when the frame carried none.
     */
    private static void initDecryptCipher(AlgorithmParameters params, Cipher cipher,
            Certificate cert, Key key, SecureRandom random) throws GeneralSecurityException {
        if (cert != null) {
            cipher.init(Cipher.DECRYPT_MODE, cert, random);
        } else {
            cipher.init(Cipher.DECRYPT_MODE, key, params, random);
        }
    }

    /**
     * Reverses genericEncrypt on text with its header removed. It decodes the Base64, reads the
     * clear parameter block and initialises the cipher with the key. It then reads the string and
     * consumes the padding through a CipherInputStream. cipherTransform and cipherProvider are
     * used only to rebuild the AlgorithmParameters.
     */
    private static String genericDecrypt(String ciphertext, Cipher cipher,
            String cipherTransform, String cipherProvider,
            Key key, SecureRandom random) throws IOException, GeneralSecurityException, SecException {
        // First read the parameters from the decoded text
        StringReader sr = new StringReader(ciphertext);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Base64Tools.decode(sr, baos);
        sr.close();
        baos.close();
        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        
        AlgorithmParameters params = null;
        {
            DataInputStream rawInput = new DataInputStream(bais);

            try {
                int length = rawInput.readInt();
                // A negative length cannot come from genericEncrypt, so the input is reported as
                // structurally broken.
                if (length < 0) {
                    throw new SecException(MESSAGES.format("STRUCTURAL_ERROR",
                            new Object[] { "parameters" })); //$NON-NLS-1$
                }
                LOG.finer("input params length = " + length);
                
                if (length > 0) {
                    byte[] spec = new byte[length];
                    rawInput.readFully(spec);
                    // For example, "AES/CBC/PKCS5Padding" gives "AES", while a plain "AES" is used
                    // whole.
                    int ndx = cipherTransform.indexOf('/');
                    String algorithm;
                    if (ndx == -1) {
                        algorithm = cipherTransform;
                        } else {
                        algorithm = cipherTransform.substring(0, ndx);
                    }
                    if (cipherProvider == null) {
                        params = AlgorithmParameters.getInstance(algorithm);
                    } else {
                        params = AlgorithmParameters.getInstance(algorithm, cipherProvider); 
                    }
                    params.init(spec);
                }
            } finally {
                rawInput.close();
            }
        }
        // The certificate is passed as null, so framed text is always decrypted with the key.
        initDecryptCipher(params, cipher, null, key, random);
        
        DataInputStream encryptedInput = new DataInputStream(new CipherInputStream(bais, cipher));
        try {
            String retval = encryptedInput.readUTF();
            int padLength = encryptedInput.readInt();
            if (padLength < 0) {
                throw new SecException(MESSAGES.format("STRUCTURAL_ERROR",
                        new Object[] { "padding" })); //$NON-NLS-1$
            }
            // The padding is read in full and discarded, so a truncated pad makes readFully throw
            // EOFException instead of returning text.
            byte[] padding = new byte[padLength];
            encryptedInput.readFully(padding);
            return retval;
        } finally {
            encryptedInput.close();
        }
    }

    /**
     * Handles headerless text: the whole decoded payload goes through one doFinal with no
     * parameters, and the result is decoded with the legacy charset, matching encrypt's legacy
     * branch.
     */
    private String decryptLegacy(String ciphertext) throws IOException, GeneralSecurityException {
        StringReader sr = new StringReader(ciphertext);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Base64Tools.decode(sr, baos);
        sr.close();
        baos.close();
        initDecryptCipher(null, _cipher, _cert, _key, _random);
        byte[] result = _cipher.doFinal(baos.toByteArray());
        return new String(result, _legacyCharset);
    }

}
