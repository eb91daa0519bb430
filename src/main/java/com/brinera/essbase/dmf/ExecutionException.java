package com.brinera.essbase.dmf;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 Defines the exception thrown during task execution phases of task
 processing.
 */

public class ExecutionException extends MiningException
{

    /**
     Construct a task execution exception.

     @param status static error code
     @param message error message
     @param args message arguments to insert into the message
     */
    public ExecutionException(int status, String message, String args[])
    {
        super(status, message, args);
    }

    /**
     Construct a task execution exception.

     @param status error code (an IMining execution phase status)
     @param message error message
     */
    public ExecutionException(int status, String message)
    {
        super(status, message);
    }
    
    /**

     Construct a task execution exception.

     @param status error code
     @param message error message
     @param sessionid the session id
     */
    
    public ExecutionException(int status, String message, int sessionid)
    {
        super(status, message);
        setSessionId(sessionid);
    }
    
    /**

     Construct an execution exception.

     @param status error code
     @param message error message
     @param arg message argument
     */
    public ExecutionException(int status, String message, String arg)
    {
        super(status, message, arg);
    }

    /**
     Construct an execution exception.

     @param status error code
     @param message error message
     @param name object name (domain, accessor, template name, etc)
     @param value object value
     */
    public ExecutionException(int status, String message, String name, String value)
    {
        super(status, message);
        setName(name);
        setValue(value);
    }
    
    /**
     
     Construct a message describing the task mode operation currently in progress.
     @param mode the task mode currently in progress
     @return the localized description, or an empty string if unavailable
     */
    protected static String getTaskMode(int mode)
    {
        String suffix = "";
        try {
            ResourceBundle messages = ResourceBundle.getBundle("dmf", Locale.getDefault());
            // Modes outside the ERROR_MODE_KEYS range fall back to the generic "KEY_PROCESSING"
            // text.
            if ((mode >= 0) && (mode < ITask.ERROR_MODE_KEYS.length)) {
                suffix = messages.getString(ITask.ERROR_MODE_KEYS[mode]);
            } else {
                suffix = messages.getString("KEY_PROCESSING");
            }
        } catch (Exception e) { }
        // An empty string if the bundle or key is missing, because the exception is swallowed.
        return suffix;
    }
    
    /**
     Set the task mode that the error occurred on.
     Use this method after creating an ExecutionException to control the
     "task mode" displayed in the status message for the exception.
     */
    void setTaskMode(int mode)
    {
        // Stores the localized mode text as the task name shown in the status message.
        setTaskName(getTaskMode(mode));
    }
    
}
