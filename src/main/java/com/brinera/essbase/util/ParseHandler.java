package com.brinera.essbase.util;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The error handler of every DOM parse: warnings are only printed in debug mode, errors (a
 * document invalid against its DTD among them) and fatal errors end the parse.
 */
public class ParseHandler implements ErrorHandler
{
	public void warning(SAXParseException e)
	{
		// Outside debug mode a warning is dropped and the parse goes on.
		if (XmlSupport.DEBUG)
			System.out.println("Warning: " + e.getMessage());
	}

	public void error(SAXParseException e) throws SAXException
	{
		// Rethrowing ends the parse; the caller of the parse receives this SAXParseException.
		throw e;
	}

	public void fatalError(SAXParseException e) throws SAXException
	{
		throw e;
	}
}
