package com.brinera.essbase.dmf;

/**
 *
 * This exception indicates that an unsupported task was passed to an algorithm.
 *
 */

public class UnsupportedTaskException extends MiningException
{
/**
 * Construct the exception to throw given the task name that isn't supported.
 *
 * @param taskName The task that is spurious.
 */

   public UnsupportedTaskException(String taskName)
   {
      // The task name is both embedded in the message and passed separately as the message
      // argument.
      super(IGlobalConstants.TASK_NOT_SUPPORTED, "Unsupported task: " + taskName + " for this algorithm", taskName);
   }

/**
 *
 * String that stores the algorithm's name.
 *
 */

   String m_algorithmName;
}
