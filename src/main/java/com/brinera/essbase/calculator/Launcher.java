/*
 * Runs the static main(Context, String[]) of a class named in a command-line string. execute
 * splits the string into a class name and arguments with parseCommandLine, loads the class, finds
 * that method reflectively, builds a Context from serialized bytes, invokes the method and then
 * destroys the context. Every failure reaches the caller as a plain Exception carrying only a
 * message. The class's own main has that same signature and runs each argument as a calc script.
 */
package com.brinera.essbase.calculator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Vector;

/**
 * Launches a main method in a loaded class.
 */
class Launcher
{
    static final String METHOD_NAME = "main";

    /**
     * Holds the parsed command line: the class name, and the arguments passed as main's second
     * parameter.
     */
    private static class ExecInfo
    {
        String className;
        String[] args;
    }

    static void execute(byte[] serializedContextData, String commandLine) throws Exception
    {
        ExecInfo cl = parseCommandLine(commandLine);
        if (cl == null)
        {
            throw new Exception("Invalid command line");
        }
        Class cls;
        try
        {
            cls = Class.forName(cl.className);
        }
        catch (ClassNotFoundException e)
        {
            throw new Exception("Can not find class " + cl.className);
        }
        Class[] argClass = new Class[2];
        Method m;
        try
        {
            // Lookup requires exactly (Context, String[]); cl.args is always a String[], so its
            // getClass() supplies the array type.
            argClass[0] = Context.class;
            argClass[1] = cl.args.getClass();
            m = cls.getMethod(METHOD_NAME, argClass);
        }
        catch (NoSuchMethodException e)
        {
            throw new Exception("No method " + METHOD_NAME + " in " + cl.className);
        }
        catch (Exception e)
        {
            throw new Exception(e.toString());
        }

        // getMethod also returns public instance methods, so this check is needed before invoke is
        // called with a null target.
        if (!Modifier.isStatic(m.getModifiers()))
        {
            throw new Exception("Can not call non-static method " + METHOD_NAME);
        }

        //initialize the context
        Context context = new Context(serializedContextData);

        // The finally destroys the context whether the invocation returns or throws.
        // InvocationTargetException is unwrapped so the message describes the method's own
        // exception rather than the reflective wrapper.
        try
        {
            //ensure destruction of context
            try
            {
                //execute method
                Object[] args = new Object[2];
                args[0] = context;
                args[1] = cl.args;
                m.invoke(null, args);
            }
            finally
            {
                //clean up context
                context.destroy();
            }
        }
        catch (InvocationTargetException e)
        {
            throw new Exception(e.getTargetException().toString());
        }
        catch (Exception e)
        {
            throw new Exception(e.toString());
        }
    }

    private static ExecInfo parseCommandLine(String commandLine)
    {
        if (commandLine == null)
        {
            return null;
        }
        commandLine = commandLine.trim();
        if (commandLine.length() == 0)
        {
            return null;
        }
        // '\0' means no quote is open; otherwise it holds the quote character that must close the
        // current argument.
        char openQuote = '\0';
        String className;
        StringBuffer buffer = new StringBuffer();
        char ch;
        int i;
        // The class name is everything up to the first whitespace; since the string was trimmed
        // and is non-empty, it is never empty.
        for (i = 0; i < commandLine.length(); ++i)
        {
            ch = commandLine.charAt(i);
            if (Character.isWhitespace(ch))
            {
                break;
            }
            buffer.append(ch);
        }
        className = buffer.toString();
        buffer.setLength(0);
        Vector vector = new Vector();
        for (; i < commandLine.length(); ++i)
        {
            ch = commandLine.charAt(i);
            // Inside quotes every character, including whitespace and the other quote kind, is
            // kept until the matching quote, and the closed text becomes one argument even if
            // empty: Foo a "b c" '' gives class Foo and args [a, b c, ""].
            if (openQuote != '\0')
            {
                if (ch == openQuote)
                {
                    vector.addElement(buffer.toString());
                    buffer.setLength(0);
                    openQuote = '\0';
                }
                else
                {
                    buffer.append(ch);
                }
            }
            else if (ch == '"' || ch == '\'')
            {
                // A quote directly after unquoted text, as in ab"c", rejects the whole line.
                if (buffer.length() > 0)
                {
                    return null;
                }
                openQuote = ch;
            }
            else if (Character.isWhitespace(ch))
            {
                if (buffer.length() > 0)
                {
                    vector.addElement(buffer.toString());
                    buffer.setLength(0);
                }
            }
            else
            {
                buffer.append(ch);
            }
        }
        // An unclosed quote also rejects the line.
        if (openQuote != '\0')
        {
            return null;
        }
        if (buffer.length() > 0)
        {
            vector.addElement(buffer.toString());
        }
        ExecInfo cl = new ExecInfo();
        cl.className = className;
        cl.args = new String[vector.size()];
        for (i = 0; i < vector.size(); ++i)
        {
            cl.args[i] = (String)vector.elementAt(i);
        }
        return cl;
    }

    /**
     * Each failing script is reported, and the loop continues with the next one.
     */
    public static void main(Context serverContext, String[] args)
    {
        System.out.println("Running: [");

        for (int i = 0; i < args.length; ++i)
        {
            System.out.println();
            System.out.println("Executing CS: [");
            System.out.println(args[i]);
            System.out.println("]");

            System.out.println("OK, I'm about to run it... Hold tight...");
            System.out.println();
            try
            {
                serverContext.runCalcScript(args[i]);
                System.out.println("Success.");
            }
            catch (Exception e)
            {
                System.out.println("Failure: " + e.getMessage());
            }
        }
        System.out.println("] well... we haven't crashed... that's weird...");
    }
}
