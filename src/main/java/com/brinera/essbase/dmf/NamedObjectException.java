package com.brinera.essbase.dmf;

/**
* This class implements a runtime exception carrying a status code and the name of the object involved.
*/
public class NamedObjectException extends RuntimeException {

    /**
     * The accessors are package-private, so only code in this package can read the status and
     * name.
     */
    int m_status;
    String m_name;

	/**
	* Constructor providing a status/code associated with the exception
	*
	* @param status		the status code of the exception
	* @param message	the exception message
	* @param id			the name of the object involved
	*/
    public NamedObjectException( int status, String message, String id ) {
    	super( message );
    	m_status = status;
    	m_name = id;
    }

    /** 
     * Returns the status code of the exception
	 * 
	 * @return 			the id representing the status code of the exception
     */
    int getStatus() { return m_status; }

	/**
	 * Returns the name of the object being used when the exception was thrown
	 *
	 * @return		the name of the object
	 */
	String getName() { return m_name; }

}
