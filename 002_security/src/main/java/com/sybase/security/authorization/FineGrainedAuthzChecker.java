/*
 * Decides an action-on-resource request by asking the security context, taken from the caller's
 * context map, whether the subject may perform the action in the request's environment.
 */
package com.sybase.security.authorization;

import com.sybase.security.Decision;
import com.sybase.security.SecContext;
import com.sybase.security.SecException;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FineGrainedAuthzChecker extends AbstractAuthzChecker {

	private static final Logger LOG = Logger.getLogger(FineGrainedAuthzChecker.class.getName());

	/* (non-Javadoc)
	 * @see com.sybase.security.authorization.AbstractAuthzChecker#performAuthorization(com.sybase.security.authorization.AuthzRequest, java.util.Map, java.util.Map)
	 */
	public AuthzResponse performAuthorization(AuthzRequest request, Map<String, Object> context, Map<String, Object> auditDetails) throws SecException {
		assert request instanceof FineGrainedAuthzRequest;
		FineGrainedAuthzRequest fgaz = (FineGrainedAuthzRequest) request;
		AuthzResponse ari = new AuthzResponseImpl();
		// Starts at DENY, so only a true result from checkAccess grants access.
		ari.setDecision(Decision.DENY);
		try {
			// If the map holds no SecContext under CSI.SEC_CONTEXT, the resulting exception is
			// logged below and rethrown as a SecException.
			SecContext ctx = (SecContext) context.get("CSI.SEC_CONTEXT");
			
			if (ctx.checkAccess(fgaz.getAction(), fgaz.getResource(), fgaz.getSubject(), fgaz.getEnvironment()))
				ari.setDecision(Decision.PERMIT);
			return ari;
		} catch (Exception e) {
			LOG.log(Level.SEVERE, MESSAGES.format("ERROR_EVALUATING"), e);
			throw new SecException(e.toString(), e);
		}
	}
}
