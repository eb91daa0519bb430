package com.brinera.essbase.dmf;

/**
 * Interface of an object for task dialogs.
 */
public interface IDialogObject {

  // Verbalization used in a dialog scenario
  public String getDialogValue();

  // Verbalization used in a dialog scenario
  public void setDialogValue(String value);

  // Description used in a dialog scenario
  public String getDialogInfo();
}
