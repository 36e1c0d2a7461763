/*
 * Attribute provider that grants every request: both attribute checks return true without reading
 * the context, subject, resource or attribute, so even null arguments pass. The description is
 * looked up in the message bundle bound to this class, and the version is a fixed string.
 */
package com.sybase.security.core;

import com.sybase.security.SecResource;
import com.sybase.security.SecSubject;
import com.sybase.security.internal.Messages;
import com.sybase.security.provider.AbstractAttributer;
import com.sybase.security.provider.ProviderConst;
import com.sybase.security.provider.ProviderInfo;

import java.util.Map;

/**
 * An Attributer provider that unconditionally accepts all entitlement requests.
 * 
 */
public class NoSecAttributer extends AbstractAttributer implements ProviderConst, ProviderInfo
{

	/**
	 * Message resource for internationalisation
	 */
	private static final Messages MESSAGES = Messages
			.getInstance(NoSecAttributer.class);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean attributeSubject(Map<String, Object> context,
			SecSubject subject, String attribute)
	{
		// No argument is inspected, so any subject is reported as holding any attribute.
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean attributeResource(Map<String, Object> context,
			SecResource resource, String attribute)
	{
		// Resources are treated the same as subjects and are never examined.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sybase.security.provider.ProviderInfo#getProviderDescription()
	 */
	public String getProviderDescription()
	{
		// Resolved by key from this class's message bundle, so the text follows whatever locale
		// that bundle resolves.
		return MESSAGES.format("NOSEC_ATTRIBUTER_PROVIDER_DESCRIPTION");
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
