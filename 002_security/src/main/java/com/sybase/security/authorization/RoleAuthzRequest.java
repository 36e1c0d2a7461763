/*
 * Request naming one role to check, plus a helper that wraps a list of role names in a composite
 * of a chosen container type.
 */
package com.sybase.security.authorization;

import java.util.ArrayList;
import java.util.List;

public class RoleAuthzRequest extends AbstractAuthzRequest {

	public static CompositeAuthzRequest getCompositeAuthzRequest(List<String> roles, Class<? extends CompositeAuthzRequest> container) {
		CompositeAuthzRequest request;
		try {
			// The container needs an accessible no-argument constructor; reflective failures
			// become RuntimeExceptions.
			request = container.newInstance();
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		}
		List<AuthzRequest> requests = new ArrayList<AuthzRequest>();
		for (String role : roles) {
			// These children carry no subject, environment or package, so they take the
			// composite's when evaluated.
			requests.add(new RoleAuthzRequest(role));
		}
		request.setRequestList(requests);
		return request;
	}

	/**
	 * The Role to check for
	 */
	private String _role;

	public RoleAuthzRequest(String role) {
		super();
		_role = role;
	}

	public String getRole() {
		return _role;
	}

	public void setRole(String role) {
		_role = role;
	}


}
