/*
 * Gives each Attributer method here a do-nothing default so a subclass overrides only what it
 * supports: the attribute methods return false and change nothing, the list methods return empty
 * lists, getSubjectAttributesForResource returns null, and the init and context methods do
 * nothing.
 */
package com.sybase.security.provider;

import com.sybase.security.Named;
import com.sybase.security.SecException;
import com.sybase.security.SecResource;
import com.sybase.security.SecSubject;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * This class implements the Attributer interface with "noop" methods. Developers
 * can use it by extending and overriding the desired methods.
 */
public abstract class AbstractAttributer implements Attributer {

	public boolean attributeAuthenticatedSubject(
			Map<String, Object> context, SecSubject subject)
			throws SecException {
		// The subject is left unchanged.
		return false;
	}

	public boolean attributeSubject(Map<String, Object> context,
			SecSubject subject, String id) throws SecException {
		return false;
	}

	public boolean attributeResource(Map<String, Object> context,
			SecResource resource, String id) throws SecException {
		return false;
	}

	public List<Named> listResources(Map<String, Object> context,
			String resourceType) throws SecException {
		// Collections.emptyList() is an immutable shared list, so a caller that adds to it gets
		// UnsupportedOperationException.
		return Collections.emptyList();
	}

	public Map<String, String[]> getSubjectAttributesForResource(
			Map<String, Object> context, SecResource res, SecSubject subject)
			throws SecException {
		// Unlike the list methods, this returns null rather than an empty map, so callers must
		// check for null.
		return null;
	}

	public List<Named> listSubjectAttributesForResource(
			Map<String, Object> context, SecResource res, SecSubject subject)
			throws SecException {
		return Collections.emptyList();
	}

	public List<Named> listRoles(Map<String, Object> context)
			throws SecException {
		return Collections.emptyList();
	}

	public List<Named> listActions(Map<String, Object> context, SecResource res)
			throws SecException {
		return Collections.emptyList();
	}

	public List<Named> listEnvironmentAttributes(Map<String, Object> context)
			throws SecException {
		return Collections.emptyList();
	}

	/**
	 * Since this does nothing, an overriding subclass loses nothing by not calling super.
	 */
	public void init(Map<String, ?> configuration) throws SecException {
		// noop
	}

	public void destroyContext(Map<String, Object> context) throws SecException {
		// noop
	}

	public void initContext(Map<String, Object> context) throws SecException {
		// noop
	}

	public List<Named> listResourceTypes(Map<String, Object> context)
			throws SecException {
		return Collections.emptyList();
	}
}
