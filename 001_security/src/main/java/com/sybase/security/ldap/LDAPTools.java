package com.sybase.security.ldap;

import com.sybase.security.Named;
import com.sybase.security.SecException;
import com.sybase.security.internal.Messages;
import com.sybase.security.ldap.pool.LDAPConnectionPoolAdapter;
import com.sybase.security.provider.BasicNamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapReferralException;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

/**
 * Utility methods used by both the authentication and authorization Goodies, in the form of static methods
 */
public class LDAPTools
{
	/** the logger instance used by this class */
	private static final Logger LOG = Logger.getLogger(LDAPTools.class.getName());
	/** the localized message catalog */
	private static final Messages MESSAGES = Messages.getInstance(LDAPTools.class);
	/**
	 * the page size for paged results
	 * 
	 */
	static final int RESULT_PAGE_SIZE = 1000;
	
	/**
	 * utility method used to increase the readability of the code.
	 * @param e the exception to report
	 * @return the textual exception
	 */
	static String getExceptionMessage(Exception e)
	{
		String msg = e.getLocalizedMessage();
		if (msg == null) {
			msg = e.toString();
		}
		return msg;
	}
  
  static void populateSubjectRoles(LdapContext ctx, String userDN, Set principalSet,
  		LDAPConfig config) throws NamingException {
  	
  	try {
  		internalPopulateSubjectRoles(ctx, userDN, principalSet, config);
  	} catch (NamingException e) {
  		String msg = getExceptionMessage(e);
  		// The paging fallback runs when the message carries the paged-results control OID, or
  		// error code 50 while paging is on. Paging is then turned off and the lookup is retried
  		// once without the control. A second failure propagates.
  		if ((msg.contains("1.2.840.113556.1.4.319") || 
  				(msg.contains("error code 50") && ((ExtendedLdapContext)ctx).isUsePagingSet()))) {
  			LOG.info(MESSAGES.format("ERROR_USING_PAGING_CONTROLS"));
  			((ExtendedLdapContext)ctx).disablePaging();
  			//removing the paged results control as some of the LDAP servers fail to accept 
  			//request with a valid class
  			ctx.setRequestControls(removePagedResultsControl(ctx.getRequestControls()));
  			
  			internalPopulateSubjectRoles(ctx, userDN, principalSet, config);
  		} else {
  			throw e;
  		}
  	}
  }
  
  static List<Named> listRolesWithPooling(LDAPConfig config, LDAPConnectionPoolAdapter ldapConnectionPool) throws SecException {
  	
  	// On a communication failure the borrowed context is discarded rather than returned, and the
  	// whole call recurses with a fresh context. There is no limit on the number of retries.
  	try {
  		LdapContext adminCtx = ldapConnectionPool.borrowLdapContext(config, true);
  		try {
  			return listRolesFromLdapContext(config, adminCtx, true);
  		} catch (CommunicationException ce) {
  			LOG.log(Level.INFO, MESSAGES.format("INVALIDATE_CONN_RETRY", ce.getMessage()), ce);
  			ldapConnectionPool.invalidateLdapContext(config, adminCtx);
  			// Nulling the context stops the finally block from returning an invalidated context to
  			// the pool.
  			adminCtx = null;
  			
  			// at this point the current adminCtx is invalid
  			return listRolesWithPooling(config, ldapConnectionPool);
  		}
  		finally {
  			if (adminCtx != null) {
  				ldapConnectionPool.returnLdapContext(config, adminCtx);  			
  			}
  		}
  	} catch (Exception e) {
  		throw new SecException(e);
  	}
  }
  
  /**
   * iterate through all of the groups visible to the provided LDAP
   * user and add any found entries to the provided List.  Note that
   * this search will be restricted by the ${baseDN} and ${searchScope}
   * settings in the cfg.
   * 
   * @param config
   * @param ctx the JNDI context of the connection.
   * @return a List of roles read from the directory
   * @throws SecException 
   * @throws CommunicationException thrown when a communication error occurs with the provided context
   */
	static List<Named> listRolesFromLdapContext(LDAPConfig config, LdapContext ctx,
			boolean propagateCommunicationException)
			throws SecException, CommunicationException {

		try {
			return internalListRolesFromLdapContext(config, ctx, propagateCommunicationException);
		} catch (SecException e) {
			String msg = getExceptionMessage(e);
			// Here error code 50 also requires paging to be on. The retry is a single attempt, and
			// its exceptions are not caught again.
			if ((msg.contains("1.2.840.113556.1.4.319") || msg.contains("error code 50"))
					&& ((ExtendedLdapContext)ctx).isUsePagingSet()) {
				LOG.info(MESSAGES.format("ERROR_USING_PAGING_CONTROLS"));
				((ExtendedLdapContext)ctx).disablePaging();
				try {
					//removing the paged results control as some of the LDAP servers fail to accept 
					//request with a valid class
					ctx.setRequestControls(removePagedResultsControl(ctx.getRequestControls()));
				} catch (NamingException ne) {
					throw new SecException(ne);
				}
				return internalListRolesFromLdapContext(config, ctx, propagateCommunicationException);
			} else {
				throw e;
			}
		}
	}
	
	/**
	 * iterate through all of the groups visible to the provided LDAP
	 * user and add any found entries to the provided List.  Note that
	 * this search will be restricted by the ${baseDN} and ${searchScope}
	 * settings in the cfg.
	 * 
	 * @param config
	 * @param ctx the JNDI context of the connection.
	 * @return a List of roles read from the directory
	 * @throws SecException 
	 * @throws CommunicationException thrown when a communication error occurs with the provided context
	 */
	private static List<Named> internalListRolesFromLdapContext(LDAPConfig config, LdapContext ctx,
	  	boolean propagateCommunicationException)
	  	throws SecException, CommunicationException {

		// A null or blank role filter yields an immutable empty list. Callers must not add to it.
		if ((config._roleFilter != null) && (config._roleFilter.trim().length() != 0)) {
	    List<Named> retval = new LinkedList<Named>();
	    try {
	      Control[] requestControls = null;
	      
	      try {
	      	SearchControls roleSearchControls = new SearchControls();
	      	roleSearchControls.setSearchScope(config._roleScope);
	      	String filter = config._roleFilter;
	      	String searchBase = getRoleSearchBase(config);
	      	// The original request controls are captured before paging changes them, so the
	      	// finally block can restore exactly one fresh paged control.
	      	requestControls = ctx.getRequestControls();

	      	byte[] cookie = null;
		      do {
		      	NamingEnumeration<SearchResult> roleEnum = ctx.search(searchBase, filter,
		      			roleSearchControls);
		
		      	while (roleEnum.hasMore()) {
		      		SearchResult res = roleEnum.next();
		      		// The search returns names relative to searchBase. Appending the base rebuilds
		      		// the full DN.
		      		String roleDN = res.getName() + "," + searchBase;
		      		String name;
		      		if (config._roleNameAttribute.equals("dn")) {
		      			name = roleDN;
		      		} else {
		      			Attribute attr = res.getAttributes().get(config._roleNameAttribute);
		      			if (attr == null) {
		      				// Entries lacking the name attribute are skipped silently.
		      				continue;
		      			}
		      			name = (String)attr.get();
		      		}
		      		String description = null;
		      		Attribute descAttr = res.getAttributes().get("description");
		      		if (descAttr != null) {
		      			description = (String)descAttr.get();
		      		}
		      		retval.add(new BasicNamed(name, roleDN, description));
		      	}
		      	
			    	if (((ExtendedLdapContext)ctx).isUsePagingSet()) {
			    		Control[] responseControls = ctx.getResponseControls();
				      if (responseControls != null) {
				        for (int i = 0; i < responseControls.length; i++) {
				          if (responseControls[i] instanceof PagedResultsResponseControl) {
				            PagedResultsResponseControl prrc = (PagedResultsResponseControl)responseControls[i];
				            cookie = prrc.getCookie();
				          }
				        }
				      }
				      // The loop repeats while the server returns a cookie. With paging off, the
				      // cookie stays null and one pass is made.
				      reactivatePagedResults(ctx, requestControls, cookie);
			    	}
		      } while ((cookie != null));
	      } finally {
	      	// Controls not yet captured were not changed either, so there is nothing to restore.
	      	if (requestControls != null && ((ExtendedLdapContext)ctx).isUsePagingSet()) {
	      		// Restores the controls with one cookie-free paged control, so the next search
	      		// starts from the first page.
	      		ctx.setRequestControls(addPagedResultsControl(removePagedResultsControl(requestControls)));
	      	}
	      }
	    }
	    catch (LdapReferralException lre) {
	      LOG.log(Level.INFO, lre.getMessage(), lre);
	      throw new SecException(MESSAGES.format("ENABLE_REFERRAL"));
	    }
	    catch (PartialResultException pre) {
	      LOG.log(Level.FINE, pre.getLocalizedMessage(), pre);
	      // On a partial result or a size-limit error, any roles collected so far are returned
	      // with a warning. Only an empty result turns into an error.
	      if (!retval.isEmpty()) {
	      	LOG.warning(MESSAGES.format("PARTIAL_RESULTS_RETURNED"));
	      	return retval;
	      }
	      throw new SecException(pre);
	    }
	    catch (SizeLimitExceededException e) {
	      LOG.log(Level.FINE, e.getLocalizedMessage(), e);
	      if (!retval.isEmpty()) {
	      	LOG.warning(MESSAGES.format("PARTIAL_RESULTS_RETURNED"));
	      	return retval;
	      }
	      throw new SecException(e);
	    }
	    catch (CommunicationException ce) {
	    	// When requested, communication errors are rethrown unwrapped, so a pooled caller can
	    	// discard the connection and retry.
	    	if (propagateCommunicationException) {
	    		throw ce;
	    	}
	      LOG.log(Level.INFO, ce.getMessage(), ce);
	      throw new SecException(ce);
	    }
	    catch (NamingException e) {
	    	LOG.log(Level.INFO, e.getMessage(), e);
	    	throw new SecException(e);
	    }
	    return retval;
		}
		else {
			// if the role filter is not defined, we have to return an empty list
			return Collections.emptyList();
		}
	}

	/**
	 * return roleSearchBase if defined, otherwise throw an exception
	 * @return the role search base
	 * @throws SecException if roleSearchBase is null
	 */
	static String getRoleSearchBase(LDAPConfig config) throws SecException {
		String base = config._roleSearchBase;
		if (base == null) {
			throw new SecException(MESSAGES.format("NO_ROLE_SEARCH_BASE"));
		}
		return base;
	}
	
	/**
	 * add LDAPRolePrincipals to the provided principalSet to represent all of
	 * the roles that the user represented by userDN is a member of. 
	 * If the role search attributes (${roleSearchBase} and {roleFilter})
	 * are not defined, only the attribute based roles are added.
	 * 
	 * @param ctx the JNDI context of the connection
	 * @param userDN the DN of the user
	 * @param principalSet the set to add roles to
	 * @param config 
	 * @throws NamingException if an error occurs finding the role list of the user.
	 */
  private static void internalPopulateSubjectRoles(LdapContext ctx, String userDN, Set principalSet,
  			LDAPConfig config)
  		throws NamingException
  {
  	NameParser ldapParser = ctx.getNameParser("");
    Name userDNName = ldapParser.parse(userDN);
    
    List<String> potentialRoleMembershipList = new LinkedList<String>();
    List<List<HashMap<String, String>>> potentialRoleComponentList = new LinkedList<List<HashMap<String, String>>>();

    NamingException saveException = null;
    
    List<String> list = new ArrayList<String>(Arrays.asList(config._userRoleMembershipAttributes));
    boolean retrieveTokenGroups = false;
    // tokenGroups is removed from the attributes requested here. It is fetched separately by an
    // object-scope search in populateRolesBasedOnTokenGroups.
    if (list.contains("tokenGroups")) {  // we don't want to ask ldap for the tokenGroups attribute
    	retrieveTokenGroups = true;
    	list.remove("tokenGroups");
    }
  		
  	list.addAll(Arrays.asList(config._userFreeformRoleMembershipAttributes));
    // With no membership attributes configured, no user-attribute read is made and
    // potentialRoleMembershipList stays empty.
    if (!list.isEmpty()) {
      Attributes userAttributes = ctx.getAttributes(userDNName, list.toArray(new String[0]));
      
      // roleMembershipAttributes
      potentialRoleMembershipList = computePotentialRoleMembershipList(userAttributes, config, principalSet, potentialRoleComponentList);
      
      // looking for freeformRoles membership
      populateFreeformRoles(ctx, principalSet, config, userAttributes);
    }

    // controls used for the role searches
    SearchControls roleSearchControls = new SearchControls();
    roleSearchControls.setSearchScope(config._roleScope);
    if (config._roleNameAttribute.equals("dn")) {
    	// When the role name is the DN itself, no attributes are requested.
    	roleSearchControls.setReturningAttributes(new String[] {});
    }
    else {
    	roleSearchControls.setReturningAttributes(new String[] { config._roleNameAttribute });
    }
    
    Control[] requestControls = ctx.getRequestControls();
    
	    try {
	      if (retrieveTokenGroups) {
		      NamingException e = populateRolesBasedOnTokenGroups(ctx, userDNName, principalSet, config,
		      		roleSearchControls, requestControls);
		      // Failures are collected, not thrown, so every role source still runs. Only the
		      // first error is kept and thrown at the end, after roles found so far were added to
		      // principalSet.
		      if (saveException == null) {
		      	saveException = e;
		      }
	      }
	
	      // Without both a role search base and a role filter, only attribute-based roles (and
	      // tokenGroups roles) are kept, and the method returns early. The finally block still
	      // resets the controls.
	      if (config._roleSearchBase != null && config._roleFilter!= null) {
	      	NamingException ne = addPrincipalsBasedOnPotentialRolesAndRolesFromRoleSearchBase(ctx, config, principalSet,
	      			potentialRoleMembershipList, potentialRoleComponentList, roleSearchControls, requestControls);
	      	if (saveException == null) {
	      		saveException = ne;
	      	}
	      		
	      	NamingException e = populateRolesBasedOnGroupListing(ctx, userDN, config, principalSet, roleSearchControls, requestControls);
	      	if (saveException == null) {
	      		saveException = e;
	      	}
	      } else {
	      	// The message is logged only when role lookup would have been needed.
	      	if (potentialRoleMembershipList.size() > 0 || config._roleMemberAttributes.length > 0) {
	      		LOG.info(MESSAGES.format("NO_ROLE_INFO"));
	      	}
	      	return;
	      }
	    }
	    finally {
	    	if (((ExtendedLdapContext)ctx).isUsePagingSet()) {
	    		ctx.setRequestControls(addPagedResultsControl(removePagedResultsControl(requestControls)));
	    	}
	    }

    	if (saveException != null) {
      	throw saveException;
    	}
  }

	private static NamingException addPrincipalsBasedOnPotentialRolesAndRolesFromRoleSearchBase(LdapContext ctx,
			LDAPConfig config, Set principalSet, List<String> potentialRoleMembershipList,
			List<List<HashMap<String, String>>> potentialRoleComponentList, SearchControls controls, 
			Control[] pagedControls)
			throws NamingException {
		
		NamingException saveException = null;
		
		// With _skipRoleLookup set, the roles were already added from the DN values in
		// computePotentialRoleMembershipList, so no search is made.
		if (potentialRoleMembershipList.size() > 0 && !config._skipRoleLookup) {
		  byte[] cookie = null;
		  do {
		  	NamingEnumeration elist = ctx.search(config._roleSearchBase, config._roleFilter, controls);
		  	while (elist.hasMore()) {
		  		try {
		  			SearchResult res = (SearchResult)elist.next();
		  			String roleDN = res.getName() + "," + config._roleSearchBase;
		  			// Roles are matched first by exact string and then by a parsed,
		  			// case-insensitive DN comparison.
		  			if (listContainsRole(potentialRoleMembershipList, potentialRoleComponentList, roleDN)) {
		  				String name;
		  				if (config._roleNameAttribute.equals("dn")) {
		  					name = roleDN;
		  				}
		  				else {
		  					Attribute attr = res.getAttributes().get(config._roleNameAttribute);
		  					if (attr == null) {
		  						LOG.log(Level.FINE, "role doesn't have name attribute,  skipping");
		  						continue;
		  					}
		  					name = (String)attr.get();
		  				}
		  				LOG.fine("Adding role " + roleDN + " with name " + name + " from role search base to the list of roles granted to the user");
		  				principalSet.add(new LDAPRolePrincipal(roleDN, name));
		  			}
		  		}
		  		catch (NamingException e) {
		  			LOG.warning(MESSAGES.format("ERROR_RETRIEVING_GROUPS", e));
		  			if (saveException == null) {
		  				saveException = e;
		  			}
		  		}
		  	}
		  	
		  	Control[] responseControls = ctx.getResponseControls();
		  	if (responseControls != null) {
		  		for (int i = 0; i < responseControls.length; i++) {
		  			if (responseControls[i] instanceof PagedResultsResponseControl) {
		  				PagedResultsResponseControl prrc = (PagedResultsResponseControl)responseControls[i];
		  				cookie = prrc.getCookie();
		  			}
		  		}
		  	}
		  	reactivatePagedResults(ctx, pagedControls, cookie);
		  } while ((cookie != null));
		}
		return saveException;
	}

	private static NamingException populateRolesBasedOnGroupListing(LdapContext ctx,
			String userDN, LDAPConfig config, Set principalSet, SearchControls controls, 
			Control[] pagedControls)
			throws NamingException {
		
	  NamingException saveException = null;
  	
  	if (config._roleMemberAttributes.length > 0) {
  	  // Builds (&(roleFilter)(attr=userDN)) for one member attribute, or
  	  // (&(roleFilter)(|(a1=userDN)(a2=userDN))) for several. Example: filter objectClass=group
  	  // with member gives (&(objectClass=group)(member=cn=u,dc=x)).
  	  StringBuffer buildFilter = new StringBuffer();
  	  buildFilter.append("(&(");
  	  buildFilter.append(config._roleFilter);
  	  buildFilter.append(")(");
  	  // The user DN is escaped so its backslashes, asterisks and parentheses cannot change the
  	  // filter's structure.
  	  userDN = LDAPTools.escapeFilterString(userDN);
  	  if (config._roleMemberAttributes.length > 1) {
  	    buildFilter.append("|");
  	    for(int i = 0; i < config._roleMemberAttributes.length; i++) {
  	      buildFilter.append("(");
  	      buildFilter.append(config._roleMemberAttributes[i]);
  	      buildFilter.append("=");
  	      buildFilter.append(userDN);
  	      buildFilter.append(")");
  	    }
  	  }
  	  else {
  	    buildFilter.append(config._roleMemberAttributes[0]);
  	    buildFilter.append("=");
  	    buildFilter.append(userDN);
  	  }
  	  buildFilter.append("))");
  	  LOG.fine("Search LDAP using netscape style group memberships using role filter " + buildFilter.toString() + "in the search base " + config._roleSearchBase);

  	  byte[] cookie = null;
  	  do {
      	NamingEnumeration roleEnum = ctx.search(config._roleSearchBase,
      			buildFilter.toString(),
      			controls);
      		
      	while (roleEnum.hasMore()) {
      		try {
          	SearchResult res = (SearchResult)roleEnum.next();
          	String roleDN = res.getName() + "," + config._roleSearchBase;
          	String name;
          	if (config._roleNameAttribute.equals("dn")) {
          		name = roleDN;
          	}
          	else {
          		Attribute attr = res.getAttributes().get(config._roleNameAttribute);
          		if (attr == null) {
          			LOG.log(Level.FINE, "role " + roleDN + " doesn't have name attribute,  skipping");
          			continue;
          		}
          		name = (String)attr.get();
          	}
          	
          	LOG.fine("Adding role " + roleDN + " with name " + name + " from netscape style group membership to the list of roles granted to the user");
          	principalSet.add(new LDAPRolePrincipal(roleDN, name));
          }
          catch (NamingException e) {
          	LOG.warning(MESSAGES.format("ERROR_RETRIEVING_GROUPS", e));
            if (saveException == null) {
            	saveException = e;
            }
          }
      	}
      	
      	Control[] responseControls = ctx.getResponseControls();
      	if (responseControls != null) {
      		for (int i = 0; i < responseControls.length; i++) {
      			if (responseControls[i] instanceof PagedResultsResponseControl) {
      				PagedResultsResponseControl prrc = (PagedResultsResponseControl)responseControls[i];
      				cookie = prrc.getCookie();
      			}
      		}
      	}
      	reactivatePagedResults(ctx, pagedControls, cookie);
  	  } while ((cookie != null));
  	}
		return saveException;
	}

	private static List<String> computePotentialRoleMembershipList(Attributes userAttributes, LDAPConfig config, Set principalSet,
			List<List<HashMap<String, String>>> potentialRoleComponentList) throws NamingException {

		List<String> potentialRoleMembershipList = new LinkedList<String>();
		for (int i = 0; i < config._userRoleMembershipAttributes.length; i++) {
		  Attribute attr = userAttributes.get(config._userRoleMembershipAttributes[i]);
		  if (attr != null) {
		    NamingEnumeration memberEnum = attr.getAll();
		    while (memberEnum.hasMore()) {
		      String dn = (String)memberEnum.next();
		      potentialRoleMembershipList.add(dn);
		      
		      List<HashMap<String, String>> dnlist = null;
		      try {
		        // A DN that cannot be parsed is still kept for exact-string matching. It simply
		        // has no component entry.
		        dnlist = parseDN(dn);
		        potentialRoleComponentList.add(dnlist);
		      } catch (ParseException pe) {
		        LOG.fine("Error parsing role DN: " + dn);
		      }
		      
		      if (config._skipRoleLookup) {
		        String roleName = dn;
		        // an unparsable DN keeps the full DN as its role name
		        if (!config._roleNameAttribute.equalsIgnoreCase("dn") && dnlist != null) {
		          Iterator dnIterator = dnlist.iterator();
		          while (dnIterator.hasNext()) {
		            Map<String, String> map = (HashMap)dnIterator.next();
		            // parseDN lower-cases the keys
		            if (map.containsKey(config._roleNameAttribute.toLowerCase())) {
		              roleName = map.get(config._roleNameAttribute.toLowerCase());
		              break;
		            }
		          }
		        }
		        principalSet.add(new LDAPRolePrincipal(dn, roleName));
		      }
		    }
		  }
		}
		return potentialRoleMembershipList;
	}

	private static void populateFreeformRoles(LdapContext ctx, Set principalSet, LDAPConfig config,
			Attributes userAttributes) throws NamingException {
		for (int i = 0; i < config._userFreeformRoleMembershipAttributes.length; i++) {
		  Attribute attr = userAttributes.get(config._userFreeformRoleMembershipAttributes[i]);
		  if (attr != null) {
		    NamingEnumeration memberEnum = attr.getAll();
		    while (memberEnum.hasMore()) {
		    	Object role = memberEnum.next();
		    	// Non-string values, such as binary ones, are ignored.
		    	if (role instanceof String) {
		    		principalSet.add(new LDAPFreeformRolePrincipal((String)role));
		    	}
		    }
		  }
		}
	}

	private static NamingException populateRolesBasedOnTokenGroups(LdapContext ctx,
			Name userDN, Set principalSet, LDAPConfig config,
			SearchControls groupSearchControls, Control[] pagedControls)
			throws NamingException {
		
		NamingException saveException = null;
    StringBuffer groupsSearchFilter = new StringBuffer();
    groupsSearchFilter.append("(|");

    boolean lookupGroupsWithSID = false;
    SearchControls controls = new SearchControls();
    // Reads tokenGroups from the user entry alone. The values come back as byte arrays because the
    // context marks tokenGroups as binary.
    controls.setSearchScope(SearchControls.OBJECT_SCOPE);
    controls.setReturningAttributes(new String[] { "tokenGroups" } );
    
    byte []cookie = null;
    do {
      NamingEnumeration alist = ctx.search(userDN, "(objectClass=user)", controls);
      while (alist.hasMoreElements()) {
        try {
          SearchResult sr = (SearchResult)alist.next();
          Attributes attrs = sr.getAttributes();
          if (attrs != null) {
              NamingEnumeration ae = attrs.getAll();
              while (ae.hasMore()) {
                  Attribute attr = (Attribute) ae.next();
                  NamingEnumeration e = attr.getAll();
                  while (e.hasMore()) {
                      byte[] sid = (byte[]) e.next();
                      // Each SID becomes one objectSid term inside the OR filter built across all
                      // pages.
                      groupsSearchFilter.append("(objectSid=" + LDAPTools.binarySidToStringSid(sid) + ")");
                      lookupGroupsWithSID = true;
                  }
              }
          }
        }
        catch (NamingException e) {
          LOG.warning(MESSAGES.format("ERROR_LISTING_GROUPS", e));
          if (saveException == null) {
          	saveException = e;
          }
        }
      }
      Control[] responseControls = ctx.getResponseControls();
      if (responseControls != null) {
      	for (int i = 0; i < responseControls.length; i++) {
      		if (responseControls[i] instanceof PagedResultsResponseControl) {
      			PagedResultsResponseControl prrc = (PagedResultsResponseControl)responseControls[i];
      			cookie = prrc.getCookie();
      		}
      	}
      }
      reactivatePagedResults(ctx, pagedControls, cookie);
    } while ((cookie != null));
   
    groupsSearchFilter.append(")");
    LOG.fine("tokenGroups constructed search filter = " + groupsSearchFilter);

    // The group search runs only if at least one SID was found. An empty "(|)" filter is never
    // sent.
    if (lookupGroupsWithSID) {
    	if (config._roleSearchBase == null) {
    		LOG.warning(MESSAGES.format("NO_ROLE_SEARCH_BASE"));
    		return saveException;
    	}

    	cookie = null;
    	do {
    		NamingEnumeration elist = ctx.search(config._roleSearchBase, groupsSearchFilter.toString(), groupSearchControls);
    		while (elist.hasMore()) {
    			try {
    				SearchResult res = (SearchResult)elist.next();
    				String name = res.getName();
    				String roleDN = name + "," + config._roleSearchBase;
    				if (config._roleNameAttribute.equals("dn")) {
    					name = roleDN;
    				}
    				else {
    					Attribute attr = res.getAttributes().get(config._roleNameAttribute);
    					// If the name attribute is missing, the relative name from the search
    					// result is used as the role name.
    					if (attr != null) {
    						name = (String)attr.get();
    					}
    				}
    				LOG.fine("Adding role " + roleDN + " with name " + name + " from tokenGroups attribute to the list of roles granted to the user");
    				principalSet.add(new LDAPRolePrincipal(roleDN, name));
    			}
    			catch (NamingException e) {
    				LOG.warning(MESSAGES.format("ERROR_GROUP_LOOKUP", e));
    				if (saveException == null) {
    					saveException = e;
    				}
    			}
    		}
    		
    		Control[] responseControls = ctx.getResponseControls();
    		if (responseControls != null) {
    			for (int i = 0; i < responseControls.length; i++) {
    				if (responseControls[i] instanceof PagedResultsResponseControl) {
    					PagedResultsResponseControl prrc = (PagedResultsResponseControl)responseControls[i];
    					cookie = prrc.getCookie();
    				}
    			}
    		}
    		reactivatePagedResults(ctx, pagedControls, cookie);
    	} while ((cookie != null));
    }
		return saveException;
	}

	static void reactivatePagedResults(LdapContext ctx, Control[] pagedControls,
			byte[] cookie) throws NamingException {
		try {
			// Every paged control in the list is replaced by one that carries the cookie, and
			// other controls keep their positions. A null cookie yields a paged control that
			// starts from the first page.
			Control [] newRequestControls = new Control[pagedControls.length];
			for (int i = 0; i < pagedControls.length; i++) {
				if (! (pagedControls[i] instanceof PagedResultsControl)) {
					newRequestControls[i] = pagedControls[i];
				} else {
					newRequestControls[i] = new PagedResultsControl(RESULT_PAGE_SIZE, 
							cookie, Control.NONCRITICAL);
				}
			}
			ctx.setRequestControls(newRequestControls);
		}
		catch (IOException e) {
			LOG.fine("Error creating PagedResultsControl with cookie : " + e);
		}
	}
	
	
  /**
   *
   * Return String representation of binary SID.
   *
   * @param SID the SID in byte array to be converted.
   */
  private static String binarySidToStringSid(byte[] SID) {
      String strSID = "S";

      // get version
      long version = SID[0];
      strSID = strSID + "-" + Long.toString(version);

      // get authority
      long authority = SID[4];
      for (int i = 0; i < 4; i++) {
          authority <<= 8;
          authority += SID[4 + i] & 0xFF;
      }
      strSID = strSID + "-" + Long.toString(authority);

      // get sub-authority count
      long count = SID[2];
      count <<= 8;
      count += SID[1] & 0xFF;

      // get sub authorities
      for (int j = 0; j < count; j++) {
          long rid = SID[11 + (j * 4)] & 0xFF;
          for (int k = 1; k < 4; k++) {
              rid <<= 8;
              rid += SID[11 - k + (j * 4)] & 0xFF;
          }
          strSID = strSID + "-" + Long.toString(rid);
      }
      return strSID;
  }
	
  private static boolean listContainsRole(List<String> list, 
  		List<List<HashMap<String, String>>> componentListArray, String role)
  {
  	// An unparsable role DN matches only by exact string.
  	boolean retval = list.contains(role);
  	if (!retval) {
  		try {
	  		List<HashMap<String, String>> roleComponentsList = parseDN(role);
	  		
	  		for (List<HashMap<String, String>> componentList : componentListArray) {
	  			if (checkListEquivalency(roleComponentsList, componentList)) {
	  				retval = true;
	  				break;
	  			}
	  		}
	    } catch (ParseException e) {
	    	retval = false;
	    }
  	}
  	return retval;
  }


  static String getUsernameAttribute(LDAPConfig config)
  {
    String val = config._attributes.get("CSI.Username");
    if (val == null) {
    	LOG.warning(MESSAGES.format("NO_USERNAME_ATTRIBUTE_MAPPING"));
    }
    return val;
  }

  /**
   * do a bit more work to make sure this is a String object, and not a
   * binary object
   * @param attribute the attribute to read
   * @param attrs the attribute set to read from
   * @return a String containing the value, or null if it couldn't be read
   * @throws NamingException
   */
  static String getUsernameAttributeValue(String attribute, Attributes attrs) throws NamingException
  {
    String retval = null;
    Attribute attr = attrs.get(attribute);
    if (attr == null) {
    	LOG.log(Level.WARNING, MESSAGES.format("NO_USERNAME_ATTRIBUTE_FOUND", attribute));
    }
    else {
      // Only the first value is checked. A non-string value, such as a binary one, yields null
      // with a warning.
      Object o = attr.get(0);
      if (o instanceof String) {
        retval = (String)o;
      }
      else {
        LOG.warning(MESSAGES.format("NON_STRING_USERNAME_ATTRIBUTE", 
        		new Object[] {attribute, o.getClass().getName()}));
      }
    }
    return retval;
	}

  // for DIGEST-MD5 with the DN format, the DN is passed prefixed with "dn: "
  public static String getBindableDN(String authenticationMethod, String dn, String format)
  {
      // Both comparisons ignore case. Example: DIGEST-MD5 with format DN turns cn=u into "dn:
      // cn=u".
      if (authenticationMethod.equalsIgnoreCase("DIGEST-MD5") &&
        format.equalsIgnoreCase("DN")) {

           return "dn: " +  dn;

      } else {
           return dn;
      }
  }


  public static String replace(String src, String oldstr, String newstr)
  {
    int oldLength = oldstr.length();
    int newLength = newstr.length();
    int index = 0;

    // replace instance of oldstr with newstr
    while ((index = src.indexOf(oldstr, index)) != -1) {
      String s1 = src.substring(0, index);
      String s2 = src.substring(index + oldLength);
      src = s1 + newstr + s2;
      index = s1.length() + newLength;
    }
    return src;
  }
  
  /**
   * get the account control value from the directory for the specified account
   * @param dn
   * @param context
   * @return the account control value
   */
  public static int getUserAccountControl(Name dn, LdapContext context) {

    // Any read or parse failure leaves 0, which means that no flag is set.
    int retval = 0;
    try {
      String attrValue = getAccountAttribute(dn, context, "UserAccountControl");
      if (attrValue != null) {
        retval = (new Long(attrValue)).intValue();
      }
    }
    catch (Exception e) {
      LOG.log(Level.FINE, e.getLocalizedMessage(), e);
    }
  	return retval;
  }
  
  /**
   * read a user-specific (specified as a String) attribute from a user's Entry.
   * 
   * @param dn
   * @param ctx
   * @param attribute
   * @return a String representation of the user-specific attribute or null if the attribute can't be read
   * @throws NamingException
   */
  public static String getAccountAttribute(String dn, LdapContext ctx, String attribute)
  	throws NamingException
  {
    NameParser ldapParser = ctx.getNameParser("");
    Name userDNName = ldapParser.parse(dn);
    return getAccountAttribute(userDNName, ctx, attribute);
  }
  
  public static String getAccountAttribute(Name userDNName, LdapContext ctx, String attribute) 
  	throws NamingException
  {
    String attrValue = null;
    String []returnAttr = new String[1];
    returnAttr[0] = attribute;

    Attributes attrs = ctx.getAttributes(userDNName, returnAttr);
    NamingEnumeration enu = attrs.getAll();
    // Only the first value of the first returned attribute is read. A missing attribute yields
    // null.
    if (enu.hasMore()) {
      Attribute attr = (Attribute) enu.next();
      NamingEnumeration attrValues = attr.getAll();
      attrValue = (String)attrValues.next();
    }

    return attrValue;
	}

  /**
   * return the password expiration date from the directory server.
   * @return a Date containing the expiration date for the specified DN. <code>null</code> if the password does not expire
   * @throws Exception 
   * 
   * Note :
   * The calculation of the pwdExpiration date does not take into account any grace logins.
   * When the userAccountControl attribute is used, maxPwdAge is read from the entry starting
   * at the first domain component of the user's DN.
   */
	public static Date getPasswordExpirationDate(LDAPConfig config, String dn,
			Name dnName, LdapContext ctx, int userAccountControl) throws Exception {
  	
		if (config._useUserAccountControlAttr) {
			return getPwdExpirationDateUsingUserAccountControlAttr(dn, dnName, ctx, userAccountControl);
		} else {
			return getPwdExpirationDate(dnName, ctx);
		}
	}

	private static Date getPwdExpirationDateUsingUserAccountControlAttr(String dn,
			Name dnName, LdapContext ctx, int userAccountControl) throws Exception {
		Date retval = null;
    // When this flag is set, there is no expiry and null is returned.
    boolean passwordNeverExpires = ((userAccountControl & 0x10000) == 
        0x10000);
    
    if (passwordNeverExpires) {
    	return retval;
    }
    
    // The domain is the DN suffix that starts at the first dc=. Example: cn=u,ou=p,DC=ex,DC=com
    // gives DC=ex,DC=com.
    Pattern pattern = Pattern.compile("dc=", Pattern.CASE_INSENSITIVE);
    Matcher matcher = pattern.matcher(dn);
    if (!matcher.find()) {
    	throw new Exception("unable to determine the domain the user belongs to");
    }

    int index = matcher.start();
    String domain = dn.substring(index);
    String value = getAccountAttribute(domain, ctx, "maxPwdAge");
    // The sign of maxPwdAge is dropped, so both negative and positive intervals count as lengths.
    // A value of 0 means that passwords never expire.
    long validInterval = Math.abs(new Long(value).longValue());
    
    if (validInterval == 0) {
    	return retval;
    }
   
    String attrValue = getAccountAttribute(dnName, ctx, "pwdLastSet");
    // The expiry is pwdLastSet plus the interval, in 100 ns units. Dividing by 10000 gives
    // milliseconds.
    long hundredNanoSecs = new Long(attrValue);
    // convert from 100ns units since 1601 to milliseconds since 1970
    retval = new Date(-11644473600000L + 
    		(hundredNanoSecs + validInterval)/10000L);
		return retval;
	}
	
	private static Date getPwdExpirationDate(Name dn, LdapContext ctx) throws Exception {
    String attrValue = getAccountAttribute(dn, ctx, "passwordExpirationTime");
    Date date = null;
    if (attrValue != null) {
  		// The time is parsed as UTC. Example: 20300101000000Z.
  		DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
  		// should be parsed as UTC
  		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
  		date = formatter.parse(attrValue);
    }
		return date;
  }

  /**
   * check whether the account has expired.
   * 
   * @param config the ldap config
   * @param dn the user
   * @param context
   * @return true if the account has expired, false otherwise
   * @throws NamingException
   */
	public static boolean hasAccountExpired(LDAPConfig config, Name dn, LdapContext context)
  	throws NamingException
  {
		boolean retval = false;
		// Without userAccountControl support, accounts are never treated as expired.
		if (!config._useUserAccountControlAttr) {
			return retval;
		}
  	String attrValue = getAccountAttribute(dn, context, "accountExpires");
  	Date expiryDate = null;

		if (attrValue != null) {
			try {
				long hundredNanoSecs = new Long(attrValue);
				// a value of 0 or -1 means the account does not expire
				if ((hundredNanoSecs == 0) || (hundredNanoSecs == -1)) {
					return retval;
				} else {
					// Example: a value of 116444736000000000 gives 11644473600000 ms, which after
					// the epoch offset is 1970-01-01T00:00Z.
					expiryDate = new Date(-11644473600000L + 
								hundredNanoSecs/10000L);
				}
			} catch (Exception e) {
				LOG.fine(e.getMessage());				
			}
		}
		
		if ((expiryDate != null) && (expiryDate.before(new Date()))) {
  		  retval = true;
		}
		return retval;
  }
	
  /**
   * check whether the account has been disabled.
	 * @param config the ldap config
   * 
   * @param dn the user
   * @param context
   * @param userAccountControl the userAccountControl value for the dn
   * @return true if the account has been disabled, false otherwise
   * @throws NamingException
   */
	public static boolean isAccountDisabled(LDAPConfig config, Name dn, LdapContext context,
			int userAccountControl) 
  	throws NamingException
  {
  	boolean retval = false;
  	
		if (config._useUserAccountControlAttr) {
			// With userAccountControl, only the flag with the value 2 is checked, and no directory
			// read is made.
			if ((userAccountControl & 2) == 2) {
				return true;
			} else {
				return false;
			}
		}
		
  	String attrValue = getAccountAttribute(dn, context, "nsAccountLock");
		if (attrValue != null) {
			// The value is true only for "true", in any case. Any other text means the account is
			// not disabled.
			retval = new Boolean(attrValue);
		}
	
		return retval;
  }
  
  /**
   * check whether the account has been locked.
	 * @param config the LDAPConfig to get user account control
   * 
   * @param dn the user
   * @param context
   * 
   * @return true if the account has been locked, false otherwise
   * @throws NamingException
   */
  public static boolean isAccountLocked(LDAPConfig config, Name dn, LdapContext context,
  		int userAccountControl) 
  	throws NamingException
  {
  	boolean retval = false;
 
		if (config._useUserAccountControlAttr) {
			if ((userAccountControl & 0x10) == 0x10) {
				return true;
			} else {
				return false;
			}
		}
  	
  	String attrValue = getAccountAttribute(dn, context, "accountUnlockTime");
		Date unlockDate = null;

		if (attrValue != null) {
			// This fixed value is treated as a lock that does not expire. Any other value locks
			// the account only while it lies in the future.
			if (attrValue.equals("19700101000000Z")) {
				return true;
			} else {
				try {
					DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
					// this value should be parsed as UTC
					formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
					unlockDate = formatter.parse(attrValue);
				} catch (Exception e) {
					LOG.fine(e.getMessage());				
				}
			}
		}
		
		if ((unlockDate != null) && (unlockDate.after(new Date()))) {
  		  retval = true;
		}
		
  	return retval;
  }

  /**
   * Replace any occurance of the following filter characters prior to setting the filter string:
   *   1. All occurances of the backslash characters are replaced with the equivalent  LDAP escape sequence
   *   2. All occurances of the asterix(*) are replaced with the equivalent LDAP escape sequence.
   *   3. All occurances of the left paren are replaced with the equivalent LDAP escape sequence.
   *   4. All occurances of the right paren are replaced with the equivalent LDAP escape sequence.
   * @param string The string to be escaped.
   * @return  The escaped string.
   */

  public static String escapeFilterString (String string) {

    // buffer is initialized to the length of the string being passed in,
    // with a 10 character bound to take into account the escape sequence.

    StringBuffer buffer = new StringBuffer(string.length() + 10);
    char[] buf = string.toCharArray();

    for( int i = 0; i < buf.length; i++ )
    {
      switch ( buf[i] )
      {
      // The backslash becomes \5c so it cannot be read as an escape in the filter. Example: a*(b)
      // becomes a\2a\28b\29.
      case '\\':
        buffer.append("\\5c");
        break;
      case '*':
        buffer.append("\\2a");
        break;
      case '(':
        buffer.append("\\28");
        break;
      case ')':
        buffer.append("\\29");
        break;
      default:
        buffer.append(buf[i]);
        break;
      }
    }
    return buffer.toString();
  }

	public static class ParseException extends Exception {}

	/**
	 * normalizes the two role DN's and return true if they are equivalent
	 * @param role1 the first DN
	 * @param role2 the second DN
	 * @return whether the role are equivalent
	 */
	public static boolean checkRoleDNEquivalency(String role1, String role2)
	{
		role1 = role1.trim();
		role2 = role2.trim();
		// A quick, case-insensitive exact match is tried before parsing both DNs.
		if (role1.equalsIgnoreCase(role2)) {
			return true;
		}

		try {
			List<HashMap<String, String>> list1 = parseDN(role1);
			List<HashMap<String, String>> list2 = parseDN(role2);

			return checkListEquivalency(list1, list2);
		}
		catch (StringIndexOutOfBoundsException e) {
			return false; // can't be equivalent
		}
		catch (ParseException e) {
			return false;  // can't be equivalent
		}
	}
	
	/**
	 * normalizes the lists and determines whether they are equivalent
	 * @param list1 the first list
	 * @param list2 the second list
	 * @return whether the lists are equivalent
	 */
	public static boolean checkListEquivalency(List<HashMap<String, String>> list1, List<HashMap<String, String>> list2)
	{
		// must do manual comparison because different Strings may result in
		// equivalent components

		if (list1.equals(list2)) {
			return true;
		}

		// Components are compared pairwise in order, so both lists must have the same length.
		if (list1.size() != list2.size()) {
			return false;
		}

		Iterator<HashMap<String, String>> it1 = list1.iterator();
		Iterator<HashMap<String, String>> it2 = list2.iterator();
		while (it1.hasNext()) {
			Map<String, String> map1 = it1.next();
			Map<String, String> map2 = it2.next();

			if (!map1.equals(map2)) {
				// only the first key of the first map is compared
				String key1 = map1.keySet().iterator().next();
				String value1 = map1.get(key1);
				String value2 = map2.get(key1);
				if ((value1 == null) || (value2 == null)) {
					return false;
				} else {
					// values are already lowercased by parseDN
					if (!value1.equals(value2)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * parse the role DN of the following form (key=value0+key=value1...),
	 * where '+'is an optional list of key/value pairs, and the entire list
	 * is joined with commas into a stream.
	 * 
	 * the key and value may be separated by whitespace around the '=' sign.  
	 * The value may contain escaped characters.
	 * The key/value pair may optionally be enclosed in double-quotes.  
	 * Within a quoted value, escaped double-quotes are turned back into 
	 * regular double quotes.
	 * 
	 * whitespace is allowed around the '=' sign and around any quote
	 * characters.  Any whitespace within a quoted string is part of the string.
	 * 
	 * 
	 * @param dn
	 * @return the list of key/value maps, one per comma separated component
	 */
	public static List<HashMap<String, String>> parseDN(String dn) throws ParseException
	{
		final int STATE_START = 0;
	  final int STATE_WAITING_FOR_KEY = 1;
	  final int STATE_IN_KEY = 2;
	  final int STATE_WAITING_FOR_VALUE = 3;
	  final int STATE_IN_VALUE = 4;
	  
		boolean inDoubleQuote = false;
		boolean encounteredBackSlash = false;
		boolean encounteredSpace = false;
		LinkedList<HashMap<String, String>> retval = new LinkedList<HashMap<String, String>>();
		
		// at a given comma/start, we add all of the key-value pairs, then add
		// the Map to the List at the next comma.
		// map stores the list of keys-value pairs for a '+' structure
		HashMap<String, String> map = new HashMap<String, String>(1, 4.0f);

		
		int state = STATE_START;
		String key = null;
		StringBuffer buffer = new StringBuffer();
		StringBuffer spaceBuffer = new StringBuffer(); // used to keep track of the number of spaces (one or more) between two consecutive 'non-space' chars

		// A null dn is treated as empty: the loop is skipped, the state stays STATE_START, and an
		// empty list is returned.
		int len = dn == null ? 0 : dn.length();
		for (int i=0; i < len; i++) {
			char c = dn.charAt(i);
			
			// A run of spaces ends at the first character that is neither a space nor a backslash.
			// Only the first space of a run is recorded, so inner spaces collapse to one.
			if (encounteredSpace && c != ' ' && c != '\\') {
				encounteredSpace = false;
			}

			// Inside quotes, a backslash is escape only before a double quote. Everywhere else
			// inside quotes it is a literal. Outside quotes, a doubled backslash yields one
			// literal backslash.
			if (c == '\\') {
				if (inDoubleQuote) {
					// in double-quote, the backslash IS a literal
					// unless it proceeds a double-quote
					if ((i+1 < len) && (dn.charAt(i+1) == '"')) {
						encounteredBackSlash = true;
						continue;
					} else {
						buffer.append(c);
						continue;
					}
				}

				if (encounteredBackSlash) {
					buffer.append(c);
					encounteredBackSlash = false;
					continue;
				} else {
					// A leading backslash starts a key or a value, just as an ordinary character
					// would.
					if (state == STATE_WAITING_FOR_KEY) {
						state = STATE_IN_KEY;
					} else if (state == STATE_WAITING_FOR_VALUE) {
						state = STATE_IN_VALUE;
					} 
					
					encounteredBackSlash = true;
					continue;
				}
			} else if (c == ',') {
				// An escaped or quoted comma belongs to the value. Only a bare comma closes the
				// current component.
				if (inDoubleQuote || encounteredBackSlash) {
					addAnySpaceAndChar(buffer, spaceBuffer, c);
					if (encounteredBackSlash) {
						encounteredBackSlash = false;
					}
					continue;
				} else {
					// if we were in quote, we would not have entered here, so this
					// comma separates the key/value pairs
					if (state != STATE_IN_VALUE) {
						throw new ParseException();
					}
					String value = buffer.toString();
					// Values are lowercased here, so that checkListEquivalency can compare them
					// with plain equals.
					map.put(key, value.toLowerCase());
					// The map is cloned because it is cleared and reused for the next component.
					retval.add((HashMap<String, String>)map.clone());
					map.clear();
					
					key = null;
					buffer.setLength(0);
					state = STATE_WAITING_FOR_KEY;
					spaceBuffer.setLength(0);
					continue;
				}
			} else if (c == '=') {
				if (inDoubleQuote || encounteredBackSlash) {
					addAnySpaceAndChar(buffer, spaceBuffer, c);
					if (encounteredBackSlash) {
						encounteredBackSlash = false;
					}
					continue;
				} else {
					// Only the first bare '=' after a key ends the key. Any later '=' is kept as
					// part of the value.
					if (state == STATE_IN_KEY) { // end of key, push to value
						key = buffer.toString();
						key = key.toLowerCase();
						buffer.setLength(0);
						state = STATE_WAITING_FOR_VALUE;
						spaceBuffer.setLength(0);
						continue;
					} else {
						addAnySpaceAndChar(buffer, spaceBuffer, c);
						continue;
					}
				}
			} else if (c == '"') {
				if (encounteredBackSlash) {
					addAnySpaceAndChar(buffer, spaceBuffer, c);
					if (encounteredBackSlash) {
						encounteredBackSlash = false;
					}
					continue;
				} else {
					// don't change state if already inDoubleQuote
					// because we can be inside a double-quote, but not
					// actually have started reading a key/value
					if (!inDoubleQuote) {
						if (state == STATE_WAITING_FOR_KEY) {
							state = STATE_IN_KEY;
						} else if (state == STATE_WAITING_FOR_VALUE) {
							state = STATE_IN_VALUE;
						} else if (state == STATE_IN_VALUE) {
							addAnySpaceAndChar(buffer, spaceBuffer, c);
						}
					}

					inDoubleQuote = !inDoubleQuote;
					continue;
				}
			} else if (c == '+') {
				if (inDoubleQuote || encounteredBackSlash) {
					buffer.append(c);
					if (encounteredBackSlash) {
						encounteredBackSlash = false;
					}
					continue;
				} else {
					// A bare '+' joins key/value pairs within the same component, so the map is
					// not added to the list here.
					if (state != STATE_IN_VALUE) {
						throw new ParseException();
					}
					
					String value = buffer.toString();
					map.put(key, value.toLowerCase());
					
					key = null;
					buffer.setLength(0);
					state = STATE_WAITING_FOR_KEY;
					spaceBuffer.setLength(0);
					continue;
				}
			} else if (c == ' ') {
				// Spaces before a key, or around '=' before a value starts, are skipped.
				if (state == STATE_START || state == STATE_WAITING_FOR_KEY || state == STATE_WAITING_FOR_VALUE) {
					continue;  // whitespace is ignored before the key or before the value around the '='
				} else {
					if ((state != STATE_IN_KEY) && (state != STATE_IN_VALUE)) {
						continue;   // should never get here
					}

					encounteredBackSlash = false;
					// a non-space char may be followed by more than one space before the next non-space char;
					// those spaces are preserved unless they are trailing before a separator

					// only add the space at the beginning of a sequence
					if (!encounteredSpace) {
						encounteredSpace = true;
						if (inDoubleQuote) {
							//only append the space if it's the first space in the space sequence
							buffer.append(c);
						} else {
							spaceBuffer.append(c);
						}
					}
					continue;
				}
			} else {
							
				if (state != STATE_START && state != STATE_WAITING_FOR_KEY && 
						state != STATE_WAITING_FOR_VALUE && 
						state != STATE_IN_KEY && state != STATE_IN_VALUE)
				{
					throw new ParseException();
				}
							
				if (state == STATE_START) {
					state = STATE_IN_KEY;
				} else if (state == STATE_WAITING_FOR_KEY) {
					state = STATE_IN_KEY;
				} else if ((state == STATE_WAITING_FOR_VALUE)) {
					state = STATE_IN_VALUE;
				}
				
				addAnySpaceAndChar(buffer, spaceBuffer, c);
				if (encounteredBackSlash) {
					encounteredBackSlash = false;
				}
				continue;
			}
		}
		
		// Input must end inside a value or be empty. Example: "cn=" or "cn" fails.
		if (state != STATE_START && state != STATE_IN_VALUE) {
			throw new ParseException();
		}
		
		if (state == STATE_IN_VALUE) {
			String value = buffer.toString();
			map.put(key, value.toLowerCase());
			// The final map is added without cloning because it is no longer reused.
			retval.add(map);
		}
		
		return retval;
	}


	private static void addAnySpaceAndChar(StringBuffer buffer, StringBuffer spaceBuffer, char c) {
		if (spaceBuffer.length() != 0) {
			buffer.append(spaceBuffer);
			spaceBuffer.setLength(0);
		}
		buffer.append(c);
	}
	
	
	public static LDAPConnectionPoolAdapter retrieveLDAPConnectionPool(Map<String, Object> sharedState) {
    // Assumes the factory-level map is present. Of two callers that each create a pool, the
    // later one takes the pool the first put there.
    ConcurrentHashMap<String, Object> factoryLevelSharedMap = (ConcurrentHashMap<String, Object>)sharedState.get("CSI.FACTORY_LEVEL_SHARED_STATE");

		LDAPConnectionPoolAdapter ldapConnectionPool = (LDAPConnectionPoolAdapter)factoryLevelSharedMap.get("CSI.ldap.connection.pool");
        if (ldapConnectionPool == null) {
        	ldapConnectionPool = new LDAPConnectionPoolAdapter();
            Object earlier = factoryLevelSharedMap.putIfAbsent("CSI.ldap.connection.pool", ldapConnectionPool);
            if (earlier != null) {
                ldapConnectionPool = (LDAPConnectionPoolAdapter)earlier;
            }
        }
		return ldapConnectionPool;
	}

  public static LdapContext createExtendedLdapContext(LDAPConfig config) throws NamingException {
	  return createExtendedLdapContext(config, false);
  }
  
  public static LdapContext createExtendedLdapContext(LDAPConfig config, boolean isAdminConnection)
    	throws NamingException {
    return createExtendedLdapContext(config, config.getBindDN(), config.getBindPassword().toCharArray(), null, isAdminConnection);
  }
  
  /**
   * create a new context and set the request controls to do paging with the specified page size
   */
  public static LdapContext createExtendedLdapContext(LDAPConfig config, 
  		String dn, char[] pwd, Control[] controls, boolean isAdminConnection) throws NamingException 
  	{
    Hashtable <String, Object> env;
  	env = new Hashtable<String, Object>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, config.getContextFactory());
    env.put(Context.PROVIDER_URL, config.getUrl());
    env.put(Context.REFERRAL, config.getReferral());
    // This makes JNDI return tokenGroups as byte arrays, which binarySidToStringSid requires.
    env.put("java.naming.ldap.attributes.binary", "tokenGroups");

    if (!config.getSecurityProtocol().equals("")) {
      env.put(Context.SECURITY_PROTOCOL, config.getSecurityProtocol());
    }

    // A null DN gives an anonymous bind, and the password is ignored.
    if (dn == null) {
      env.put(Context.SECURITY_AUTHENTICATION, "none");
    }
    else {
      env.put(Context.SECURITY_AUTHENTICATION, config.getAuthenticationMethod());
      env.put(Context.SECURITY_PRINCIPAL, LDAPTools.getBindableDN(config.getAuthenticationMethod(), dn, config.getDigestMD5AuthenticationFormat()));
      env.put(Context.SECURITY_CREDENTIALS, pwd);
    }
    // JNDI connection pooling is turned off here.
    env.put("com.sun.jndi.ldap.connect.pool", "false");
    env.put("com.sun.jndi.ldap.connect.timeout", config.getConnectionTimeout() + "");
    env.put("com.sun.jndi.ldap.read.timeout", config.getReadTimeout() + "");
    if (config.isEnableLdapConnectionTrace()) {
    	try {
	    	// Each traced context writes to its own temporary file. The stream stays open for the
	    	// context to use.
	    	File berOut = File.createTempFile("berOut", "ber");
	    	LOG.info(MESSAGES.format("LDAP_TRACE_FILE", berOut.getAbsolutePath()));
    		FileOutputStream fos = new FileOutputStream(berOut);
        	env.put("com.sun.jndi.ldap.trace.ber", fos);
		} catch (IOException e) {
			e.printStackTrace();
			LOG.warning("IOException : " + e);
		};
    }
    LdapContext context = DirContextTracker.getContext(new ExtendedLdapContext(env, controls, isAdminConnection));
    
    //always add paged results control where it's possible, removing it may return
    // incomplete set of results
    context.setRequestControls(LDAPTools.addPagedResultsControl(context.getRequestControls()));
    return context;
	}
  
  public static Control[] addPagedResultsControl(Control[] originalControls) {
	  return addPagedResultsControl(originalControls, false);
  }

  /**
   * add the Page Results Control with the given size
   */
  public static Control[] addPagedResultsControl(Control[] originalControls, boolean checkExisting) {
  	Control [] pagedControls = originalControls;
		try {
  		// A null list becomes a list that holds only the paged control.
  		if (originalControls == null) {
  			pagedControls = new Control[] {new PagedResultsControl(RESULT_PAGE_SIZE, false)};
  			return pagedControls;
  		} 
  		
  		// With checkExisting, a list that already holds a paged control is returned as it is.
  		if (checkExisting) {
  			for (int i = 0; i < pagedControls.length; i++) {
  				if (pagedControls[i] instanceof PagedResultsControl) {
  					return pagedControls;
  				}
  			}
  		}
  		
			List<Control> controlList =  new ArrayList<Control>(Arrays.asList(originalControls));
			controlList.add(new PagedResultsControl(RESULT_PAGE_SIZE, false));
			pagedControls = controlList.toArray(new Control[0]);
		} catch (IOException e) {
			LOG.fine("Error creating PagedResultsControl : " + e);
		}
		return pagedControls;
	}

  /**
   * remove all the page controls
   */
	public static Control[] removePagedResultsControl(Control[] pagedControls) {
		List<Control> controlList = new ArrayList<Control>();
		// Requires a non-null array. An empty one yields an empty array.
		for (int i = 0; i < pagedControls.length; i++) {
			if (! (pagedControls[i] instanceof PagedResultsControl)) {
				controlList.add(pagedControls[i]);
			}
		}
  	return controlList.toArray(new Control[0]);
	}

	/**
	 * escape string from the LDAP server for use in the application
	 */
	public static String processStringFromLDAPServer(String string) {
		LOG.fine("escapeString input is " + string);
		StringBuilder buffer = new StringBuilder(string.length() + 10);
		char[] buf = string.toCharArray();
		/**
		 * Because the content of the string is coming from the LDAP server,
		 * an unescaped double quote (no preceding backslash) is dropped,
		 * and a single backslash is kept only if it is immediately followed by 
		 * a special character; a doubled backslash counts as a real backslash
		 */
		for (int i=0; i < buf.length; i++) {
			switch (buf[i]) {
				case '"':
					if (i != 0 && buf[i-1] == '\\') {// if escaped, already there is an extra slash so just leave itw
						buffer.append(buf[i]);
					}
					break;
				// A backslash is kept only when the next character is special (quote, equals or
				// comma). A backslash in the last position has no next character and is not kept.
				case '\\':
					// The second of two backslashes writes one literal backslash. It writes a
					// second one when the next character is not special, so for that case \\x
					// becomes \\x.
					if (i != 0 && buf[i-1] == '\\') { // make sure backslash really represents a real '\' char
						buffer.append("\\"); 
						if ((i < buf.length-1) && !isSpecialChar(buf[i+1])) {
							buffer.append('\\');
						}
						break;
					}
					// either at the beginning or buf[i-1] is not a '\', so this could be legal
					
					// make sure we don't go out of bounds
					if ((i < buf.length-1) && isSpecialChar(buf[i+1])) { 
						buffer.append('\\');
					}
					break;
				default:
					buffer.append(buf[i]);
			}
		}

		LOG.fine("escapeString output is " + buffer.toString());
		return buffer.toString();
	}

	static boolean isSpecialChar(char c)
	{
		boolean retval = false;
		if (c == '"' || c == '=' || c == ',') {
			retval = true;
		}
		return retval;
	}
}
