/*
 * Numbers the parameter types of algorithms and transforms, and names each one for storage and for
 * display.
 */
package com.brinera.essbase.dmf;

import com.brinera.essbase.util.Pmml;

/**
 * Interface definining the types of algorithm and transform parameters.
 */
public interface IParameterTypes extends Pmml {

  // Parameter types
  public final static int PARAM_TYPE_DOUBLE = 0;
  public final static int PARAM_TYPE_STRING = 1;
  public final static int PARAM_TYPE_INTEGER = 2;
  public final static int PARAM_TYPE_BOOLEAN = 3;
  public final static int PARAM_TYPE_ENUM = 4;
  public final static String[] PARAM_TYPE_NAMES =
     {"double","string","integer","boolean","enum"};
  /**
   * Both arrays are indexed by the PARAM_TYPE_* codes: PARAM_TYPE_STRING (1) is stored as "string"
   * but shown as "text".
   */
  public final static String[] PARAM_TYPE_DIALOG_NAMES =
     {"double","text","integer","boolean","enum"};
}
