package com.brinera.essbase.dmf;

import com.brinera.essbase.util.XmlSupport;

import java.text.Collator;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class implements the signature object associated with each mining function.
 *
 */

public class Signature implements ISignature, IPrivateConstants {

    String      m_function;
	String      m_pmmlModel;
	String      m_vendor;
	String      m_version;
    boolean     m_isVector;
    String      m_info;
    ISignatureTask[] m_tasks;

    /**
     * Constructor which creates a signature for a specific function.
     *
     * @param		xml		Function signature in XML format
	 * @exception InvalidTaskException
     */
    public Signature( String xml )  throws InvalidTaskException {
        // read xml
        Element e = XmlSupport.getStringDocument( xml ).getDocumentElement();
        // Whitespace nodes are removed before attributes and children are read.
        XmlSupport.purgeWhites( e );
        m_function = e.getAttribute( "function" );
		m_pmmlModel = e.getAttribute( "pmml" );
 		m_vendor = e.getAttribute( "vendor" );
		m_version = e.getAttribute( "version" );
        // Only the exact lowercase text "true" enables vector mode.
        m_isVector = e.getAttribute( "vector" ).equals( "true" );

        // set information
        m_info = XmlSupport.getElementText( e, "information" );

        // set tasks
        NodeList tasks = e.getElementsByTagName("task");
        int count = tasks.getLength();

        // Tasks are kept in document order, and getTask returns the first one with a matching
        // mode.
        m_tasks = new ISignatureTask[count];
        for ( int i = 0; i < count; ++i )
		{
            Element taskElt = (Element)tasks.item( i );
            SignatureTask task = new SignatureTask( e,taskElt );
            m_tasks[i] = task;
        }
		
		// fix version if version is missing
		if (m_version.equals(""))
			m_version = "0";
			
		// compare version to 2.0
		// Versions are compared part by part as numbers, so "10.0" sorts above "2.0". An empty
		// version was set to "0" above, so it is treated as older.
		if (compareVersions(m_version, "2.0") < 0)
		{
			// map function names of signatures older than 2.0 to the current ones
			if (m_function.equals("AssociationRules"))
				m_function = "associationRules";
			else if (m_function.equals("Clustering"))
				m_function = "clustering";
			else if (m_function.equals("DecisionTree"))
				m_function = "classification";
			else if (m_function.equals("NaiveBayes"))
				m_function = "classification";
			else if (m_function.equals("NeuralNet"))
				m_function = "regression";
			else if (m_function.equals("Regression"))
				m_function = "regression";
			else
				m_function = "clustering";
		}
	}
    
    private static int compareVersions( String a, String b ) {
        String[] pa = a.split( "\\." );
        String[] pb = b.split( "\\." );
        try {
            for ( int i = 0; i < Math.max( pa.length, pb.length ); ++i ) {
                int na = i < pa.length ? Integer.parseInt( pa[i].trim() ) : 0;
                int nb = i < pb.length ? Integer.parseInt( pb[i].trim() ) : 0;
                if ( na != nb )
                    return na < nb ? -1 : 1;
            }
            return 0;
        } catch ( NumberFormatException ex ) {
            return Collator.getInstance().compare( a, b );
        }
    }

    /**
     * @return      The function name.
     *
     */
    public String getFunction() {
        return m_function;
    }
    
	/**
	 * @return		The vendor information
	 * 
	 */
	public String getVendor() {
		return m_vendor;
	}

	/**
	 * @return		The version information
	 * 
	 */
	public String getVersion() {
		return m_version;
	}
	
    /**
     * @return      True if vector mode is supported, false otherwise.
     *
     */
    public boolean isVectorModeSupported() {
        return m_isVector;
    }

    /**
     * @return      The documentation string.
     *
     */
    public String getInformation() {
        return m_info;
    }

    /**
     * Returns the task referred to by a given mode.
     *
     * @param       mode    A tasks mode.
     * @return      The task object referred to by mode or null.
     * @see         ISignatureTask
     */
    public ISignatureTask getTask( int mode ) {
        if ( m_tasks == null )
            return null;
        int count = m_tasks.length;
        for ( int i = 0; i < count; ++i ) {
            ISignatureTask task = m_tasks[i];
            // A null slot ends the search early rather than being skipped.
            if ( task == null )
                return null;
            if ( task.getMode() == mode )
                return task;
        }
        return null;
    }

    /**
     * @return      The array of tasks associated with the signature.
     */
    public ISignatureTask[] getTasks() {
        return m_tasks;
    }
	
	/**
	 * @return		The value of the signature's pmml attribute
	 */
	  public String getPmmlModel() {
		return m_pmmlModel;
	}
	

}
