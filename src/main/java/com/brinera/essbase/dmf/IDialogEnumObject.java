package com.brinera.essbase.dmf;

/**
 * Interface of an enumerator object for task dialogs.
 */
public interface IDialogEnumObject extends IDialogObject {

  // Verbalizations used in a dialog scenario
  public String[] getDialogValues();

  // Descriptions used in a dialog scenario
  public String[] getDialogInfos();
}
