/*
 * Holds one domain definition read from a domain XML element: its name, type, size text,
 * information and, for model data domains, caption texts. It can be built directly from the domain
 * element, or from an axis element, in which case the matching domain is first found in the
 * signature.
 */
package com.brinera.essbase.dmf;

import com.brinera.essbase.util.Util;
import com.brinera.essbase.util.XmlSupport;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SignatureDomain implements ISignatureDomain, IPrivateConstants {

	String      m_name 	= "";
	String 		m_info 	= "";
	int         	m_type;
	String 		m_FSize = "";
	String[]	m_captions;
	
	protected SignatureDomain() {}
	
	public SignatureDomain( Element signatureElt, Element axisElt ) {
		// Finds the domain element whose name equals the axis's domain attribute, then delegates
		// to the element constructor.
		this( XmlSupport.getElement( signatureElt, "domain", "name", axisElt.getAttribute( "domain" )));
	}
	
	public SignatureDomain( Element domainElt ) {
		// set name
		m_name = domainElt.getAttribute( "name" );
		
		// set type
		String typeStr = domainElt.getAttribute( "type" );
		if (Util.isTrivial( typeStr ))
			m_type = DOMTYPE_UNKNOWN;
		else
			m_type = Util.stringTableIndex( DOMAIN_TYPES, typeStr );
		
		// set size
		String sizeStr = domainElt.getAttribute( "size" );
		if (Util.isTrivial( sizeStr ))
			m_FSize = "";
		else
			m_FSize = sizeStr;
		
		// set information
		m_info = XmlSupport.getElementText( domainElt, "information" );

		// model data domains carry captions
		if (m_type == DOMTYPE_MODELDATA) {
			// Captions are gathered only for model data domains with at least one Caption
			// descendant; otherwise m_captions stays null.
			NodeList captionElts = domainElt.getElementsByTagName( "Caption" );
			int count = captionElts.getLength();
			if (count > 0) {
				m_captions = new String[count];
				for (int i = 0; i < count; ++i) {
					Element captionElt = (Element) captionElts.item( i );
					m_captions[i] = XmlSupport.getElementText( captionElt );
				}
			}
		}
	}
	
	public String getName() {
		return m_name;
	}
	
	public String getInformation() {
		return m_info;
	}
	
	public int getTypeEnum() {
		return m_type;
	}
	
	public String getType() {
		return DOMAIN_TYPES[m_type];
	}
		
	public String getSize() {
		return m_FSize;
	}
	
	/**
	 * Returns the size as a number when it is an integer string, so "12" gives 12, and returns -1
	 * otherwise.
	 */
	public int getIntSize() {
		return (Util.isInteger(m_FSize) ? Integer.parseInt(m_FSize) : -1);
	}
				
	public boolean isAttribute() {
		return m_type == DOMTYPE_ATTRIBUTE;
	}
		
	public boolean isSequence() {
		return m_type == DOMTYPE_SEQUENCE;
	}
	
	public boolean isInternal()	{
		return m_type == DOMTYPE_INTERNAL;
	}
	
	public boolean isModelData() {
		return m_type == DOMTYPE_MODELDATA;
	}
}
