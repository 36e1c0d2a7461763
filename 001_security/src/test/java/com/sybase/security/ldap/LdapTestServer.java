/*
 * Starts UnboundID in-memory LDAP servers on the loopback interface. It gives tests one shared
 * instance created at first use, a builder that points a CSI provider at it, and a bind counter
 * per DN. start merges schema.ldif into the standard schema, installs the AccountPolicy
 * interceptor, loads directory.ldif and only then listens. The interceptor counts into the static
 * map that binds reads, and it reads entries back from its server, which start assigns before
 * listening. main runs a server by hand until the process ends.
 */
package com.sybase.security.ldap;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindResult;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.schema.Schema;
import com.unboundid.ldif.LDIFReader;

/**
 * An LDAP directory for the ldap package's tests and for a try by hand: the in-memory server,
 * on a loopback port, seeded from directory.ldif beside this class, with schema.ldif adding the
 * account-state attributes. Like a directory server with account policies, it refuses the bind
 * of an inactivated account (nsAccountLock) with 53, of a locked one (accountUnlockTime) with 19,
 * and of an expired password (passwordExpirationTime) with 49 "password expired"; a new
 * userPassword clears the expiration time.
 * <p>
 * By hand: {@code java -cp <test-classes>:<unboundid jar> com.sybase.security.ldap.LdapTestServer [port]}
 */
public class LdapTestServer
{
    public static final String BASE = "dc=example,dc=com";
    public static final String PEOPLE = "ou=people," + BASE;
    public static final String GROUPS = "ou=groups," + BASE;
    public static final String BIND_DN = "cn=csibind," + BASE;
    public static final String BIND_PASSWORD = "bind-secret";
    public static final String LOGIN_MODULE = "com.sybase.security.ldap.LDAPLoginModule";

    /**
     * Set once by shared() under the class lock and never reset, so all tests in one JVM see the
     * same data, including entries that earlier tests added.
     */
    private static InMemoryDirectoryServer _shared;

    /** Simple binds seen per DN (normalized), counted before the password is checked. */
    private static final Map<String, AtomicInteger> _binds = new ConcurrentHashMap<String, AtomicInteger>();

    public static InMemoryDirectoryServer start(int port) throws Exception
    {
        // BASE is the server's only base DN, so imported or added entries must sit under it.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        // Port 0 lets the system choose a free port; getListenPort reports the one chosen.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
        try (InputStream in = LdapTestServer.class.getResourceAsStream("schema.ldif"))
        {
            // The standard schema is merged with schema.ldif, so imported entries may carry the
            // account-state attributes.
            config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(), Schema.getSchema(in)));
        }
        AccountPolicy policy = new AccountPolicy();
        config.addInMemoryOperationInterceptor(policy);
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        // The server field is filled after construction but before startListening, so no bind
        // reaches the interceptor while it is still null.
        policy._server = server;
        try (InputStream in = LdapTestServer.class.getResourceAsStream("directory.ldif"))
        {
            // true clears any existing entries before the LDIF is loaded.
            server.importFromLDIF(true, new LDIFReader(in));
        }
        server.startListening();
        return server;
    }

    /** The server shared by the tests of this JVM, started on a free port at first use. */
    public static synchronized InMemoryDirectoryServer shared() throws Exception
    {
        // Because the method is synchronized, concurrent first calls still create only one server.
        if (_shared == null)
        {
            _shared = start(0);
        }
        return _shared;
    }

    public static String url() throws Exception
    {
        return "ldap://127.0.0.1:" + shared().getListenPort();
    }

    public static int binds(String dn) throws LDAPException
    {
        // The DN is normalized as it was when counted, so differences in case or spacing do not
        // matter. A DN never bound gives 0, and a malformed DN throws LDAPException.
        AtomicInteger count = _binds.get(new DN(dn).toNormalizedString());
        return count == null ? 0 : count.get();
    }

    /**
     * Puts into map the provider at prefix (such as CSI.loginModule.0) with the options that reach
     * the shared server, then the option pairs given, which override those (a null value drops one).
     */
    public static Map<String, String> ldap(Map<String, String> map, String prefix, String provider, String... options)
        throws Exception
    {
        // For example, the prefix CSI.loginModule.0 gives CSI.loginModule.0.provider and
        // CSI.loginModule.0.options.ProviderURL, and so on.
        map.put(prefix + ".provider", provider);
        String o = prefix + ".options.";
        map.put(o + "ProviderURL", url());
        map.put(o + "ServerType", "openldap");
        map.put(o + "DefaultSearchBase", PEOPLE);
        map.put(o + "RoleSearchBase", GROUPS);
        map.put(o + "BindDN", BIND_DN);
        map.put(o + "BindPassword", BIND_PASSWORD);
        // Options must come in pairs; ("RoleSearchBase", null) removes the default
        // CSI.loginModule.0.options.RoleSearchBase.
        for (int i = 0; i < options.length; i += 2)
        {
            if (options[i + 1] == null)
            {
                map.remove(o + options[i]);
            }
            else
            {
                map.put(o + options[i], options[i + 1]);
            }
        }
        return map;
    }

    public static void main(String[] args) throws Exception
    {
        // Port 10389 when no argument is given.
        InMemoryDirectoryServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 10389);
        System.out.println("LDAP directory at ldap://127.0.0.1:" + server.getListenPort() + " base " + BASE
            + ", bind " + BIND_DN + " / " + BIND_PASSWORD + ", users alice/alice-pw and bob/bob-pw; Ctrl-C stops it");
        // Joining the current thread never returns, which keeps the JVM alive while the listener
        // serves requests.
        Thread.currentThread().join();
    }

    private static final class AccountPolicy extends InMemoryOperationInterceptor
    {
        /**
         * volatile because start writes it on one thread while the server's request threads read
         * it.
         */
        volatile InMemoryDirectoryServer _server;

        private Entry entry(String dn)
        {
            try
            {
                // Anonymous binds have an empty DN; returning null for that case and for a failed
                // lookup makes callers skip the policy.
                return dn.isEmpty() ? null : _server.getEntry(dn);
            }
            catch (LDAPException e)
            {
                return null;
            }
        }

        @Override
        public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException
        {
            String dn = request.getRequest().getBindDN();
            if (!dn.isEmpty())
            {
                // Counting comes before every check, so refused and wrong-password binds count
                // too; anonymous binds do not.
                _binds.computeIfAbsent(new DN(dn).toNormalizedString(), k -> new AtomicInteger()).incrementAndGet();
            }
            Entry entry = entry(dn);
            if (entry == null)
            {
                // A DN with no entry is left to the server's own bind handling.
                return;
            }
            // nsAccountLock set to "true", in any case, marks the account inactivated.
            if ("true".equalsIgnoreCase(entry.getAttributeValue("nsAccountLock")))
            {
                throw new LDAPException(ResultCode.UNWILLING_TO_PERFORM, "Account inactivated. Contact system administrator.");
            }
            Date unlock = entry.getAttributeValueAsDate("accountUnlockTime");
            // An accountUnlockTime of 0 locks the account with no end, a future time locks it
            // until then, and a past time lets the bind through.
            if (unlock != null && (unlock.getTime() == 0 || unlock.after(new Date())))
            {
                // Throwing from the request interceptor sends this result code and text to the
                // client, and the bind is not performed.
                throw new LDAPException(ResultCode.CONSTRAINT_VIOLATION, "Exceed password retry limit. Please try later.");
            }
        }

        @Override
        public void processSimpleBindResult(InMemoryInterceptedSimpleBindResult result)
        {
            BindResult bind = result.getResult();
            if (bind.getResultCode() == ResultCode.INVALID_CREDENTIALS)
            {
                // a wrong password is answered with 49 and no text, as directory servers do
                result.setResult(new BindResult(bind.getMessageID(), ResultCode.INVALID_CREDENTIALS, null, null, null, null));
                // Any further account checks are skipped for this bind.
                return;
            }
            Entry entry = entry(result.getRequest().getBindDN());
            Date expires = entry == null ? null : entry.getAttributeValueAsDate("passwordExpirationTime");
            // The expiry check applies only to a successful bind. The correct password then yields
            // 49 with the text "password expired!", which a client can tell apart from the bare 49
            // above.
            if (bind.getResultCode() == ResultCode.SUCCESS && expires != null && expires.before(new Date()))
            {
                result.setResult(new BindResult(bind.getMessageID(), ResultCode.INVALID_CREDENTIALS, "password expired!", null, null, null));
            }
        }

        @Override
        public void processModifyRequest(InMemoryInterceptedModifyRequest request)
        {
            Entry entry = entry(request.getRequest().getDN());
            // Only entries that carry an expiration time are changed.
            if (entry == null || !entry.hasAttribute("passwordExpirationTime"))
            {
                return;
            }
            for (Modification mod : request.getRequest().getModifications())
            {
                // Any userPassword modification, of whatever type, adds a delete of
                // passwordExpirationTime to a copy of the request, so the new password is no
                // longer expired.
                if (mod.getAttributeName().equalsIgnoreCase("userPassword"))
                {
                    ModifyRequest changed = request.getRequest().duplicate();
                    changed.addModification(new Modification(ModificationType.DELETE, "passwordExpirationTime"));
                    request.setRequest(changed);
                    return;
                }
            }
        }
    }
}
