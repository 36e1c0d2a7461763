package com.sybase.security.core;

import com.sybase.security.Const;
import com.sybase.security.SecAdminContext;
import com.sybase.security.SecException;
import com.sybase.security.internal.AlwaysRollover;
import com.sybase.security.internal.Messages;
import com.sybase.security.internal.Rollover;
import com.sybase.security.internal.SafeURL;
import com.sybase.security.provider.AbstractRoleMapper;
import com.sybase.security.provider.OptionMapHelper;
import com.sybase.security.provider.ProviderConst;
import com.sybase.security.provider.ProviderInfo;
import com.sybase.security.provider.RoleMapAdministrable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maps a logical role defined within a given package to one or many physical
 * roles. The policy information is maintained in an XML file.<br><br>
 * 
 * This implementation of RoleMapper supports the ability to map roles defined
 * by individual {@code AuthorizationProvider}s to "standardized" role names. If
 * group names are used in the {@code AuthorizationProvider}, then this is the
 * place to map between application roles and operating system or enterprise
 * groups.
 */

public class XMLFileRoleMapper
    extends AbstractRoleMapper
    implements Const, ProviderConst, ProviderInfo, RoleMapAdministrable
{
    public static final String ROLE_MAP_FILE = "RoleMapFile";
    public static final String DISABLE_PASS_THRU = "DisablePassthruMappings";

    private static final Messages MESSAGES = Messages.getInstance(XMLFileRoleMapper.class);
    private static final Logger LOG = Logger.getLogger(XMLFileRoleMapper.class.getName());

    private final Rollover _rollover = new AlwaysRollover();

    private final AtomicReference<RoleMappings> _roleMappings = new AtomicReference<>();

    private String _roleMapURL;

    private boolean _disablePassThru = false;

    @Override
    public void init(Map<String, ?> configuration) throws SecException
    {
        try
        {
            // The constructor is run only for its side effects: it sets _disablePassThru and
            // _roleMapURL and loads the first mappings into _roleMappings, so it must finish
            // before any getMapping call.
            new RoleMapperConfig(configuration);
            _rollover.init(configuration);

        }
        catch (Exception e)
        {
            // Any failure while reading or parsing the role map, including a missing file,
            // surfaces here as a single init error with the cause attached.
            throw new SecException(MESSAGES.format("MAPPING_ERROR_INIT"), e);
        }
    }

    @Override
    public List<String> getMapping(String pkg, String logicalRole)
    {
        assert logicalRole != null;
        List<String> mapped = new ArrayList<>();
        //
        // Check in the named package first, if one is given.
        //

        if (pkg != null && !"".equals(pkg))
        {
            // _roleMappings is empty until init succeeds, so calling getMapping before init fails
            // with a NullPointerException here.
            RolePackage pkgMappings = _roleMappings.get().get(pkg);
            if (pkgMappings != null)
            {
                LogicalRole lr = pkgMappings.get(logicalRole);
                if (lr != null)
                {
                    for (PhysicalRole pr : lr)
                    {
                        mapped.add(pr.getName());
                    }
                    // A package hit returns at once, so a package mapping hides any mapping for
                    // the same role in the default package. A role mapped to no physical roles
                    // returns an empty list and is not passed through.
                    return mapped;
                }
            }
        }

        // The empty string names the default package, consulted when the package is null, empty,
        // or has no entry for the role.
        RolePackage dfltMappings = _roleMappings.get().get("");

        // Check in the special package (empty String) whether the role is
        // explicitly mapped to one or more other roles or if it is to be
        // passed thru w/o any mapping
        //

        if (dfltMappings != null)
        {
            LogicalRole lr = dfltMappings.get(logicalRole);
            if (lr != null)
            {
                for (PhysicalRole pr : lr)
                {
                    mapped.add(pr.getName());
                }
                return mapped;
            }
        }

        // With pass-through on, an unmapped role maps to itself, for example "admin" gives
        // ["admin"]; with it off, the result is an empty list.
        if (!_disablePassThru)
        {
            mapped.add(logicalRole);
        }

        return mapped;
    }

    @Override
    public String getProviderDescription()
    {
        return MESSAGES.format("XML_FILE_ROLE_MAPPER_DESCRIPTION");
    }

    @Override
    public String getProviderVersion()
    {
        return "Sybase Common Security Client API version 4.4.2";
    }

    @Override
    public RoleMapperAdmin getRoleMapperAdmin(SecAdminContext sac)
    {
        // The admin object gets a deep copy, so edits stay invisible to getMapping until activate
        // publishes them.
        return new XMLFileRoleMapperAdmin((RoleMappings) _roleMappings.get().deepClone(), sac);
    }

    private File getWritableRoleMapFile() throws SecException
    {
        // A null result from this method means the role map is treated as read-only; callers fall
        // back to URL or resource loading.
        File f = new File(_roleMapURL);
        // A plain local file that can be read and written is used directly
        if (f.isFile() && f.canRead() && f.canWrite())
        {
            return f;
        }

        // Not a "simple" file. Try to resolve the url to a local file.
        // If not resolved to a local file, then assume the role map is
        // read-only.
        try
        {
            return SafeURL.resolveAsFile(_roleMapURL);
        }
        catch (IllegalArgumentException | SafeURL.ResolveException e)
        {
            LOG.fine("role map URL is not a local file, cannot write to it");
            return null;
        }
    }

    /**
     * Loads configuration for XMLFileRoleMapper. If there is a problem loading
     * configuration it will throw an exception.
     */
    class RoleMapperConfig
        extends OptionMapHelper
    {

        private RoleMapperConfig(Map<String, ?> configuration) throws Exception
        {

            // Both options are read before getWritableRoleMapFile, which depends on _roleMapURL.
            _disablePassThru = getBooleanOption(configuration, DISABLE_PASS_THRU, false);
            _roleMapURL = getStringOption(configuration, ROLE_MAP_FILE, "RoleMapFile.notSpecified");

            File roleMapFile = getWritableRoleMapFile();
            if (roleMapFile != null)
            {
                // A resolved local file that is missing or unreadable is fatal, while a file that
                // is only read-only just logs a warning.
                if (!roleMapFile.exists() || !roleMapFile.canRead())
                {
                    throw new FileNotFoundException(roleMapFile.getName());
                }

                LOG.fine("Reading role Mappings from " + roleMapFile.getCanonicalPath());

                if (!roleMapFile.canWrite())
                {
                    LOG.warning(MESSAGES.format("XMLCFG_NOT_WRITEABLE", roleMapFile.getName()));
                }
            }
            else
            {
                LOG.warning(MESSAGES.format("XMLCFG_NOT_WRITEABLE", _roleMapURL));
            }

            // A null admin context is passed because this load only seeds the live mappings.
            XMLFileRoleMapperAdmin rma = initRoleMapperAdmin(null);
            _roleMappings.set(rma.getMappings());
        }
    }

    /**
     * Reads the role mappings from the configured file, URL or class loader
     * resource.
     * 
     * @param sac
     * @throws Exception
     */
    private XMLFileRoleMapperAdmin initRoleMapperAdmin(SecAdminContext sac) throws Exception
    {
        InputStream is = null;

        // Lookup order is a local file, then a URL, then a class loader resource. If all three
        // fail, is stays null and the reader below fails.
        File f = getWritableRoleMapFile();
        if (f != null)
        {
            is = new BufferedInputStream(new FileInputStream(f));
        }
        else
        {
            // try to load as a URL (could be file:, could be http(s))
            try
            {
                URL mappingURL = new URL(_roleMapURL);
                is = mappingURL.openStream();
            }
            catch (MalformedURLException mue)
            {
                // not a URL, fall through and try to load it as a class loader
                // resource
            }

            if (is == null)
            {
                is = this.getClass().getClassLoader().getResourceAsStream(_roleMapURL);
            }
        }

        InputStreamReader isr = new InputStreamReader(new BufferedInputStream(is), "UTF-8");
        try
        {
            return new XMLFileRoleMapperAdmin(isr, sac);
        }
        finally
        {
            isr.close();
        }
    }

    class XMLFileRoleMapperAdmin
        extends RoleMapperAdmin
    {
        private XMLFileRoleMapperAdmin(Reader in, SecAdminContext sac) throws SecException
        {
            super(in, sac);
        }

        private XMLFileRoleMapperAdmin(RoleMappings initialMappings, SecAdminContext sac)
        {
            super(initialMappings, sac);
        }

        @Override
        public void activate() throws SecException
        {
            File roleMapFile = getWritableRoleMapFile();
            if (roleMapFile != null && roleMapFile.canWrite())
            {
                try
                {
                    // The old file is rolled over before being truncated by the FileOutputStream,
                    // so a failed write still leaves the previous copy.
                    _rollover.rollover(roleMapFile);
                    OutputStreamWriter osw;
                    osw = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(roleMapFile)),
                            "UTF-8");
                    try
                    {
                        toXML(osw);
                    }
                    finally
                    {
                        osw.close();
                    }
                }
                catch (IOException e)
                {
                    LOG.log(Level.SEVERE, MESSAGES.format("MAPPER_ERROR_SAVING_FILE"), e);
                    throw new SecException(MESSAGES.format("MAPPER_ERROR_SAVING_FILE"), e);
                }
                // New mappings are published only after the file was written without an
                // IOException; readers then see them atomically through the AtomicReference. A copy
                // is published, so later edits through this admin stay unseen until activated.
                _roleMappings.set((RoleMappings) getMappings().deepClone());
            }
            else
            {
                throw new SecException(MESSAGES.format("MAPPER_CANNOT_WRITE", _roleMapURL));
            }

        }

    }

}
