/*
 * Declares callbacks that query or stop a miner, report that it finished, send a message and check
 * a user's access; each returns an int and takes a byte array.
 */
package com.brinera.essbase.dmf;

public interface IConnection {
  public int getMinerStatus (String host, int port, byte[] msg, String[] key);
  public int stopMiner (String passkey, int status, byte[] msg);
  public int minerFinished (int type, String passkey, int status, byte[] msg);
  public int sendMessage (String host, int port, int hash, int len, byte[] msg, String[] key);
  public int getUserAccess (String user, String app, byte[] msg, String[] key);
}
