/*
 * Request built from child requests that a logical checker evaluates in order.
 */
package com.sybase.security.authorization;

import java.util.List;

public interface CompositeAuthzRequest extends AuthzRequest {

	public void setRequestList(List<AuthzRequest> requestList);

	public List<AuthzRequest> getRequestList();
}
