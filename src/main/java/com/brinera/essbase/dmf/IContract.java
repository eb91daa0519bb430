package com.brinera.essbase.dmf;

import com.brinera.essbase.util.IXmlObject;

/**
 * IContract is the interface to be implemented by classes used by the
 * algorithm manager to report the status of an algorithm.
 */
public interface IContract extends IXmlObject {

  // Accessor methods for instance parameters
  public int getId();
  /**
   * These read-only accessors describe the contract; only messages and status can be set through
   * this interface.
   */
  public String getOwner();
  public String getAlgorithmName();
  public String getContractorName();
  public String getModelName();
  public int getTaskMode();
  public int getTimeActive();
  public String getInfo();

  // Set and get the messages from the algorithm
  public String[] getMessages();
  public void setMessages(String[] messages);

  // Get the status of the contracted algorithm
  public int getStatus();
  // Set the status of the contracted algorithm
  public void setStatus(int status);

  // Stops the algorithm execution.
  public void stop();

  // Returns the miner string for miner-dispatcher communication.
  public String getMiner();

  // Returns the string for the output attributes
  public String getOutput();
}
