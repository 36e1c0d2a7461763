/*
 * Turns a container environment object into a SecContext in two steps: retrieveContext first pulls
 * the caller Principal out of the object, then reads the context carried by that principal, and
 * subclasses may override either step. Servlet requests are read through getUserPrincipal and EJB
 * contexts through getCallerPrincipal. EJB handling is attempted only when the EJB API class was
 * found when this class loaded. Any other object, or a principal that is not a
 * ContextRetrieverPrincipal, yields null.
 */
package com.sybase.security.provider;

import com.sybase.security.SecContext;

import java.security.Principal;
import java.util.logging.Logger;

import javax.ejb.EJBContext;
import javax.servlet.http.HttpServletRequest;

public abstract class AbstractPrincipalContextRetriever implements ContextRetriever 
{
    private static final Logger LOG = Logger.getLogger(AbstractPrincipalContextRetriever.class.getName());

    /**
     * Set once by the static block below, which probes for javax.ejb.EJBContext, so the EJBContext
     * branch in extractPrincipal is skipped on a class path without the EJB API.
     */
    static final boolean ejbContextAvailable;
    static 
    {
        boolean available = true;
        try 
        {
            Class.forName("javax.ejb.EJBContext");
        } 
        catch (ClassNotFoundException e) 
        {
            available = false;
        }
        ejbContextAvailable = available;
    }
    
    /**
     * Extract context from environment object provided by container.
     * 
     * @param environmentObject environment object from application container
     * @return extracted security context. may be null
     */
    public SecContext retrieveContext(Object environmentObject) 
    {
        Principal principal = extractPrincipal(environmentObject);
        return extractContext(principal);
    }
    
    /**
     * Returns null for a null principal or for one that is not a ContextRetrieverPrincipal;
     * otherwise it returns the principal's own getContext result.
     */
    protected SecContext extractContext(Principal principal) 
    {
        SecContext retval = null;
        if (principal != null) 
        {
            if (principal instanceof ContextRetrieverPrincipal) 
            {
                LOG.fine("principal is a ContextRetrieverPrincipal");
                ContextRetrieverPrincipal crp = (ContextRetrieverPrincipal) principal;
                retval = crp.getContext();
            } 
            else 
            {
                LOG.fine("principal is NOT a ContextRetrieverPrincipal");
            }
        } 
        else 
        {
            LOG.fine("principal is null");
        }
        return retval;
    }

    protected Principal extractPrincipal(Object environmentObject) 
    {
        Principal foundPrincipal = null;
        if (environmentObject instanceof HttpServletRequest) 
        {
            LOG.fine("environment object is an httpservletrequest");
            // request MAY be secured with a context retriever principal.
            HttpServletRequest req = (HttpServletRequest) environmentObject;
            foundPrincipal = req.getUserPrincipal();
        } 
        else if (ejbContextAvailable) 
        {
            // When the EJB API is present, an object that is neither a servlet request nor an
            // EJBContext falls through here and returns null without the log line below.
            if (environmentObject instanceof EJBContext) 
            {
                LOG.fine("environment object is an EJBContext");
                // context MAY be secured with a context retriever principal.
                EJBContext ctx = (EJBContext) environmentObject;
                foundPrincipal = ctx.getCallerPrincipal();
            }
        } 
        else 
        {
            LOG.fine("unsupported environment object" + environmentObject);
        }
        return foundPrincipal;
    }
}
