package com.brinera.essbase.dmf;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This exception indicates that the end user wishes to interrupt the current task.
 *
 */

public class UserBreakException extends RuntimeException
{
/**
 * Constructor builds the exception indicating that this class was interrupted.
 *
 */

  public UserBreakException()
  {
     // The message is looked up in the "dmf" bundle for the default locale; a missing bundle or
     // key throws instead of building this exception.
     super(ResourceBundle.getBundle("dmf", Locale.getDefault()).getString("EXECUTION_INTERRUPTED"));
  }
}
