package com.sybase.security.callback;

import javax.security.auth.callback.Callback;
import javax.servlet.http.HttpServletRequest;

/**
 * Callback holding a HttpServletRequest
 * <p>
 * The ServletRequestCallback is passed a HttpServletRequest during Callback
 * handling, and subsequently the HttpServletRequest can be extracted by invoking getRequest().
 * </p>
 * 
 */
public class ServletRequestCallback implements Callback {
    
    /**
     * Returns the request
     * @return HttpServletRequest
     *         the request
     */
    public HttpServletRequest getRequest() {
        // Returns null until setRequest has been called.
        return _request;
    }

    /**
     * Sets the HttpServletRequest
     * @param request the HttpServletRequest
     */
    public void setRequest(HttpServletRequest request) {
        // Only the reference is stored; null is accepted.
        _request = request;
    }

    /**
     * The web request
     */
    private HttpServletRequest  _request;

}
