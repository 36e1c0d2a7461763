/*
 * Composite whose children must all be permitted; the list is stored as given, and the no-argument
 * constructor, usable for reflective creation, leaves it null until setRequestList is called.
 */
package com.sybase.security.authorization;

import java.util.List;

public class LogicalAndAuthzRequest extends AbstractAuthzRequest implements CompositeAuthzRequest {

	/**
	 * A list of authorization requests
	 */
	protected List<AuthzRequest> _requests;

	public LogicalAndAuthzRequest(List<AuthzRequest> requestList) {
		super();
		_requests = requestList;
	}

	public LogicalAndAuthzRequest() {
	}

	public List<AuthzRequest> getRequestList() {
		return _requests;
	}

	public void setRequestList(List<AuthzRequest> requestList) {
		_requests = requestList;
	}
}
