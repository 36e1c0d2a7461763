/*
 * Reads the security configuration from an XML document into a flat map of dotted keys, and writes
 * such a map back out as XML. buildConfiguration runs a SAX parse, optionally validated against
 * bundled schemas, with SimpleHandler turning provider, audit and options elements into keys such
 * as "CSI.loginModule.0.options.timeout" by keeping a stack of option prefixes and per-type
 * counters. While reading, encrypted option values are decrypted and system properties in values
 * are expanded, and the raw text is kept under marker keys. writeNewConfiguration rolls the old
 * file over, regroups the map with ConfigurationParser, and builds a DOM through toXML and the add
 * helpers, encrypting the flagged options. Reading and writing share one lazily created cipher
 * object.
 */
package com.sybase.security.core;

import com.sybase.security.SecException;
import com.sybase.security.internal.AlwaysRollover;
import com.sybase.security.internal.Message;
import com.sybase.security.internal.Messages;
import com.sybase.security.internal.Rollover;
import com.sybase.security.internal.SystemPropsTools;
import com.sybase.security.internal.TinyMap;
import com.sybase.security.provider.AbstractSecureFileConfiguration;
import com.sybase.security.provider.ConfigurationParser;
import com.sybase.security.provider.EncryptionTools;
import com.sybase.security.provider.PrefixMap;
import com.sybase.security.provider.ProviderInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML configuration.
 * <p>
 * Provides the security configuration for applications.
 * <p>
 * The configuration is read from a XML file. The file name can be specified by
 * two system properties: {@link #RESOURCE_NAME_SYSTEM_PROPERTY} and
 * {@link #FILE_NAME_SYSTEM_PROPERTY}.
 * <p>
 * The XML schema is provided. Validation is off by default.
 * <p>
 * <em>Note</em>: Adding and removing entries are not possible with this
 * complex XML structure. Instead, the entire config file has to be replaced.
 * 
 */
public class XmlConfiguration extends AbstractSecureFileConfiguration implements
		ProviderInfo, NamedConfiguration.CompatibleConfiguration {

	/**
	 * System property to control XML schema validation. Allowed values for this
	 * property are "true" and "false", which is also the default when the
	 * property is not set. Note that any value other than "true" sets the
	 * property to "false".
	 */
	public static final String CONFIGURATION_XML_VALIDATION_PROPERTY = "com.sybase.security.core.XmlConfiguration.XmlValidation";

	/**
	 * Default value of the
	 * {@link #CONFIGURATION_XML_VALIDATION_PROPERTY}.
	 */
	public static final String CONFIGURATION_XML_VALIDATION_PROPERTY_DEFAULT = "false";

	/**
	 * System property identifying the resource name to search for Java resources. See
	 * {@linkplain java.lang.Class#getResource}.
	 */
	public static final String RESOURCE_NAME_SYSTEM_PROPERTY = "com.sybase.security.core.XmlConfiguration.resourceName";

	/**
	 * Default configuration file name.
	 */
	public static final String RESOURCE_NAME_SYSTEM_PROPERTY_DEFAULT = "com/sybase/security/csi.xml";

	/**
	 * System property identifying the file to search for configuration.
	 */
	public static final String FILE_NAME_SYSTEM_PROPERTY = "com.sybase.security.core.XmlConfiguration.file";

	/**
	 * Logger.
	 */
	private static final Logger LOG = Logger
			.getLogger(XmlConfiguration.class.getName());

	/**
	 * Message catalog for this class.
	 */
	private static final Messages MESSAGES = Messages
			.getInstance(XmlConfiguration.class);

	// Messages
	private static final Message XMLCFG_ERROR_PARSING = MESSAGES
			.getMessage("XMLCFG_ERROR_PARSING");

	/**
	 * JAXP properties for XML schema validation.
	 */
	
	public static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";

	/**
	 * Value set for JAXP_SCHEMA_LANGUAGE to select W3C XML Schema; it is applied only when
	 * validation is on.
	 */
	public static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

	/**
	 * Property that receives the array of schema sources opened by getSchemaInputSource.
	 */
	public static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";

	/**
	 * Whether the XML file is validated against the schema.
	 */
	private boolean _validateXml;

	/**
	 * @param doBootstrap whether to run the automatic bootstrap
	 */
	protected XmlConfiguration(boolean doBootstrap) {
		// The file property is read twice, once to test for null and once to build the File, so an
		// unset property passes a null file alongside the resource name, which falls back to the
		// bundled default path.
		super (
			SystemPropsTools.safeGetProperty(RESOURCE_NAME_SYSTEM_PROPERTY,
					RESOURCE_NAME_SYSTEM_PROPERTY_DEFAULT),
			SystemPropsTools.safeGetProperty(FILE_NAME_SYSTEM_PROPERTY) == null ? null
					: new File(SystemPropsTools.safeGetProperty(FILE_NAME_SYSTEM_PROPERTY)));
		// new Boolean(String) is true only for "true" in any letter case, so "TRUE" also enables
		// validation, while any other value, and the default used when the property is unset,
		// leaves it off.
		_validateXml = new Boolean(SystemPropsTools.safeGetProperty(
				CONFIGURATION_XML_VALIDATION_PROPERTY,
				CONFIGURATION_XML_VALIDATION_PROPERTY_DEFAULT));
		if (doBootstrap) {
			// This runs only after _validateXml is set, so if the bootstrap reaches
			// buildConfiguration, that method sees the configured validation flag.
			automaticBootstrap();
		}
	}

	/**
	 * Takes both locations from the system properties and runs the bootstrap at once.
	 */
	public XmlConfiguration() {
		this(true);
	}
	
	/**
	 * Indicate whether schema validation of the XML should be performed.
	 * By default no validation is done.
	 * 
	 * @param validate true to validate the XML against the schema
	 */
	public void setValidateXml(boolean validate) {
		_validateXml = validate;
		// The new flag only affects the next buildConfiguration call, so the cached result built
		// under the old setting is dropped here.
		invalidateCache(); // Force reparsing
	}
	
	/**
	 * @return true whether the XML file must be validated against the schema
	 */
	public boolean getValidateXml() {
		return _validateXml;
	}

	/**
	 * Classpath locations of the schemas handed to the parser as one source array when validation
	 * is on; each one must be present or getSchemaInputSource fails.
	 */
	private static final String[] CONFIG_XSD = { "com/sybase/security/config.xsd",
			"com/sybase/security/config25.xsd",
			"com/sybase/security/config15.xsd",
			"com/sybase/security/config10.xsd" };

	/**
	 * Opens each schema in CONFIG_XSD as a classpath stream, in array order, and the caller closes
	 * the streams after parsing. A missing schema stops the loop with a SecException naming that
	 * path.
	 */
	private InputSource[] getSchemaInputSource() throws SecException {
		InputSource[] retval = new InputSource[CONFIG_XSD.length];
		for (int i=0; i<CONFIG_XSD.length; i++) {
		    InputStream is = XmlConfiguration.class.getResourceAsStream("/" + CONFIG_XSD[i]);
		    if (is == null) {
		        throw new SecException(MESSAGES.format("XMLCFG_SCHEMA_ERROR", CONFIG_XSD[i]));
		    }
		    retval[i] = new InputSource(is);
		}
		return retval;
	}

	@Override
	protected Map<String, String> buildConfiguration() throws SecException {
		// Uses the file and resource name held by the base class, as passed in by the constructor.
		return buildConfiguration(getFile(), getResource());
	}

	/**
	 * Build configuration from any file.
	 * @param file configuration file, may be null
	 * @param resourceName configuration resource name
	 * @return the parsed configuration
	 * @throws SecException if the configuration cannot be read or parsed
	 */
	protected Map<String, String> buildConfiguration(File file, String resourceName)
			throws SecException {
		// Any SAX, parser setup or I/O failure is logged and wrapped in a SecException, including
		// a validation error rethrown by the handler.
		try {
			// Parse the XML file
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			parserFactory.setValidating(_validateXml);
			// Both external entity kinds are switched off, so entity content from outside the
			// document is not fetched during the parse.
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = parserFactory.newSAXParser();
			InputSource[] schemas = null;
			// The schema language must be set before the schema source. A parser that does not
			// recognise the JAXP schema-language property cannot validate against XSD, so that
			// case gets its own error message.
			if (_validateXml) {
				try {
					parser.setProperty(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
				} catch (SAXNotRecognizedException e) {
					throw new SecException(MESSAGES.format(
							"XMLCFG_XMLSCHEMA_REQUIRED", e));
				}
				schemas = getSchemaInputSource();
				parser.setProperty(JAXP_SCHEMA_SOURCE, schemas);
			}
			SimpleHandler handler = new SimpleHandler();
			InputStream is = getConfigurationStreamWithArg(file, resourceName);
			try {
				parser.parse(is, handler);
			} finally {
				// The streams are closed even when parsing throws.
				is.close();
				for (int i = 0; schemas != null && i < schemas.length; i++) {
					schemas[i].getByteStream().close();
				}
			}
			// A new handler is made for each parse, so its provider counters and prefix stack
			// start fresh every time and the map is returned as built.
			return handler.getConfig();
		} catch (SAXException e) {
			LOG.log(Level.WARNING, e.getMessage(), e);
			throw new SecException(e);
		} catch (ParserConfigurationException e) {
			LOG.log(Level.WARNING, e.getMessage(), e);
			throw new SecException(e);
		} catch (IOException e) {
			LOG.log(Level.WARNING, e.getMessage(), e);
			throw new SecException(e);
		}
	}

	/**
	 * SAX callbacks that flatten the document into keys. Each provider element gets a numbered
	 * prefix for its type, and each options element pushes its full key onto _optionStack, so
	 * nested options extend the key of their parent. endElement pops for the same elements, which
	 * keeps the stack matched to the nesting.
	 */
	class SimpleHandler extends DefaultHandler {
		private Map<String, String> _base = new HashMap<String, String>();
		private PrefixMap<String> _config = new PrefixMap<String>();
		/**
		 * Number of providers seen so far per type; the next provider of a type takes that number
		 * as its index.
		 */
		private Map<String, Integer> _providerIndex = new HashMap<String, Integer>();
		/**
		 * The top entry is the key prefix for options of the innermost open element; the bottom
		 * entry "CSI.options" serves options that are outside any provider.
		 */
		private LinkedList<String> _optionStack = new LinkedList<String>();

		SimpleHandler() {
			super();
			_base.put("loginModule", "CSI.loginModule.");
			_base.put("attributer", "CSI.attributer.");
			_base.put("authorizer", "CSI.authorizer.");
			_base.put("roleMapper", "CSI.roleMapper.");
			_base.put("profiler", "CSI.profiler.");
			_base.put("secureDataServiceProvider",
					"CSI.secureDataServiceProvider.");
			_optionStack.addLast("CSI.options");
		}

		Map<String, String> getConfig() {
			return _config;
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// Example: the second authenticationProvider gets the prefix "CSI.loginModule.1.", its
			// name attribute is set as the provider property through the PrefixMap, and
			// "CSI.loginModule.1.options" is pushed for its options.
			if ((localName.equals("authenticationProvider"))
					|| (localName.equals("provider"))
					|| (localName.equals("auditDestination"))
					|| (localName.equals("auditFormatter"))
					|| (localName.equals("auditFilter"))) {
				String prefix = getPrefix(localName, attributes);
				_config.setPrefix(prefix);
				String provider = attributes.getValue("name");
				_config.setPrefixProperty("provider", provider);
				String id = attributes.getValue("ID");
				if (id != null) {
					_config.setPrefixProperty("ID", id);
				}
				String controlFlag = attributes.getValue("controlFlag");
				if (controlFlag != null) {
					_config.setPrefixProperty("controlFlag", controlFlag);
				}
				_optionStack.addLast(prefix + "options");
			} else if (localName.equals("options")) {
				String currentOptionPrefix = _optionStack.getLast();
				String name = attributes.getValue("name");
				// An unnamed options element still pushes a copy of the current prefix, because
				// endElement pops once for every options element.
				if ((name == null) || (name.equals(""))) {
					_optionStack.addLast(currentOptionPrefix);
				} else {
					// At top level, a name starting with CSI.config is the whole key, e.g.
					// "CSI.config.x" stays "CSI.config.x"; inside a provider the same name is
					// appended like any other.
					if ((name.startsWith("CSI.config"))
							&& (currentOptionPrefix.equals("CSI.options"))){
						currentOptionPrefix = name;
						_optionStack.addLast(currentOptionPrefix);
					} else {
						// E.g. "timeout" under "CSI.loginModule.0.options" becomes
						// "CSI.loginModule.0.options.timeout", and a nested options element
						// extends that key again.
						currentOptionPrefix = currentOptionPrefix + "." + name;
						_optionStack.addLast(currentOptionPrefix);
					}
				}

				boolean isEncrypted = false;
				boolean isLocation = false;
				// value takes precedence over location when both are present; an element with
				// neither only sets the prefix for nested options.
				String preservedValue = attributes.getValue("value");
				if (preservedValue == null) {
					preservedValue = attributes.getValue("location");
					isLocation = (preservedValue != null) ;
				}
				if (preservedValue != null) {
					// If 'encrypted' attribute exists and its value is ignore
					// case 'true', then try to decrypt property
					String encrypted = attributes.getValue("encrypted");
					if ((encrypted != null) && encrypted.equalsIgnoreCase("true")) {
						isEncrypted = true;
						LOG.fine("Try to decrypt option " + name);
						try {
							// The cipher helper is created on the first encrypted option and then
							// kept for later options and for writing.
							if (_encryptConfig == null)
								_encryptConfig = getCipherConfig();
							preservedValue = _encryptConfig.decrypt(preservedValue);
						} catch (Exception e) {
							LOG.log(Level.WARNING, e.getMessage(), e);
							// A decryption failure aborts the whole parse and reaches
							// buildConfiguration as a SAXException.
							throw new SAXException(MESSAGES.format(
									"CONFIGURATION_DECRYPTION_FAILURE", name), e);
						}
					}
					// Expansion runs after decryption, so property references inside an encrypted
					// value are expanded too.
					String intrepretedValue = SystemPropsTools.expandSystemProperties(preservedValue);
					if (isLocation) {
						try {
							// A location is resolved to a URL and stored as its string form; if it
							// cannot be resolved, the parse is aborted.
							URL path = getResolvedURL(intrepretedValue);
							intrepretedValue = path.toString();
						} catch (SecException e) {
							LOG.log(Level.WARNING, e.getMessage(), e);
							throw new SAXException(MESSAGES.format("LOCATION_NOT_RESOLVED", intrepretedValue));
						}
					}
					_config.put(currentOptionPrefix, intrepretedValue);
					// A "CSI.config" key holds no ".options." to replace, so it gets no marker keys;
					// they would overwrite the option itself.
					boolean isCsiConfig = currentOptionPrefix.startsWith("CSI.config");
					if (isEncrypted && !isCsiConfig) {
						// Marks the option as encrypted, e.g. "CSI.loginModule.0.options.password"
						// also gets "CSI.loginModule.0.encryptedOptions.password" set to "true".
						String key = currentOptionPrefix.replaceFirst(".options.", ".encryptedOptions.");
						_config.put(key, "true");
					}
					// The raw text is stored under "preservedOptions" only when system property
					// expansion changed it. writeNewConfiguration turns on preserved
					// values, so the unexpanded form can be written back; it writes only value=,
					// so a location keeps its resolved URL.
					if (!intrepretedValue.equals(preservedValue) && !isCsiConfig && !isLocation) {
						String key = currentOptionPrefix.replaceFirst(".options.", ".preservedOptions.");
						_config.put(key, preservedValue);
					}
				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
		    throws SAXException {
			if ((localName.equals("authenticationProvider"))
					|| (localName.equals("provider"))
					|| (localName.equals("auditDestination"))
					|| (localName.equals("auditFormatter"))
					|| (localName.equals("auditFilter"))
					|| (localName.equals("options"))) {
				// Pops exactly for the elements that startElement pushed for, keeping _optionStack
				// aligned with the element nesting.
				_optionStack.removeLast();
			}
		}

		@Override
		public void error(SAXParseException ex) throws SAXException {
			LOG.warning(XMLCFG_ERROR_PARSING.format(ex
					.getLocalizedMessage()));
			// Rethrowing makes schema errors stop the parse instead of only being logged;
			// warnings, below, are logged and parsing goes on.
			throw ex;
		}

		@Override
		public void fatalError(SAXParseException ex) throws SAXException {
			LOG.warning(XMLCFG_ERROR_PARSING.format(ex
					.getLocalizedMessage()));
			throw ex;
		}

		@Override
		public void warning(SAXParseException ex) {
			LOG.warning(XMLCFG_ERROR_PARSING.format(ex
					.getLocalizedMessage()));
		}

		/**
		 * Returns the count so far and then increments it, so the first provider of a type gets 0
		 * and the next gets 1.
		 */
		private int getNextProviderIndex(String type) {
			Integer current = _providerIndex.get(type);
			if (current == null)
				current = new Integer(0);
			_providerIndex.put(type, new Integer(current.intValue() + 1));
			return current.intValue();
		}

		/**
		 * Index of the most recently started provider of this type, without advancing the counter;
		 * throws when no such provider has been started yet.
		 */
		private int getCurrentProviderIndex(String type) {
			Integer current = _providerIndex.get(type);
			if (current == null) {
				throw new IllegalStateException();
			}
			return current.intValue() - 1;
		}

		/**
		 * Audit formatters and filters reuse the index of the latest auditDestination, e.g. a
		 * formatter after the first destination gets "CSI.audit.0.formatter.". Other elements get
		 * the next index of their type, placed after that type's base from _base.
		 */
		private String getPrefix(String elementName, Attributes attributes) {
			if (elementName.equals("auditDestination")) {
				int index = getNextProviderIndex("destination");
				return "CSI.audit." + index + "." + "destination" + ".";
			} else if (elementName.equals("auditFormatter")) {
				int index = getCurrentProviderIndex("destination");
				return "CSI.audit." + index + "." + "formatter" + ".";
			} else if (elementName.equals("auditFilter")) {
				int index = getCurrentProviderIndex("destination");
				return "CSI.audit." + index + "." + "filter" + ".";
			}
			String type;
			if (elementName.equals("authenticationProvider")) {
				type = "loginModule";
			} else {
				// Generic provider elements carry their kind in the type attribute, which is then
				// looked up in _base.
				type = attributes.getValue("type");
			}
			int index = getNextProviderIndex(type);
			return _base.get(type) + index + ".";
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sybase.security.provider.ProviderInfo#getProviderDescription()
	 */
	public String getProviderDescription() {
		return MESSAGES.format("XMLCFG_PROVIDER_DESCRIPTION");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sybase.security.provider.ProviderInfo#getProviderVersion()
	 */
	public String getProviderVersion() {
		// Fixed text, not read from any build data.
		return "Sybase Common Security Client API version 4.4.2";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sybase.security.provider.ProviderInfo#getSuggestedExtension()
	 */
	public String getSuggestedExtension() {
		return "xml";
	}

    /**
     * Writes the given configuration to the configuration file in the XML format.
     */
	@Override
	public void writeNewConfiguration(Map<String, Object> selectors, Map<String, String> configuration)
			throws SecException {
		// canWrite is also false for a missing file, so the configuration file must already exist
		// and be writable.
		File configFile = getConfigurationFile();
		if (configFile == null || !configFile.canWrite()) {
		    String msg = MESSAGES.format("CANNOT_WRITE_CONFIGSRC"); 
		    LOG.info(msg);
		    throw new SecException(msg);
		}
        // The rollover is given an empty option map before it is used.
        Rollover rollover = new AlwaysRollover();
		rollover.init(new TinyMap<>());

		ConfigurationParser parser = new ConfigurationParser();
		parser.setUsePreservedValues(true);
		ConfigurationParser.ConfigurationProperties configProps = parser
				.parseConfiguration(configuration);

		try {
    		// The rollover happens before the file is opened, since opening it with
    		// FileOutputStream truncates the old content.
    		rollover.rollover(configFile);
		    OutputStreamWriter osw = new OutputStreamWriter(
		        new BufferedOutputStream(new FileOutputStream(configFile)), "UTF-8");
            try {
                // The writer is closed in every case; failures inside toXML arrive as
                // SecException, and I/O failures are reported with STORE_CONFIG_IOERROR.
                toXML(osw, configProps);
		    } finally {
                osw.close();
            }
        } catch (IOException e) {
        		String msg = MESSAGES.format("STORE_CONFIG_IOERROR",
        				                             e.getLocalizedMessage());
	            LOG.severe(msg);
	            throw new SecException(msg, e);
	    }
	}

	/**
	 * Writes one auditDestination per entry, with its filter and formatter nested inside it, to
	 * match the reader, which numbers a filter or formatter with the index of the enclosing
	 * destination. Filter and formatter carry only a name and their options.
	 */
	private void addAuditConfig(Document doc, Element element,
			List<ConfigurationParser.AuditProviderConfiguration> auditConfigList) throws SecException {
		for (Iterator<ConfigurationParser.AuditProviderConfiguration> cIter = auditConfigList
				.iterator(); cIter.hasNext();) {
			ConfigurationParser.AuditProviderConfiguration auditConfig = cIter.next();

			Element provider = doc.createElement("auditDestination");
			String controlFlag = auditConfig._destination.getControlFlag();
			if (controlFlag != null)
				provider.setAttribute("controlFlag", controlFlag);
			provider.setAttribute("name", auditConfig._destination.getProviderClass());
			if (auditConfig._destination.isIDConfigured())
				provider.setAttribute("ID", auditConfig._destination.getID());
			addOptions(doc, provider, auditConfig._destination
					.getProviderOptions(), auditConfig._destination
					.getOptionsToEncrypt());
			element.appendChild(provider);

			if (auditConfig._filter != null) {
				Element filter = doc.createElement("auditFilter");
				filter.setAttribute("name", auditConfig._filter.getProviderClass());
				addOptions(doc, filter, auditConfig._filter.getProviderOptions(),
						auditConfig._filter.getOptionsToEncrypt());
				provider.appendChild(filter);
			}

			if (auditConfig._formatter != null) {
				Element formatter = doc.createElement("auditFormatter");
				formatter.setAttribute("name", auditConfig._formatter.getProviderClass());
				addOptions(doc, formatter, auditConfig._formatter.getProviderOptions(),
						auditConfig._formatter.getOptionsToEncrypt());
				provider.appendChild(formatter);
			}
		}
	}

	/**
	 * Login modules become authenticationProvider elements with an optional controlFlag; every
	 * other kind becomes a provider element whose type attribute is the name the reader looks up
	 * in its base map. Elements follow the list order, so reading them back assigns indices in the
	 * same order.
	 */
	private void addProviderConfig(Document doc, Element element,
			List<ConfigurationParser.ProviderConfiguration> providerConfigList,
			String providerType) throws SecException {
		for (Iterator<ConfigurationParser.ProviderConfiguration> cIter = providerConfigList
				.iterator(); cIter.hasNext();) {
			ConfigurationParser.ProviderConfiguration providerConfig = cIter
					.next();
			Element provider;
			if (providerType.equals("authenticationProvider")) {
				provider = doc.createElement(providerType);
				String controlFlag = providerConfig.getControlFlag();
				if (controlFlag != null)
					provider.setAttribute("controlFlag", controlFlag);
			} else {
				provider = doc.createElement("provider");
				provider.setAttribute("type", providerType);
			}
			provider.setAttribute("name", providerConfig.getProviderClass());
			if (providerConfig.isIDConfigured())
				provider.setAttribute("ID", providerConfig.getID());
			addOptions(doc, provider, providerConfig.getProviderOptions(),
					providerConfig.getOptionsToEncrypt());
			element.appendChild(provider);
		}
	}
	
	/**
	 * Cipher helper obtained from getCipherConfig on first need and then reused, both for
	 * decrypting while parsing and for encrypting while writing.
	 */
	private EncryptionTools _encryptConfig = null;
	
	private void addOptions(Document doc, Element provider,
			Map<String, String> options, Set<String> optionsToEncrypt)
			throws SecException {
		addOptions(doc, provider, "", options, optionsToEncrypt);
	}

	/**
	 * Writes each option as an options element whose name is the prefix plus the key, with a value
	 * attribute. Options named in optionsToEncrypt are encrypted from their plain value in options
	 * and flagged with encrypted="true". Element order follows HashMap iteration, not the input
	 * order, and an encryption failure stops the write with a SecException.
	 */
	private void addOptions(Document doc, Element provider, String prefix,
			Map<String, String> options, Set<String> optionsToEncrypt)
			throws SecException {
		Map<String, String> props = new HashMap<String, String>();
		props.putAll(options);
		String encryptedValue;
		Set<String> propNames = options.keySet();

        // First pass: the copy in props receives the ciphertext for each flagged key.
        for (String propKey : propNames) {
			boolean encrypted = false;
			if (optionsToEncrypt.contains(propKey)) {
				LOG.fine("Trying to encrypt property " + propKey);
				try {
					if (_encryptConfig == null)
						_encryptConfig = getCipherConfig();
					encryptedValue = _encryptConfig.encrypt(options.get(propKey));
					props.put(propKey, encryptedValue);
				} catch (Exception e) {
					LOG.log(Level.WARNING, e.getLocalizedMessage(), e);
					throw new SecException(MESSAGES.format(
							"CONFIGURATION_ENCRYPTION_FAILURE", propKey), e);
				}
			}
		}

		Set<Map.Entry<String, String>> entrySet = props.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
			String optionName = entry.getKey();
			String optionValue = entry.getValue();
			Element option = doc.createElement("options");
			option.setAttribute("name", prefix + optionName);
			if (optionsToEncrypt.contains(optionName)) {
				LOG.fine("Trying to encrypt property " + optionName);
				try {
					if (_encryptConfig == null)
						_encryptConfig = getCipherConfig();
					encryptedValue = _encryptConfig.encrypt(options.get(optionName));
					option.setAttribute("encrypted", "true");
					option.setAttribute("value", encryptedValue);
				} catch (Exception e) {
					LOG.log(Level.WARNING, e.getLocalizedMessage(), e);
					throw new SecException(MESSAGES.format(
							"CONFIGURATION_ENCRYPTION_FAILURE", optionName), e);
				}
			} else {
				option.setAttribute("value", optionValue);
			}
			provider.appendChild(option);
		}
	}

	/**
	 * Builds the document in memory, serialises it with indentation into a string, and writes the
	 * trimmed text to out in one append; out is not closed here. Sections follow a fixed order:
	 * core options, audit, login modules, authorizers, attributers, profilers, data service
	 * providers, role mappers.
	 */
	private void toXML(Writer out,
			ConfigurationParser.ConfigurationProperties configProps) throws SecException {
	    	try {
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			Document doc = docBuilder.newDocument();
        		doc.setXmlVersion("1.0");
			// Only the root element is created in the namespace; the child elements are created
			// without one.
			Element configuration = doc.createElementNS(
					"http://www.sybase.com/csi/3.1/config", "configuration");
			doc.appendChild(configuration);

			addCSICfgOptions(doc, configuration, configProps._csiConfigOptions);
			addAuditConfig(doc, configuration, configProps._auditConfigurations);
			addProviderConfig(doc, configuration, configProps._loginModuleEntries,
					"authenticationProvider");
			addProviderConfig(doc, configuration,
					configProps._authorizers, "authorizer");
			addProviderConfig(doc, configuration,
					configProps._attributers, "attributer");
			addProviderConfig(doc, configuration,
					configProps._profilers, "profiler");
			addProviderConfig(doc, configuration,
					configProps._dataServiceProviders,
					"secureDataServiceProvider");
			addProviderConfig(doc, configuration, configProps._roleMappers,
					"roleMapper");

            javax.xml.transform.Transformer transformer =
               TransformerFactory.newInstance().newTransformer();
			    transformer.setOutputProperty(javax.xml.transform.OutputKeys.INDENT,"yes");
			    java.io.StringWriter sw = new java.io.StringWriter();
			    javax.xml.transform.stream.StreamResult result =
				    new javax.xml.transform.stream.StreamResult(sw);

			javax.xml.transform.dom.DOMSource source =
				new javax.xml.transform.dom.DOMSource(doc);
			transformer.transform(source, result);
			out.append(sw.toString().trim());
		} catch (IOException e) {
			LOG.warning(e.getLocalizedMessage());
			throw new SecException(e);
		} catch (ParserConfigurationException e) {
			LOG.warning(e.getLocalizedMessage());
			throw new SecException(e);
        } catch (javax.xml.transform.TransformerException e) {
			LOG.warning(e.getLocalizedMessage());
			throw new SecException(e);        
        }
	}

	private void addCSICfgOptions(Document doc, Element configuration,
			Map<String, String> csiConfigOptions) throws SecException {
		// Core options are written with "CSI.config." in front, which the reader at top level
		// takes as the whole key. None of them are encrypted, since the set of options to encrypt
		// is empty.
		addOptions(doc, configuration, "CSI.config.", csiConfigOptions, new HashSet<String>());
	}
}
