package com.sybase.security;

import java.util.Collections;
import java.util.List;

/**
 * This is the base class for exceptions that occur in the security layer.
 * 
 *
 */
public class SecException extends Exception implements SecWarning
{
    protected Throwable _cause;
    
    /**
     * When null, getCauseList() derives the list from getCause() instead.
     */
    protected List<? extends Throwable> _causeList;
    
    public SecException(String msg,Throwable cause) {
        super(msg,cause);
    }
    
    public SecException(String msg) {
        super(msg);
    }

    public SecException(Throwable cause) {
        super(cause);
    }
    
    public SecException(String msg, List<? extends Throwable> causeList)
    {
        super(msg);
        initCauseList(causeList);
    }

    public List<? extends Throwable> getCauseList()
    {
        if (_causeList == null)
        {
            return getCause() == null ? Collections.<Throwable>emptyList()
                : Collections.singletonList(getCause());
        }
        
        return _causeList;
    }

    @Override
    public synchronized Throwable initCause(Throwable cause)
    {
        // Throwable allows this only once, so it throws if a cause was already given to a
        // constructor. It also resets the list to this single cause.
        Throwable retval = super.initCause(cause);
        
        _cause = cause;
        
        _causeList = Collections.singletonList(cause);
        
        return retval;
    }

    /**
     * Null changes nothing and returns null. For [a, b], getCause() is a and getCauseList() is [a,
     * b]. An empty list is kept, and getCause() stays null.
     */
    public synchronized List<? extends Throwable> initCauseList(
        List<? extends Throwable> causeList)
    {
        if (causeList == null)
        {
            return null;
        }

        if (!causeList.isEmpty())
        {
            initCause(causeList.get(0));
            
            if (causeList.size() > 1)
            {
                _causeList = causeList;
            }
        }
        else
        {
            _causeList = causeList;
        }
        
        return _causeList;
    }

    /** Returns the cause of this exception; when constructed with a cause list, this is the first
     * Throwable in that list.&nbsp; If no such Throwable exists, <code>null</code> is returned.&nbsp;
     * Use {@link #getCauseList()} to explicitly obtain <i>all</i> causal Throwables.
     * @return the causal Throwable; may return <code>null</code>.
     */
    @Override
    public Throwable getCause()
    {
        return super.getCause();
    }
}
