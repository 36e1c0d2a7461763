/*
 * Grants a composite request as soon as one child is permitted, evaluating children in list order
 * with checkers from the factory; if none is permitted the result is DENY.
 */
package com.sybase.security.authorization;

import com.sybase.security.Decision;
import com.sybase.security.SecException;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogicalOrAuthzChecker extends AbstractAuthzChecker {

	private static final Logger LOG = Logger.getLogger(LogicalOrAuthzChecker.class.getName());

	/* (non-Javadoc)
	 * @see com.sybase.security.authorization.AuthorizationChecker#performAuthorization(com.sybase.security.authorization.AuthzRequest, java.util.Map, java.util.Map)
	 */
	public AuthzResponse performAuthorization(AuthzRequest request, Map<String, Object> context, Map<String, Object> auditDetails) throws SecException {
		assert request instanceof LogicalOrAuthzRequest;
		LogicalOrAuthzRequest loraz = (LogicalOrAuthzRequest) request;
		AuthzResponse ari = new AuthzResponseImpl();
		// DENY is the starting value, so an empty request list yields DENY.
		ari.setDecision(Decision.DENY);
		try {
			for (AuthzRequest ar : loraz.getRequestList()) {
				AuthorizationChecker ac = _acf.getChecker(ar);
		        // Children take the parent's subject, environment or package where their own is
		        // null.
		        inheritAttributes(loraz, ar);
                AuthzResponse resp = ac.performAuthorization(ar, context, auditDetails);
				if (Decision.PERMIT.equals(resp.getDecision())) {
					ari.setDecision(Decision.PERMIT);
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
