/*
 * Describes one task parameter taken from a signature: its name, type index, default value,
 * subject and information, built either from a parameter XML element or from plain strings.
 */
package com.brinera.essbase.dmf;

import com.brinera.essbase.util.Util;
import com.brinera.essbase.util.XmlSupport;

import org.w3c.dom.Element;

public class SignatureParameter implements ISignatureParameter, IPrivateConstants {

	String		m_name;
	int         	m_type;
    String      	m_info;
	String		m_value;
	String		m_subject;
	
				
	protected SignatureParameter() {}
				
	SignatureParameter (String parameterName, String type, String value) throws InvalidTaskException {
		m_name = parameterName;				
		// The type must be one of PARAM_TYPE_NAMES; any other string throws InvalidTaskException
		// carrying the type text, and info and subject start empty.
		m_type = Util.stringTableIndex( PARAM_TYPE_NAMES, type );
		if (m_type < 0)
			throw new InvalidTaskException( IGlobalConstants.TASK_PARAMETER_INVALID, type );
		m_value = value;
		m_info = "";
		m_subject = "";
	}

	public SignatureParameter( Element parameterElt ) throws InvalidTaskException {
        // set name
        m_name = parameterElt.getAttribute( "name" );
		
		String type = parameterElt.getAttribute( "type" );
		m_value = parameterElt.getAttribute( "value" );
		m_subject = parameterElt.getAttribute( "subject" );
		
		// set information
		m_info = XmlSupport.getElementText( parameterElt, "information" );
		
		// The type is checked last, after the other fields are read, and an unknown type rejects
		// the whole parameter.
		m_type = Util.stringTableIndex( PARAM_TYPE_NAMES, type );
		if (m_type < 0)
			throw new InvalidTaskException( IGlobalConstants.TASK_PARAMETER_INVALID, type );		
	}
		
	public String getName() {
		return m_name;
	}
	
	public String getInformation() {
		return m_info;
	}
	
	public int getType() {
		return m_type;
	}
		
	protected String getTypeStr() {
		return PARAM_TYPE_NAMES[m_type];
	}
	
	public String getDefaultValue() {
		return m_value;
	}
						
	public String getSubject() {
		return m_subject;
	}
	
	/**
	 * A parameter counts as a control only when it is boolean and names a non-trivial subject.
	 */
	public boolean isControl() {
		return (m_type == PARAM_TYPE_BOOLEAN) && !Util.isTrivial(m_subject);
	}
}
