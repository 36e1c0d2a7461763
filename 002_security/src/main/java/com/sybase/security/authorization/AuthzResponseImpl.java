/*
 * Mutable holder for a decision, null until set; each checker sets a default at once and changes
 * it only when evaluation says otherwise.
 */
package com.sybase.security.authorization;

import com.sybase.security.Decision;

public class AuthzResponseImpl implements AuthzResponse {

	private Decision _decision;

	/* (non-Javadoc)
	 * @see com.sybase.security.authorization.AuthzResponse#getDecision()
	 */
	public Decision getDecision() {
		return _decision;
	}

	/* (non-Javadoc)
	 * @see com.sybase.security.authorization.AuthzResponse#setDecision(com.sybase.security.Decision)
	 */
	public void setDecision(Decision decision) {
		_decision = decision;
	}

}
