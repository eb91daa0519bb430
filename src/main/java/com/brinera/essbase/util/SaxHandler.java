/*
 * Streams a parsed XML document back out, or into a DOM, while editing one kind of element, with
 * the operation fixed by the constructor that built the handler. Each constructor sets m_type, and
 * all but the clone form open a UTF-8 output file. The clone form instead copies the first element
 * whose tag and key attributes match into m_clone, inside a given Document. The SAX callbacks
 * startElement, characters and endElement then switch on m_type: they echo elements with tab
 * indentation through emit and newLine, and skip, replace, append or insert generated cell data at
 * chosen points. m_state records whether the last output was a start tag, text or an end tag, and
 * m_stack tracks element depth for the remove, append and change modes.
 */
package com.brinera.essbase.util;

import com.brinera.essbase.dmf.IAccessorTypes;
import com.brinera.essbase.dmf.IPrivateConstants;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Stack;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxHandler extends DefaultHandler implements IXmlTypes, IPrivateConstants, IAccessorTypes
{
	/**
	 * Grows by one tab for each echoed start tag and loses one for each echoed end tag, so echoed
	 * start and end events must stay balanced for substring(1) to succeed.
	 */
	String			m_indent = "";
	/**
	 * PARSE_START after a start tag, so the next text goes on a new line; PARSE_TEXT after text;
	 * PARSE_END after an end tag. The value 5 makes the search and change modes drop output until
	 * the current target element closes.
	 */
	int				m_state;
	int				m_type;
	BufferedWriter	m_out;
	Document		m_document;
	Element			m_root;
	/**
	 * Current insertion point while cloning; null means the parser is outside the copied subtree.
	 */
	Element			m_element;
	IXmlObject		m_xmlObject;
	String			m_tag;
	String[]		m_keys;
	String[]		m_values;
	String			m_sourceTag;
	String			m_targetTag;
	/**
	 * In remove mode this holds the matched element and its open descendants, so a non-empty stack
	 * means output is suppressed. In append mode it holds every open element, so an empty stack
	 * after a pop marks the root's end.
	 */
	Stack			m_stack;
	String			m_status;
	/**
	 * Root of the copy in clone mode. It stays null until a match and, once set, blocks any later
	 * match, so only the first matching element is copied.
	 */
	public   Element			m_clone;
	ISaxListener	m_listener;
	boolean			m_isNumeric;
	int[]			m_sizes;
	IStorage		m_storage;
	
	
	
	/**
	 * Search mode: each m_tag element is passed to the listener, and the object it returns, if
	 * any, is written in place of the whole element. If the file cannot be opened, the message is
	 * printed and m_out stays null.
	 */
	public SaxHandler(
		String 		xml_path_name,
		String 		tag,
		ISaxListener	listener
	)
	{
		m_indent = "";
		m_type = SAX_SEARCH_ELEMENT;
		m_tag = tag;
		m_listener = listener;
		try { m_out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(xml_path_name), "UTF8")); }
		catch(IOException ioe) { System.out.println(ioe.getMessage()); m_out = null; }
	}
	/**
	 * Clone mode writes no file; the result is read from m_clone after parsing.
	 */
	public SaxHandler(
		String 		source_tag,
		String[]	keys,
		String[]	values,
		String 		passed_target_tag,
		Document	document
	)
	{
		m_type = SAX_CLONE_ELEMENT;
		m_sourceTag = source_tag;
		m_targetTag = passed_target_tag;
		m_keys = keys;
		m_values = values;
		m_document = document;
	}
	/**
	 * Remove mode copies the input but leaves out each m_tag element whose attributes match keys
	 * and values, together with all of its content.
	 */
	public SaxHandler(
		String 		tag,
		String[]	keys,
		String[]	values,
		String 		xml_path_name
	)
	{
		m_type = SAX_REMOVE_ELEMENT;
		try { m_out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(xml_path_name), "UTF8")); }
		catch(IOException ioe) { System.out.println(ioe.getMessage()); m_out = null; }
		m_tag = tag;
		m_keys = keys;
		m_values = values;
		m_stack = new Stack();
	}
	/**
	 * Append mode copies the input and writes xml_object as the last child of the root element.
	 */
	public SaxHandler(
		IXmlObject		xml_object,
		String 			xml_path_name
	)
	{
		m_type = SAX_APPEND_ELEMENT;
		m_xmlObject = xml_object;
		m_stack = new Stack();
		try { m_out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(xml_path_name), "UTF8")); }
		catch(IOException ioe) { System.out.println(ioe.getMessage()); m_out = null; }
	}
	/**
	 * Change mode copies the input and writes xml_object in place of an m_tag element whose
	 * attributes match keys and values.
	 */
	public SaxHandler(
		String			tag,
		String[]		keys,
		String[]		values,
		IXmlObject		xml_object,
		String 			xml_path_name
	)
	{
		m_type = SAX_CHANGE_ELEMENT;
		m_tag = tag;
		m_xmlObject = xml_object;
		m_keys = keys;
		m_values = values;
		m_stack = new Stack();
		try { m_out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(xml_path_name), "UTF8")); }
		catch(IOException ioe) { System.out.println(ioe.getMessage()); m_out = null; }
	}
	
	
	
	/**
	 * Type 6 writes UTF-8, matching the encoding that startDocument declares.
	 */
	public SaxHandler(
		int[]		sizes,
		boolean		isNumeric,
		IStorage	storage,
		String 		xml_path_name
	)
	{
		// Store mode copies the input and, at the CellData start tag, writes every cell that
		// storage yields.
		m_type = SAX_STORE_DATA;
		m_isNumeric = isNumeric;
		m_sizes = sizes;
		m_storage = storage;
		try { m_out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(xml_path_name), "UTF8")); }
		catch(IOException ioe) { System.out.println(ioe.getMessage()); m_out = null; }
	}
	
	
	/**
	 * Flushes after each line break, so output reaches the file as the parse proceeds. An
	 * IOException becomes a SAXException with a localized message from the util bundle, which
	 * stops the parse.
	 */
	private void newLine() throws SAXException
	{
		try { m_out.newLine(); m_out.flush(); }
		catch(IOException ioe)
		{
			ResourceBundle rb = ResourceBundle.getBundle("util", Locale.getDefault());
			throw new SAXException(rb.getString("SAXHANDLER_IO_ERROR"));
		}
	}
	private void emit(String str) throws SAXException
	{
		try { m_out.write(str); }
		catch(IOException ioe)
		{
			ResourceBundle rb = ResourceBundle.getBundle("util", Locale.getDefault());
			throw new SAXException(rb.getString("SAXHANDLER_IO_ERROR"));
		}
	}
	
	
	/**
	 * Lists the modes that write a file. Clone mode is absent, so startDocument and endDocument do
	 * nothing there.
	 */
	boolean typeIsValid()
	{
		return
			m_type == SAX_SEARCH_ELEMENT ||
			m_type == SAX_REMOVE_ELEMENT ||
			m_type == SAX_APPEND_ELEMENT ||
			m_type == SAX_CHANGE_ELEMENT ||
			m_type == SAX_STORE_DATA;
	}
	public void startDocument() throws SAXException
	{
		if(typeIsValid())
		{
			m_indent = "";
			// No newline follows the declaration; each element begins with newLine, so the root
			// starts on the second line.
			emit("<?xml version='1.0' encoding='utf-8'?>");
			m_state = PARSE_END;
		}
	}
	public void endDocument() throws SAXException
	{
		if(typeIsValid())
		{
			// Closing also writes out what remains buffered; m_out is null if the constructor
			// could not open the file.
			try { if(m_out != null) m_out.close(); }
			catch(IOException ioe) { throw new SAXException(ioe.getMessage()); }
		}
	}
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
{
		// Without namespace processing the local name can be empty, so the qualified name is used
		// instead; endElement does the same so start and end names agree.
		if(localName.length() == 0) localName = qName;
		switch(m_type)
		{
		case SAX_SEARCH_ELEMENT:
			if(localName.equals(m_tag))
			{
				// A non-null object replaces the element: its XML is written at the current
				// indent, and state 5 drops the element's children and text until its end tag.
				IXmlObject xml_object = m_listener.elementFound(m_tag, atts);
				if(xml_object != null)
				{
					newLine();
					emit(xml_object.toXml(m_indent));
					m_state = 5;
				}
				else
				{
					newLine();
					emit(m_indent + '<' + localName);
					emitAttributes(atts);
					emit(">");
					m_indent += '\t';
					m_state = PARSE_START;
				}
			}
			else
			{
				// Inside a replaced element nothing is echoed, and the indent is left unchanged
				// because the matching end tags are dropped too.
				if(m_state == 5) break;
				newLine();
				emit(m_indent + '<' + localName);
				emitAttributes(atts);
				emit(">");
				m_indent += '\t';
				m_state = PARSE_START;
			}
			break;
		case SAX_CLONE_ELEMENT:
			if(m_element != null)
			{
				// Inside the copy, each child element is created and attached, and becomes the
				// insertion point until its end tag.
				Element new_element = m_document.createElement(localName);
				m_element.appendChild(new_element);
				m_element = new_element;
				
				if(atts != null)
for(int i = 0; i < atts.getLength(); ++i)
{
	String name = getAttributeName(atts, i);
	String value = atts.getValue(i);
	new_element.setAttribute(name, value);
}
			}
			else
			{
				// A match starts a copy that is not attached to the document, which is how
				// endElement detects that the copy is complete.
				if(m_clone == null && localName.equals(m_sourceTag) && XmlSupport.match(atts, m_keys, m_values))
				{
					m_clone = m_element = m_document.createElement(m_sourceTag);
					if(atts != null)
for(int i = 0; i < atts.getLength(); ++i)
{
	String name = getAttributeName(atts, i);
	String value = atts.getValue(i);
	m_clone.setAttribute(name, value);
}
				}
			}
			break;
		case SAX_REMOVE_ELEMENT:
			if(!m_stack.empty())
			{
				// Every element nested in a removed one is pushed so that endElement can pop it
				// without writing anything.
				m_stack.push(localName);
			}
			else
			{
				// A matching element opens the skipped region; its start tag is never written.
				if(localName.equals(m_tag) && XmlSupport.match(atts, m_keys, m_values))
				{
					m_stack.push(m_tag);
				}
				else
				{
					newLine();
					emit(m_indent + '<' + localName);
					emitAttributes(atts);
					emit(">");
					m_indent += '\t';
					m_state = PARSE_START;
				}
			}
			break;
		case SAX_APPEND_ELEMENT:
			// Depth is recorded so that endElement can tell when the root closes.
			m_stack.push(localName);
			newLine();
			emit(m_indent + '<' + localName);
			emitAttributes(atts);
			emit(">");
			m_indent += '\t';
			m_state = PARSE_START;
			break;
		case SAX_CHANGE_ELEMENT:
			if(localName.equals(m_tag))
			{
				// Every m_tag element is pushed, matched or not, so that endElement can pop once
				// per m_tag end tag.
				m_stack.push(localName);
				if(XmlSupport.match(atts, m_keys, m_values))
				{
					newLine();
					emit(m_xmlObject.toXml(m_indent));
					m_state = 5;
				}
				else
				{
					newLine();
					emit(m_indent + '<' + localName);
					emitAttributes(atts);
					emit(">");
					m_indent += '\t';
					m_state = PARSE_START;
				}
			}
			else
			{
				if(m_state == 5) break;
				newLine();
				emit(m_indent + '<' + localName);
				emitAttributes(atts);
				emit(">");
				m_indent += '\t';
				m_state = PARSE_START;
			}
			break;
		case SAX_STORE_DATA:
			newLine();
			emit(m_indent + '<' + localName);
			emitAttributes(atts);
			emit(">");
			m_indent += '\t';
			m_state = PARSE_START;
			// Cells are written right after the CellData start tag, before any of its original
			// content. Any failure from storage becomes a SAXException with a localized message.
			if(localName.equals("CellData"))
			{
				try { store_data(); }
				catch(Exception e)
				{
					ResourceBundle rb = ResourceBundle.getBundle("util", Locale.getDefault());
					throw new SAXException(rb.getString("SAXHANDLER_CELL_STORAGE_FAILED"));
				}
			}
			break;
		case SAX_ECHO:
			newLine();
			emit(m_indent + '<' + localName);
			emitAttributes(atts);
			emit(">");
			m_indent += '\t';
			m_state = PARSE_START;
			break;
		default:
			// Any other m_type stops the parse with a localized message.
			ResourceBundle rb = ResourceBundle.getBundle("util", Locale.getDefault());
			throw new SAXException(rb.getString("SAXHANDLER_UNKNOWN_PARSING_TYPE"));
		}
	}
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		if(localName.length() == 0) localName = qName;
		switch(m_type)
		{
		case SAX_SEARCH_ELEMENT:
			// While a replacement is in effect, only the target's own end tag resets the state;
			// other end tags are dropped.
			if(m_state == 5)
			{
				if(localName.equals(m_tag))
					m_state = PARSE_END;
			}
			else
			{
				m_indent = m_indent.substring(1);
				newLine();
				emit(m_indent + "</" + localName + '>');
				m_state = PARSE_END;
			}
			break;
		case SAX_CLONE_ELEMENT:
			// The copied root has no parent, so leaving it sets m_element to null and ends the
			// copy, while m_clone keeps the result.
			if(m_element != null)
				m_element = (Element)m_element.getParentNode();
			break;
		case SAX_REMOVE_ELEMENT:
			// Inside the removed region end tags are only popped. Popping the matched element
			// itself empties the stack, so later elements are echoed again.
			if(!m_stack.empty())
				m_stack.pop();
			else
			{
				m_indent = m_indent.substring(1);
				newLine();
				emit(m_indent + "</" + localName + '>');
				m_state = PARSE_END;
			}
			break;
		case SAX_APPEND_ELEMENT:
			m_stack.pop();
			if(!m_stack.empty())
			{
				m_indent = m_indent.substring(1);
				newLine();
				emit(m_indent + "</" + localName + '>');
				m_state = PARSE_END;
			}
			else
			{
				// An empty stack after the pop means the root is closing. xml_object is written at
				// the current indent, one tab deep, and then the root end tag is written with no
				// indentation.
				try
				{
					newLine();
					m_out.write(m_xmlObject.toXml(m_indent));
				}
				catch(IOException ioe) { throw new SAXException(ioe.getMessage()); }
				newLine();
				emit("</" + localName + '>');
			}
			break;
		case SAX_CHANGE_ELEMENT:
			// A normal end tag is written unless a replacement is in effect. The replaced
			// element's own end tag is dropped because the stack still holds it at that point.
			if(m_state != 5 || m_stack.empty())
			{
				m_indent = m_indent.substring(1);
				newLine();
				emit(m_indent + "</" + localName + '>');
				m_state = PARSE_END;
			}
			// Popping on every m_tag end balances the push in startElement, and closing the
			// replaced element restores normal echoing.
			if(localName.equals(m_tag))
			{
				m_stack.pop();
				if(m_state == 5) m_state = PARSE_END;
			}
			break;
		case SAX_STORE_DATA:
			newLine();
			m_indent = m_indent.substring(1);
			emit(m_indent + "</" + localName + '>');
			m_state = PARSE_END;
			break;
		default:
			ResourceBundle rb = ResourceBundle.getBundle("util", Locale.getDefault());
			throw new SAXException(rb.getString("SAXHANDLER_UNKNOWN_PARSING_TYPE"));
		}
	}
	public void characters(char[] ch, int start, int length) throws SAXException
{
		// In the writing modes, each chunk of text is trimmed on its own.
		String str = new String(ch, start, length);
		switch(m_type)
		{
		case SAX_SEARCH_ELEMENT:
			if(m_state == 5) break;
			String trim = str.trim();
			if(trim.length() != 0)
			{
				if(m_state == PARSE_START) newLine();
				emit(m_indent + XmlSupport.escapeXml(trim, false));
				m_state = PARSE_TEXT;
			}
			break;
		case SAX_CLONE_ELEMENT:
			if(m_element != null)
			{
				// Clone mode keeps text exactly, whitespace included, unlike the writing modes,
				// which trim it.
				Text s = m_document.createTextNode(str);
				m_element.appendChild(s);
			}
			break;
		case SAX_REMOVE_ELEMENT:
			if(!m_stack.empty()) break;
			emitText(str);
			break;
		case SAX_APPEND_ELEMENT:
			emitText(str);
			break;
		case SAX_CHANGE_ELEMENT:
			if(m_state == 5) break;
			emitText(str);
			break;
		case SAX_STORE_DATA:
			emitText(str);
			break;
		default:
			ResourceBundle rb = ResourceBundle.getBundle("util", Locale.getDefault());
			throw new SAXException(rb.getString("SAXHANDLER_UNKNOWN_PARSING_TYPE"));
		}
	}
	private void emitAttributes(Attributes atts) throws SAXException
{
		// Attributes are written in parser order, each in single quotes.
		if(atts != null)
for(int i = 0; i < atts.getLength(); ++i)
{
	String name = getAttributeName(atts, i);
	// Values are escaped, so a value containing a quote or an ampersand still gives valid XML.
	emit(' ' + name + "='" + XmlSupport.escapeXml(atts.getValue(i), true) + "'");
}
	}
	private void replace(Attributes atts, String name, String value) throws SAXException
{
		for(int i = 0; i < atts.getLength(); ++i)
{
	String an = getAttributeName(atts, i);
	if(an.equals(name))
	{
		emit(' ' + name + "='" + value + "'");
	}
	else
	{
		emit(' ' + an + "='" + atts.getValue(i) + "'");
	}
}
	}
private void replace(Attributes atts, String[] names, String[] values) throws SAXException
{
		for(int i = 0; i < atts.getLength(); ++i)
{
	String an = getAttributeName(atts, i);
	boolean found = false;
	for(int j = 0; j < names.length; ++j)
	{
		if(an.equals(names[j]))
		{
			emit(' ' + an + "='" + values[j] + "'");
			found = true;
			break;
		}
	}
	if(!found) emit(' ' + an + "='" + atts.getValue(i) + "'");
}
	}
/**
 * Drops whitespace-only text and trims the rest, so the handler's own indentation replaces the
 * input's layout. Text right after a start tag goes on its own line; text after other text
 * continues on the same line, preceded by the indent.
 */
private void emitText(String str) throws SAXException
{
		String trim = str.trim();
if(trim.length() == 0) return;
if(m_state == PARSE_START) newLine();
emit(m_indent + XmlSupport.escapeXml(trim, false));
m_state = PARSE_TEXT;
	}
	/**
	 * Uses the local name, falling back to the qualified name when Util.isTrivial accepts the
	 * local name.
	 */
	private static String getAttributeName(Attributes atts, int index)
{
		String name = atts.getLocalName(index);
		if(Util.isTrivial(name)) name = atts.getQName(index);
		return name;
	}
private void store_data() throws Exception
	{
		// ordinals holds one position per entry of m_sizes and is passed to m_storage.next on each
		// call. Util.ordinal then combines m_sizes with those positions into the CellOrdinal
		// attribute.
		int[] ordinals = new int[m_sizes.length];
		Object cell = null;
		// Every cell gets the same xsi:type, chosen once from m_isNumeric.
		String cell_type = m_isNumeric ? "xsd:double" : "xsd:string";
		do
		{
			cell = m_storage.next(ordinals);
			// In a do-while, continue jumps to the loop test, so a null cell ends the loop rather
			// than skipping one entry.
			if(cell == null) continue;
			for(int i = 0; i < ordinals.length; ++i)
			{
				if(ordinals[i] < 0) {}
			}
			int cell_ordinal = Util.ordinal(m_sizes, ordinals);
			newLine();
			emit(m_indent + '<' + "Cell" + ' ' + "CellOrdinal" + "='" + cell_ordinal + "'" + '>');
			newLine();
			// The value is the cell's escaped toString text, nested one tab deeper than its Cell
			// element.
			emit(m_indent + '\t' + '<' + "Value" + ' ' + "xsi:type" + "='" + cell_type + "'" + '>' + XmlSupport.escapeXml(cell.toString(), false) + "</" + "Value" + '>');
			newLine();
			emit(m_indent + "</" + "Cell" + '>');
		}
		while(cell != null);
	}
}
