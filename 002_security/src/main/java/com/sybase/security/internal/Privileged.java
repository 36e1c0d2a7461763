package com.sybase.security.internal;

import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * This class is a low-level easy to use mechanism for tracking privileged
 * blocks. It can be used by policy enforcement objects to cheat on policy
 * constraints as long as it does so safely.
 * </p>
 * 
 * <p>
 * In some cases the client of a policy controller wants to route operations
 * through the controller but the controller would not otherwise permit these
 * operations. Producing these generic operations is the responsibility of the
 * client and is outside the scope of this utility. The power this class
 * provides is the ability to identify the operation when it arrives at the
 * policy controller. This allows the controller to implement these "generic" or
 * "privileged" operations without throwing open the virtual door of access.
 * </p>
 * 
 * <p>
 * Here's an example of using this to call methods that a policy does not allow
 * <p>
 * 
 * <pre>
 *     SecPrincipal binder = (SecPrincipal)manager.getReference(&quot;my-binder&quot;);
 * 
 *     // create a privileged block on this delegate
 *     SecurityAssertion privToken = binder.createPrivileged();
 * 
 *     // can only be ended with this later
 *     binder.endPrivileged(privToken);
 * 
 *     AuthorizationPolicy policy = binder.getPolicy();
 * 
 *     policy.enterPrivilegedBlock(privToken);
 * 
 *     try
 *     {
 *         // do privileged operation
 *         ((RunAsSecPrincipal)binder).setRunAs(myDelegate);
 *     }
 *     finally
 *     {
 *         policy.leavePrivilegedBlock();
 *     }
 * </pre>
 * 
 * 
 */

@Deprecated
public class Privileged
{
    private final static Logger LOG = Logger.getLogger(Privileged.class
            .getName());

    /**
     * Each thread has its own stack of block ids, so one thread's privileged state is never seen
     * by another.
     */
    private final ThreadLocal<LinkedList<Object>> privileged = new ThreadLocal<LinkedList<Object>>();

    /**
     * <p>
     * Enter a privileged block for the current thread. If this is a
     * re-entrant call it is added to the list of privileged blocks.
     * </p>
     * 
     * @param id identifies the privileged operation
     */

    public void enterPrivilegedBlock(Object id)
    {
        if (LOG.isLoggable(Level.FINE))
            LOG.fine("Entering privileged block with id " + id);

        // The list is created lazily on first entry for this thread and kept afterwards, even when
        // empty.
        LinkedList<Object> stack = privileged.get();

        if (stack == null)
        {
            stack = new LinkedList<Object>();
            privileged.set(stack);
        }

        // Nested entries push onto the end; leave pops in reverse order.
        stack.addLast(id);
    }

    /**
     * <p>
     * Finish an earlier call to
     * {@link #enterPrivilegedBlock(Object)}. This method must be
     * called by the same thread that called
     * {@link #enterPrivilegedBlock(Object)} earlier. If this is a
     * re-entrant call this is permitted.
     * </p>
     * 
     * <p>
     * It is an error to attempt to leave a privilege block when not in one;
     * a RuntimeException is thrown in that case.
     * </p>
     * 
     * @return the id of the block that was left
     */

    public Object leavePrivilegedBlock()
    {
        LOG.fine("Leaving privileged block");

        LinkedList<Object> stack = privileged.get();

        if ((stack == null) || (stack.size() == 0))
        {
            // Clears the thread's list before reporting an unbalanced leave.
            privileged.set(null);
            throw new RuntimeException("unopened privileged block assertion");
        }
        else
            return stack.removeLast();
    }

    /**
     * <p>
     * Return true if currently in a privileged block.
     * </p>
     * 
     * @return true if in a privileged block
     */

    public boolean isPrivileged()
    {
        LinkedList<Object> stack = privileged.get();

        if (stack == null)
            return false;

        // An existing but emptied list still means not privileged.
        return (stack.size() > 0);
    }

    /**
     * <p>
     * Return the id of the <em>current</em> privileged block.
     * </p>
     * 
     * @return the current privileged id, or null if not in a privileged block.
     */

    public Object getPrivilegedId()
    {
        LinkedList<Object> stack = privileged.get();

        if ((stack == null) || (stack.size() == 0))
            return null;

        // The innermost, most recent id.
        return stack.getLast();
    }
}
