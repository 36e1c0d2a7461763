/*
 * Permits a request only if the security context from the caller's map confirms the subject holds
 * the named role within the request's package; otherwise the decision stays DENY.
 */
package com.sybase.security.authorization;

import com.sybase.security.Decision;
import com.sybase.security.SecContext;
import com.sybase.security.SecException;
import com.sybase.security.SecSubject;

import java.util.Map;

public class RoleAuthzChecker extends AbstractAuthzChecker {

	/* (non-Javadoc)
	 * @see com.sybase.security.authorization.AbstractAuthzChecker#performAuthorization(com.sybase.security.authorization.AuthzRequest, java.util.Map, java.util.Map)
	 */
	public AuthzResponse performAuthorization(AuthzRequest request, Map<String, Object> context, Map<String, Object> auditDetails) throws SecException {
		assert request instanceof RoleAuthzRequest;
		RoleAuthzRequest raz = (RoleAuthzRequest) request;
		AuthzResponse ari = new AuthzResponseImpl();
		ari.setDecision(Decision.DENY);
		String role = raz.getRole();
		String pkg = raz.getPackage();
		SecSubject subject = raz.getSubject();
		// Nothing here catches errors: without a SecContext under CSI.SEC_CONTEXT the call fails
		// with a runtime exception, which a logical checker logs and wraps.
		SecContext ctx = (SecContext) context.get("CSI.SEC_CONTEXT");
		if (ctx.checkRole(role, subject, pkg)) ari.setDecision(Decision.PERMIT);
		return ari;
	}
}
