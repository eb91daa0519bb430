package com.brinera.essbase.dmf;

import com.brinera.essbase.util.Util;
import com.brinera.essbase.util.XmlSupport;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
* This class implements the object containing the information associated with a mining task result
*/

public class MiningMessages {

/**
 * An array of strings holding information associated with the task. Index 0 describes the status of the task as in the STATUS_CODES table (status of 0 indicates success), index 1
 is the operation name, index 2 is the model name, index 3 is the task name, index 4 model id and index 5 describes the error (null if none)
 */
 
/* 
	 In some cases, we will only so part of this information in the message object 
*/

	String m_messages[]; // constructor, accessor

	/**
	 * Every array held by this class is expected to have exactly this many slots; the indices
	 * below must all stay under it.
	 */
	public static final int LENGTH 		= 6; // max Length of message string array received by Dispatcher,Miner
	
	public static final int STATUS 		= 0;
	public static final int OPERATION 	= 1;
	public static final int NAME 		= 2;
	public static final int VALUE 		= 3;
	public static final int ID 			= 4;
	public static final int MESSAGE 	= 5;

	/**
	 * Returns an array of empty strings to be used when filling an internally-managed array of messages
	 *
	 * @return an array of 6 empty strings
	 */
	protected static String[] getEmptyMessages() {
		// A new array on each call, so instances built from it never share storage with one
		// another.
		String m[] = { "", "", "", "", "", "" };
		return m;
	}

	/**
	 * Returns an array of strings to be used when initializing an instance of the class
	 *
	 * @return The following string array: [1203100][][][][][No error information is available]
	 */
    protected static String[] getDefaultMessages() {
		String m[] = new String[ LENGTH ];
		// Fills only indices 1 to 4; STATUS and MESSAGE are set just below, so no slot is left
		// null.
		for ( int i = 1; i < LENGTH - 1; i++ )
			m[i] = "";
        // This is the same value getStatus returns when the status slot cannot be parsed as an
        // integer.
        m[STATUS] = "" + IGlobalConstants.GENERIC_ERROR; // this would indicate a error in processing the message
		m[MESSAGE] = "No error information is available";
        return m;
    }

	/**
	 * Default constructor. Fills an internally managed array of strings with empty values.
	 */
	public MiningMessages() {
		// Every slot starts as an empty string, so getters return "" rather than null until a
		// field is set.
		m_messages = MiningMessages.getEmptyMessages();
	}

	/**
	 * Constructor which fills an internally managed array of strings with empty values or with a default array of messages
	 * @see 		getDefaultMessages
	 *
	 * @param 		useDefaults	whether the array should be filled with empty values or with default information
	 */
	public MiningMessages( boolean useDefaults ) {
		if ( useDefaults )
			m_messages = MiningMessages.getDefaultMessages();
		else
			m_messages = MiningMessages.getEmptyMessages();
	}

	/**
	 * Constructor which initializes an internally managed array of MiningMessages based on an array of strings received from the Dispatcher. Note that this array of strings
	 * must have a length of LENGTH (i.e., 6).
	 * @param 		message		an array of strings containing the message information
	 */
	public MiningMessages( String message[] ) {
		// A null array or one of the wrong length is replaced by empty strings, so index access
		// never goes out of bounds.
		if ( message == null )
			m_messages = MiningMessages.getEmptyMessages();
		else if ( message.length != LENGTH ) {
			// The passed values are dropped entirely here, not partly copied.
			m_messages = MiningMessages.getEmptyMessages();
		}
		else
			m_messages = message;
	}

	/**
	 * Constructor which initializes the internally managed array of MiningMessages with the values in parameter.
	 *
	 * @param		messages		array of strings containing the values to be entered
	 * @param		pack			whether the passed values are packed and must be inflated into the internal array
	 */
	public MiningMessages( String messages[], boolean pack ) {
		// The empty array is set up first so that Util.inflateMessages has a target to fill when
		// pack is true.
		this();

		// When pack is false and messages is null, the empty array from this() is kept. The length
		// of an unpacked array is not checked, unlike the single-argument constructor.
		if ( pack )
			Util.inflateMessages( messages, m_messages );
		else if ( messages != null )
			m_messages = messages;
	}

	/**
	 * Constructor which initializes the internal array of strings with the passed values
	 * @param		status		the status of the message
	 * @param		message		the error message ( or informative message )
	 */
	/* The internally managed array of strings is first initialized to empty values */
	public MiningMessages( int status, String message ) {
		// Unlike the longer constructors, a null message is stored as is, so getMessage may return
		// null.
		this();

		// The status is stored as its decimal text; for example, 1203100 becomes "1203100".
		m_messages[STATUS] = "" + status;
		m_messages[MESSAGE] = message;
	}
	
	/**
	 * Constructor which initializes the internal array of strings with the passed name and status and message values
	 * @param		status		the status of the message	
	 * @param		message		the error message ( or informative message )
	 * @param		name		an object name that pertains to the query object
	 */
	public MiningMessages( int status, String message, String name ) {
		this();

		m_messages[STATUS] = "" + status;
		// From here on, null arguments leave the empty string from this() in place.
		if ( name != null )
			m_messages[NAME] = name;
		if ( message != null )
			m_messages[MESSAGE] = message;	
	}
	
	/**
	 * Constructor which initializes the internal array of strings with the passed name, task name, status and message values
	 * @param		status		the status of the message
	 * @param		message		the error message ( or informative message )
	 * @param		name		an object name that pertains to the query object
	 * @param		taskName	the name of the tasks in which the error occurred.
	 */
	public MiningMessages( int status, String message, String name, String taskName ) {
		this();

		m_messages[STATUS] = "" + status;
		if ( name != null )
			m_messages[NAME] = name;
		if ( taskName != null )
			m_messages[VALUE] = taskName;
		if ( message != null )
			m_messages[MESSAGE] = message;
	}
	
	/**
	 * Constructor which initializes the internal array of strings with the passed operation name, name, task name, status and message values
	 * @param		status		the status of the message
	 * @param		message		the error message ( or informative message )
	 * @param		name		an object name that pertains to the query
	 * @param		taskName	the name of the tasks in which the error occurred
	 * @param		operation	the name of the operation
	 */
	public MiningMessages( int status, String message, String name, String taskName, String operation ) {
		this();

		m_messages[STATUS] = "" + status;
		if ( name != null )
			m_messages[NAME] = name;
		if ( taskName != null )
			m_messages[VALUE] = taskName;
		if ( operation != null )
			m_messages[OPERATION] = operation;
		if ( message != null )
			m_messages[MESSAGE] = message;
	}

	/**
	 * Constructor which initializes the internal array of strings with the passed model name, operation name, name task name, status and message values
	 *
	 * @param		status		the status of the message
	 * @param		message		the error message ( or informative message )
	 * @param		name		an object name that pertains to the query object
	 * @param		taskName	the name of the tasks in which the error occurred
	 * @param		operation	the name of the operation
     * @param		modelName	the name of the model under construction
	 */
	public MiningMessages( int status, String message, String name, String taskName, String operation, String modelName ) {
		this();
		
		m_messages[STATUS] = "" + status;
		if ( name != null )
			m_messages[NAME] = name;
		if ( taskName != null )
			m_messages[VALUE] = taskName;
		if ( operation != null )
			m_messages[OPERATION] = operation;
		if ( modelName != null )
			m_messages[ID] 		   = modelName;
		if ( message != null )
			m_messages[MESSAGE] = message;
	}
	
	/**
	 * Returns the internally managed array of message strings
	 * @see getMessages(String messages[], boolean pack)
	 *
	 * @return		An array of strings filled with the message information in the respective order: STATUS, OPERATION, NAME, VALUE, ID, MESSAGE
	 */
	public String[] getMessages() {
		// This returns the live internal array, so changes made by the caller alter this object.
		return m_messages;
	}
	/**
    * Returns the array of message strings and packs the information if pack is true.
    * @see Util.deflateMessages
	*
 	* @return 		An array of strings filled with the message information in the respective order: STATUS, OPERATION, NAME, VALUE, ID, MESSAGE
    */
	public String[] getMessages( boolean pack ) {	
		// The packed form comes from Util.deflateMessages, and its length may differ from LENGTH.
		if ( !pack )
			return m_messages;
		else
			return Util.deflateMessages( m_messages );
	}

	/**
	 * Returns an array of strings containing the pointed message information and with a length of 6.
	 *
	 * @param		messages	An array of 6 strings to be initialized with the respective internal message information.
	 */
	public void getMessages( String[] messages ) {
		if ( null == messages )
			return;

		int messagesLength = m_messages.length;

		// If the lengths differ, nothing is copied and the caller's array is left untouched.
		if ( messages.length != messagesLength ) { // len is a constant = LENGTH
			return;
		}
	
		for ( int i=0; i < messagesLength; i++ )
			messages[i] = m_messages[i];
	}

	/**
	 *  Returns an array of strings containing the pointed message information with the option of packing the values.
	 *
	 * @param			messages	An array of strings to be filled with the internal message information
	 * @param			pack	Determines whether the values of the messages parameter are packed or unpacked
	 */
	public void getMessages( String[] messages, boolean pack ) {
		if ( null == messages )
			return;		
		// The length check below compares against the packed or unpacked result, not against
		// LENGTH.
		String msg[] = getMessages( pack );
        int messagesLength = msg.length;

		if ( messages.length != messagesLength ) { // len is a constant = LENGTH
			return;
		}
	
		for ( int i=0; i < messagesLength; i++ )
			messages[i] = msg[i];		
	}

	/**
	 * Sets the parameter in position number id of the internally managed array of strings (id takes its value in an array with a length of 6)
	 */
	public void setParameter( int id, String s ) {
		String str = s;
		if ( str == null )
			str = "";

        // Only indices 1 to 4 are written; STATUS (0) and MESSAGE (5) are silently ignored here
        // and have their own setters.
        if (( id > 0 ) && ( id < 5 ) ) // you should not be able to set first or last element of the array directly => error occurred while processing 
                m_messages[id] = str;
	}

	/**
	 *	Sets the first parameter (namely, status) in the array of strings handled at a low level
	 *
	 * @param	status	The status of the error occured 
	 */
	public void setStatus( int status ) {
		m_messages[STATUS] = status + "";
	}
	
    /**
     *  Returns the first parameter (namely, status) of the array of strings handled at a low level
     *
	 * @return	the status associated with the object's internal array
	 */
	public int getStatus() {
        // A missing or non-numeric status falls back to 1203100 instead of throwing.
        try {
            return Integer.parseInt( m_messages[STATUS] );
        } catch ( Exception e ) {return IGlobalConstants.GENERIC_ERROR;}
    }
	
	/**
	 * Sets the message parameter in the object
	 *
	 * @param	msg	A <i>String</i> object containing the message
	 */
	public void setMessage( String msg ) {
		if ( msg != null )
			m_messages[ MESSAGE ] = msg;
	}

    /**
     * Sets the sessionId or an error identifier to the value pointed to by <CODE>sessionId</CODE>.
	 *
	 * @param	sessionId		the identifier for the object's current session
     */
    public void setSessionId( int sessionId ) {
        // Overwrites any model name stored in the same ID slot.
        m_messages[ ID ]  = sessionId + "";
    }

	/**
	 * Sets the object's task name to the value pointed to by <CODE>task Name</CODE>
	 *
	 * @param   taskName	A <i>String</i> containing the name associated with a task
	 */
    public void setTaskName( String taskName ) {
		if ( taskName != null )
			m_messages[ VALUE ]  = taskName;
    }

	/**
     * Sets the object's operation variable to the value pointed to by <CODE>operation</CODE>.
	 *
	 * @param   	operation	A <i>String</i> containing the name of the operation associated with the call
     */
    public void setOperation( String operation) {
		if ( operation != null )
			m_messages[ OPERATION ] = operation;
    }

	/**
	* Sets the object's name associated with a task or an operation; for example, <CODE>setName("put");</CODE> would be used 
	* in a <I>put</I> task.
	*
	* @param		name	A <i>String</i> containing the name to be assigned.
	*/
	public void setName( String name ) {
		if ( name != null )
			m_messages[ NAME ] = name;
	}

    /**
	 * Sets the error value (field VALUE) on the object
	 *
     * @param		value	A <i>String</i> containing the value of the object which created the error; primarily used for internal diagnostic purposes
	 */
    public void setValue( String value ) {
		// A null value is stored as the literal text "null", not as an empty string.
		if ( value == null )
			m_messages[ VALUE ] = "null";
		else
			m_messages[ VALUE ] = value;
    }

    /**
     * Set the Model  in the array to the object pointed to by <CODE>modelName</CODE>.
     * @param      modelName   A <i>String</i> containing the model identifier
     */
    public void setModelName( String modelName ) {
        // The ID slot holds either a model name or a session id, never both; the last setter
        // called wins.
        if ( modelName != null )
            m_messages[ ID ] = modelName;
			/* current implementation assumes that if there is a model name, there is no session Id (and vice versa) */
    }

	/**
	 * Returns the message contents of an expression
	 * @return			A <i>String</i> containing the message
	 */
	public String getMessage() {
		return m_messages[ MESSAGE ];
	}

	/**
     * Returns the name in the object.
     * @return     A <i>String</i> containing the name
	 * @see	setName
     */
	public String getName() {
		return m_messages[ NAME ];
	}

	/**
	 * Prints the message to the standard output
	 */	
	public void printMessage() {
		System.out.println( m_messages[ MESSAGE ] );
	}

	/**
	 * Returns the information contained in the internal array of strings packed as an XML string.
	 * @return			A string holding the packed message information.
	 */
	public String getMessagesAsXmlString() {
		return XmlSupport.packMessages( m_messages );
	}

	/**
	 * Returns an Xml Tag for use with the output file.
	 * @return		An <I>Element</I> object which contains the packed message information
	 */
	public Element getMessagesAsXmlElement( Document document ) {
		return XmlSupport.packMessages( document, m_messages );
	}

	/**
	 * Sets the parameter in position number id of the array passed as a reference (id takes its value in an array with a length of 6)
	 * This method is used by several methods to pass all information entered thus far back to the MiningMessages object
	 * @param			messages	an array of strings to be set or modified
	 * @param			id			the index of the element in the string which should be set
	 * @param			s			the value of the string element to be set
	 */	
	public static void setParameter( String messages[],  int id, String s ) {
		String str = s;
		if ( str == null )
			str = "";
		
        // Same 1 to 4 rule as the instance setParameter; the caller's array must have at least
        // five slots.
        if (( id > 0 ) && ( id < 5 ) ) // you should not be able to set first or last element of the array directly => error occurred while processing
                messages[id] = str;
	}

	/**
	 * Sets the first parameter (namely, status) in the array of strings passed as a reference
	 * @param			messages			an array of strings to be set or modified
	 * @param			status				the integer to be recorded in messages[STATUS]
	 */
	public static void setStatus( String messages[], int status ) {
		// Unlike the instance setters, these static setters do no null or length check on the
		// array itself.
		messages[STATUS] = status + "";
	}

	/**
	 * Sets the parameter message in the array of strings passed as a reference
	 * @param			messages			an array of strings to be set or modified
	 * @param			msg					the message to be recorded in messages[MESSAGE]
	 */	
	public static void setMessage( String messages[], String msg ) {
		if ( msg != null )
			messages[MESSAGE] = msg;
	}

	/**
	 * Sets the parameter id in the array of strings passed as a reference
	 * @param			messages			an array of strings to be set or modified
	 * @param			sessionId			the session Id information to be recorded in messages[ID]
	 */	
    public static void setSessionId( String messages[], int sessionId ) {
			messages[ID]  = sessionId + "";
    }

	/**
	 * Sets the parameter task in the array of strings passed as a reference
	 * @param			messages			an array of strings to be set or modified
	 * @param			taskName			the task information to be recorded in messages[VALUE]
	 */
	public static void setTaskName( String messages[], String taskName ) {
		if ( taskName != null )
			messages[VALUE]  = taskName;
	}

	/**
	 * Sets the parameter operation in the array of strings passed as a reference
	 * @param			messages			an array of strings to be set or modified
	 * @param			operation			the operation description to be recorded in messages[OPERATION]
	 */
	public static void setOperation( String messages[], String operation) {
		if ( operation != null )
			messages[OPERATION] = operation;
	}

	/**
	 * Sets the parameter name in the array of strings passed as a reference
	 * @param			messages			an array of strings to be set or modified
	 * @param			name				the name information to be recorded in messages[NAME]
 	 */
	public static void setName( String messages[], String name ) {
		if ( name != null )
			messages[NAME] = name;
	}
		
	/**
	 * Sets the parameter value in the array of strings passed as a reference
	 * @param			messages			an array of strings to be set or modified
	 * @param			value				the value information to be recorded in messages[VALUE]
	 */
	public static void setValue( String messages[], String value ) {
		if ( value == null )
			messages[VALUE] = "null";
		else
			messages[VALUE] = value;
	}

	/**
	 * Sets the parameter model in the array of strings passed as a reference
	 * @param			messages			an array of strings to be set or modified
	 * @param			modelName			the model name information to be recorded in messages[ID]
	 */
    public static void setModelName( String messages[], String modelName ) {
         if ( modelName != null )
            messages[ID] = modelName;
    }

}
