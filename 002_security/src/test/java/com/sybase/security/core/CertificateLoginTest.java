/*
 * Tests certificate login end to end against real keys, certificates and a CRL. makeCertificates
 * builds them with keytool: a CA, a user key pair, three CA-signed copies of the user's
 * certificate (valid, revoked, back-dated expired), a CRL revoking one copy, and a PKCS12 trust
 * store holding only the CA certificate. Each test builds a SecContext from an in-memory map that
 * names one login module and points its options at that trust store and CRL. It then logs in
 * through a username/password or certificate callback handler. blob signs with the user's private
 * key, so makeCertificates must run before any blob is built.
 */
package com.sybase.security.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sybase.security.CertificateCredential;
import com.sybase.security.SecContext;
import com.sybase.security.SecContextFactory;
import com.sybase.security.callback.CertificateCallbackHandler;
import com.sybase.security.callback.UsernamePasswordCallbackHandler;

/**
 * Certificate login through core.CertificateAuthenticationLoginModule (a DER
 * CertificateBlob in the password field) and core.CertificateValidationLoginModule, against a trust
 * store, certificate dates and a CRL, all made by keytool.
 */
public class CertificateLoginTest
{
    @TempDir
    static File _dir;

    /**
     * alice's private key. It signs the digest in every blob, including those for the self-signed,
     * expired and revoked certificates, because all of them carry the same public key.
     */
    private static PrivateKey _key;

    /**
     * _valid, _expired and _revoked are issued by the CA from one request; _selfSigned is the
     * certificate keytool put in alice.p12, which does not chain to the trust store.
     */
    private static X509Certificate _valid, _selfSigned, _expired, _revoked;

    @BeforeAll
    static void makeCertificates() throws Exception
    {
        // The bc:c extension marks this certificate as a CA, so it can issue the certificates
        // below.
        Keytool.run(_dir, "-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Test CA",
            "-ext", "bc:c", "-keystore", "ca.p12");
        Keytool.run(_dir, "-genkeypair", "-alias", "alice", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=alice",
            "-keystore", "alice.p12");
        // The certificate request holds alice's public key, so every certificate issued from it
        // matches _key.
        Keytool.run(_dir, "-certreq", "-alias", "alice", "-file", "alice.csr", "-keystore", "alice.p12");
        Keytool.run(_dir, "-gencert", "-alias", "ca", "-infile", "alice.csr", "-outfile", "valid.cer", "-keystore", "ca.p12");
        // A second issue from the same request gets its own serial number, so the CRL below can
        // revoke this copy and leave valid.cer alone.
        Keytool.run(_dir, "-gencert", "-alias", "ca", "-infile", "alice.csr", "-outfile", "revoked.cer", "-keystore",
            "ca.p12");
        // Starting 10 days back with 2 days of validity, the certificate expired 8 days before the
        // test runs.
        Keytool.run(_dir, "-gencert", "-alias", "ca", "-infile", "alice.csr", "-outfile", "expired.cer", "-startdate",
            "-10d", "-validity", "2", "-keystore", "ca.p12");
        _valid = read("valid.cer");
        _expired = read("expired.cer");
        _revoked = read("revoked.cer");
        // The serial number is passed as decimal text from BigInteger.toString; this CRL is what
        // the config options point at.
        Keytool.run(_dir, "-gencrl", "-alias", "ca", "-id", _revoked.getSerialNumber().toString(), "-file", "ca.crl",
            "-keystore", "ca.p12");

        KeyStore alice = load("alice.p12");
        _key = (PrivateKey) alice.getKey("alice", Keytool.PASSWORD.toCharArray());
        // No signed certificate was imported into alice.p12, so its entry still holds the
        // self-signed certificate from genkeypair.
        _selfSigned = (X509Certificate) alice.getCertificate("alice");

        // the trust store holds the issuing CA's certificate only
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // An empty load is needed before a new KeyStore accepts entries.
        trust.load(null, null);
        trust.setCertificateEntry("ca", load("ca.p12").getCertificate("ca"));
        try (OutputStream out = new FileOutputStream(new File(_dir, "trust.p12")))
        {
            // Saved with the shared password that config passes as trustedCertStorePassword.
            trust.store(out, Keytool.PASSWORD.toCharArray());
        }
    }

    /**
     * Opens a PKCS12 store from the temporary directory with the shared keytool password.
     */
    private static KeyStore load(String name) throws Exception
    {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(_dir, name)))
        {
            ks.load(in, Keytool.PASSWORD.toCharArray());
        }
        return ks;
    }

    private static X509Certificate read(String name) throws Exception
    {
        try (InputStream in = new FileInputStream(new File(_dir, name)))
        {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /** The password field a client sends: Base64 of the DER blob of certificate, signed digest, algorithm. */
    private static String blob(X509Certificate cert, byte[] digested, int algorithm) throws Exception
    {
        // The SHA-1 digest of digested is encrypted with the private key, so passing data other
        // than the certificate's encoding yields a signature the module should not accept.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, _key);
        byte[] digest = rsa.doFinal(MessageDigest.getInstance("SHA-1").digest(digested));
        // The blob carries the DER certificate, the signed digest and the algorithm number; its
        // DER encoding is Base64'd so it can travel as a password.
        return Base64.getEncoder().encodeToString(new CertificateBlob(cert.getEncoded(), digest, algorithm).getEncoded());
    }

    /**
     * options are alternating name/value pairs placed under loginModule.0.options. An odd count
     * throws ArrayIndexOutOfBoundsException. The CRL is given as a file URI.
     */
    private static Map<String, String> config(String module, String... options)
    {
        Map<String, String> map = new HashMap<String, String>();
        map.put("CSI.loginModule.0.provider", "com.sybase.security.core." + module);
        map.put("CSI.loginModule.0.options.trustedCertStore", new File(_dir, "trust.p12").getPath());
        map.put("CSI.loginModule.0.options.trustedCertStorePassword", Keytool.PASSWORD);
        map.put("CSI.loginModule.0.options.trustedCertStoreType", "PKCS12");
        map.put("CSI.loginModule.0.options.crl.0.uri", new File(_dir, "ca.crl").toURI().toString());
        for (int i = 0; i < options.length; i += 2)
        {
            map.put("CSI.loginModule.0.options." + options[i], options[i + 1]);
        }
        return map;
    }

    private static SecContext newContext(Map<String, String> config, CallbackHandler handler) throws Exception
    {
        SecContextFactory factory = SecContextFactory.newInstance();
        // The lambda hands back the same map each time the factory asks.
        factory.setConfiguration(() -> config);
        return factory.newContext(handler);
    }

    /**
     * Returns only after a successful login; a refused login's LoginException propagates to the
     * caller's assertThrows.
     */
    private static SecContext blobLogin(String user, String password) throws Exception
    {
        SecContext ctx = newContext(config("CertificateAuthenticationLoginModule"),
            new UsernamePasswordCallbackHandler(user, password.toCharArray()));
        ctx.login();
        return ctx;
    }

    @Test
    public void certificateBlobLogsIn() throws Exception
    {
        // The accepted case: user name equal to the certificate's CN, digest over the
        // certificate's own encoding, and algorithm 1.
        SecContext ctx = blobLogin("alice", blob(_valid, _valid.getEncoded(), 1));
        Subject subject = ctx.getSubject().getJAASSubject();
        // The ID principal takes the login's user name, here also the certificate's CN.
        assertEquals("alice", subject.getPrincipals(CertificateIDPrincipal.class).iterator().next().getName());
        Set<CertificateCredential> creds = subject.getPublicCredentials(CertificateCredential.class);
        assertEquals(1, creds.size());
        assertEquals(_valid, creds.iterator().next().getCertificate());
        assertEquals("SSL_CLIENT_CERT", creds.iterator().next().getName());
        ctx.destroy();
    }

    @Test
    public void badCertificateBlobsAreRefused() throws Exception
    {
        // Each line changes one thing from the accepted login: wrong user, digest of other data,
        // algorithm 2, untrusted issuer, expired certificate, revoked certificate.
        assertThrows(LoginException.class, () -> blobLogin("bob", blob(_valid, _valid.getEncoded(), 1)));
        assertThrows(LoginException.class, () -> blobLogin("alice", blob(_valid, new byte[] { 1 }, 1)));
        assertThrows(LoginException.class, () -> blobLogin("alice", blob(_valid, _valid.getEncoded(), 2)));
        assertThrows(LoginException.class, () -> blobLogin("alice", blob(_selfSigned, _selfSigned.getEncoded(), 1)));
        assertThrows(LoginException.class, () -> blobLogin("alice", blob(_expired, _expired.getEncoded(), 1)));
        assertThrows(LoginException.class, () -> blobLogin("alice", blob(_revoked, _revoked.getEncoded(), 1)));
    }

    @Test
    public void validatedChainGivesCertificatePrincipals() throws Exception
    {
        // A chain of just the leaf; the CA certificate comes from the trust store, not from the
        // chain.
        Certificate[] chain = { _valid };
        SecContext ctx = newContext(config("CertificateValidationLoginModule", "validateCertPath", "true"),
            new CertificateCallbackHandler(chain));
        ctx.login();
        Subject subject = ctx.getSubject().getJAASSubject();
        CertificatePrincipal p = subject.getPrincipals(CertificatePrincipal.class).iterator().next();
        assertEquals("CN=alice", p.getName());
        assertEquals(_valid, p.getCertificateChain()[0]);
        // Without validatedCertificateIsIdentity, validation adds a CertificatePrincipal but no ID
        // principal.
        assertTrue(subject.getPrincipals(CertificateIDPrincipal.class).isEmpty());
        ctx.destroy();

        ctx = newContext(config("CertificateValidationLoginModule", "validateCertPath", "true",
            "validatedCertificateIsIdentity", "true"), new CertificateCallbackHandler(chain));
        ctx.login();
        // With the option set, the ID principal is named by the full subject DN, not by the bare
        // CN.
        assertEquals("CN=alice", ctx.getSubject().getJAASSubject().getPrincipals(CertificateIDPrincipal.class).iterator()
            .next().getName());
        ctx.destroy();

        SecContext untrusted = newContext(config("CertificateValidationLoginModule", "validateCertPath", "true"),
            new CertificateCallbackHandler(new Certificate[] { _selfSigned }));
        // The self-signed certificate has no path to the trusted CA, so login fails.
        assertThrows(LoginException.class, untrusted::login);
    }
}
