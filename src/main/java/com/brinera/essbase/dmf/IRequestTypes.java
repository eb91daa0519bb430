package com.brinera.essbase.dmf;

/**
 * This is the Dispatcher interface that holds all globally defined
 * request types.
 */
public interface IRequestTypes {

  // Private message communication with algorithm thread & miner
  public final static int REQUEST_CLEANUP              =-1;
  // Special implementation for miner (port & status)
  public final static int REQUEST_GET_STATUS           =0;
  /**
   * The codes 1 to 4 follow on from REQUEST_GET_STATUS without gaps.
   */
  public final static int REQUEST_STOP_SESSION         =1;
  public final static int REQUEST_MINER_FINISHED_MINING=2;
  public final static int REQUEST_MINER_FINISHED_DEPLOYMENT=3;
  public final static int REQUEST_MINER_UPDATE_STATUS  =4;
}
