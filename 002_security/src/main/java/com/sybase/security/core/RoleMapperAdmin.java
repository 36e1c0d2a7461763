package com.sybase.security.core;

import com.sybase.security.SecAdminContext;
import com.sybase.security.SecException;
import com.sybase.security.internal.Messages;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Holds an editable copy of a role map; subclasses decide in {@link #activate()} where the edited
 * mappings go. The role-map file is UTF-8 XML with one element per tree level, each below the
 * root carrying a name attribute:
 * <pre>
 * &lt;roleMappings&gt;
 *   &lt;package name=""&gt;
 *     &lt;logicalRole name="Admin"&gt;
 *       &lt;physicalRole name="dba"/&gt;
 *     &lt;/logicalRole&gt;
 *   &lt;/package&gt;
 * &lt;/roleMappings&gt;
 * </pre>
 */
public abstract class RoleMapperAdmin
{
    // Private on purpose: XMLFileRoleMapper's inner admin class extends this class, and an
    // inherited MESSAGES, LOG or _roleMappings would hide the outer class's members of that name.
    private static final Messages MESSAGES = Messages.getInstance(RoleMapperAdmin.class);

    /** Element names by tree depth: RoleMappings, RolePackage, LogicalRole, PhysicalRole. */
    private static final String[] ELEMENTS = { "roleMappings", "package", "logicalRole", "physicalRole" };

    private static final String NAME = "name";

    private final RoleMappings _mappings;

    /**
     * Parses a role-map document. The reader is not closed here.
     * 
     * @throws SecException if the document cannot be read, is not well-formed, does not follow
     *             the role-map structure or repeats a name among siblings.
     */
    protected RoleMapperAdmin(Reader in, SecAdminContext sac) throws SecException
    {
        _mappings = new RoleMappings();
        try
        {
            // The handler adds each element to _mappings as soon as it is read.
            SAXParserFactory.newDefaultInstance().newSAXParser().parse(new InputSource(in), new Handler(_mappings));
        }
        catch (SAXParseException e)
        {
            // SAXParseException is caught ahead of SAXException so the message keeps the line and
            // column where parsing stopped; the handler's structure errors arrive this way too.
            throw new SecException(MESSAGES.format("ROLEMAP_INVALID", new Object[] {
                String.valueOf(e.getLineNumber()), String.valueOf(e.getColumnNumber()), e.getMessage() }), e);
        }
        catch (SAXException | ParserConfigurationException | IOException e)
        {
            throw new SecException(MESSAGES.format("ROLEMAP_READ_ERROR", new Object[] { e.getMessage() }), e);
        }
    }

    /**
     * Works on the given mappings directly; callers pass a copy if the original must stay as is.
     */
    protected RoleMapperAdmin(RoleMappings initial, SecAdminContext sac)
    {
        _mappings = initial;
    }

    /**
     * The mappings being administered. Edits are made on the returned tree and take effect when
     * {@link #activate()} is called.
     */
    public RoleMappings getMappings()
    {
        return _mappings;
    }

    /**
     * Writes the mappings in the format read by the Reader constructor. The declaration names
     * UTF-8, so the writer should encode UTF-8.
     */
    protected void toXML(Writer out) throws IOException
    {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        write(sb, _mappings, 0);
        out.write(sb.toString());
        out.flush();
    }

    /**
     * Makes the edited mappings the ones in use.
     */
    public abstract void activate() throws SecException;

    private static void write(StringBuilder sb, HierarchialItem<?, ?, ?> item, int depth)
    {
        for (int i = 0; i < depth; i++)
        {
            sb.append("  ");
        }
        // The depth picks the element name; only the root, at depth 0, has no name attribute.
        sb.append('<').append(ELEMENTS[depth]);
        if (depth > 0)
        {
            sb.append(' ').append(NAME).append("=\"");
            escape(sb, item.getName());
            sb.append('"');
        }
        // Physical roles have no child map, so size() must not be asked of them.
        if (depth == ELEMENTS.length - 1 || item.size() == 0)
        {
            sb.append("/>\n");
            return;
        }
        sb.append(">\n");
        // Children are written in the item's iteration order, one level deeper.
        for (Object child : item)
        {
            write(sb, (HierarchialItem<?, ?, ?>) child, depth + 1);
        }
        for (int i = 0; i < depth; i++)
        {
            sb.append("  ");
        }
        sb.append("</").append(ELEMENTS[depth]).append(">\n");
    }

    private static void escape(StringBuilder sb, String value)
    {
        // & is replaced first; done later it would escape the entities just made, turning "a<b"
        // into "a&amp;lt;b" instead of "a&lt;b". '>' may stay as it is inside an attribute value.
        sb.append(value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"));
    }

    /**
     * Builds the tree while parsing. Element depth selects the only element allowed at that level.
     */
    private static class Handler extends DefaultHandler
    {
        private final RoleMappings _root;

        /**
         * _path[d] is the open item at depth d, so a new element becomes a child of _path[_depth -
         * 1].
         */
        private final HierarchialItem<?, ?, ?>[] _path = new HierarchialItem<?, ?, ?>[ELEMENTS.length];

        /**
         * Number of elements currently open, which is also the depth of the next start tag.
         */
        private int _depth = 0;

        private Locator _locator;

        private Handler(RoleMappings root)
        {
            _root = root;
        }

        @Override
        public void setDocumentLocator(Locator locator)
        {
            _locator = locator;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException
        {
            // An element below physicalRole, or the wrong element for its level, ends parsing.
            if (_depth >= ELEMENTS.length || !ELEMENTS[_depth].equals(qName))
            {
                throw new SAXParseException(MESSAGES.format("ROLEMAP_UNEXPECTED_ELEMENT",
                    new Object[] { qName }), _locator);
            }
            if (_depth == 0)
            {
                // The root element's attributes are not read.
                _path[0] = _root;
            }
            else
            {
                String name = attributes.getValue(NAME);
                if (name == null)
                {
                    throw new SAXParseException(MESSAGES.format("ROLEMAP_MISSING_NAME",
                        new Object[] { qName }), _locator);
                }
                try
                {
                    // A name already used among the siblings throws AlreadyExistsException,
                    // reported as a parse error at the current position.
                    _path[_depth] = (HierarchialItem<?, ?, ?>) _path[_depth - 1].addChild(name);
                }
                catch (AlreadyExistsException e)
                {
                    throw new SAXParseException(MESSAGES.format("ROLEMAP_DUPLICATE_NAME",
                        new Object[] { qName, name }), _locator, e);
                }
            }
            _depth++;
        }

        @Override
        public void endElement(String uri, String localName, String qName)
        {
            // The parser reports only well-formed nesting, so this closes the element counted in
            // startElement; a stale _path slot is overwritten by the next sibling.
            _depth--;
        }
    }
}
