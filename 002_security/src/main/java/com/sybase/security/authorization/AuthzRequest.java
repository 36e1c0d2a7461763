package com.sybase.security.authorization;

import com.sybase.security.SecEnvironment;
import com.sybase.security.SecSubject;

/**
 * An authorization request carrying the subject, environment and package
 * against which an {@link AuthorizationChecker} evaluates it.
 */
public interface AuthzRequest {

	/**
	 * Subject, package and environment may be left null on a child request; a composite parent
	 * then supplies them.
	 */
	public SecSubject getSubject();

	public void setSubject(SecSubject subject);

	public void setPackage(String pkg);

	public String getPackage();

	public SecEnvironment getEnvironment();

	public void setEnvironment(SecEnvironment environment);



}
