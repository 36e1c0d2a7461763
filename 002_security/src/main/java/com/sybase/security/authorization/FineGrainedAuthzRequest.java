package com.sybase.security.authorization;

import com.sybase.security.SecResource;

/**
 * Request to check one action on one resource.
 */
public class FineGrainedAuthzRequest extends AbstractAuthzRequest {

	/**
	 * action
	 *   Action to be performed on the resource
	 */
	private String _action;

	/**
	 * resource
	 *   Protected resource accessed by the principal
	 */
	private SecResource _resource;

	/**
	 * Subject, environment and package are left null for a parent composite or caller to set.
	 */
	public FineGrainedAuthzRequest(String action, SecResource resource) {
		super();
		_action = action;
		_resource = resource;
	}
	
	public String getAction() {
		return _action;
	}

	public void setAction(String action) {
		_action = action;
	}

	public SecResource getResource() {
		return _resource;
	}

	public void setResource(SecResource resource) {
		_resource = resource;
	}

}
