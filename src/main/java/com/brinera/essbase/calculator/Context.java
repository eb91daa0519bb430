package com.brinera.essbase.calculator;

/**
 * A context for communicating with the Essbase API. The object
 * can not be used outside the Thread within which it was created,
 * nor after it has been invalidated.
 * <br><br>
 * The object can be used to run calculation scripts and to send
 * messages back to the client.
 */
public final class Context
{
    /**
     * Holds onto invalidation flag, if null, context no longer valid
     */
    private byte[]   context     = null;

    /**
     * Holds onto thread in which this context was created
     */
    private Thread   creationThread      = null;

    // Package private constructor to create a context
    Context( byte[] ctx )
    {
        // Records the creating thread, so that checkIfValid can reject calls from any other
        // thread.
        creationThread = Thread.currentThread();
        context = ctx;
    }
    // Package to invalidate context
    void destroy()
    {
        // After this call every public method throws InvalidContextException.
        context = null;
    }

    // Check context validation
    private void checkIfValid() throws InvalidContextException
    {
        if ( context == null )
        {
            throw new InvalidContextException( "This context has been invalidated" );
        }

        // Reference comparison: a context is bound to exactly one Thread object.
        if ( creationThread != Thread.currentThread() )
        {
            throw new InvalidContextException( "This context can not be used from current thread" );
        }
    }

    /**
     * Run the given calc script.
     * <br><br>
     * A non-zero Essbase error code returned by the server is thrown
     * as an EssbaseErrorException.
     */
     public void runCalcScript(String calcScript)
         throws InvalidContextException, EssbaseErrorException
    {
        checkIfValid();

        int err = _runCalcScript(context, calcScript);
        if (err != 0)
        {
            throw new EssbaseErrorException(err);
        }
    }


    /**
     * Send a message to the Essbase client.
     */
    public void sendMessage(String message)
        throws InvalidContextException
    {
        checkIfValid();
        // No error code comes back here, unlike runCalcScript.
        _info(context, message);
    }

    // Native entry points
    private static native int _runCalcScript(byte[] context, String calcScript);
    private static native void _info(byte[] context, String message);
}
