package com.sybase.security.provider;

import com.sybase.security.SecException;

import java.io.File;

/**
 * Every setter below clears the cached configuration so the next use rebuilds with the new value;
 * null fields mean the default.
 */
public abstract class AbstractSecureFileConfiguration extends AbstractFileConfiguration implements ProviderConst
{
    protected String    _cipherTransform        = null;
    protected String    _cipherProvider         = null;
    protected String    _keyStoreLocation       = null;
    protected String    _keyStoreType           = null;
    protected String    _keyStoreProvider       = null;
    protected String    _keyStorePassword       = null;
    protected String    _keyStoreAlias          = null;
    protected String    _keyStoreAliasPassword  = null;
    protected String    _useCert                = null;
    protected String    _charset                = null;

    protected AbstractSecureFileConfiguration(String resourceName, File configFile)
    {
        super(resourceName, configFile);
    }
    
    /**
     * Sets the non default transformation for encryption in the
     * provider.
     *
     * @param  transform the non default transformation to use
     */
    public void setCipherTransformation(String transform)
    {
        _cipherTransform = transform;

        invalidateCache();
    }

    /**
     * Sets the non default cipher provider for encryption in the
     * provider.
     *
     * @param  provider the non default cipher provider to use
     */
    public void setCipherProvider(String provider)
    {
        _cipherProvider = provider;

        invalidateCache();
    }

    /**
     * Sets the location of the keystore file for private key.
     *
     * @param  keyStore the location for the keystore file
     */
    public void setKeyStoreLocation(File keyStore)
    {
        // Stored as an absolute path so a later change of working directory does not alter which
        // file is used; a null file throws here.
        _keyStoreLocation = keyStore.getAbsolutePath();

        invalidateCache();
    }

    /**
     * Sets the type of keystore file.
     *
     * @param  storeType the type of keystore file
     */
    public void setKeyStoreType(String storeType)
    {
        _keyStoreType = storeType;

        invalidateCache();
    }

    /**
     * Sets the provider providing keystore service.
     *
     * @param  provider the provider providing keystore service
     */
    public void setKeyStoreProvider(String provider)
    {
        _keyStoreProvider = provider;

        invalidateCache();
    }

    /**
     * Sets the keystore password.
     *
     * @param  storePasswd the keystore password
     */
    public void setKeyStorePassword(String storePasswd)
    {
        _keyStorePassword = storePasswd;

        invalidateCache();
    }

    /**
     * Sets the alias of the private key 
     *
     * @param  storeAlias the alias of the keystore key 
     */
    public void setKeyStoreAlias(String storeAlias)
    {
        _keyStoreAlias = storeAlias;

        invalidateCache();
    }

    /**
     * Sets the password of the private key 
     *
     * @param  aliasPasswd the password of the keystore key 
     */
    public void setKeyStoreAliasPassword(String aliasPasswd)
    {
        _keyStoreAliasPassword = aliasPasswd;

        invalidateCache();
    }

    /**
     * Use certificate for encryption rather than symmetric key
     * algorithms.
     *  
     * @param  useCert true to use the certificate for encryption
     */
    public void setUseCertificate(boolean useCert)
    {
        // Kept as the string "true" or "false", the form EncryptionTools.setUseCertKey takes; null
        // means the option was never set.
        _useCert = new Boolean(useCert).toString();

        invalidateCache();
    }

    /**
     * The encoding value to use for all encoding and decoding of
     * bytes from strings.
     *  
     * @param  charset is the encoding char set 
     */
    public void setCharset(String charset)
    {
        _charset = charset;

        invalidateCache();
    }

    /**
     * Gets and initializes a non-default Encryption Configuration, if
     * no options have been set then you will end up with a default
     * configuration.
     * 
     * @return the complete cipher configuration
     * @exception  SecException
     */
    protected EncryptionTools getCipherConfig()
        throws SecException
    {
        // A new EncryptionTools is built and initialised on every call; nothing is cached here.
        EncryptionTools encConfig = new EncryptionTools();

        encConfig.setCipherTransform(_cipherTransform);
        encConfig.setCipherProvider(_cipherProvider);
        encConfig.setKeyStoreLocation(_keyStoreLocation);
        encConfig.setKeyStoreType(_keyStoreType);
        encConfig.setKeyStoreProvider(_keyStoreProvider);
        encConfig.setKeyStorePassword(_keyStorePassword);
        encConfig.setKeyStoreAlias(_keyStoreAlias);                    
        encConfig.setKeyStoreAliasPassword(_keyStoreAliasPassword);
        encConfig.setUseCertKey(_useCert);
        encConfig.setCharset(_charset);
        // init runs after every setter so it sees the complete set of values.
        encConfig.init();
        
        return encConfig;
    }

}
