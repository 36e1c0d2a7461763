/*
 * Authorization provider that votes yes on every role and access check without consulting its
 * arguments. Any caller that combines provider votes always gets an approving vote from it. Its
 * description is read from a message bundle keyed by this class, and its version is a constant
 * string. It holds no per-call state, so calls may come in any order.
 */
package com.sybase.security.core;

import com.sybase.security.SecEnvironment;
import com.sybase.security.SecResource;
import com.sybase.security.SecSubject;
import com.sybase.security.internal.Messages;
import com.sybase.security.provider.AbstractAuthorizer;
import com.sybase.security.provider.ProviderConst;
import com.sybase.security.provider.ProviderInfo;

import java.util.Map;

/**
 * An Authorizer provider that unconditionally accepts all authorisation requests.
 * 
 */
public class NoSecAuthorizer extends AbstractAuthorizer implements
		ProviderInfo
{

	/** Message resource for internationalisation */
	private static final Messages MESSAGES = Messages
			.getInstance(NoSecAuthorizer.class);

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.sybase.security.provider.AbstractAuthorizer#checkRole(java.util.Map,
	 *      java.lang.String,
	 * @see com.sybase.security.SecSubject)
	 */
	@Override
	public int checkRole(Map<String, Object> context, String role,
			SecSubject subject)
	{
		// Returns the yes vote constant from ProviderConst for any role name or subject, including
		// null ones.
		return ProviderConst.VOTE_YES;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.sybase.security.provider.AbstractAuthorizer#checkAccess(java.util.Map,
	 *      java.lang.String, com.sybase.security.SecResource,
	 * @see com.sybase.security.SecSubject,
	 * @see com.sybase.security.SecEnvironment)
	 */
	@Override
	public int checkAccess(Map<String, Object> context, String action,
			SecResource resource, SecSubject subject, SecEnvironment environment)
	{
		// The action, resource, subject and environment are all ignored, and access is granted
		// with the same yes vote.
		return ProviderConst.VOTE_YES;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sybase.security.provider.ProviderInfo#getProviderDescription()
	 */
	public String getProviderDescription()
	{
		// Uses a key distinct from the attributer's, so the two providers describe themselves
		// separately.
		return MESSAGES.format("NOSEC_AUTHORIZER_PROVIDER_DESCRIPTION");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sybase.security.provider.ProviderInfo#getProviderVersion()
	 */
	public String getProviderVersion()
	{
		return "Sybase Common Security Client API version 4.4.2";
	}

}
