/*
 * Base for the authorization checkers: subclasses supply performAuthorization, while this class
 * keeps the factory that created the checker and copies missing attributes from a composite
 * request to its children. Composite checkers use the stored factory to get checkers for nested
 * requests.
 */
package com.sybase.security.authorization;

import com.sybase.security.SecException;
import com.sybase.security.internal.Messages;

import java.util.Map;

public abstract class AbstractAuthzChecker implements AuthorizationChecker {

	protected static final Messages MESSAGES = Messages.getInstance(AbstractAuthzChecker.class);

	protected AuthorizationCheckerFactory _acf;

	public abstract AuthzResponse performAuthorization(AuthzRequest request, Map<String, Object> context, Map<String, Object> auditDetails) throws SecException;

	/* (non-Javadoc)
	 * @see com.sybase.security.authorization.AuthorizationChecker#setAuthorizationCheckerFactory(com.sybase.security.authorization.AuthorizationCheckerFactory)
	 */
	public void setAuthorizationCheckerFactory(AuthorizationCheckerFactory acf) {
		_acf = acf;
	}

	/* (non-Javadoc)
	 * @see com.sybase.security.authorization.AuthorizationChecker#getAuthorizationCheckerFactory()
	 */
	public AuthorizationCheckerFactory getAuthorizationCheckerFactory() {
		return _acf;
	}

	/**
	 * Fills only the child's null subject, environment and package from the parent, so values
	 * already set on a nested request win; it changes the child in place.
	 */
	protected void inheritAttributes(AuthzRequest parent, AuthzRequest child) {
		if (child.getSubject() == null) child.setSubject(parent.getSubject());
		if (child.getEnvironment() == null) child.setEnvironment(parent.getEnvironment());
		if (child.getPackage() == null) child.setPackage(parent.getPackage());
	}

}
