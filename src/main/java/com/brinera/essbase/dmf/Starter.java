package com.brinera.essbase.dmf;

import java.util.Properties;

/**
 * This class is the entry point for the Dispatcher and the Miners.
 */

public class Starter {

	/**
	 * This literal application name marks a Dispatcher request; any other name starts a Miner.
	 */
	protected static final String DISPATCHER = "$DM_APP$.$DM_DB$";

	/**
	 * Method used by native interface to start the Dispatcher or the Miners. If Miner, starts using arguments specified.
	 *
	 * @param	appAndDb  array of Strings, the first of which names the application and database to which the mining request comes from
	 * @param	verbose_mode	boolean specifying whether the mode of operation is verbose
	 * @param   create_result_flag specifies whether to create indexed set of result or not
	 * @param	Acl				array of bytes representing the Access Control List in the native environment
     * @return  A status code
	 */
	public static int start( String appAndDb[], boolean verbose_mode, boolean create_result_flag, byte[] Acl ) {

		// In verbose mode, all system properties are written to standard output before startup,
		// and failures are only printed.
		if ( verbose_mode ) {
			// print out properties
			Properties p = System.getProperties();
			try{
				p.store( System.out, "Java properties" );
			} catch ( Exception e ) { e.printStackTrace(); }

			System.out.println( "Create flag " + ( ( create_result_flag ) ? "set" : "not set") );
		}

		// A null or empty array, or a null first entry, causes a runtime exception here.
		String app = appAndDb[0];

		// The comparison ignores case, so the Dispatcher marker matches in any letter case.
		if ( app.equalsIgnoreCase( DISPATCHER ) ) {
			return startDispatcher( verbose_mode, create_result_flag, Acl );
		}
		else {
			// The whole array is passed to the Miner, including the application name at index 0;
			// create_result_flag and Acl are not used on this path.
			return startMiner( verbose_mode, appAndDb );  // launch Miner
		}
	}

	/**
	 * Initializes the connection to the native software. Constructs the Dispatcher.
	 *
	 * @param	verbose_mode		boolean specifying whether the mode of operation is verbose
	 * @param   create_result_flag specifies whether to create indexed set of result or not
	 * @param	Acl				array of bytes representing the Access Control List of the native environment
	 * @return  the status code representing the status of the tasks
	 */
	protected static int startDispatcher( boolean verbose_mode, boolean create_result_flag, byte[] Acl ) {
		// initialize connection to native, construct Dispatcher
		Connection connection = Connection.getInstance();

		// The status from Dispatcher.instantiate is returned to the native caller unchanged.
		return Dispatcher.instantiate( connection, verbose_mode, create_result_flag, Acl );
	}

	/**
	 * Initializes the connection to the native software and constructs the Miner that must be used
	 *
	 * @param	verbose_mode	boolean specifying whether the mode of operation is verbose
	 * @param	args		array of strings containing the information passed to the Miner
	 * @return  the status code representing the status of the tasks
	 */
	protected static int startMiner( boolean verbose_mode, String args[] ) {
		// initialize connection to native, construct Miner
		Connection connection = Connection.getInstance(); 
		return Miner.instantiate( connection, verbose_mode, args );
	}

}
