package com.brinera.essbase.dmf;

/**
 *
 * This exception indicates that an unsupported value was passed as an argument to an algorithm.
 *
 */

public class UnsupportedValueException extends MiningException
{
/**
 * Construct the exception to throw given the bogus parameter and value.
 *
 * @param errorNumber The error code that describes the nature of the datasource error.
 * @param parameter The parameter that is spurious.
 * @param value The value which is not supported.
 */

   public UnsupportedValueException(int errorNumber, String parameter, String value)
   {
      // Parameter and value are passed in that order as message arguments.
      super(errorNumber, "Unsupported value " + value + " for parameter " + parameter,
                         new String[] {parameter, value});
   }

   public void setTaskName(String taskName)
   {
      // Records the task as the operation on the inherited message set, after construction.
      m_messages.setOperation(taskName);
   }
}
