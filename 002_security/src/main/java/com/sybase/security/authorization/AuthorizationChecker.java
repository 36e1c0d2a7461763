/*
 * Contract for turning one authorization request into a response, plus the factory a checker uses
 * to resolve checkers for nested requests.
 */
package com.sybase.security.authorization;

import com.sybase.security.SecException;

import java.util.Map;

public interface AuthorizationChecker {

	public AuthzResponse performAuthorization(AuthzRequest request, Map<String, Object> context, Map<String, Object> auditDetails) throws SecException;

	public void setAuthorizationCheckerFactory(AuthorizationCheckerFactory factory);

	public AuthorizationCheckerFactory getAuthorizationCheckerFactory();
}
