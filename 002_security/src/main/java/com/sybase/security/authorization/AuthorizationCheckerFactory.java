/*
 * Maps each concrete request class to the checker class that evaluates it, and builds a new
 * checker on each call, giving it this factory so composite checkers can recurse into their
 * children.
 */
package com.sybase.security.authorization;

import com.sybase.security.SecException;
import com.sybase.security.internal.Messages;

import java.util.HashMap;
import java.util.Map;

public class AuthorizationCheckerFactory {

	private static final Messages MESSAGES = Messages.getInstance(AuthorizationCheckerFactory.class);

	private static Map<Class<? extends AuthzRequest>, Class<? extends AuthorizationChecker>> _checkers;

	static {
		_checkers = new HashMap<Class<? extends AuthzRequest>, Class<? extends AuthorizationChecker>>();
		_checkers.put(LogicalOrAuthzRequest.class, LogicalOrAuthzChecker.class);
		_checkers.put(LogicalAndAuthzRequest.class, LogicalAndAuthzChecker.class);
		_checkers.put(RoleAuthzRequest.class, RoleAuthzChecker.class);
		_checkers.put(FineGrainedAuthzRequest.class, FineGrainedAuthzChecker.class);
	}

	public AuthorizationChecker getChecker(AuthzRequest request) throws SecException {
		// Lookup uses the exact runtime class, so a subclass of a registered request type is not
		// found and raises UNKNOWN_AUTHZ_TYPE.
		Class<? extends AuthorizationChecker> c = _checkers.get(request.getClass());
		if (c == null) throw new SecException(MESSAGES.format("UNKNOWN_AUTHZ_TYPE", request.getClass().getName()));
		try {
			// Needs a no-argument constructor; any failure is wrapped in a SecException.
			AuthorizationChecker ac = c.newInstance();
			ac.setAuthorizationCheckerFactory(this);
			return ac;
		} catch (Exception e) {
			throw new SecException(MESSAGES.format("ERROR_INSTANTIATING", c.getName()), e);
		}
	}

}
