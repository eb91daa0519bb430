package com.brinera.essbase.dmf;

/**
 * Interface definining the task missing value settings.
 */
public interface IMissingTypes {

  // Names stored on the Dispatcher server
  public final static String NaN = "NaN";
  public final static String SKIP = "skip";
  public final static String ZERO = "zero";
  /**
   * MISSING_VALUES and the two arrays below are indexed by the SETTING_MISSING_ codes, so an entry
   * added to one must be added at the same index in all three.
   */
  public final static String[] MISSING_VALUES = {NaN,SKIP,ZERO};

  // Verbalizations for the user
  public final static String[] MISSING_DIALOG_VALUES =
       {Resources.getStringValue("KEY_DIALOG_NAN"),
        Resources.getStringValue("KEY_DIALOG_SKIP"),
        Resources.getStringValue("KEY_DIALOG_ZERO")};
  public final static String[] MISSING_DESCRIPTIONS =
       {Resources.getStringValue("KEY_DESC_NAN"),
        Resources.getStringValue("KEY_DESC_SKIP"),
        Resources.getStringValue("KEY_DESC_ZERO")};

  // Setting constants
  public final static int SETTING_MISSING_NAN = 0;
  public final static int SETTING_MISSING_SKIP = 1;
  public final static int SETTING_MISSING_ZERO = 2;

  // Meta information HTML tag
  public final static String MISSING_SETTING = "missingTreatment";
}
