package com.brinera.essbase.dmf;

/**
 * Connection encapsulates a JNI link to Essbase DMF.
 */
public class Connection implements IConnection1, IPrivateConstants
{
  // Singleton class for essbase related calls
  private static Connection m_connection = null;

  /**
   * The constructor registers itself as the shared instance, so the first getInstance call fixes
   * the object every later call returns.
   */
  private Connection ()
  {
    m_connection = this;
  }

  /**
   * Returns the singleton connection or a newly constructed connection
   */
  public static Connection getInstance ()
  {
    // The null check and the construction are not synchronized; two threads calling this together
    // can each build an instance, and only the last one stays registered.
    if (m_connection != null)
      return m_connection;

    return new Connection ();
  }

  /**
   * Obtains the current miner status and any messages intended for the
   * client.
   */
  public native int getMinerStatus (String Status, int timeInterval,
                                    byte [] b1, String [] m1);

  /**
   * Sends a STOP request to a miner.
   */
  public native int stopMiner (String timeInterval, int sessionId,
                               byte [] error);

  /**
   * Reports miner finished status.
   * @param sessionId session Id of task being finished
   * @param message Informational message
   * @param state task state
   * @param errorString error information
   */
  public native int minerFinished (int sessionId, String message, int state,
                                   byte [] errorString);

  /**
   * Sends a message.
   * @param miner Name of where the message is reported
   * @param sessionId session Id of the task
   * @param messageType message severity
   */
  public native int sendMessage (String miner, int sessionId,
         int messageType, int size, byte [] runFlags, String [] text);

  /**
   * Creates a mining session.
   * @param algorithm algorithm Id from Essbase
   * @param sessionId sessionId from Essbase
   * @param mode training, service, discovery, etc
   * @param errorString error information
   */
  public native int createSession (int algorithm, int sessionId, int mode,
         int bugMode, int taskId, int runFlags, byte [] errorString);

  /**
   * Close an existing Essbase session.
   * @param sessionId session Id of a mining session
   * @param operation task operation such as run, stop, etc
   * @param errorString error information
   */
  public native int closeSession (int sessionId, int operation,
                                  byte [] errorString);

  /**
   * Passes the domain information to the task.
   * @param sessionId Essbase session Id of a training session
   * @param errorString error information
   */
  public native int setupDomains (int sessionId, int [] status,
                                  byte [] errorString);

  /**
   * Open an accessor.
   * @param sessionId Essbase session Id of an active session
   * @param accessorId Essbase accessor Id
   * @param accessType read or write
   * @param role accessor role
   * @param path path name to accessor
   * @param name name of accessor
   * @param axisIds Essbase axisIds
   * @param axisDims Essbase axisDims
   * @param axisSizes Essbase axisSizes
   * @param axisPos Essbase axis positions
   * @param axisTypes Essbase axisTypes
   * @param errorString error information
   * @see com.brinera.essbase.dmf.IAxis
   */
  public native int openAccessor (int sessionId,
                                  int accessorId, int accessType, int role, String path,
                                  String name, int [] axisIds, String [] axisDims,
                                  int [] axisSizes, boolean [] axisPos,
                                  int [] axisTypes,
                                  String [] others, int [] otherTypes, int [] otherSize,
                                  byte [] errorString);

  /**
   * Returns the value type at the offset ordinals.
   * @param sessionId Essbase session Id of a cube task
   * @param accessorId Essbase accessor Id
   * @param errorString error information
   */
  public native int getValueType (int sessionId, int accessorId,
                 int [] offsets, byte [] errorString);

  /**
   * Returns the current value at the offset ordinals
   * @param sessionId Essbase session Id
   * @param accessorId object accessor id
   * @param offsets offset ordinals
   * @param errorString error information
   * @return value
   */
  public native double getValue (int sessionId, int accessorId,
                                 int [] offsets, byte [] errorString);

  /**
   * Sets the value at the offset ordinals
   * @param sessionId Essbase session Id
   * @param accessorId Essbase accessor Id
   * @param errorString error information
   */
  public native int setValue (int sessionId, int accessorId, double value,
                              int [] offsets, byte [] errorString);

  /**
   * Returns the value of a string variable at the offset ordinals
   * @param sessionId Essbase session Id
   * @param accessorId object accessor id
   * @param offsets offset ordinals
   * @param errorString error information
   * @return value
   */
  public native String getStringValue (int sessionId, int accessorId,
                     int [] offsets, byte [] errorString);

  /**
   * Sets a string value at the offset ordinals
   * @param sessionId Essbase session Id
   * @param accessorId Essbase accessor Id
   * @param errorString error information
   */
  public native int setStringValue (int sessionId, int accessorId,
                                    String value, int [] offsets, byte [] errorString);

  /**
   * @see com.brinera.essbase.datamining.DataCursor#first
   * @param sessionId Essbase session Id
   * @param cursorId Essbase cursor id
   */
  public native int first (int sessionId, int cursorId, byte [] error);

  /**
   * @see com.brinera.essbase.datamining.DataCursor#next
   * @param sessionId Essbase session Id
   * @param cursorId Essbase cursor Id
   */
  public native int next (int sessionId, int cursorId, byte [] error);

  /**
   * Returns the number of domain elements
   * @param sessionId Essbase session Id
   * @param accessorId Essbase accessor Id
   */
  public native int getDomainSize (int sessionId, int accessorId,
                                   byte [] error);

  /**
   * Sets the current domain element
   * @param sessionId Essbase session Id
   * @param accessorId Essbase accessor Id
   * @param offset position of domain element
   */
  public native int setDomainPosition (int sessionId, int accessorId,
                                       int offset, byte [] error);

  /**
   * Gets an array of numerical values
   * @param sessionId Essbase session ID
   * @param accessorId Essbase accessor ID
   * @param size size of the numeric array
   * @param errorString error, if any
   * @return array of numeric values
   */
  public native double [] getArrayValue (int sessionId, int accessorId,
                       int size, int [] missing, byte [] errorString);

  /**
   * Sets an array of values
   * @param sessionId Essbase session ID
   * @param accessorId Essbase accessor Id
   * @param size size of the numeric array
   * @param value array of numeric values
   * @param errorString error, if any
   */
  public native int setArrayValue (int sessionId, int accessorId, int size,
                       double [] value, int [] index, byte [] errorString);

  /**
   * Returns the size of the axis
   * @param sessionId Essbase session ID
   * @param accessorId Essbase accessor Id
   * @param axisId one of the axes available to an accessor
   */
  public native int getAxisSize (int sessionId, int accessorId, int axisId,
                                 byte [] error);

  /**
   * Returnes a string array of the axis dimension names
   * @param sessionId Essbase session ID
   * @param accessorId Essbase accessor Id
   * @param axisId one of the axes available to an accessor
   */

  public native String [] getAxisDimensions (int sessionId, int accessorId,
                                             int axisId, byte [] error);

  /**
   * Returnes a string array of the axis tuple elements at an axis index
   * @param sessionId Essbase session ID
   * @param accessorId Essbase accessor Id
   * @param axisId one of the axes available to an accessor
   * @param axisIndex tuple position
   * @see com.brinera.essbase.dmf.IAxis#getSize
   */

  public native String [] getAxisTuple (int sessionId, int accessorId,
                                        int axisId, int axisIndex, byte [] error);

  /**
   * Returnes the axis index at given tuple, or a negative
   * number if the tuple is not found
   * @param sessionId Essbase session ID
   * @param accessorId Essbase accessor Id
   * @param axisId one of the axes available to an accessor
   * @param tuple the tuple to look up
   */

  public native int getAxisTupleIndex (int sessionId, int accessorId,
       int axisId, String [] tuple, byte [] error);

  /**
   * Modifies an axis
   * @param sessionId Essbase session ID
   * @param accessorId Essbase accessor Id
   * @param axisId one of the axes available to an accessor
   * @param index position of the entry to be changed
   */
  public native int modifyAxis (int sessionId, int accessorId, int axisId,
      int mode, int index, String [] labels, byte [] error);

  /**
   * Modifies an axis with dimension names and values
   */
  public native int modifyAxisV2 (int sessionId, int accessorId, int axisId,
                        String dimNames , String dimValues, byte [] error);

  /**
  * Requests user access
  * @param error error information
  */
 public native int getUserAccess (String password,
     String user, byte [] error, String [] messages);

 /**
  * The exclamations array is passed straight to native code; this class gives no rule for its
  * length or content.
  */
 public native int displayNLSMSG (String [] exclamations, byte [] error);
}
