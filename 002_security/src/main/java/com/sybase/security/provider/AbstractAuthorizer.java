package com.sybase.security.provider;

import com.sybase.security.SecEnvironment;
import com.sybase.security.SecException;
import com.sybase.security.SecResource;
import com.sybase.security.SecSubject;

import java.util.Map;

/**
 * This implements the Authorizer interface with "noop" methods. Developers should
 * extend this class and override the desired methods. 
 */
public abstract class AbstractAuthorizer implements Authorizer {

	public int checkRole(Map<String, Object> context, String roleName,
			SecSubject subject) throws SecException {
		// Returns the code 2 whenever a subclass does not override this method.
		return ProviderConst.VOTE_ABSTAIN;
	}

	public int checkAccess(Map<String, Object> context, String action,
			SecResource resource, SecSubject subject, SecEnvironment env)
			throws SecException {
		// Returns the same code 2 as checkRole when not overridden.
		return ProviderConst.VOTE_ABSTAIN;
	}

	public void init(Map<String, ?> configuration) throws SecException {
		// noop
	}

	public void destroyContext(Map<String, Object> context) throws SecException {
		// noop
	}

	public void initContext(Map<String, Object> context) throws SecException {
		// noop
	}

}
