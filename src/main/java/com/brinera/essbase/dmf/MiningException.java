/*
 * Carries a numeric status together with a MiningMessages record built from the message text and
 * up to four arguments; the miner copies that record into a caller's string array through
 * extractInformation. The setters change the record in place, and setStatus keeps the stored
 * status and the record's status equal. getMessage is overridden to answer from the record rather
 * than from the text given to the superclass.
 */
package com.brinera.essbase.dmf;

/**
 * Used to indicate that an error occured in the course
 * of carrying out the specified mining operation.
 *
 */
public class MiningException extends Exception
{
    /**
     * Every constructor sets this, so the delegating methods below always have a record.
     */
    MiningMessages m_messages;
    int m_status;

    /**
     * Picks the MiningMessages constructor by argument count; a null array counts as empty and
     * arguments past the fourth are dropped. For example {"", "", "", "7"} takes the four-argument
     * form with "7" last.
     */
    public MiningException(int status, String message, String[] args)
    {
        super(message);
        m_status = status;
        int length = args == null ? 0 : args.length;
        switch (length)
        {
            case 0:
                m_messages = new MiningMessages(status, message);
                break;
            case 1:
                m_messages = new MiningMessages(status, message,
                                                args[0]);
                break;
            case 2:
                m_messages = new MiningMessages(status, message,
                                                args[0], args[1]);
                break;
            case 3:
                m_messages = new MiningMessages(status, message,
                                                args[0], args[1], args[2]);
                break;
            default:
                m_messages = new MiningMessages(status, message,
                                                args[0], args[1], args[2], args[3]);
                break;
        }
    }

    /**
     * Status defaults to GENERIC_ERROR.
     */
    public MiningException(String message)
    {
        super(message);
        m_status = IGlobalConstants.GENERIC_ERROR;
        m_messages = new MiningMessages(m_status, message);
    }

    public MiningException(int status, String message)
    {
        this(status, message, new String[0]);
    }

    public MiningException()
    {
        super();
        m_status = IGlobalConstants.GENERIC_ERROR;
        m_messages = new MiningMessages(true);
    }

    /**
     * Wraps another exception: a user break maps to SESSION_USER_BREAK, a NamedObjectException
     * keeps its status and passes its name as the only argument, and anything else becomes
     * GENERIC_ERROR with no arguments.
     */
    public MiningException(Exception e)
    {
        this(e instanceof UserBreakException ? IGlobalConstants.SESSION_USER_BREAK :
             e instanceof NamedObjectException ?
             ((NamedObjectException) e).getStatus() :
             IGlobalConstants.GENERIC_ERROR,
             e.getMessage(),
             e instanceof NamedObjectException ?
             new String[]
             {((NamedObjectException) e).getName()} :
             new String[0]);
    }

    /**
     * Rebuilds the record from a message array and takes the status from it; the superclass
     * message stays unset, but getMessage still answers from the record.
     */
    protected MiningException(String[] messages)
    {
        m_messages = new MiningMessages(messages);
        m_status = m_messages.getStatus();
    }

    protected MiningException(String[] messages, boolean moveDown)
    {
        m_messages = new MiningMessages(messages, moveDown);
        m_status = m_messages.getStatus();
    }

    public MiningException(int status, String message, String param)
    {
        this(status, message, new String[] {param});
    }

    // operation, name, value
    public MiningException(int status, String message, String operation,
                           String name, String value)
    {
        super(message);
        m_status = status;
        m_messages = new MiningMessages(status, message);
        m_messages.setOperation(operation);
        m_messages.setName(name);
        m_messages.setValue(value);
    }

    public int getStatus()
    {
        return m_status;
    }

    /**
     * Updates both copies so getStatus and the extracted messages agree.
     */
    public void setStatus(int status)
    {
        m_status = status;
        m_messages.setStatus(status);
    }

    public void setMessage(String message)
    {
        m_messages.setMessage(message);
    }

    public void setSessionId(int id)
    {
        m_messages.setSessionId(id);
    }

    public void setTaskName(String name)
    {
        m_messages.setTaskName(name);
    }

    public void setOperation(String operation)
    {
        m_messages.setOperation(operation);
    }

    public void setName(String name)
    {
        m_messages.setName(name);
    }

    public void setValue(String value)
    {
        m_messages.setValue(value);
    }

    public void setModelName(String name)
    {
        m_messages.setModelName(name);
    }

    public void extractInformation(String[] messages)
    {
        m_messages.getMessages(messages);
    }

    public void extractInformation(String[] messages, boolean moveDown)
    {
        m_messages.getMessages(messages, moveDown);
    }

    public String[] getMessages()
    {
        return m_messages.getMessages();
    }

    public String[] getMessages(boolean moveDown)
    {
        return m_messages.getMessages(moveDown);
    }

    public String getMessage()
    {
        return m_messages.getMessage();
    }

    public String getName()
    {
        return m_messages.getName();
    }

    public void print()
    {
        m_messages.printMessage();
    }
}
