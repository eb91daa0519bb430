/*
 * Exception for a task that fails verification. It carries an error code and message and,
 * depending on the constructor, the parameter or object name, operation, value and model name.
 */
package com.brinera.essbase.dmf;

public class InvalidTaskException extends MiningException
{
   /**
    * Uses one fixed message whatever the code.
    */
   public InvalidTaskException(int p_error)
   {
      super(p_error, "Invalid mining task specification");
   }
   
   /**
    * Builds the message from code and parameter: code 12 with parameter depth gives Error 12
    * verifying mining task: invalid or missing parameter "depth". The parameter is also passed on
    * to the superclass.
    */
   public InvalidTaskException(int p_error, String p_param)
   {
      super(p_error, "Error " + p_error + " verifying mining task: invalid or missing parameter \"" + p_param + '"',
         p_param);
   }

   /**
    * Same message as the constructor above, additionally recording the model name.
    */
   public InvalidTaskException(int p_error, String p_param, String p_model, boolean p_unknown)
   {
      super(p_error, "Error " + p_error + " verifying mining task: invalid or missing parameter \"" + p_param + '"',
         p_param);
      setModelName(p_model);
   }

   /**
    * Uses the caller's message verbatim and records the name through setName.
    */
   public InvalidTaskException(int p_error, String p_msg, String p_name)
   {
      super(p_error, p_msg);
      setName(p_name);
   }

   public InvalidTaskException(int p_error, String p_msg, String p_name, String p_model)
   {
      super(p_error, p_msg);
      setName(p_name);
      setModelName(p_model);
   }

   /**
    * Also records the operation and offending value alongside the name.
    */
   public InvalidTaskException(int p_error, String p_msg, String p_oper, String p_name, String p_value)
   {
      super(p_error, p_msg);
      setOperation(p_oper);
      setName(p_name);
      setValue(p_value);
   }

   public InvalidTaskException(int p_error, String p_msg, String p_oper, String p_name, String p_value,
      String p_model)
   {
      super(p_error, p_msg);
      setOperation(p_oper);
      setName(p_name);
      setValue(p_value);
      setModelName(p_model);
   }
}
