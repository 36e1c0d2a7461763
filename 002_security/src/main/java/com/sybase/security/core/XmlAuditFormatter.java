package com.sybase.security.core;

import com.sybase.security.Decision;
import com.sybase.security.SecException;
import com.sybase.security.internal.SystemPropsTools;
import com.sybase.security.provider.AuditFormatter;
import com.sybase.security.provider.OptionMapHelper;

import java.io.StringWriter;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Audit formatter producing XML audit records. An instance of this class is
 * responsible for formatting each audit record into an XML string, and for
 * generating the proper header and footer that surrounds these XML records.
 */
public class XmlAuditFormatter
    implements AuditFormatter
{
    /*
     * Implementation notes :
     * 
     * Converting a DOM object into a String through an XML Transformer may
     * make the DOM classes take locks, causing contention between threads.
     * 
     * To solve this issue in a simple way, we could "synchronize" the format
     * method in this class, but that would prevent multiple Threads from
     * running in parallel. Another solution is to use ThreadLocal data to
     * store the various objects needed to process the formatting.
     * 
     * With these factors in mind, this class provides two implementations for
     * the format method :
     * 
     * 1 - SynchronizedFormatHelper - 2 - ThreadLocalFormatHelper
     * 
     * By default this formatter is using option 2.
     */

    /**
     * Format helper implementation. Using a ThreadLocal field, so each thread
     * running through this code will have its own set of transient objects
     * ("DocumentBuilder", "StringWriter" and such) that it will not have to
     * share with the others.
     */
    private static final FormatHelper THREADLOCAL_FORMATTER = new ThreadLocalFormatHelper();

    /**
     * Option to set whether or not to reduce or eliminate a thread lock
     * contention within the DOM classes.
     * 
     */
    public static final String OPTION_REDUCE_THREAD_CONTENTION = "reduceThreadContention";
    public static final boolean OPTION_REDUCE_THREAD_CONTENTION_DEFAULT = true;

    /**
     * Format helper implementation used for the factories. The initialization
     * will vary based upon the value above.
     */
    private FormatHelper _formatHelper;

    /**
     * Performs intialization required by the AuditFormatter interface
     */
    @Override
    public void init(Map<String, ?> configuration) throws SecException
    {
        // Defaults to true, so thread-local helpers are used unless the option is set to false.
        boolean reduceThreadContention = OptionMapHelper.getBooleanOption(
                configuration,
                OPTION_REDUCE_THREAD_CONTENTION,
                OPTION_REDUCE_THREAD_CONTENTION_DEFAULT);

        if (reduceThreadContention)
        {
            _formatHelper = THREADLOCAL_FORMATTER;
        }
        else
        {
            // Each formatter gets its own synchronized helper, so callers serialize only within
            // one formatter instance.
            _formatHelper = new SynchronizedFormatHelper();
        }
    }

    /**
     * Formats an Audit Record into its corresponding XML representation. This
     * method delegates its work to the configured "FormatHelper" instance.
     * 
     * @see FormatHelper#newDocument()
     * @see FormatHelper#transformDocument(Document)
     * @see FormatHelper#generateDateTimeField(Date)
     */
    @Override
    public String format(
            String resourceClass,
            String resourceID,
            String action,
            Map<String, Object> attributes,
            Decision decision) throws SecException
    {
        // The document and the date string come from the same helper as the transform, so in
        // thread-local mode every object used for one record belongs to the calling thread.
        Document document = _formatHelper.newDocument();

        Element auditElem = document.createElement("AuditRecord");
        document.appendChild(auditElem);

        auditElem.setAttribute("Action", action);
        // A null decision throws a NullPointerException here; the decision is required.
        auditElem.setAttribute("Decision", decision.toString());
        auditElem.setAttribute("When", _formatHelper.generateDateTimeField(new Date()));

        Element resourceElem = document.createElement("Resource");
        resourceElem.setAttribute("Class", resourceClass);
        resourceElem.setAttribute("ID", resourceID);
        auditElem.appendChild(resourceElem);

        // Process all the Auditable attributes :
        // We will put a single Attribute element for Strings, Integers, or
        // other non-Map possibilities. For Map values, we'll want to create 1
        // Attribute element per Map entry.
        for (Iterator<Map.Entry<String, Object>> iter = attributes.entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry<String, Object> attrEntry = iter.next();
            String name = attrEntry.getKey();
            Object value = attrEntry.getValue();

            // Arrays are handled like lists
            if (value instanceof Object[])
            {
                // Arrays are wrapped as lists before the type checks, so they follow the List
                // branch and give one Attribute element per element.
                value = Arrays.asList((Object[]) value);
            }

            // A null value still writes an Attribute element, with a Name but no Value, so the
            // attribute's presence is kept.
            if (value == null)
            {
                // Peculiar case: null value

                Element attributeElem = document.createElement("Attribute");
                attributeElem.setAttribute("Name", name);
                auditElem.appendChild(attributeElem);
            }
            else if (value instanceof Map)
            {
                Map map = (Map) value;
                // Each map entry becomes its own Attribute element carrying the shared Name. A
                // null entry value omits Value, while a null key throws from
                // getStringAttributeValue.
                for (Iterator it2 = map.entrySet().iterator(); it2.hasNext();)
                {
                    Map.Entry entry = (Map.Entry) it2.next();
                    Element attributeElem = document.createElement("Attribute");
                    attributeElem.setAttribute("Name", name);
                    attributeElem.setAttribute("Key", getStringAttributeValue(entry.getKey()));

                    Object val = entry.getValue();
                    if (val != null)
                    {
                        attributeElem.setAttribute("Value", getStringAttributeValue(val));
                    }

                    auditElem.appendChild(attributeElem);
                }

            }
            else if ((value instanceof List) || (value instanceof Set))
            {
                // Only List and Set are expanded; other Collection types fall to the toString
                // branch.
                Collection<?> list = (Collection<?>) value;
                // See what we got :
                if (list.size() > 0)
                {
                    for (Iterator<?> it2 = list.iterator(); it2.hasNext();)
                    {
                        Object value2 = it2.next();

                        Element attributeElem = document.createElement("Attribute");
                        attributeElem.setAttribute("Name", name);
                        // A null element inside a list or set throws a NullPointerException in
                        // getStringAttributeValue, unlike a null top-level value.
                        attributeElem.setAttribute("Value", getStringAttributeValue(value2));
                        auditElem.appendChild(attributeElem);
                    }
                }
                else
                {
                    // Empty list or set. Just print the empty element, no value
                    Element attributeElem = document.createElement("Attribute");
                    attributeElem.setAttribute("Name", name);
                    auditElem.appendChild(attributeElem);
                }

            }
            else
            // Date, Integer, Boolean, etc...
            {
                Element attributeElem = document.createElement("Attribute");
                attributeElem.setAttribute("Name", name);
                attributeElem.setAttribute("Value", getStringAttributeValue(value));
                auditElem.appendChild(attributeElem);
            }
        }

        return _formatHelper.transformDocument(document);
    }

    @Override
    public String getHeader()
    {
        // The header and footer wrap all records in one root element, which is why each record is
        // serialized with its XML declaration omitted.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + SystemPropsTools.getLineSeparator() + "<audit:AuditLog " +
                "xmlns:audit=\"" + "http://www.sybase.com/csi/xsd/audit/2.5" + "\">";
    }

    @Override
    public String getFooter()
    {
        return "</audit:AuditLog>";
    }

    public boolean isReduceThreadContentionSet()
    {
        // Identity comparison works because thread-local mode always shares the single static
        // helper.
        return _formatHelper == THREADLOCAL_FORMATTER;
    }

    /**
     * Translates an Attribute's Object value into a String to be stored in the
     * log file. By default, this implementation does the following "smart"
     * translations :
     * <ol>
     * <li>String - just returns the value as is.</li>
     * <li>Date - formats the value as an XML Schema dateTime in UTC, which is
     * yyyy-MM-ddTHH:mm:ss.SSSZ.</li>
     * <li>X509Certificate - return the subject name associated with the
     * certificate.</li>
     * <li>Anything that's <strong>NOT</strong> either a String, Date or
     * X509Certificate is considered a Java object. For this case, the default
     * is to {@link Object#toString()} the value.
     * </ol>
     */
    protected String getStringAttributeValue(Object value) throws SecException
    {
        if (value instanceof String)
        {
            return (String) value;
        }
        else if (value instanceof Date)
        {
            return _formatHelper.generateDateTimeField((Date) value);
        }
        else if (value instanceof X509Certificate)
        {
            // Certificates are logged by subject name only.
            return ((X509Certificate) value).getSubjectDN().getName();
        }
        else
        // We DO NOT try to generate defaults (XML values) for any other object,
        // as it is possible that a developer actually wants to log a user-defined
        // object, with its default "Object.toString"
        {
            // A null value throws a NullPointerException here; callers handle null before calling.
            return value.toString();
        }
    }

    /**
     * Internal interface definition allowing 2 distinct implementations : one
     * that is synchronized, and one that makes extensive use of the ThreadLocal
     * class.
     */
    private interface FormatHelper
    {
        /** Equivalent of {@link DocumentBuilder#newDocument()} */
        Document newDocument() throws SecException;

        /** Converts the Document into a String by means of an XML Transformer */
        String transformDocument(Document document) throws SecException;

        /** Formats a Date into an XML Schema date */
        String generateDateTimeField(Date date) throws SecException;
    }

    /**
     * ThreadLocal FormatHelper implementation. Delegates all calls to an
     * underlying {@link FactoryHolder} instance.
     */
    private static class ThreadLocalFormatHelper
        implements FormatHelper
    {
        /**
         * Thread-local field for the various objects required to build and
         * transform a document.
         */
        private static final ThreadLocal<FactoryHolder> _factories = new ThreadLocal<FactoryHolder>();

        @Override
        public Document newDocument() throws SecException
        {
            FactoryHolder holder = _init();
            return holder._documentBuilder.newDocument();
        }

        @Override
        public String transformDocument(Document document) throws SecException
        {
            FactoryHolder holder = _init();
            return holder.transformDocument(document);
        }

        @Override
        public String generateDateTimeField(Date date) throws SecException
        {
            FactoryHolder holder = _init();
            return holder.generateDateTimeField(date);
        }

        /**
         * Creates the set of transient objects for the current thread if they
         * were not already instantiated
         */
        private final FactoryHolder _init() throws SecException
        {
            // The holder is built lazily on first use and then kept for the thread's lifetime; a
            // failed build is not cached, so the next call retries.
            FactoryHolder retval = _factories.get();
            if (retval == null)
            {
                try
                {
                    retval = new FactoryHolder();
                    _factories.set(retval);
                }
                catch (Throwable e)
                {
                    // Any Throwable, including errors, is wrapped, so factory problems reach
                    // callers only as SecException.
                    throw new SecException(e);
                }
            }
            return retval;
        }
    }

    /**
     * Synchronized version, used when reduceThreadContention is off.
     * <p>
     * The synchronized FormatHelper extends one single instance of the
     * FactoryHolder (the "super" object) and delegates its calls to this single
     * instance. Method calls are synchronized.
     * </p>
     */
    private class SynchronizedFormatHelper
        extends FactoryHolder
        implements FormatHelper
    {
        /**
         * Each synchronized helper builds one FactoryHolder of its own, shared by all calling
         * threads under the instance lock.
         */
        public SynchronizedFormatHelper() throws SecException
        {
            super();
        }

        @Override
        public synchronized Document newDocument() throws SecException
        {
            // The lock is needed because DocumentBuilder, Transformer, the shared StringWriter and
            // SimpleDateFormat are all unsafe for concurrent use.
            return _documentBuilder.newDocument();
        }

        @Override
        public synchronized String transformDocument(Document document) throws SecException
        {
            return super.transformDocument(document);
        }

        @Override
        public synchronized String generateDateTimeField(Date date)
        {
            return super.generateDateTimeField(date);
        }
    }

    /**
     * Simple class launching the factories used by the FormatHelper instances.
     * These are only instantiated ONCE in Synchronized mode, and as many times
     * as there are threads in ThreadLocal mode.
     */
    private static class FactoryHolder
    {
        final Transformer _transformer;
        final DocumentBuilder _documentBuilder;
        final StringWriter _stringWriter;
        final SimpleDateFormat _dateFormatter;

        /**
         * The literal 'Z' is correct only because the time zone is forced to UTC below. For
         * example, 09:05:03.007 UTC formats as 2024-01-02T09:05:03.007Z.
         */
        private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

        public FactoryHolder() throws SecException
        {
            try
            {
                _transformer = TransformerFactory.newInstance().newTransformer();
                _transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                _transformer.setOutputProperty(OutputKeys.INDENT, "yes");

                _documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

                _stringWriter = new StringWriter();

                _dateFormatter = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
                _dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            catch (TransformerException e)
            {
                throw new SecException(e);
            }
            catch (ParserConfigurationException e)
            {
                throw new SecException(e);
            }
        }

        /**
         * Converts the document to a String
         */
        String transformDocument(Document document) throws SecException
        {
            // The StringWriter is reused, so its buffer is cleared before each transform;
            // otherwise the previous record's text would be prepended.
            StringBuffer buffer = _stringWriter.getBuffer();
            buffer.setLength(0);

            try
            {
                _transformer.transform(new DOMSource(document), new StreamResult(_stringWriter));
                // INDENT adds trailing newlines, and trimming lets the caller control record
                // separators.
                trimTrailingWhitespace(buffer);
                return _stringWriter.toString();
            }
            catch (TransformerException e)
            {
                throw new SecException(e);
            }
        }

        /**
         * Trims any trailing whitespace characters at the end of the buffer.
         */
        private void trimTrailingWhitespace(StringBuffer buffer)
        {
            int len = buffer.length();

            while (len > 0)
            {
                char c = buffer.charAt(len - 1);

                if (Character.isWhitespace(c))
                {
                    len--;
                    // Trailing whitespace is removed one character at a time from the end; a
                    // buffer made only of whitespace ends up empty.
                    buffer.setLength(len);
                }
                else
                {
                    break;
                }
            }
        }

        String generateDateTimeField(Date date)
        {
            return _dateFormatter.format(date);
        }
    }

}
