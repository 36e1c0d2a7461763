package com.sybase.security.internal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sybase.security.Decision;

/**
 * The audit filter syntax of FilterStringImpl, as used by core.DefaultAuditFilter.
 */
public class FilterStringImplTest
{
    @Test
    public void filterSyntaxMatchesAndRejects() throws Exception
    {
        // Each parenthesized group is an alternative, and a match of any one group is enough. Keys
        // ignore case, and blanks around names and values are allowed.
        FilterStringImpl f = new FilterStringImpl(
            " (ResourceClass=core.subject, Action = authentication)(resourceclass=client.*)"
                + "(ACTION=read)(Action=write,Decision=DENY)", false, 10);
        // every given key must match; a missing key matches anything
        assertTrue(f.matches("core.subject", "authentication", Decision.PERMIT));
        assertFalse(f.matches("core.subject", "logout", Decision.PERMIT));
        // A group without Decision matches any decision, ABSTAIN included.
        assertTrue(f.matches("anything", "read", Decision.ABSTAIN));
        assertTrue(f.matches("anything", "write", Decision.DENY));
        assertFalse(f.matches("anything", "write", Decision.PERMIT));
        // * matches any run of characters, '.' only itself, and the whole value must match
        assertTrue(f.matches("client.orders", "x", Decision.PERMIT));
        assertFalse(f.matches("clients.orders", "x", Decision.PERMIT));
        assertFalse(f.matches("anything", "reader", Decision.PERMIT));
        // values match without case unless the filter is case sensitive (the cached answer too)
        assertTrue(f.matches("CORE.Subject", "Authentication", Decision.PERMIT));
        assertTrue(f.matches("CORE.Subject", "Authentication", Decision.PERMIT));
        FilterStringImpl exact = new FilterStringImpl("(ResourceClass=core.subject,Decision=Permit)", true, 10);
        assertTrue(exact.matches("core.subject", "x", Decision.PERMIT));
        assertFalse(exact.matches("Core.subject", "x", Decision.PERMIT));
        // an empty filter matches nothing
        assertFalse(new FilterStringImpl("  ", false, 10).matches("a", "b", Decision.PERMIT));

        // Refused: text after a group, an empty group or value, an unclosed or nested group, two
        // '=', an unknown key, a key repeated in any case, an unknown decision, and '*' in a
        // decision.
        for (String bad : new String[] { "(action=a)x", "()", "(action=)", "(action=a", "(act(ion=a)",
            "(action=a=b)", "(user=bob)", "(Action=a,ACTION=b)", "(decision=maybe)", "(decision=de*)" })
        {
            assertThrows(FilterStringImpl.FilterException.class, () -> new FilterStringImpl(bad, false, 10), bad);
        }
    }
}
