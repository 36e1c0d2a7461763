/*
 * Checks that profiles written as flat CSI.profiler keys yield working digests, ciphers and
 * signatures, and that re-encryption and role-gated profiles behave as expected. Each test first
 * calls configure(), which fills a PKCS12 store with an AES key and an RSA key pair and starts a
 * fresh config map. It then appends numbered profiles through profile() or cipherProfile(), and
 * only then builds a context with newContext(). That order matters: configure() replaces _config,
 * so profiles added before it would be lost.
 */
package com.sybase.security.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sybase.security.Operation;
import com.sybase.security.SecContext;
import com.sybase.security.SecContextFactory;
import com.sybase.security.SecException;
import com.sybase.security.callback.UsernamePasswordCallbackHandler;

/**
 * Profiles of core.ProfilerImpl give digests, ciphers and signatures through
 * core.JCESecureDataServices, on keys that keytool makes in a key store.
 */
public class ProfileCryptoTest
{
    /**
     * Plaintext for every operation; its word "attack" is searched for in the ciphertext to show
     * encryption changed it.
     */
    private static final byte[] DATA = "attack at dawn".getBytes(StandardCharsets.UTF_8);

    /**
     * JUnit creates and injects a new temporary directory for each test, so each test gets its own
     * key store.
     */
    @TempDir
    File _dir;

    /**
     * Flat configuration handed to the factory; configure() replaces it, and the second test swaps
     * in a copy.
     */
    private Map<String, String> _config;

    /**
     * Index of the next profile; JUnit builds a new test instance per method by default, so it
     * starts at 0 in each test.
     */
    private int _profiles;

    /** Adds a profile of the given attributes (name first) to the profiler's options. */
    private void profile(String... kv)
    {
        // Post-increment takes the current index: the first call writes keys such as
        // CSI.profiler.0.options.profile.0.name.
        String base = "CSI.profiler.0.options.profile." + _profiles++ + ".";
        // Arguments come as key/value pairs; an odd count would read past the end on the last key.
        for (int i = 0; i < kv.length; i += 2)
        {
            _config.put(base + kv[i], kv[i + 1]);
        }
    }

    /** Adds a cipher profile on the test key store. */
    private void cipherProfile(String name, String transformation, String alias, String... more)
    {
        // Same store file named in configure()'s keytool calls, resolved under the temporary
        // directory.
        String store = new File(_dir, "data.p12").getPath();
        profile("name", name, "cipher.transformation", transformation, "cipher.keyStoreLocation", store,
            "cipher.keyStoreType", "PKCS12", "cipher.keyStorePassword", Keytool.PASSWORD,
            "cipher.keyStorealias", alias, "cipher.aliasPassword", Keytool.PASSWORD);
        for (int i = 0; i < more.length; i += 2)
        {
            // _profiles - 1 is the index profile() just used, so these extra keys join that same
            // profile.
            _config.put("CSI.profiler.0.options.profile." + (_profiles - 1) + "." + more[i], more[i + 1]);
        }
    }

    private SecContext newContext() throws SecException
    {
        SecContextFactory factory = SecContextFactory.newInstance();
        // Copying to a local pins the lambda to this map; a later reassignment of _config does not
        // change what this factory sees.
        Map<String, String> config = _config;
        factory.setConfiguration(() -> config);
        // User and password match the preconfigured login module's username option.
        return factory.newContext(new UsernamePasswordCallbackHandler("alice", "pw".toCharArray()));
    }

    private void configure() throws Exception
    {
        // Both keys go into one store with the shared password; the RSA entry also carries the
        // certificate that keytool makes for a key pair.
        Keytool.run(_dir, "-genseckey", "-alias", "aes", "-keyalg", "AES", "-keysize", "128",
            "-keystore", "data.p12");
        Keytool.run(_dir, "-genkeypair", "-alias", "rsa", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=data", "-keystore", "data.p12");
        _config = new HashMap<String, String>();
        _config.put("CSI.loginModule.0.provider", "com.sybase.security.core.PreConfiguredUserLoginModule");
        _config.put("CSI.loginModule.0.options.username", "alice");
        _config.put("CSI.loginModule.0.options.password", "{TXT}pw");
        _config.put("CSI.profiler.0.provider", "com.sybase.security.core.ProfilerImpl");
        _config.put("CSI.secureDataServiceProvider.0.provider", "com.sybase.security.core.JCESecureDataServices");
    }

    @Test
    public void profilesGiveDigestCipherAndSignature() throws Exception
    {
        configure();
        profile("name", "digest", "messagedigest.algorithm", "SHA-256", "hostname", "example");
        cipherProfile("aes-cbc", "AES/CBC/PKCS5Padding", "aes");
        String store = new File(_dir, "data.p12").getPath();
        profile("name", "signer", "signature.algorithm", "SHA256withRSA", "signature.keyStoreLocation", store,
            "signature.keyStoreType", "PKCS12", "signature.keyStorePassword", Keytool.PASSWORD,
            "signature.keyStorealias", "rsa", "signature.aliasPassword", Keytool.PASSWORD);
        SecContext ctx = newContext();
        ctx.login();
        // The digest, cipher and signer profiles added above.
        assertEquals(3, ctx.listProfiles().length);

        MessageDigest md = ctx.getMessageDigest("digest");
        assertEquals("SHA-256", md.getAlgorithm());
        // The profile's digest must give the same bytes as a plain JCA SHA-256 over the same data.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA), md.digest(DATA));

        // CBC needs the encrypting cipher's IV handed to the decrypting one
        Cipher enc = ctx.getCipher("aes-cbc", Operation.ENCRYPT);
        byte[] secret = enc.doFinal(DATA);
        // ISO-8859-1 maps each byte to one char, so this is a byte-wise search for the plaintext.
        assertFalse(new String(secret, StandardCharsets.ISO_8859_1).contains("attack"));
        Cipher dec = ctx.getCipher("aes-cbc", Operation.DECRYPT, enc.getParameters());
        assertArrayEquals(DATA, dec.doFinal(secret));

        Signature sign = ctx.getSignature("signer", Operation.SIGN);
        sign.update(DATA);
        byte[] sig = sign.sign();
        Signature verify = ctx.getSignature("signer", Operation.VERIFY);
        verify.update(DATA);
        assertTrue(verify.verify(sig));
        // After verify() the Signature is reset, so this checks the same signature against
        // different data and expects failure.
        verify.update("attack at dusk".getBytes(StandardCharsets.UTF_8));
        assertFalse(verify.verify(sig));
        ctx.destroy();
    }

    @Test
    public void reencryptAndProfileRoles() throws Exception
    {
        configure();
        cipherProfile("aes-ecb", "AES/ECB/PKCS5Padding", "aes");
        // With useCert the public key from the certificate encrypts; rsa-private, without it, uses
        // the private key to decrypt.
        cipherProfile("rsa-public", "RSA/ECB/PKCS1Padding", "rsa", "cipher.useCert", "true");
        cipherProfile("rsa-private", "RSA/ECB/PKCS1Padding", "rsa");
        profile("name", "admins", "roles.0", "manager", "roles.1", "admin", "messagedigest.algorithm", "SHA-256");
        SecContext ctx = newContext();
        ctx.login();

        // from the AES key to the RSA certificate, readable with the RSA private key only
        byte[] aes = ctx.getCipher("aes-ecb", Operation.ENCRYPT).doFinal(DATA);
        // ECB takes no IV, so no parameters are passed; the 14-byte plaintext fits well inside one
        // RSA-2048 PKCS#1 block.
        byte[] rsa = ctx.reencrypt("aes-ecb", "rsa-public", aes);
        assertArrayEquals(DATA, ctx.getCipher("rsa-private", Operation.DECRYPT).doFinal(rsa));

        // no authorizer grants a role here, so the profile that needs one is refused
        assertThrows(SecException.class, () -> ctx.getMessageDigest("admins"));
        // An unknown profile name is also refused with SecException.
        assertThrows(SecException.class, () -> ctx.getMessageDigest("missing"));
        ctx.destroy();

        // a configuration is cached by map identity, so the changed one is a new map
        _config = new HashMap<String, String>(_config);
        _config.put("CSI.authorizer.0.provider", "com.sybase.security.core.NoSecAuthorizer");
        // The test expects this context to grant the role-gated digest without calling login()
        // first.
        SecContext granted = newContext();
        assertEquals("SHA-256", granted.getMessageDigest("admins").getAlgorithm());
        granted.destroy();
    }
}
