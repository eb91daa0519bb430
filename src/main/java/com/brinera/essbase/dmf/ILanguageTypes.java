package com.brinera.essbase.dmf;

/**
 * Interface definining the task language settings.
 */
public interface ILanguageTypes {

  // Names stored on the Dispatcher server
  public final static String MDX = "mdx";
  /**
   * LANGUAGE_VALUES, LANGUAGE_DIALOG_VALUES and LANGUAGE_DESCRIPTIONS run in parallel and are
   * indexed by the SETTING_LANGUAGE_ codes, so MDX is index 0 in all three.
   */
  public final static String[] LANGUAGE_VALUES = {MDX};

  // Verbalizations for the user
  public final static String[] LANGUAGE_DIALOG_VALUES =
       {Resources.getStringValue("KEY_DIALOG_MDX")};
  public final static String[] LANGUAGE_DESCRIPTIONS =
       {Resources.getStringValue("KEY_DESC_MDX")};

  // Setting constants
  public final static int SETTING_LANGUAGE_MDX = 0;

  // Meta information HTML tag
  public final static String LANGUAGE_SETTING = "language";
}
