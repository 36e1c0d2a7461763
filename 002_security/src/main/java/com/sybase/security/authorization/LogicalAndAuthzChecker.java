/*
 * Grants a composite request only when every child is permitted, evaluating children in list order
 * with checkers from the factory and stopping at the first child that is not permitted.
 */
package com.sybase.security.authorization;

import com.sybase.security.Decision;
import com.sybase.security.SecException;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogicalAndAuthzChecker extends AbstractAuthzChecker {

	private static final Logger LOG = Logger.getLogger(LogicalAndAuthzChecker.class.getName());

	/* (non-Javadoc)
	 * @see com.sybase.security.authorization.AuthorizationChecker#performAuthorization(com.sybase.security.authorization.AuthzRequest, java.util.Map, java.util.Map)
	 */
	public AuthzResponse performAuthorization(AuthzRequest request, Map<String, Object> context, Map<String, Object> auditDetails) throws SecException {
		assert request instanceof LogicalAndAuthzRequest;
		LogicalAndAuthzRequest laraz = (LogicalAndAuthzRequest) request;
		AuthzResponse ari = new AuthzResponseImpl();
		// PERMIT is the starting value, so an empty request list yields PERMIT.
		ari.setDecision(Decision.PERMIT);
		try {
			for (AuthzRequest ar : laraz.getRequestList()) {
				AuthorizationChecker ac = _acf.getChecker(ar);
				// Children take the parent's subject, environment or package where their own is
				// null.
				inheritAttributes(laraz, ar);
				AuthzResponse resp = ac.performAuthorization(ar, context, auditDetails);
				// A null decision also counts as not permitted and denies the whole request.
				if (!Decision.PERMIT.equals(resp.getDecision())) {
					ari.setDecision(Decision.DENY);
					return ari;
				}
			}
		} catch (SecException se) {
			throw se;
		} catch (Exception e) {
			LOG.log(Level.SEVERE, MESSAGES.format("ERROR_EVALUATING"), e);
			throw new SecException(e.toString(), e);
		}
		return ari;
	}
}
