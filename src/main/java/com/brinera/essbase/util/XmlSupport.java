/*
 * Static helpers that build, parse, search, edit and serialize DOM trees, plus a SAX entry point
 * and a packer for message string arrays. Every DOM parse goes through getDocBuilder, which takes
 * a builder from one shared factory set up in the static initializer and resets that factory's
 * validating flag on each call. Query and purge helpers walk trees that those parses or
 * newDocument produce, and serialization has two layouts: a tab-indented, trimmed writer for files
 * and a compact or tab-prefixed writer for strings. Parsing helpers report failure by returning
 * null rather than throwing, and DEBUG only decides whether such failures are printed.
 */
package com.brinera.essbase.util;

import com.brinera.essbase.dmf.IPrivateConstants;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * All members are static, so the class is used without instances and shares its state through the
 * static fields below.
 */
public class XmlSupport implements IXmlTypes, IPrivateConstants
{
	/**
	 * Shared by every getDocBuilder call; each call resets its validating flag, so the flag left
	 * on it is whatever the last caller asked for.
	 */
	static DocumentBuilderFactory m_factory;
	/**
	 * One error handler instance is attached to every DocumentBuilder this class creates.
	 */
	static ParseHandler m_handler;

	/**
	 * Source of a new SAXParser for each saxParse call.
	 */
	static SAXParserFactory m_saxFactory;
	public static final String XML_HEADER = "<?xml version='1.0' encoding='utf-8'?>";

	/**
	 * Only decides whether diagnostics are printed or logged; parsing and writing behave the same
	 * either way.
	 */
	static boolean DEBUG;

	static
	{
		System.getProperties();
		// These are JVM-wide properties, so they steer every later JAXP factory lookup in the
		// process, not just the factories made here; they must be set before the newInstance calls
		// below to affect them.
		System.setProperty("org.xml.sax.parser",
				"com.sun.org.apache.xerces.internal.parsers.SAXParser");

		System.setProperty("javax.xml.parsers.SAXParserFactory",
				"com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
		System.setProperty("javax.xml.parsers.DocumentBuilderFactory",
				"com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
		System.setProperty("javax.xml.transform.TransformerFactory",
				"com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");

		m_factory = DocumentBuilderFactory.newInstance();
		m_handler = new ParseHandler();

		m_saxFactory = SAXParserFactory.newInstance();

		// Do not resolve external entities in parsed documents
		try
		{
			// All six features share one try, so if the parser rejects one, the features after it
			// stay at their defaults and nothing is reported.
			m_factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			m_factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			m_saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			m_saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// nor fetch the external DTD that a DOCTYPE names (PMML files carry one)
			m_factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			m_saxFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (Exception e)
		{
			// features not supported by this parser
		}
		
		DEBUG = false;
	}

	//---------------------------------------------------------------------------------

	public static void setDebug(boolean bDebug)
	{
		DEBUG = bDebug;
	}

	/**
	 * Returns true without using its argument; builders are configured per call in getDocBuilder
	 * instead.
	 */
	public static boolean init(boolean bValidating)
	{
		return true;
	}

	protected static DocumentBuilder getDocBuilder(boolean aValidating)
	{
		// The factory already exists, so this property only affects later
		// DocumentBuilderFactory.newInstance lookups, not m_factory itself.
		System.setProperty("javax.xml.parsers.DocumentBuilderFactory",
				"com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
		m_factory.setValidating(aValidating);
		try
		{
			if (DEBUG)
				Util.log("Getting parser\n", "e:\\f1");

			// Returns null if the factory cannot supply a builder with the requested validation;
			// callers treat that null as failure.
			DocumentBuilder builder = m_factory.newDocumentBuilder();
			builder.setErrorHandler(m_handler);
			return builder;
		}
		catch (ParserConfigurationException pce)
		{
			if (DEBUG)
				System.out.println(pce.getMessage());
			return null;
		}
	} // getDocBuilder()

	// ---------------------------------------------------------------------------------

	protected static SAXParser getSAXParser()
	{
		try
		{
			// Each call gets its own parser; either configuration exception yields null, which
			// saxParse reports as false.
			return m_saxFactory.newSAXParser();
		}
		catch (ParserConfigurationException pce)
		{
			if (DEBUG)
				System.out.println(pce.getMessage());
			return null;
		}
		catch (SAXException se)
		{
			if (DEBUG)
				System.out.println(se.getMessage());
			return null;
		}
	}

	// ---------------------------------------------------------------------------------

	public static Document newDocument()
	{
		// Non-validating builder; the result has no root element, so callers must append one.
		DocumentBuilder builder = getDocBuilder(false);
		if (builder == null)
			return null;
		return builder.newDocument();
	}

	/**
	 * A document whose root element is named aRoot; for example newDocument("messages") gives an
	 * empty messages root.
	 */
	public static Document newDocument(String aRoot)
	{
		DocumentBuilder builder = getDocBuilder(false);
		if (builder == null)
			return null;
		Document d = builder.newDocument();
		Element element = d.createElement(aRoot);
		d.appendChild(element);
		return d;
	}

	/**
	 * Parses an XML string with a non-validating builder; any parse or I/O exception gives null.
	 */
	public static Document getStringDocument(String xml)
	{
		DocumentBuilder builder = getDocBuilder(false);
		if (builder == null)
			return null;

		// The header is added only when the text does not begin with an XML declaration.
		if (!xml.startsWith("<?xml "))
			xml = XML_HEADER + '\n' + xml;

		try
		{
			InputSource is = new InputSource(new StringReader(xml));
			return builder.parse(is);
		}
		catch (Exception e)
		{
			if (DEBUG)
				System.out.println(e.getMessage());
			return null;
		}
	} // getStringDocument()

	public static Element getStringElement(String xml)
	{
		Document doc = getStringDocument(xml);
		return (doc == null) ? null : doc.getDocumentElement();
	}

	/**
	 * Validates xml against the DTD in file dtdName by embedding that file as an internal subset:
	 * for "<?xml version='1.0'?><a/>" the declaration is cut after its "?>", leaving "<a/>", and
	 * the text parsed is XML_HEADER, a line break, "<!DOCTYPE a [" plus the file contents plus
	 * "]>", a line break and "<a/>".
	 */
	public static Document getStringDocument(String xml, String dtdName)
	{
		// First, check that the xml parses
		Document d = getStringDocument(xml);
		// The first, non-validating parse is needed only to learn the root tag name that the
		// DOCTYPE must name.
		if (d == null)
			return null;

		// Now recreate the XML, this time with the DTD
		DocumentBuilder builder = getDocBuilder(true);
		String root = d.getDocumentElement().getTagName();
		if (xml.startsWith("<?xml "))
			xml = xml.substring(xml.indexOf("?>") + 2);

		String newXml = XML_HEADER + '\n' + "<!DOCTYPE " + root + " [" +
				Util.getFileContents(dtdName) + "]>" + '\n' + xml;

		try
		{
			InputSource is = new InputSource(new StringReader(newXml));
			return builder.parse(is);
		}
		catch (Exception e)
		{
			if (DEBUG)
				System.out.println(e.getMessage());
			return null;
		}

	} // getStringDocument()

	// ---------------------------------------------------------------------------------

	public static Document getFileDocument(String sFileName)
	{
		// Parses the named file without validation; any exception, including a missing file, gives
		// null.
		DocumentBuilder parser = getDocBuilder(false);
		if (parser == null)
			return null;

		try
		{
			BufferedInputStream isXML = new BufferedInputStream(
					new FileInputStream(sFileName));
			Document doc = parser.parse(isXML);
			isXML.close();
			return doc;
		}
		catch (Exception e)
		{
			if (DEBUG)
				System.out.println(e.getMessage());
			return null;
		}
	} // getFileDocument()

	public static Element getFileElement(String fileName)
	{
		Document doc = getFileDocument(fileName);
		return (doc == null) ? null : doc.getDocumentElement();
	}

	// ---------------------------------------------------------------------------------

	static void copyAttributes(Element from, Element to)
	{
		// Copies by name and value with setAttribute, so a same-named attribute already on the
		// target is overwritten and the target's other attributes are kept.
		NamedNodeMap attrs = from.getAttributes();
		if (attrs == null)
			return;

		int numAttrs = attrs.getLength();
		if (numAttrs == 0)
			return;

		for (int i = 0; i < numAttrs; i++)
		{
			Attr attrib = (Attr) attrs.item(i);
			to.setAttribute(attrib.getName(), attrib.getValue());
		}
	} // copyAttributes()

	/**
	 * Builds a deep copy of n owned by document d, so it can be appended to trees of d. Only
	 * elements, CDATA sections and text nodes are copied; any other node type, such as a comment,
	 * yields null and is left out of the copied parent.
	 */
	public static Node cloneNode(Node n, Document d)
	{
		if (n == null)
			return null;

		if (n instanceof Element)
		{
			Element e = (Element) n;

			String tagName = e.getTagName();
			Element element = d.createElement(tagName);

			copyAttributes(e, element);

			if (e.hasChildNodes())
			{
				for (Node child = n.getFirstChild(); child != null; child = child.getNextSibling())
				{
					Node newChild = cloneNode(child, d);
					if (newChild != null)
						element.appendChild(newChild);
				}
			}
			return element;
		}

		// CDATA is tested before Text because CDATASection extends Text; in the other order a
		// CDATA section would be copied as plain text.
		if (n instanceof CDATASection)
		{
			CDATASection cds = (CDATASection) n;
			return d.createCDATASection(cds.getData());
		}

		if (n instanceof Text)
		{
			Text t = (Text) n;
			return d.createTextNode(t.getData());
		}

		return null;
	} // cloneNode()

	// ---------------------------------------------------------------------------------

	public static void clearElement(Element e)
	{
		// Removes every attribute and child of e, leaving the element itself in place.
		NamedNodeMap attrs = e.getAttributes();

		if (attrs != null)
		{
			int numAttr = attrs.getLength();
			// Remove from the end, since the attribute map shrinks as we go
			for (int i = numAttr - 1; i >= 0; i--)
			{
				Attr attrib = (Attr) attrs.item(i);
				e.removeAttributeNode(attrib);
			}
		}

		for (Node n = e.getFirstChild(); n != null;)
		{
			// The next sibling is read before removal, since a removed node no longer links to its
			// former siblings.
			Node m = n.getNextSibling();
			e.removeChild(n);
			n = m;
		}
	} // clearElement()

	// ---------------------------------------------------------------------------------

	public static boolean copyElement(Element from, Document fromDoc, Element to)
	{
		// Only elements with the same tag name are copied; on a mismatch the target is left
		// unchanged and false is returned.
		if (!from.getTagName().equals(to.getTagName()))
			return false;

		// Clearing first makes the target an exact replacement of the source rather than a merge
		// with it.
		clearElement(to);
		copyAttributes(from, to);
		if (from.hasChildNodes())
		{
			for (Node n = from.getFirstChild(); n != null; n = n.getNextSibling())
			{
				Node newChild = cloneNode(n, fromDoc);
				if (newChild != null)
					to.appendChild(newChild);
			}
		}

		return true;
	} // copyElement()

	// ---------------------------------------------------------------------------------

	public static Element getElement(Document d, String tag)
	{
		// Searches all descendants in document order and returns a match only when the tag occurs
		// exactly once; zero or several matches both give null.
		NodeList nl = d.getElementsByTagName(tag);
		if (nl.getLength() != 1)
			return null;
		return (Element) nl.item(0);
	} // getElement()

	public static Element getFirstElement(Node aParent)
	{
		// Skips leading text, comment and other non-element nodes to reach the first child
		// element.
		Node n = aParent.getFirstChild();
		while (!(n instanceof Element))
		{
			n = n.getNextSibling();
		}
		return (Element) n;
	} // getFirstElement()

	public static Element getElement(Element e, String tag)
	{
		if (e == null)
			return null;
		// The first descendant with the tag in document order, at any depth; NodeList.item returns
		// null when there is none.
		NodeList nl = e.getElementsByTagName(tag);
		return (Element) nl.item(0);
	} // getElement()

	public static Element getElement(Element d, String tag, String keyAttr,
			String value)
	{
		if (d == null)
			return null;
		// getAttribute returns an empty string for an absent attribute, so value "" also matches
		// elements without keyAttr. The search covers all descendants, not only children.
		NodeList nl = d.getElementsByTagName(tag);
		int nChildren = nl.getLength();
		for (int i = 0; i < nChildren; i++)
		{
			Element e = (Element) nl.item(i);
			if (value.equals(e.getAttribute(keyAttr)))
				return e;
		}
		return null;
	} // getElement()

	public static Element getElement(Element d, String tag, String[] keyAttrs,
			String[] values)
	{
		if (d == null)
			return null;
		// An element matches only when every key attribute equals the value at the same index; an
		// empty keyAttrs matches the first element with the tag.
		NodeList nl = d.getElementsByTagName(tag);
		int nChildren = nl.getLength();
		for (int i = 0; i < nChildren; i++)
		{
			Element e = (Element) nl.item(i);
			boolean matched = true;
			for (int j = 0; j < keyAttrs.length; j++)
			{
				String s = e.getAttribute(keyAttrs[j]);
				if (!values[j].equals(s))
				{
					matched = false;
					break;
				}
			}
			if (matched)
				return e;
		}
		return null;
	} // getElement()

	public static String getChildText(Element d, String tag)
	{
		// getElementsByTagName also returns deeper descendants; the parent check keeps only direct
		// children of d, and the first such child decides the result, even when its text is blank.
		NodeList nl = d.getElementsByTagName(tag);
		int nChildren = nl.getLength();
		for (int i = 0; i < nChildren; i++)
		{
			Element e = (Element) nl.item(i);
			if (e.getParentNode() != d)
				continue;
			return getElementText(e);
		}
		return "";
	} // getChildText()

	public static String getElementText(Element e, String tag)
	{
		// Looks at the first descendant with the tag, at any depth, and returns its first
		// non-blank text, or "" when the tag is absent.
		NodeList nl = e.getElementsByTagName(tag);
		if (nl.getLength() > 0)
			return getElementText((Element) nl.item(0));
		return "";
	}

	public static String getElementText(Element e)
	{
		// Returns the first text child whose trimmed content is non-empty, already trimmed; for an
		// element holding a line break, <b/>, then "  x  ", the blank text before <b/> is skipped
		// and the result is "x". CDATA sections count because they are Text, and text inside child
		// elements is not searched.
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Text)
			{
				Text tn = (Text) n;
				String s = tn.getData().trim();
				if (!s.equals(""))
					return s;
			}
		}
		return "";
	} // getElementText()

	public static Text getTextNode(Document d, String tag)
	{
		// Unlike getElementText, returns the first text child of the first match even when it
		// holds only whitespace; null when the tag or a text child is missing.
		NodeList nl = d.getElementsByTagName(tag);
		if (nl.getLength() > 0)
		{
			Element e = (Element) nl.item(0);
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			{
				if (n instanceof Text)
					return (Text) n;
			}
		}
		return null;
	} // getTextNode()

	public static Text[] getTextChildren(Element d)
	{
		Vector v = new Vector();
		for (Node n = d.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Text)
				v.add(n);
		}
		// Returns null, not an empty array, when there are no text children, so callers must test
		// for null.
		if (v.size() > 0)
		{
			Text[] ret = new Text[v.size()];
			for (int i = 0; i < v.size(); i++)
			{
				ret[i] = (Text) v.get(i);
			}
			return ret;
		}
		return null;
	} // getTextChildren()

	// ---------------------------------------------------------------------------------

	public static String getCDATA(Node n)
	{
		// Depth-first search returning the data of the first CDATA section in n's subtree, or null
		// when there is none; a CDATA section passed directly returns its own data.
		if (n instanceof CDATASection)
			return ((CDATASection) n).getData();
		if (n instanceof Element)
		{
			Node child = n.getFirstChild();
			while (child != null)
			{
				String s = getCDATA(child);
				if (s != null)
					return s;
				child = child.getNextSibling();
			}
		}
		return null;
	} // getCDATA()

	/**
	 * Collects the data of every CDATA section in n's subtree whose parent element is named aTag,
	 * in document order; the array is empty, never null, when none match.
	 */
	public static String[] getCDATA(String aTag, Node n)
	{
		Vector v = new Vector();
		getCDATA(n, aTag, v);
		String[] texts = new String[v.size()];
		v.toArray(texts);
		return texts;
	} // getCDATA()

	static void getCDATA(Node aNode, String aTag, Vector aResults)
	{
		if (aNode instanceof Element)
		{
			Node child = aNode.getFirstChild();
			while (child != null)
			{
				getCDATA(child, aTag, aResults);
				child = child.getNextSibling();
			}
		}
		else if (aNode instanceof CDATASection)
		{
			// A CDATA section with no parent is accepted whatever aTag is.
			Element e = (Element) aNode.getParentNode();
			if ((e != null) && !e.getTagName().equals(aTag))
				return;
			aResults.add(((CDATASection) aNode).getData());
		}
	} // getCDATA()

	// ---------------------------------------------------------------------------------

	public static void purgeWhites(Node n)
	{
		// Removes whitespace-only text nodes, CDATA sections included, from the whole subtree
		// below n; non-blank text and other node types are left as they are.
		if (n instanceof Text)
		{
			String s = ((Text) n).getData().trim();
			if (s.length() != 0)
				return;
			Node q = n.getParentNode();
			q.removeChild(n);
			return;
		}
		if (n instanceof Element)
		{
			Node child = n.getFirstChild();
			while (child != null)
			{
				Node current = child;
				// The sibling is taken before the recursive call, which may remove current from
				// the tree.
				child = child.getNextSibling();
				purgeWhites(current);
			}
		}
	} // purgeWhites()

	public static boolean match(Attributes aAtts, String[] aNames, String[] aValues)
	{
		// For each name in aNames, an attribute with that name must exist in aAtts with the value
		// at the same index; for names {"id"} and values {"7"}, an id of "8" or no id both give
		// false. An empty aNames matches anything.
		for (int i = 0; i < aNames.length; i++)
		{
			String key = aNames[i];
			String value = aValues[i];
			boolean fMatch = false;
			for (int ii = 0; ii < aAtts.getLength(); ii++)
			{
				// SAX reports an empty local name when namespace processing is off, so the
				// qualified name is used whenever Util.isTrivial rejects the local one.
				String s = aAtts.getLocalName(ii);
				if (Util.isTrivial(s))
					s = aAtts.getQName(ii);

				if (key.equals(s))
				{
					String v = aAtts.getValue(ii);
					if (value.equals(v))
					{
						fMatch = true;
						break;
					}
					// The name was found with another value, so the whole match fails at once.
					return false;
				}
			}
			if (!fMatch)
				return false;
		}
		return true;
	} // match()

	/**
	 * Same search as the Element overload with one key attribute, but starting from the whole
	 * document; an absent attribute reads as "".
	 */
	public static Element getElement(Document d, String tag, String keyAttr, String value)
	{
		NodeList nl = d.getElementsByTagName(tag);
		for (int i = 0; i < nl.getLength(); i++)
		{
			Element e = (Element) nl.item(i);
			if (value.equals(e.getAttribute(keyAttr)))
				return e;
		}
		return null;
	}

	public static void purge(Document d, String aTag)
	{
		// When the root itself has the tag nothing is removed, since the root is never deleted;
		// otherwise every element with the tag below the root goes, with its subtree.
		Element e = d.getDocumentElement();
		String tag = e.getTagName();
		if (tag.equals(aTag))
			return;
		purge(e, aTag);
	}

	public static void purge(Element e)
	{
		// Removes all children but keeps the attributes; purgea below clears the attributes as
		// well.
		while (e.getFirstChild() != null)
		{
			e.removeChild(e.getFirstChild());
		}
	}

	public static void purgea(Element e)
	{
		while (e.getFirstChild() != null)
		{
			e.removeChild(e.getFirstChild());
		}
		NamedNodeMap attrs = e.getAttributes();
		// Always takes item(0), since the map shrinks after each removal.
		while (attrs.getLength() > 0)
		{
			e.removeAttributeNode((Attr) attrs.item(0));
		}
	}

	public static void purge(Element e, String aTag)
	{
		// Removes every descendant element named aTag; removed elements are not searched further,
		// kept ones are searched recursively, and the next sibling is saved first because
		// removeChild unlinks c.
		Node n = e.getFirstChild();
		while (n != null)
		{
			Node c = n;
			n = n.getNextSibling();
			if (c instanceof Element)
			{
				Element q = (Element) c;
				String tag = q.getTagName();
				if (tag.equals(aTag))
				{
					e.removeChild(c);
					continue;
				}
				purge(q, aTag);
			}
		}
	}

	public static void purge(Element e, String aTag, String key, String value)
	{
		Node n = e.getFirstChild();
		while (n != null)
		{
			Node c = n;
			n = n.getNextSibling();
			if (c instanceof Element)
			{
				Element q = (Element) c;
				String tag = q.getTagName();
				// getAttribute gives "" for a missing key, so value "" purges elements with that
				// tag that lack the attribute.
				String keyValue = q.getAttribute(key);
				if (tag.equals(aTag) && keyValue.equals(value))
				{
					e.removeChild(c);
					continue;
				}
				purge(q, aTag, key, value);
			}
		}
	}

	public static void purge(Element e, String aTag, String[] keys, String[] values)
	{
		Node n = e.getFirstChild();
		while (n != null)
		{
			Node c = n;
			n = n.getNextSibling();
			if (c instanceof Element)
			{
				Element q = (Element) c;
				String tag = q.getTagName();
				// An element with the tag is removed only when all key attributes match by index;
				// otherwise it is kept and its own subtree is searched, like any element of
				// another tag.
				if (tag.equals(aTag))
				{
					boolean ePurge = true;
					for (int i = 0; i < keys.length; i++)
					{
						String value = q.getAttribute(keys[i]);
						if (!value.equals(values[i]))
						{
							ePurge = false;
							break;
						}
					}
					if (ePurge)
					{
						e.removeChild(c);
						continue;
					}
				}
				purge(q, aTag, keys, values);
			}
		}
	}

	public static boolean empty(Element e)
	{
		// Any child counts, including whitespace-only text, so an element holding only a line
		// break is not empty.
		if (e.getAttributes().getLength() != 0)
			return false;
		if (e.getFirstChild() != null)
			return false;
		return true;
	}

	public static void purgeEmpties(Element aElement)
	{
		Node n = aElement.getFirstChild();
		while (n != null)
		{
			Node c = n;
			n = n.getNextSibling();
			if (c instanceof Element)
			{
				Element q = (Element) c;
				// Children are purged before the emptiness test, so removal works bottom-up: for
				// <a><b><c/></b></a>, purgeEmpties(a) removes c, which leaves b empty, and b is
				// removed too. aElement itself is never removed.
				purgeEmpties(q);
				if (empty(q))
					aElement.removeChild(c);
			}
		}
	}

	// ---------------------------------------------------------------------------------

	// File system
	public static boolean writeDocumentToFile(Document d, File f)
	{
		try
		{
			// Writes UTF-8; the header has no line break after it because outNode starts each
			// element on a new line, and a null document gives a file holding only the header.
			OutputStreamWriter ow = new OutputStreamWriter(new FileOutputStream(f), "UTF8");
			BufferedWriter b = new BufferedWriter(ow);
			b.write("<?xml version='1.0' encoding='utf-8'?>");
			if (d != null)
				outNode(d.getDocumentElement(), b, "", PARSE_END);
			b.flush();
			b.close();
			return true;
		}
		catch (IOException ioe)
		{
			System.out.println(ioe.getMessage());
			return false;
		}
	} // writeDocumentToFile()

	public static boolean writeDocumentToFile(Document d, String fn)
	{
		try
		{
			// Same output as the File overload, opened by path name.
			BufferedWriter b = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
					fn), "UTF8"));
			b.write("<?xml version='1.0' encoding='utf-8'?>");
			if (d != null)
				outNode(d.getDocumentElement(), b, "", PARSE_END);
			b.flush();
			b.close();
			return true;
		}
		catch (IOException ioe)
		{
			System.out.println(ioe.getMessage());
			return false;
		}
	} // writeDocumentToFile()

	public static void writeDocumentToFile(Document d, String dname, String fn)
			throws Exception
	{
		// The DTD file's contents go inside the DOCTYPE as its internal subset, and the DOCTYPE
		// names the root tag.
		String name = d.getDocumentElement().getTagName();
		String dtd = Util.getFileContents(dname);
		Util.verifyAssertion(dtd != null, "DTD file missing or corrupted");

		try
		{
			BufferedWriter b = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(fn), "UTF8"));
			b.write(XML_HEADER);
			b.newLine();
			b.newLine();
			b.write("<!DOCTYPE " + name + " [");
			b.newLine();
			b.write(dtd);
			b.write("]>");
			b.newLine();
			outNode(d.getDocumentElement(), b, "", PARSE_END);
			b.flush();
			b.close();
		}
		catch (IOException ioe)
		{
			System.out.println(ioe.getMessage());
			// Unlike the other overloads, the I/O error is printed and then rethrown to the
			// caller.
			throw ioe;
		}
	} // writeDocumentToFile()

	/**
	 * Writes n as indented XML, one tab per level. lastDumpState is the state returned by the
	 * previous sibling and the return value goes to the next sibling, so a text node can tell
	 * whether the sibling written just before it was also text.
	 */
	public static int outNode(Node n, BufferedWriter b, String tab, int lastDumpState)
			throws IOException
	{
		if (n instanceof Element)
		{
			Element e = (Element) n;
			String tag = e.getTagName();

			b.newLine();
			b.write(tab + '<' + tag);

			NamedNodeMap attrs = e.getAttributes();
			if (attrs != null)
			{
				int numAttrs = attrs.getLength();
				for (int i = 0; i < numAttrs; i++)
				{
					Attr attrib = (Attr) attrs.item(i);
					b
							.write(" " + attrib.getName() + "='" + escapeXml(attrib.getValue(), true) +
									'\'');
				}
			}
			b.write(">");

			// Each element's children start from PARSE_START, and the element itself returns
			// PARSE_END to its own siblings.
			int dumpState = PARSE_START;

			Node child = n.getFirstChild();
			while (child != null)
			{
				dumpState = outNode(child, b, tab + '\t', dumpState);
				child = child.getNextSibling();
			}

			b.newLine();
			b.write(tab + "</" + tag + '>');
			return PARSE_END;
		}

		if (n instanceof CDATASection)
		{
			// CDATA content is trimmed and written on its own line, one tab deeper than its
			// markers; a section that trims to empty writes nothing and passes lastDumpState
			// through.
			String s = ((CDATASection) n).getData().trim();
			if (!s.equals(""))
			{
				b.newLine();
				b.write(tab + "<![CDATA[");
				b.newLine();
				b.write(tab + '\t' + s);
				b.newLine();
				b.write(tab + "]]>");
				return PARSE_CDATA;
			}
			return lastDumpState;
		}

		if (n instanceof Text)
		{
			// Text is trimmed and escaped. When the previous sibling was also text, no line break
			// comes first, so two text nodes "a" and "b" under one element end up on the same
			// line, each preceded by its tab.
			String s = ((Text) n).getData().trim();
			if (!s.equals(""))
			{
				if (lastDumpState != PARSE_TEXT)
					b.newLine();
				b.write(tab + escapeXml(s, false));
				return PARSE_TEXT;
			}
			return lastDumpState;
		}

		// Comments, processing instructions and any other node type end the write with an
		// IOException.
		throw new IOException();
	} // outNode()

	// ---------------------------------------------------------------------------------

	static void emit(String s, StringWriter b)
	{
		b.write(s);
	}

	/**
	 * Escapes the three markup characters always and both quote characters only when aAttribute is
	 * true; for a<'b' with aAttribute true the result is a&lt;&apos;b&apos;, with false it is
	 * a&lt;'b'. Null input returns null.
	 */
	public static String escapeXml(String s, boolean aAttribute)
	{
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				// Quotes are escaped only inside attributes. Values are delimited by single
				// quotes, so &apos; is required there.
				case '\'': sb.append(aAttribute ? "&apos;" : "'"); break;
				case '"': sb.append(aAttribute ? "&quot;" : "\""); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Writes only the root element and its subtree, with no XML declaration, in the compact
	 * layout.
	 */
	public static String writeDocumentToString(Document d)
	{
		return outNode(d.getDocumentElement());
	} // writeDocumentToString()

	public static String writeDocumentToString(Document d, String tab)
	{
		return outNode(d.getDocumentElement(), tab);
	} // writeDocumentToString()

	/**
	 * Returns null when the tree holds a node type the compact writer cannot write.
	 */
	public static String outNode(Node aNode)
	{
		StringWriter w = new StringWriter();
		try
		{
			outNode(aNode, w);
		}
		catch (IOException ioe)
		{
			if (DEBUG)
				System.out.println(ioe.getMessage());
			return null;
		}
		return w.toString();
	} // outNode()

	public static String outNode(Node aNode, String tab)
	{
		StringWriter w = new StringWriter();
		try
		{
			outNode(aNode, w, tab);
		}
		catch (IOException ioe)
		{
			if (DEBUG)
				System.out.println(ioe.getMessage());
			return null;
		}
		return w.toString();
	} // outNode()

	/**
	 * Puts each tag on its own line without indentation. Text and CDATA are written untrimmed,
	 * each followed by a line break, and comments are skipped instead of failing.
	 */
	static void outNode(Node n, StringWriter b) throws IOException
	{
		if (n instanceof Element)
		{
			Element e = (Element) n;
			String tag = e.getTagName();
			emit("<" + tag, b);

			NamedNodeMap attrs = e.getAttributes();
			if (attrs != null)
			{
				int numAttrs = attrs.getLength();
				for (int i = 0; i < numAttrs; i++)
				{
					Attr attrib = (Attr) attrs.item(i);
					emit(
							" " + attrib.getName() + "='" + escapeXml(attrib.getValue(), true) +
									'\'', b);
				}
			}
			emit(">\n", b);

			Node child = n.getFirstChild();
			while (child != null)
			{
				outNode(child, b);
				child = child.getNextSibling();
			}

			emit("</" + tag + ">\n", b);
			return;
		}

		if (n instanceof CDATASection)
		{
			// CDATA data is not escaped; it goes between the markers as it is.
			String s = ((CDATASection) n).getData();
			emit("<![CDATA[" + s + "]]>", b);
			emit("\n", b);
		}
		else if (n instanceof Text)
		{
			String s = ((Text) n).getData();
			if (s != null)
			{
				emit(escapeXml(s, false), b);
				emit("\n", b);
			}
		}
		else if (!(n instanceof Comment))
		{
			throw new IOException();
		}
	} // outNode()

	/**
	 * Same layout as the compact form, indented by tab plus one tab per level; a null tab means no
	 * indentation.
	 */
	static void outNode(Node n, StringWriter b, String tab) throws IOException
	{
		if (tab == null)
			tab = "";

		if (n instanceof Element)
		{
			Element e = (Element) n;
			String tag = e.getTagName();
			emit(tab + '<' + tag, b);

			NamedNodeMap attrs = e.getAttributes();
			if (attrs != null)
			{
				int numAttrs = attrs.getLength();
				for (int i = 0; i < numAttrs; i++)
				{
					Attr attrib = (Attr) attrs.item(i);
					emit(" " + attrib.getName() + "='" + escapeXml(attrib.getValue(), true) +
							'\'', b);
				}
			}
			emit(">\n", b);

			Node child = n.getFirstChild();
			while (child != null)
			{
				outNode(child, b, tab + '\t');
				child = child.getNextSibling();
			}

			emit(tab + "</" + tag + ">\n", b);
			return;
		}

		if (n instanceof CDATASection)
		{
			String s = ((CDATASection) n).getData();
			emit(tab + "<![CDATA[" + s + "]]>" + "\n", b);
		}
		else if (n instanceof Text)
		{
			// Text is written untrimmed and escaped, indented by tab, on its own line.
			String s = ((Text) n).getData();
			emit(tab + escapeXml(s, false) + "\n", b);
		}
		else if (!(n instanceof Comment))
		{
			throw new IOException();
		}
	} // outNode()

	// ---------------------------------------------------------------------------------

	public static boolean saxParse(String aExtent, DefaultHandler aHandler)
	{
		// Parses the file at path aExtent, sending events to aHandler. Returns false when no
		// parser can be made or parsing fails with a SAX or I/O error; the input stream is closed
		// on each of these paths.
		SAXParser parser = getSAXParser();
		InputStream is = null;
		if (parser == null)
			return false;
		try
		{
			is = new FileInputStream(aExtent);
			// Events reach aHandler during this call; whatever results the handler builds stay
			// with the handler.
			parser.parse(is, aHandler);
		}
		catch (SAXException se)
		{
			if (DEBUG)
				System.out.println(se.getMessage());
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (Exception e)
				{
				}
			}
			return false;
		}
		catch (IOException IOe)
		{
			if (DEBUG)
				System.out.println(IOe.getMessage());
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (Exception e)
				{
				}
			}
			return false;
		}
		if (is != null)
		{
			try
			{
				is.close();
			}
			catch (Exception e)
			{
			}
		}
		return true;

	} // saxParse()

	static public Element newElementWithText(Document d, String elementName,
			String text)
	{
		// The element is created in d but not attached; the caller must append it.
		Element elem = d.createElement(elementName);
		Text tn = d.createTextNode(text);
		elem.appendChild(tn);

		return elem;
	} // newElementWithText()

	/**
	 * Turns each string into a message element under a messages root. A string starting with <
	 * goes into a CDATA section so its markup is kept as is, any other into a text attribute; for
	 * {"ok", "<b/>"} the output holds <message text='ok'> and a message wrapping <![CDATA[<b/>]]>,
	 * each tag on its own line.
	 */
	public static String packMessages(String[] messages)
	{
		try
		{
			Document doc = XmlSupport.newDocument("messages");
			Element root = doc.getDocumentElement();

			int size = messages.length;
			for (int i = 0; i < size; i++)
			{
				Element msg = spawn(root, "message");
				if (messages[i].startsWith("<"))
				{
					CDATASection cs = doc.createCDATASection(messages[i]);
					msg.appendChild(cs);
				}
				else
					msg.setAttribute("text", messages[i]);
			}
			return writeDocumentToString(doc);
		}
		catch (Exception e)
		{
		}
		// If anything throws, such as on a null entry, this fixed document of six empty messages
		// is returned instead.
		return "<messages><message text=''/><message text=''/><message text=''/><message text=''/><message text=''/><message text=''/></messages>";

	} // packMessages()

	/**
	 * Same packing with the output indented by tab; on failure an empty messages element at that
	 * indent is returned.
	 */
	public static String packMessages(String[] messages, String tab)
	{
		try
		{
			Document doc = XmlSupport.newDocument("messages");
			Element root = doc.getDocumentElement();

			int size = messages.length;
			for (int i = 0; i < size; i++)
			{
				Element msg = spawn(root, "message");
				if (messages[i].startsWith("<"))
				{
					CDATASection cs = doc.createCDATASection(messages[i]);
					msg.appendChild(cs);
				}
				else
					msg.setAttribute("text", messages[i]);
			}
			return writeDocumentToString(doc, tab);
		}
		catch (Exception e)
		{
			if (tab == null)
				tab = "";

			StringBuffer sb = new StringBuffer(1024);
			sb.append(tab);
			sb.append("<messages>\n");
			sb.append(tab);
			sb.append("</messages>\n");
			return sb.toString();
		}
	} // packMessages()

	/**
	 * Builds the same messages element in doc but leaves it unattached for the caller to place;
	 * returns null if anything throws.
	 */
	public static Element packMessages(Document doc, String[] messages)
	{
		try
		{
			Element root = doc.createElement("messages");

			int size = messages.length;
			for (int i = 0; i < size; i++)
			{
				Element msg = spawn(root, "message");
				if (messages[i].startsWith("<"))
				{
					CDATASection cs = doc.createCDATASection(messages[i]);
					msg.appendChild(cs);
				}
				else
					msg.setAttribute("text", messages[i]);
			}
			return root;
		}
		catch (Exception e)
		{
		}
		return null;
	} // packMessages()

	/**
	 * Reverses packMessages: each message element yields its first CDATA section, or its text
	 * attribute when it has none, which is "" when that is absent too. Message elements are
	 * gathered from all descendants of the root in document order.
	 */
	public static String[] unpackMessages(String message)
	{
		try
		{
			Document doc = XmlSupport.getStringDocument(message);
			Element root = doc.getDocumentElement();

			NodeList nl = root.getElementsByTagName("message");
			int size = nl.getLength();
			String[] messages = new String[size];
			for (int i = 0; i < size; i++)
			{
				Element msg = (Element) nl.item(i);
				messages[i] = getCDATA(msg);
				if (messages[i] == null)
					messages[i] = msg.getAttribute("text");
			}
			return messages;
		}
		catch (Exception e)
		{
		}
		// Any failure, including unparsable input, gives six empty strings rather than an
		// exception.
		return new String[] { "", "", "", "", "", "" };

	} // unpackMessages()

	/**
	 * Fills the caller's array in place, and only when its length equals the number of message
	 * elements; otherwise the array is left unchanged. Exceptions are not caught here.
	 */
	public static void unpackMessages(String message, String[] messages)
	{
		Document doc = XmlSupport.getStringDocument(message);
		Element root = doc.getDocumentElement();

		NodeList nl = root.getElementsByTagName("message");
		int size = nl.getLength();
		if (messages.length != size)
			return;

		for (int i = 0; i < size; i++)
		{
			Element msg = (Element) nl.item(i);
			messages[i] = getCDATA(msg);
			if (messages[i] == null)
				messages[i] = msg.getAttribute("text");
		}
	} // unpackMessages()

	// ---------------------------------------------------------------------------------

	public static Element spawn(Element parent, String name)
	{
		// Creates the child in the parent's owner document, so it can be appended without
		// importing, and returns it for further building.
		Document doc = parent.getOwnerDocument();
		Element child = doc.createElement(name);
		parent.appendChild(child);
		return child;
	} // spawn()

	public static Text spawnText(Element parent, String text)
	{
		Document doc = parent.getOwnerDocument();
		Text child = doc.createTextNode(text);
		parent.appendChild(child);
		return child;
	} // spawnText()

	/**
	 * Only a direct child of parent qualifies; the first in document order wins, and null means
	 * none.
	 */
	public static Element getChildElement(Element parent, String tag)
	{
		NodeList nl = parent.getElementsByTagName(tag);
		int size = nl.getLength();
		for (int i = 0; i < size; i++)
		{
			Node child = nl.item(i);
			if (child.getParentNode() == parent)
				return (Element) child;
		}
		return null;
	} // getChildElement()

	/**
	 * Direct element children in document order; text and other nodes are skipped, and the Vector
	 * is empty, never null, when there are none.
	 */
	public static Vector childElements(Element e)
	{
		Vector v = new Vector();
		for (Node child = e.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child instanceof Element)
				v.add(child);
		}
		return v;
	}

	/**
	 * Same as above, keeping only children whose tag name equals aType exactly.
	 */
	public static Vector childElements(Element e, String aType)
	{
		Vector v = new Vector();
		for (Node child = e.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child instanceof Element && ((Element) child).getTagName().equals(aType))
				v.add(child);
		}
		return v;
	}

} // XmlSupport
