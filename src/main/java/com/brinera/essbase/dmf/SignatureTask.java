/*
 * Builds one task of a signature from its task XML element: the mode comes from Task.getModeId,
 * then each parameter and accessor element under the task is turned into an object. The signature
 * element is passed on to the accessors so each can resolve the attribute and domain definitions
 * it refers to. Both arrays keep document order.
 */
package com.brinera.essbase.dmf;

import com.brinera.essbase.util.XmlSupport;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SignatureTask implements ISignatureTask, IPrivateConstants, IParameterTypes {
    
    int                 m_mode;
    String              m_info;
    ISignatureParameter[]   m_parameters;
    ISignatureAccessor[]    m_accessors;
    
    public SignatureTask( Element signatureElt, Element taskElt ) throws InvalidTaskException {
        // save mode
        m_mode = Task.getModeId( taskElt.getAttribute( "mode" ));
        
        // set information
        m_info = XmlSupport.getElementText( taskElt, "information" );
        
        // set parameters; type 4 denotes enumerated parameters
        NodeList paramElts = taskElt.getElementsByTagName( "parameter" );
        // getElementsByTagName finds descendants at any depth, so parameter elements nested deeper
        // inside the task are included too.
        int count = paramElts.getLength();
        m_parameters = new ISignatureParameter[count];
        for ( int i = 0; i < count; ++i )
		{
            Element e = (Element)paramElts.item( i );
	        // A parameter whose type attribute equals the enum type name gets the subclass that
	        // also reads its item list; any other type goes to the base class, which throws on an
	        // unknown type.
	        if (e.getAttribute( "type" ).equals( PARAM_TYPE_NAMES[PARAM_TYPE_ENUM]))
				m_parameters[i] = new SignatureEnumParameter( e );
			else
	            m_parameters[i] = new SignatureParameter( e );
        }
        
        // set accessors
        NodeList accessorElts = taskElt.getElementsByTagName( "accessor" );
        count = accessorElts.getLength();
        m_accessors = new ISignatureAccessor[count];
        for ( int i = 0; i < count; ++i ) {
            Element accessorElt = (Element)accessorElts.item( i );
            SignatureAccessor accessor = new SignatureAccessor( signatureElt, accessorElt, m_mode );
            m_accessors[i] = accessor;
        }
        
    }
    
    public int getMode() {
        return m_mode;
    }
    
    public String getInformation() {
        return m_info;
    }
    
    public ISignatureParameter[] getParameters() {
        return m_parameters;
    }
    
    public ISignatureAccessor[] getAccessors() {
        return m_accessors;
    }
}
