/*
 * Describes one accessor of a signature task by joining two XML elements: the accessor element
 * supplies only the mode, while the name, type, role, parameter, information and domains come from
 * the signature's attribute element that the accessor names. Each axis element under that
 * attribute becomes a SignatureDomain, which resolves its own domain definition from the same
 * signature element. The constructor fills every field, and the other methods only read them.
 */
package com.brinera.essbase.dmf;

import com.brinera.essbase.util.Util;
import com.brinera.essbase.util.XmlSupport;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SignatureAccessor implements ISignatureAccessor, IAccessorTypes, IPrivateConstants {
    
    String      m_name;
    String      m_info;
    int         m_type;
    int         m_role;
    ISignatureDomain[] m_domains;
    int         m_mode;
    String      m_control;
    
    static final String Axis = "axis";
    
    public SignatureAccessor( Element signatureElt, Element accessorElt, int mode ) {
        // Looks up, under the signature element, the attribute element whose name equals the
        // accessor's attribute value; every field except the mode is read from that element.
        Element e = XmlSupport.getElement( signatureElt, "attribute", "name", accessorElt.getAttribute( "attribute" ));
        
        // set name
        m_name = e.getAttribute( "name" );
        
        // set type
        String typeStr = e.getAttribute( "type" );
        m_type = Util.stringTableIndex( TYPES, typeStr );
        
        // set role; -1 when none is given
        String roleStr = e.getAttribute( "role" );
        if (Util.isTrivial( roleStr ))
            m_role = ROLE_NONE;
        else
            m_role  = Util.stringTableIndex( ROLES, roleStr );
        
        // An empty or trivial parameter attribute leaves m_control null, so getParameter returns
        // null rather than an empty string.
        String paramStr = e.getAttribute( "parameter" );
        if (Util.isTrivial( paramStr ))
            m_control = null;
        else
            m_control = paramStr;
        m_info = XmlSupport.getElementText( e, "information" );
        
        // set domains
        NodeList axisElts = e.getElementsByTagName( "axis" );
        int count = axisElts.getLength();
        m_domains = new ISignatureDomain[count];
        for ( int i = 0; i < count; ++i ) {
            Element axisElt = (Element)axisElts.item( i );
            m_domains[i] = new SignatureDomain(signatureElt, axisElt);
        }
        
        // set mode
        String modeStr = accessorElt.getAttribute( "mode" );
        // A missing mode falls back to 0; otherwise the mode is the position of the string in
        // ACC_MODES.
        m_mode = Util.isTrivial( modeStr ) ? 0 : Util.stringTableIndex( ACC_MODES,
        modeStr );
    }

    public String getName() {
        return m_name;
    }
    
    public String getInformation() {
        return m_info;
    }
    
    public int getMode() {
        return m_mode;
    }
    
    /**
     * A negative type index from the table lookup is reported as null instead of being used to
     * index TYPES.
     */
    public String getType() {
        if (m_type < 0)
            return null;
        else
            return TYPES[m_type];
    }
    
    public String getParameter() {
        return m_control;
    }
    
    public ISignatureDomain[]   getDomains() {
        return m_domains;
    }
    
    public int getRole()
    {
        return m_role;
    }
    
    public boolean isModelPrivate() {
        return m_role == ROLE_MODEL;
    }
}
