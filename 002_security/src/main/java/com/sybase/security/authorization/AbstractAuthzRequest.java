/*
 * Holds the subject, environment and package common to the concrete requests; all three start
 * null, which lets the logical checkers fill them from an enclosing request.
 */
package com.sybase.security.authorization;

import com.sybase.security.SecEnvironment;
import com.sybase.security.SecSubject;

public abstract class AbstractAuthzRequest implements AuthzRequest {

	protected SecEnvironment _environment = null;

	protected SecSubject _subject = null;

	protected String _pkg = null;

	public SecEnvironment getEnvironment() {
		return _environment;
	}

	public SecSubject getSubject() {
		return _subject;
	}

	public void setEnvironment(SecEnvironment environment) {
		_environment = environment;
	}

	public void setSubject(SecSubject subject) {
		_subject = subject;
	}

	public void setPackage(String pkg) {
		_pkg = pkg;
	}

	public String getPackage() {
		return _pkg;
	}
}
