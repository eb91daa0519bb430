/*
 * Extends the miner callbacks with session calls: create and close a session, set up domains, open
 * accessors, read and write scalar, string and array values, move through domains with first, next
 * and setDomainPosition, and query or modify axes. Every call ends with a byte array argument, and
 * most take a status, but return types vary: values come back as double, String, double[] or
 * String[] rather than through the int result.
 */
package com.brinera.essbase.dmf;

/**
 * IConnection1 is the interface for all callbacks into the Dispatcher's
 * connection server.
 */
public interface IConnection1 extends IConnection {

 /***************************************************************
  * Client-to-Dispatcher interface.
  ***************************************************************/
  public int createSession (int hash, int mode, int slen, int tlen, int dlen, int len, byte[] msg);
  public int closeSession (int status, int len, byte[] msg);
  public int setupDomains (int status, int[] len, byte[] msg);
  public int openAccessor (int status, int acc, int mode, int vlen, String name, String function, int[] slen, String[] sources, int[] tlen, boolean[] eff, int[] nodes, String[] exprs, int[] offsets, int[] dims, byte[] msg);
  /**
   * The scalar value calls take status as an int array, so an implementation can write a status
   * back into it, while the domain and axis calls take status as a plain int.
   */
  public int getValueType (int handle, int type, int[] status, byte[] msg);
  public double getValue (int handle, int type, int[] status, byte[] msg);
  public int setValue (int handle, int type, double numValue, int[] status, byte[] msg);
  public String getStringValue (int handle, int type, int[] status, byte[] msg);
  public int setStringValue (int handle, int type, String strValue, int[] status, byte[] msg);
  public int first (int status, int offset, byte[] msg);
  public int next (int status, int offset, byte[] msg);
  public int getDomainSize (int status, int slen, byte[] msg);
  public int setDomainPosition (int status, int position, int offset, byte[] msg);
  /**
   * Status is a plain int here, but lens is an array the callee can write into, alongside the
   * returned values.
   */
  public double[] getArrayValue (int handle, int type, int status, int[] lens, byte[] msg);
  public int setArrayValue (int handle, int type, int size, double[] buf, int[] status, byte[] msg);
  public int getAxisSize (int status, int posOnly, int axis, byte[] msg);
  public String[] getAxisDimensions (int status, int posOnly, int offset, byte[] msg);
  public String[] getAxisTuple (int status, int posOnly, int offset, int tuple, byte[] msg);
  public int getAxisTupleIndex (int status, int posOnly, int offset, String[] tuples, byte[] msg);
  public int modifyAxis (int status, int deflag, int offset, int size, int domainId, String[] tuples, byte[] msg);
  public int modifyAxisV2 (int status, int deflag, int domainId, String name, String response, byte[] msg);
  /**
   * Unlike the other calls, the message arrives as a String array and the byte array is named aux.
   */
  public int displayNLSMSG (String[] msg, byte[] aux);
}
