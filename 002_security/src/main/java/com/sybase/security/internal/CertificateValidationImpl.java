/*
 * Checks X.509 certificate chains in three steps: optional PKIX path validation against a trust
 * store, each certificate's validity at a configured or current date, and revocation against CRLs
 * from an ordered list of configured URIs. The constructor reads the options, builds the path
 * validator only when it is enabled, and collects the URIs. CRLs are loaded on the first
 * validation, and later validations fetch again any URI whose list is past its next-update time.
 * Fetched arrays live in a static cache keyed by URI, so all instances share them.
 */
package com.sybase.security.internal;

import com.sybase.security.provider.CertificateValidation;
import com.sybase.security.provider.CertificateValidationException;
import com.sybase.security.provider.OptionMapHelper;
import com.sybase.security.provider.PrefixMap;
import com.sybase.security.provider.ProviderConst;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;

public class CertificateValidationImpl implements CertificateValidation, ProviderConst {
	private static final Logger LOG =  Logger.getLogger(CertificateValidationImpl.class.getName());
	private static final Messages MESSAGES = Messages.getInstance(CertificateValidationImpl.class);
	
	/**
	 * Shared by every instance; each read or write of it happens inside synchronized(_crlCache).
	 */
	protected static final HashMap<String,CRL[]> _crlCache = new HashMap<String, CRL[]>();

	protected String[] _uris;

	/**
	 * Entry i holds the CRLs fetched from _uris[i]; stays null until the first validation calls
	 * initCRLs.
	 */
	protected ArrayList<CRL[]> _CRLs;

	protected CertificateFactory _factory;

	protected CertPathValidator _validator;

	protected PKIXParameters _pkixParams;

	protected boolean _useCertPathValidation;

	/**
	 * When null, each validation uses the current time.
	 */
	protected Date _effectiveValidationDate;

	protected boolean _enableRevocationChecking;

	static CertificateValidationImpl getInstance(Map<String, ?> options) throws Exception {
		return new CertificateValidationImpl(new PrefixMap<Object>(options));
	}

	private CertificateValidationImpl(PrefixMap<Object> options) throws Exception {
		_factory = CertificateFactory.getInstance("X.509");

		_useCertPathValidation = OptionMapHelper
				.getBooleanOption(
						options,
						"validateCertPath",
						Boolean.valueOf("false"));

		_effectiveValidationDate = OptionMapHelper.getDateOption(options,
				"certificateEffectiveValidationDate",
				null);

		// Read before initValidator runs, because that method copies this flag into the PKIX
		// parameters.
		_enableRevocationChecking = OptionMapHelper.getBooleanOption(options,
				"enableRevocationChecking",
				Boolean.parseBoolean("false"));

		if (_useCertPathValidation) {
			initValidator(options);
		}
		
		_uris = initURIs(options);
	}

	/**
	 * A null chain or a revoked certificate gives false. An expired, not-yet-valid or path-invalid
	 * chain throws instead, since each exception from the checks is rewrapped with only its
	 * message. A non-X509 entry throws before any check runs.
	 */
	public boolean isValidCertificateChain(Certificate[] certs) throws CertificateValidationException {
		boolean retval = true;

		Date currentEffectiveDate = _effectiveValidationDate;
		
		if(currentEffectiveDate == null){
			currentEffectiveDate = new Date();
		}
		
		if(certs == null){
			return false;
		}
		
		for (int i = 0; i < certs.length; i++) {
			if (!(certs[i] instanceof X509Certificate)) {
				String msg = MESSAGES.format("ONLY_X509_SUPPORTED");
				LOG.warning(msg);
				throw new CertificateValidationException(msg);
			}
		}

		try {
			if (_useCertPathValidation) {
				// Set on every call, so path validation and the checkValidity calls below judge
				// the chain at the same date.
				_pkixParams.setDate(currentEffectiveDate);
				CertPath certPath = _factory.generateCertPath(Arrays.asList(certs));
				_validator.validate(certPath, _pkixParams);
			}

			updateCRLs();
			
			for (int i = 0; i < certs.length; i++) {
				((X509Certificate) certs[i]).checkValidity(currentEffectiveDate);
				// Every certificate is tested against every CRL of every URI; the first hit
				// returns false, and later certificates go unchecked.
				for (int j = 0; j < _CRLs.size(); j++) {
					CRL[] crls = _CRLs.get(j);
					for (int k = 0; k < crls.length; k++) {
						if (crls[k].isRevoked(certs[i])) {
							return false;
						}
					}
				}
			}
		} catch (Exception e) {
			throw new CertificateValidationException(e.getMessage());
		}

		return retval;
	}

	protected void updateCRLs() throws Exception {
		// The first call builds the list; later calls only refresh expired entries.
		if (_CRLs == null) {
			initCRLs();
		} else {
			for (int i = 0; i < _CRLs.size(); i++) {
				CRL[] crls = _CRLs.get(i);
				if (crls != null) {
					synchronized(_crlCache) {
						for (int j = 0; j < crls.length; j++) {
							if (crls[j] instanceof X509CRL) {
								X509CRL c = (X509CRL) crls[j];
								Date current = new Date();
								// Once a list is past its next-update time, if it has one, that
								// URI is fetched again and both the cache and this instance take
								// the new array. Checking the remaining entries of that array
								// stops there.
								if (c.getNextUpdate() != null && current.after(c.getNextUpdate())) {
									CRL[] array = getCRLs(_uris[i]);
									_crlCache.put(_uris[i], array);
									_CRLs.set(i, array);
									break;
								}
							}
						}
					}
				}
			}
		}
	}

	protected void initCRLs() throws Exception {
		_CRLs = new ArrayList<CRL[]>();
		synchronized(_crlCache) {
			for (int i = 0; i < _uris.length; i++) {
				String key = _uris[i];
				// A URI already fetched by any instance reuses the cached array. Otherwise the URI
				// is fetched and cached. A failed fetch throws out through
				// isValidCertificateChain.
				if(_crlCache.containsKey(key)) {
					_CRLs.add(i, _crlCache.get(key));
				} else {
					CRL[] value = getCRLs(key);
					_crlCache.put(key, value);
					_CRLs.add(i, value);
				}
			}
		}
	}

	protected CRL[] getCRLs(String uri) throws Exception {
		CRL[] retval = new CRL[0];
		try {
			// Any URI starting with "ldap", in any case, is searched through JNDI with a default
			// context. Only the first entry's "certificateRevocationList;binary" attribute is
			// parsed, and only its first value. Other URIs are resolved with SafeURL.resolve and
			// read as a stream of CRLs.
			if (uri.toLowerCase().startsWith("ldap")) {
				DirContext context = new InitialDirContext();
				NamingEnumeration<SearchResult> e = context
						.search(uri, "", null);
				if (e.hasMore()) {
					SearchResult result = e.next();
					Attributes attrs = result.getAttributes();
					Attribute attr = attrs.get("certificateRevocationList;binary");
					
					if(attr == null){
						 throw new Exception(MESSAGES.format("NO_CRL_ATTR"));
					}
					
					NamingEnumeration<?> eval = attr.getAll();
					// An attribute with no values, or a null first value, falls through to the
					// empty array below.
					if (eval.hasMore()) {
						byte[] val = (byte[]) eval.next();
						if (val != null) {
							ByteArrayInputStream bis = new ByteArrayInputStream(val);
							Collection<? extends CRL> list = _factory.generateCRLs(bis);
							return list.toArray(new CRL[0]);
						}
					}
				}else{
					 throw new Exception(MESSAGES.format("NO_MATCHING_ENTRY"));
				}
				
			} else {
				URL url = SafeURL.resolve(uri);
				Collection<? extends CRL> list = _factory.generateCRLs(url.openStream());

				return list.toArray(new CRL[0]);
			}
		} catch (Exception e) {
			LOG.log(Level.WARNING, e.getMessage(), e);
			throw new Exception(MESSAGES.format("ERROR_PROCESSING_URI", new Object[] { uri,
					e.getMessage() }));
		}
		return retval;
	}

	/**
	 * Collects options of the form crl.<n>.uri and returns their values ordered by the number n.
	 * Example: crl.2.uri=B, crl.1.uri=A and crl.1.name=x give [A, B].
	 */
	protected String[] initURIs(Map<String, ?> options) throws Exception {
		TreeMap<Integer, String> retval = new TreeMap<Integer, String>();
		PrefixMap<Object> props = new PrefixMap<Object>(options);
		PrefixMap<Object> subset = props.clonePrefix("crl.");
		Iterator<String> it = subset.keySet().iterator();
		while (it.hasNext()) {
			try {
				String prop = it.next();
				int index = prop.indexOf('.', 0);
				// Keys with no dot are skipped. A non-numeric part before the first dot throws
				// NumberFormatException, which is rethrown and stops construction.
				if (index == -1)
					continue;
				Integer order = new Integer(prop.substring(0, index));
				// The key must match the number's own string form: "01.uri" parses as 1, but
				// "1.uri" differs from it, so that key is ignored.
				if (prop.equals(order.toString() + "."
						+ "uri")) {
					String uri = (String) subset.get(prop);
					retval.put(order, uri);
				}
			} catch (Exception e) {
				LOG.log(Level.WARNING, e.getMessage(), e);
				throw new Exception(MESSAGES.format("UNEXPECTED_EXCEPTION", e
						.getMessage()));
			}
		}
		return retval.values().toArray(new String[0]);
	}

	@SuppressWarnings("resource")
	protected void initValidator(PrefixMap<?> options) throws Exception {
		try {
			_validator = CertPathValidator
					.getInstance("PKIX");
			// The store path is the trustedCertStore option, else javax.net.ssl.trustStore, else
			// jssecacerts and then cacerts under java.home/lib/security; if none of these exists,
			// construction fails.
			String certStoreFile = (String) options
					.get("trustedCertStore");
			String password = (String) options
					.get("trustedCertStorePassword");
			// The type is the trustedCertStoreType option, else this system property, else
			// KeyStore's default type.
			String defType = SystemPropsTools.safeGetProperty("javax.net.ssl.trustStoreType",
					KeyStore.getDefaultType());
			String type = OptionMapHelper.getStringOption(options,
					"trustedCertStoreType", defType);
			String provider = (String) options
					.get("trustedCertStoreProvider");
			if (provider == null) {
				provider = SystemPropsTools.safeGetProperty("javax.net.ssl.trustStoreProvider");
			}
			// set to system if none specified
			if (certStoreFile == null) {
				String msg = MESSAGES.format("DEF_TRUST_STORE");
				LOG.info(msg);
				certStoreFile = SystemPropsTools.safeGetProperty("javax.net.ssl.trustStore");
				if(certStoreFile == null){
					String javaHome = SystemPropsTools.safeGetProperty("java.home");
					javaHome += File.separator + "lib" + File.separator + "security";
					File trustStore = new File(javaHome, "jssecacerts");
					if (!trustStore.exists()) {
						trustStore = new File(javaHome, "cacerts");
						if (!trustStore.exists()) {
							msg = MESSAGES.format("NO_TRUST_STORE");
							LOG.warning(msg);
							throw new Exception(msg);
						}
					}
					certStoreFile = trustStore.getAbsolutePath();
				}
				// The password falls back to the system property only when no store file option
				// was given; an explicit store with no password option is loaded with a null
				// password.
				if (password == null) {
					password = SystemPropsTools.safeGetProperty("javax.net.ssl.trustStorePassword");
				}
				if (provider == null) {
					provider = SystemPropsTools.safeGetProperty("javax.net.ssl.trustStoreProvider");
				}
			} 
			
			KeyStore keystore = null;
			if (provider == null) {
				keystore = KeyStore.getInstance(type);
			} else {
				keystore = KeyStore.getInstance(type, provider);
			}
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(
					certStoreFile));
			try {
				// a trust store may be loaded without a password
				keystore.load(bis, password == null ? null : password.toCharArray());
			} finally {
				bis.close();
			}
			_pkixParams = new PKIXParameters(keystore);
			// Turns on the PKIX validator's own revocation checking; the CRL loop in
			// isValidCertificateChain runs whatever this flag is.
			_pkixParams.setRevocationEnabled(_enableRevocationChecking);
		} catch (Exception e) {
			// Any failure above is logged with its cause and replaced by a generic trust-store
			// message, which the constructor passes on.
			LOG.log(Level.WARNING, e.getMessage(), e);
			throw new Exception(MESSAGES.format("ERROR_LOADING_TRUSTSTORE"));
		}

	}
}
