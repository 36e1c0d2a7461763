package com.sybase.security.core;

import codec.asn1.DERDecoder;

import com.sybase.security.CertificateCredential;
import com.sybase.security.Const;
import com.sybase.security.SecException;
import com.sybase.security.internal.Base64Tools;
import com.sybase.security.internal.Messages;
import com.sybase.security.provider.AbstractLoginModule;
import com.sybase.security.provider.CertificateValidation;
import com.sybase.security.provider.CertificateValidationException;
import com.sybase.security.provider.NamedCredentialProvider;
import com.sybase.security.provider.OptionMapHelper;
import com.sybase.security.provider.ProviderConst;
import com.sybase.security.provider.ProviderInfo;
import com.sybase.security.provider.ProviderServices;
import com.sybase.security.provider.SecLoginExceptionAuthenticationFailureWarningImpl;
import com.sybase.security.provider.SecLoginExceptionWarningImpl;
import com.sybase.security.provider.SecProviderCapabilities;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

/**
 * This class provides a plugin LoginModule that supports certificate
 * authentication.
 * <p>
 * The authentication data is received in the password field of the callback
 * and must be a base64 encoded, DER encoded {@link CertificateBlob} holding the
 * certificate, its digest encrypted with the private key and an algorithm ID.
 * The digest of the certificate is checked against the decrypted digest, the
 * certificate chain is validated and the subject name of the certificate is
 * matched against the configured regular expression containing the username.
 * </p>
 * <p>
 * On success the certificate chain is stored in the shared state, and the
 * module creates a CertificateIDPrincipal and a named CertificateCredential.
 * </p>
 * 
 * <h3>Options</h3>
 * <ul>
 * <li>"regexForUsernameCertificateMatch" - (optional ) "regex used to implement
 * the certificate authentication"
 * <li>"CredentialName" - (optional) the name used for the generated
 * CertificateCredential
 * <li>plus all options supported by
 * <ul>
 * <li> {@link com.sybase.security.provider.AbstractLoginModule}
 * <li> {@link com.sybase.security.provider.DefaultCertificateValidation}
 * </ul>
 * </ul>
 */
public class CertificateAuthenticationLoginModule extends AbstractLoginModule
                implements Const, ProviderInfo, ProviderConst, SecProviderCapabilities, NamedCredentialProvider {

	// configuration options

	/**
	 * configuration option "regexForUsernameCertificateMatch" - (optional)
	 * "regex used to implement the certificate authentication"
	 */
	public static final String CERTIFICATE_AUTH_REGEX_MATCH = "regexForUsernameCertificateMatch";

	/**
	 * default value for option "regexForUsernameCertificateMatch"
	 */
	public static final String DEF_CERTIFICATE_AUTH_REGEX_MATCH = ".*((CN|cn)={username}|(CN|cn)={username},.*)";

	// algorithms supported by this LoginModule

	/**
	 * The MessageDigest algorithm for algorithm ID 1
	 */
	public static final String MESSAGE_DIGEST_ALGORITHM_1 = "SHA1";

	/**
	 * The Cipher transformation for algorithm ID 1
	 */
	private static final String CIPHER_TRANSFORMATION_1 = "RSA/ECB/PKCS1Padding";

	/**
	 * Each algorithm in the specification is identified by an Identifier,
	 * obtained from the "Algorithm ID" field of the incoming certificate blob,
	 * and used to associate the algorithm with corresponding
	 * MessageDigestAlgorithm and CipherTransformation Strings
	 */

	private static final Map<Integer, AlgorithmSet> ALGORITHM_ID_MAP;
	static {
		// Only algorithm ID 1 is registered; any other ID in a blob makes getCertificateFromASN1
		// fail.
		Map<Integer, AlgorithmSet> map = new HashMap<Integer, AlgorithmSet>();
		map.put(new Integer(0x01), new AlgorithmSet(MESSAGE_DIGEST_ALGORITHM_1, CIPHER_TRANSFORMATION_1));
		// The map is written only here and only read afterwards, so one plain HashMap serves all
		// instances.
		ALGORITHM_ID_MAP = map;
	}

	/**
	 * Class Holding the combinations of Algorithms used and supported by this
	 * LoginModule
	 */
	static final class AlgorithmSet {
		public String messageDigestAlgorithm;
		public String cipherTransformation;

		/**
		 * The digest name goes to MessageDigest.getInstance and the transformation to
		 * Cipher.getInstance.
		 */
		AlgorithmSet(String digestAlg, String cipherAlg) {
			this.messageDigestAlgorithm = digestAlg;
			this.cipherTransformation = cipherAlg;
		}
	}

	/**
	 * @return the localized description of this provider
	 */
	public String getProviderDescription() {
		return MESSAGES.format("CERTAUTHENTICATION_PROVIDER_DESCRIPTION");
	}

	/**
	 * @return the version of this provider
	 */
	public String getProviderVersion() {
		return "Sybase Common Security Client API version 4.4.2";
	}

	public boolean hasCapability(Map<String, Object> context, String capability) throws SecException {
		// Only the X.509 authentication capability is reported; a null capability throws
		// NullPointerException.
		if (capability.equals("com.sybase.security.capabilities.provider.X509Authentication")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @see javax.security.auth.spi.LoginModule#initialize(javax.security.auth.Subject,
	 *      javax.security.auth.callback.CallbackHandler, java.util.Map, java.util.Map)
	 */
	@Override
	public void initialize(Subject subject, CallbackHandler callback, Map sharedState, Map options) {
		// certificate path validation is enabled unless configured otherwise;
		// the default goes into a copy, the caller's map may be read-only
		options = new HashMap(options);
		// The default applies only when the key is absent; any explicit value, including "false",
		// is passed through unchanged.
		if (!options.containsKey("validateCertPath")) {
			options.put("validateCertPath", "true");
		}

		// rest of initialization
		super.initialize(subject, callback, sharedState, options);

		// The default accepts a subject DN with CN equal to the username either at the end or
		// followed by a comma. For user "bob", "O=X, CN=bob" and "CN=bob, O=X" match, "CN=bobby"
		// does not.
		_regex = OptionMapHelper.getStringOption(options, CERTIFICATE_AUTH_REGEX_MATCH,
		                DEF_CERTIFICATE_AUTH_REGEX_MATCH);
		// Same default as getCredentialNames, so both report the same credential name.
		_credentialName = OptionMapHelper.getStringOption(options, "CredentialName", "SSL_CLIENT_CERT");
	}

	/**
	 * @see javax.security.auth.spi.LoginModule#login()
	 */
	public boolean login() throws LoginException {
		LOG.fine("login");

		// Reset first so a repeated login on this instance starts with no principals or private
		// credentials from an earlier attempt.
		_loginSuccess = false;
		_addedPrivateCredentialSet.clear();
		_addedPrincipalSet.clear();
		
		if (_callback == null) {
			throw new LoginException(MESSAGES.format("NO_CALLBACK_HANDLER"));
		}

		try {
			String username = getUsername();
			char[] pwdField = getPassword();

			// check pwdfield : must extract certificates

			Certificate[] retrievedCerts = getCertificateFromASN1(pwdField);

			// check certificate chain validation.
			// if all checks pass, expand the certificates and store them in
			// _sharedState so that subsequent loginModules can find them there.
			boolean validCertChain = false;
			// A null or empty chain skips validation and login returns false instead of throwing.
			if (retrievedCerts != null && retrievedCerts.length > 0) {
				// A false result also makes login return false without an exception; a
				// CertificateValidationException becomes a warning below.
				validCertChain = getCertificateValidation().isValidCertificateChain(retrievedCerts);
			}

			if (validCertChain) {
				LOG.fine("storing cert chain of length " + retrievedCerts.length + " in shared context");
				storeCertificateChain(retrievedCerts);

				// check certificate matches principal
				// validate the first certificate in the chain corresponding
				// to the end entity certificate
				Certificate[] storedCerts = (Certificate[]) _sharedState.get("CSI.login.certificate");
				// If nothing is stored under this key, the resulting NullPointerException ends in
				// the generic catch below.
				Certificate cert = storedCerts[0];
				String name = null;
				if (cert instanceof X509Certificate) {
					X509Certificate x509 = (X509Certificate) cert;
					name = x509.getSubjectDN().getName();
				} else {
					// if certificate is not x509
					name = cert.toString();
				}

				// check regular expression
				String regex = _regex.replace("{username}", Pattern.quote(username));
				// Pattern.quote makes regex characters in the username literal, and matches()
				// requires the whole DN to fit the pattern.
				if (!name.matches(regex)) {
					throw new SecLoginExceptionAuthenticationFailureWarningImpl(
					                AuthenticationFailureWarning.FAILURE_CODE_INVALID_CREDENTIALS,
					                MESSAGES.format("USERNAME_CERT_MATCH_FAIL", username));
				}

				// add the principal and a credential to private collections
				_addedPrincipalSet.add(new CertificateIDPrincipal(username));

				// The credential holds only the end-entity certificate, not the chain.
				CertificateCredential certCredential = new CertificateCredential(cert);
				certCredential.setName(_credentialName);
				_addedPublicCredentialSet.add(certCredential);

				// commit results so far to the shared state
				storeSharedCredentials();

				// update success state
				_loginSuccess = true;
			}
		} catch (UnsupportedCallbackException e) {
			// if a callback is unsupported
			String msg = MESSAGES.format("UNSUPPORTED_CALLBACK", e.getCallback().getClass().getName());
			LOG.warning(msg);
			throw new SecLoginExceptionWarningImpl(msg);
		} catch (LoginException le) {
			// LoginExceptions, including the failure warnings thrown above, must be caught before
			// Exception so they are rethrown unchanged rather than rewrapped.
			LOG.warning(le.getLocalizedMessage());
			throw le;
		} catch (CertificateValidationException cve) {
			LOG.warning(cve.getLocalizedMessage());
			// Must stay ahead of the Exception catch so validation errors keep their own message.
			throw new SecLoginExceptionWarningImpl(MESSAGES
			                .format("CERT_VALIDATION_ERROR", cve.getLocalizedMessage()));
		} catch (Exception e) {
			// if something unexpected goes wrong
			LOG.warning(e.getLocalizedMessage());
			// Anything else, such as a runtime error, is wrapped as a generic warning.
			throw new SecLoginExceptionWarningImpl(e);
		} finally {
			// Runs on every exit path, after storeSharedCredentials when login succeeded.
			cleanupLocalCredentials();
		}
		// False only when the chain was empty or failed validation; every other failure throws.
		return _loginSuccess;
	}

	/**
	 * Reads the option from the given configuration rather than this instance's options, so it
	 * does not need initialize.
	 */
	public Set<String> getCredentialNames(Map<String, String> configuration) {
		Set<String> retval = new HashSet<String>();
		retval.add(OptionMapHelper.getStringOption(configuration, "CredentialName", "SSL_CLIENT_CERT"));
		return retval;
	}

	/**
	 * extract certificateBlob from pwd field
	 * 
	 * @param pwdField
	 *                The pwd field returned by the callback
	 * @return an array containing the user's certificates
	 * @throws LoginException
	 *                 as defined in the interface
	 */
	private Certificate[] getCertificateFromASN1(char[] pwdField) throws LoginException {
		// get certificate blob from ASN1 encoded data in pwdField
		CertificateBlob blob = new CertificateBlob();
		try {
			// The password field carries base64 text; base64 and DER errors alike become an
			// invalid-credentials failure.
			ByteArrayInputStream bis = new ByteArrayInputStream(Base64Tools.decode(new String(pwdField)));
			DERDecoder decoder = new DERDecoder(bis);
			blob.decode(decoder);
		} catch (Exception e) {
			// if ASN1 parsing error
			throw new SecLoginExceptionAuthenticationFailureWarningImpl(
			                AuthenticationFailureWarning.FAILURE_CODE_INVALID_CREDENTIALS, e.getLocalizedMessage());
		}
		// get parts of the certificate blob
		byte[] encryptedDigest = blob.getEncryptedDigest();
		byte[] encodedCert = blob.getCertificate();
		Integer algorithmID = new Integer(blob.getAlgorithmID());

		// lookup type of algorithms used in this certificate as indicated by
		// algorithmID
		AlgorithmSet algorithms = ALGORITHM_ID_MAP.get(algorithmID);
		// An unknown ID is reported as a plain warning rather than as invalid credentials.
		if (algorithms == null) {
			throw new SecLoginExceptionWarningImpl(MESSAGES.format("INVALID_ALGORITHM_ID", algorithmID));
		}

		List<Certificate> certs = new ArrayList<Certificate>();
		try {
			// extract certificate from ASN1 encoded data in certificate blob
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// Exactly one certificate is read from the blob, so the returned chain always has
			// length 1.
			certs.add(cf.generateCertificate(new ByteArrayInputStream(encodedCert)));

			// perform digest consistency check between encodedCert & encryptedDigest
			MessageDigest md = MessageDigest.getInstance(algorithms.messageDigestAlgorithm);
			byte[] digest = md.digest(encodedCert);

			Cipher cipher = Cipher.getInstance(algorithms.cipherTransformation);
			// Initialising with the certificate uses its public key, so the digest must have been
			// encrypted with the matching private key.
			cipher.init(Cipher.DECRYPT_MODE, certs.get(0));

			// A wrong key or bad padding throws here and becomes an invalid-credentials failure
			// below.
			byte[] decryptedData = cipher.doFinal(encryptedDigest);
			// The decrypted bytes must equal the raw digest exactly; for SHA1 that is 20 bytes
			// with nothing wrapped around them.
			if (!Arrays.equals(digest, decryptedData)) {
				throw new SecLoginExceptionAuthenticationFailureWarningImpl(
				                AuthenticationFailureWarning.FAILURE_CODE_INVALID_CREDENTIALS,
				                MESSAGES.format("CERT_DIGEST_MATCH_FAILURE"));
			}

			LOG.fine("Certificate blob validation successful");

		} catch (LoginException e) {
			// Rethrown as is so the digest-mismatch failure is not rewrapped by the next catch.
			throw e;
		} catch (Exception e) {
			throw new SecLoginExceptionAuthenticationFailureWarningImpl(
			                AuthenticationFailureWarning.FAILURE_CODE_INVALID_CREDENTIALS, e.getLocalizedMessage());
		}

		return certs.toArray(new Certificate[0]);
	}

	/**
	 * @return a CertificateValidation instance
	 */
	private CertificateValidation getCertificateValidation() throws LoginException {
		CertificateValidation certValidation = null;
		try {
			// ProviderServices must be in shared state under this key; if it is missing, the
			// NullPointerException is reported as a configuration error.
			certValidation = ((ProviderServices) _sharedState.get("CSI.providerServices"))
			                .getCertificateValidationInstance(_options);
		} catch (Exception e) {
			// if the validation instance cannot be obtained
			LOG.log(Level.WARNING, MESSAGES.format("CONFIG_ERROR"), e);
			throw new LoginException(MESSAGES.format("CONFIG_ERROR_CAUSE", e.getLocalizedMessage()));
		}
		return certValidation;
	}

	// instance variables

	/**
	 * the regular expression configured for this LoginModule
	 */
	private String _regex;

	/**
	 * the name of the created certificate credential
	 */
	private String _credentialName;

	// static variables

	/**
	 * a Logger object
	 */
	private static final Logger LOG = Logger.getLogger(CertificateAuthenticationLoginModule.class.getName());

	/**
	 * message resources for localization
	 */
	private static final Messages MESSAGES = Messages.getInstance(CertificateAuthenticationLoginModule.class);

}
