/*
 * Routes audit events to an ordered list of filter and destination pairs, and issues the tokens
 * that decide which resource-class prefix an event gets. The core and client tokens are made at
 * construction. Providers get fresh tokens through registerProvider. The overload taking a
 * SecProvider also maps that instance to its token, so audit can replace the instance in
 * "provider.id" with the token ID. A per-thread request ID set by beginRequest and cleared by
 * endRequest is added to every event in between.
 */
package com.sybase.security.internal;

import com.sybase.security.Decision;
import com.sybase.security.SecException;
import com.sybase.security.provider.AuditToken;
import com.sybase.security.provider.SecProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * helper class to track audit tokens and cache config dependencies
 */
class AuditHelper {

    private static final Logger LOG = Logger.getLogger(AuditHelper.class.getName());
    private static final Messages MESSAGES = Messages.getInstance(AuditHelper.class);

    /**
     * Destinations in evaluation order; each entry's control flag decides whether its success or
     * failure ends the loop in audit.
     */
    private final ConfigurationManager.AuditCombination[] _audit;

    private final AuditToken _coreAuditToken;
    private final AuditToken _clientAuditToken;

    private final Set<AuditToken> _providerTokens = new HashSet<AuditToken>();
    /**
     * Filled only while unlocked; this map is what lets audit resolve a provider object found in
     * "provider.id".
     */
    private final Map<SecProvider, AuditToken> _providerTokenMappings = new HashMap<SecProvider, AuditToken>();
    /**
     * Tokens from the no-argument registerProvider; held in a synchronized set and not subject to
     * the lock, so they can be added after lockAuditConfiguration.
     */
    private final Set<AuditToken> _loginModuleTokens = Collections
            .synchronizedSet(new WeakHashSet<AuditToken>());
    private final ThreadLocal<String> _currentRequest = new ThreadLocal<String>();

    private boolean _locked = false;
    /**
     * Values whose whole key matches this pattern are replaced by "*****" in provider activation
     * events.
     */
    private Pattern _attrFilter;
    
    AuditHelper(ConfigurationManager.AuditCombination[] audit) {
        _audit = audit;
        // Both fixed tokens have a null ID; they stay distinct because tokens compare by identity
        // and getActualResourceClass tests them with ==.
        _coreAuditToken = generateAuditToken(null);
        _clientAuditToken = generateAuditToken(null);
        
        String regex = SystemPropsTools.safeGetProperty("com.sybase.security.RegexAuditAttrMask",".*(Password|Secret)");
        // An invalid pattern in the system property is logged and the built-in default is compiled
        // instead, so bad configuration does not stop construction.
        try {
        	_attrFilter = Pattern.compile(regex);
        } catch (PatternSyntaxException e) {
        	String[]params = {"com.sybase.security.RegexAuditAttrMask",".*(Password|Secret)"};
		    	LOG.log(Level.WARNING, MESSAGES.format("INVALID_REGEX_VALUE",(Object[])params));
			_attrFilter = Pattern.compile(".*(Password|Secret)");
        }

    }

    void audit(AuditToken token, String resourceClass, String resourceID, String action,
            Decision decision, Map<String, Object> attributes, boolean safeToModifyAttributes)
            throws SecException {

        SecException firstCriticalException = null;
        boolean auditFailed = false;

        // When the caller forbids changes to its map, a null map becomes a new TinyMap and any
        // other map goes through OverrideHashMap.newInstance before the puts below; with the flag
        // true the given map is written directly.
        if (!safeToModifyAttributes) {
            if (attributes == null) {
                attributes = new TinyMap<String, Object>();
            } else {
                attributes = OverrideHashMap.newInstance(attributes);
            }
        }

        String request = _currentRequest.get();

        if (request != null) {
            attributes.put("request.id", request);
        }

        // A SecProvider object here is swapped for the ID of its registered token; an instance
        // never passed to registerProvider(SecProvider) throws IllegalStateException.
        Object o = attributes.get("provider.id");
        if (o instanceof SecProvider) {
            AuditToken providerToken = _providerTokenMappings.get(o);
            if (providerToken == null) {
                throw new IllegalStateException("Unregistered provider instance" + o);
            }
            attributes.put("provider.id", providerToken.getID());
        }

        String actualResourceClass = getActualResourceClass(token, resourceClass);

        // SUFFICIENT stops after an enabled destination succeeds; REQUIRED records its failure and
        // goes on; REQUISITE records its failure and stops; failures under any other flag are
        // ignored. Example: with [REQUIRED fails, SUFFICIENT succeeds], the loop breaks at the
        // second entry but still throws the first entry's exception.
        for (int i = 0; i < _audit.length; i++) {
            String controlFlag = _audit[i]._controlFlag;
            try {
                if (_audit[i]._filter.isAuditEnabled(actualResourceClass, action,
                        decision)) {
                    _audit[i]._destination.audit(actualResourceClass, resourceID, action,
                            attributes, decision);
                    if (controlFlag.equals("SUFFICIENT")) {
                        break;
                    }
                }
            } catch (SecException e) {
                if (controlFlag.equals("REQUIRED")) {
                    auditFailed = true;
                    if (firstCriticalException == null) {
                        firstCriticalException = e;
                    }
                } else if (controlFlag.equals("REQUISITE")) {
                    auditFailed = true;
                    if (firstCriticalException == null) {
                        firstCriticalException = e;
                    }
                    break;
                }
            }
        }

        if (auditFailed) {
            throw firstCriticalException;
        }
    }

    @SuppressWarnings("unchecked")
	void auditProviderActivate(AuditToken providerToken, Object provider,
            Map<String, ?> providerOptions, boolean safeToModifyAttributes)
            throws SecException {

        // Only tokens from either registerProvider overload are accepted; core, client or foreign
        // tokens are rejected.
        if (!(_loginModuleTokens.contains(providerToken) || _providerTokens
                .contains(providerToken))) {
            throw new IllegalArgumentException("Invalid provider audit token");
        }

        //
        // first clone the attributes and override the provider ID
        //

        Map<String, Object> newOptions = (Map<String, Object>) providerOptions;
        if (!safeToModifyAttributes) {
            newOptions = OverrideHashMap.newInstance(newOptions);
        }

        // With the default pattern, "trustedCertStorePassword" is masked but "passwordPolicy" is
        // not, because matches() needs the whole key and is case-sensitive.
        newOptions.put("provider.id", providerToken.getID());
        for (Map.Entry<String,Object> entry :  newOptions.entrySet()) {
        	String key =entry.getKey();
        	if (_attrFilter.matcher(key).matches()) {
        		entry.setValue("*****");
        	}
        }
        
        // Sent under the core token, so the class becomes "core.provider" and the resource ID is
        // the provider's class name; true is passed because newOptions may already be changed
        // here.
        audit(_coreAuditToken, "provider",
                provider.getClass().getName(), "activate",
                Decision.NOTAPPLICABLE, newOptions, true);

    }

    boolean isProviderActivateEnabled() throws SecException {
        return isAuditEnabled(_coreAuditToken, "provider",
                "activate", Decision.NOTAPPLICABLE);
    }

    /**
     * True as soon as any destination's filter accepts the event; unlike audit, control flags play
     * no part.
     */
    boolean isAuditEnabled(AuditToken token, String resourceClass, String action,
            Decision decision) throws SecException {

        String actualResourceClass = getActualResourceClass(token, resourceClass);

        for (int i = 0; i < _audit.length; i++) {
            if (_audit[i]._filter.isAuditEnabled(actualResourceClass, action, decision)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Not reentrant: a second begin on one thread without endRequest throws, and so does
     * endRequest with no open request.
     */
    void beginRequest() {
        if (_currentRequest.get() != null) {
            throw new IllegalStateException();
        }
        _currentRequest.set(GUIDTools.generateGUID("AREQ"));
    }

    void endRequest() {
    	if (_currentRequest.get() == null) {
            throw new IllegalStateException();
        }
        _currentRequest.set(null);
    }
    
    /**
     * Unlike the overload below, this neither checks the lock nor records a provider instance.
     */
    AuditToken registerProvider() {
        String guid = GUIDTools.generateGUID("PROV");
        AuditToken providerToken = generateAuditToken(guid);
        _loginModuleTokens.add(providerToken);
        return providerToken;
    }

    AuditToken registerProvider(SecProvider provider) {
    	if (_locked) {
             throw new IllegalStateException("configuration locked");
    	}
        String guid = GUIDTools.generateGUID("PROV");
        AuditToken providerToken = generateAuditToken(guid);
        _providerTokens.add(providerToken);
        _providerTokenMappings.put(provider, providerToken);
        return providerToken;
    }

    void lockAuditConfiguration() {
    	if (_locked) {
            throw new IllegalStateException("configuration locked");
    	}
        _locked = true;
    }

    AuditToken getCoreAuditToken() {
        return _coreAuditToken;
    }

    AuditToken getClientAuditToken() {
        return _clientAuditToken;
    }

    private AuditToken generateAuditToken(String id) {
        return new AuditTokenImpl(id);
    }

    /**
     * For example, the core token with "provider" gives "core.provider". Any registered provider
     * token gives the "provider." prefix. An unknown token throws SecException before any
     * destination is tried.
     */
    private String getActualResourceClass(AuditToken token, String resourceClass)
            throws SecException {
        if (token == _coreAuditToken) {
            return "core." + resourceClass;
        } else if (token == _clientAuditToken) {
            return "client." + resourceClass;
        } else if (_loginModuleTokens.contains(token) || _providerTokens.contains(token)) {
            return "provider." + resourceClass;
        } else {
            throw new SecException("Invalid audit token");
        }
    }

    /**
     * Equal only to itself and hashed by identity, so lookups never match another token with the
     * same ID.
     */
    private static class AuditTokenImpl implements AuditToken {

        private final String _id;

        AuditTokenImpl(String id) {
            _id = id;
        }

        public boolean equals(Object o) {
            return this == o;
        }

        public int hashCode() {
            return System.identityHashCode(this);
        }

        public String getID() {
            return _id;
        }
    }
}
