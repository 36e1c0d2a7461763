/*
 * Carries the decision a checker reached for one request.
 */
package com.sybase.security.authorization;

import com.sybase.security.Decision;

public interface AuthzResponse {

	Decision getDecision();

	void setDecision(Decision decision);

}
