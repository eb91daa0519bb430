/*
 * Extends a signature parameter with the list of allowed values and their descriptions, read from
 * its item elements.
 */
package com.brinera.essbase.dmf;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SignatureEnumParameter extends SignatureParameter implements ISignatureEnumParameter, IPrivateConstants {	

	String[]	m_values;
	String[]	m_comments;
			
	protected SignatureEnumParameter() {}
			
	public SignatureEnumParameter( Element parameterElt ) throws InvalidTaskException {
		super( parameterElt );
		
						// set items
		NodeList itemElts = parameterElt.getElementsByTagName( "item" );
		if (itemElts == null)
			throw new InvalidTaskException( IGlobalConstants.TASK_PARAMETER_MISSING, "itemlist" );
		
		// Values and descriptions are stored in parallel arrays in document order, so
		// m_comments[i] describes m_values[i]; an item without a description attribute gets an
		// empty string.
		int count = itemElts.getLength();
		m_values = new String[count];
		m_comments	= new String[count];
		
		for (int i = 0; i < count; ++i)
		{
			Element itemElt = (Element) itemElts.item(i);
			m_values[i]	 = itemElt.getAttribute("value");
			m_comments[i] = itemElt.getAttribute("description");
		}		
	}

	public String[] getValues() {
		return m_values;
	}

	public String[] getComments() {
		return m_comments;
	}
}
