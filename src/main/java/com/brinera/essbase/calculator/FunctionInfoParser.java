package com.brinera.essbase.calculator;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * This class parses function description strings in the form:
 *   className.methodName
 *
 * or, with an explicit parameter list:
 *   className.methodName(parmtype,...)
 *
 * When parsing is complete, the information is returned in a ParsedFunctionInfo instance.
 */
class FunctionInfoParser
{
    /**
     * This is the entry method that parses the infoString. The supplied infoString is expected to
     * be of the form "className.methodName" or "className.methodName(parmtype,...)".
     * <p>
     * If no parentheses are used then the parameters are looked up reflectively from the only
     * static method of that name.
     * <p>
     * If parentheses are used and the infoString is correct, then a ParsedFunctionInfo instance is
     * returned with all fields set.
     */
    static ParsedFunctionInfo parseInfo(String infoString) throws Exception
    {
        // The same object passes through parsing and lookup, so a failure in either step throws
        // and no partially filled info is returned.
        ParsedFunctionInfo info = new ParsedFunctionInfo();

        //extract information
        parseInfoString(infoString, info);

        //get signature
        findMethodByInfo(info);

        //swap the . with a / (Java syntax conversion to internal form)
        info.m_className = info.m_className.replace('.', '/');

        //return info
        return info;
    }

    /**
     * Returns a new list of trimmed strings representing the non blank elements of the supplied list.
     */
    private static List stripWS(List list)
    {
        ArrayList newList = new ArrayList();
        String entry = null;
        int size = list.size();
        for (int i=0; i < size; ++i)
        {
            entry = ((String)list.get(i)).trim();
            if (entry.length() > 0)
            {
                newList.add(entry);
            }
        }
        return newList;
    }

    /**
     * Parses and tokenizes the supplied string into the supplied data object.
     */
    private static void parseInfoString(String infoString, ParsedFunctionInfo info)
    throws Exception
    {
        List tokens = Tokenizer.getTokenList(infoString);
        int tSize = tokens.size();

        if (tSize < 1)
        {
            reportError("missing class/method specification");
        }

        //if we get here then extract first token which is the class name
        //followed by the method name
        String classAndMethod = (String)tokens.get(0);
        // The last period splits package path from method name, so "a.b.C.f" gives class "a.b.C"
        // and method "f"; a nested dot in the method part is impossible.
        int lastPeriod = classAndMethod.lastIndexOf('.');
        if (lastPeriod < 0)
        {
            reportError("bad class/method specification");
        }
        info.m_className = classAndMethod.substring(0, lastPeriod);
        info.m_methodName = classAndMethod.substring(lastPeriod+1, classAndMethod.length());

        //if only methodName was specified then return now
        if (tSize < 2)
        {
            // -1 tells findMethodByInfo and getMethodInfo to derive the parameter list
            // reflectively instead of from the string.
            info.m_parameterCount = -1;  //indicates that parameters are unknown
            return;
        }

        //get next token, this should be (
        String first = (String)tokens.get(1);

        //throw if not correct
        if (!(first.equals("(")))
        {
            reportError("encountered \"" + first +
                "\" and expected parameter specification starting with \"(\":" + infoString);
        }

        //build lists
        info.m_isArrayParameter = new boolean[tSize];
        // Sized by total tokens because the parameter count is unknown until ")" is seen; e.g.
        // "C.f(int,int)" has 6 tokens for 2 parameters.
        info.m_isOutParameter = new boolean[tSize];
        info.m_parameterType = new int[tSize];

        int i = 2;
        info.m_parameterCount = 0;

        String parmType = null;
        boolean parmOUT = false;
        boolean parmArray = false;

        boolean parametersComplete = false;
        boolean gotComma = false;
        String tok;

        //parse out the parameters
        while ( !parametersComplete && i < tSize )
        {
            tok = (String)tokens.get(i);

            //check to see this this is an end of the set,
            //if so, mark done and record the last parameter
            if (tok.equals(")"))
            {
                // Tokens after ")" are never examined because the loop stops here.
                parametersComplete = true;
                if (parmType != null)
                {
                    //last parameter specified... save it
                    if (!parmArray)
                    {
                        //only array parameters can be OUT parameters
                        parmOUT = false;
                    }

                    // Parameter arrays were sized to the token count, which always exceeds the
                    // parameter count, so this index stays in bounds.
                    info.m_parameterType[info.m_parameterCount] =
                        ParsedFunctionInfo.typeStringToType(parmType);
                    info.m_isArrayParameter[info.m_parameterCount] = parmArray;
                    info.m_isOutParameter[info.m_parameterCount] = parmOUT;
                    info.m_parameterCount++;
                }
                else if (gotComma)
                {
                    //if we got a comma then dangling paramter is not allowed
                    reportError("expected parameter specification");
                }
                //and we are done
            }

            //otherwise look for a comma
            else if (tok.equals(","))
            {
                // Remembered so that "(int,)" is rejected while "()" is accepted as zero
                // parameters.
                gotComma = true;

                //paramter is still dangling, throw error
                if (parmType == null)
                {
                    reportError("expected parameter specification");
                }

                //only array parameters can be OUT parameters
                if (!parmArray)
                {
                    parmOUT = false;
                }

                //and save the parameter
                info.m_parameterType[info.m_parameterCount] =
                    ParsedFunctionInfo.typeStringToType(parmType);
                info.m_isArrayParameter[info.m_parameterCount] = parmArray;
                info.m_isOutParameter[info.m_parameterCount] = parmOUT;
                info.m_parameterCount++;

                //and now rest parm variables for new parameter
                parmType = null;
                parmOUT = false;
                parmArray = false;
            }

            //otherwise record the OUT/IN modifier (must precede the parameter type)
            else if (tok.equalsIgnoreCase("OUT"))
            {
                //throw if already set
                if ((parmType != null) || (parmOUT))
                {
                    // IN or OUT is accepted only before the type and only once per parameter.
                    reportError("invalid parameter specification: " + tok);
                }

                parmOUT = true;
            }
            else if (tok.equalsIgnoreCase("IN"))
            {
                //throw if already set
                if ((parmType != null) || (parmOUT))
                {
                    reportError("invalid parameter specification: " + tok);
                }

                parmOUT = false;
            }
            else if (tok.equals("["))
            {
                //throw if not parsing parameter type
                //[] can follow only parameter type
                if ((parmType == null) || (parmArray))
                {
                    reportError("invalid parameter specification: " + tok);
                }

                parmArray = true;
            }
            else if (tok.equals("]"))
            {
                //throw if not parsing parameter
                //[] can follow only parameter (and ending ] has to follow starting [)
                if (!parmArray)
                {
                    // A lone "]" is accepted after "[" more than once, since parmArray is not
                    // cleared here.
                    reportError("invalid parameter specification: " + tok);
                }
            }
            else
            {
                //throw if not parsing paramete declaration
                //parmType is first entry in the parameter declaration
                if (parmType != null)
                {
                    reportError("invalid parameter specification: " + tok);
                }

                // Any unrecognised token becomes the type name; typeStringToType decides whether
                // it is valid.
                parmType = tok;
            }

            ++i;
        }

        //throw if we did not terminate parameter spec correctly
        if (!parametersComplete)
        {
            // Reached when the token list ends before ")", e.g. "C.f(int".
            reportError("bad parameter specification");
        }
    }

    /**
     * Looks up the methodName and parameters in the classpath and updates the info data object
     * return type, array return, parameter count and signature fields. When only a method name
     * is known, the full set of information needed to invoke the method is acquired here.
     *<p>
     * If more than one method of the same name exists, the request is treated as ambiguous.
     * Do not overload method names if you expect this function to get the method signature
     * of the extension you are writting!
     */
    private static void findMethodByInfo(ParsedFunctionInfo info) throws Exception
    {
        // The clone takes the trial getMethodInfo calls during the name scan so the real info
        // keeps parameterCount -1 until the single match is known.
        ParsedFunctionInfo alternateInfo = (ParsedFunctionInfo)(info.clone());

        //get class object
        Class clazz;
        try
        {
            // Still uses dotted form; the conversion to slashes in parseInfo happens only after
            // lookup.
            clazz = Class.forName(info.m_className);
        }
        catch (ClassNotFoundException e)
        {
            reportError("specified class not found:" + info.m_className);
            return;
        }

        //get the method object
        Method method;

        //if parameters were not specified
        if (info.m_parameterCount == -1)
        {
            //find the only method entry in this class with specified name.
            Method[] methods = clazz.getMethods();

            Method match = null;
            boolean ambiguousMatch = false;

            for (int i=0; i < methods.length; ++i)
            {
                Method entry = methods[i];
                try
                {
                    if (entry.getName().equals(info.m_methodName)
                        && Modifier.isStatic(entry.getModifiers()))
                    {
                        // Methods whose types cannot be mapped throw here and are skipped, so they
                        // neither match nor make the name ambiguous.
                        getMethodInfo(entry, alternateInfo);
                        if (match != null)
                        {
                            ambiguousMatch = true;
                            break;
                        }

                        match = entry;
                    }
                }
                catch (Exception e) {}
            }

            if (match == null)
            {
                reportError("specified method not found");
            }
            else if (ambiguousMatch)
            {
                //can not automatically determine method sig if there is more than
                //one method of the same name
                reportError("method name is not unique");
            }
            else
            {
                method = match;
                getMethodInfo(method, info);
            }

            return;
        }

        //get parameters for reflection API to find method object
        Class[] parms = getReflectionParameters(info);

        try
        {
            method = clazz.getMethod(info.m_methodName, parms);
        }
        catch (NoSuchMethodException e)
        {
            StringBuffer methodId = new StringBuffer(info.m_className);
            methodId.append("::");
            methodId.append(info.m_methodName);
            methodId.append("(");
            if (parms != null)
            {
                for (int i=0; i < parms.length; ++i)
                {
                    methodId.append(parms[i].getName());
                    if (i < (parms.length-1))
                    {
                        methodId.append(",");
                    }
                }
            }
            methodId.append(")");
            reportError("specified method not found:" + methodId.toString());
            return;
        }

        // getMethod finds public instance methods too, so static-ness must be checked separately.
        if (!(Modifier.isStatic(method.getModifiers())))
        {
            StringBuffer methodId = new StringBuffer(info.m_className);
            methodId.append("::");
            methodId.append(info.m_methodName);
            methodId.append("(");
            if (parms != null)
            {
                for (int i=0; i < parms.length; ++i)
                {
                    methodId.append(parms[i].getName());
                    if (i < (parms.length-1))
                    {
                        methodId.append(",");
                    }
                }
            }
            methodId.append(")");
            reportError("specified method is not static:" + methodId.toString());
        }

        //otherwise we got the method... calculate the signature
        getMethodInfo(method, info);
    }

    /**
     * Builds the parameter classes of the specified method from the parsed parameter types.
     *
     * @param info The ParsedFunctionInfo describing the extension
     * @return A class array of Class objects which can be passed to the reflection API
     */
    private static Class[] getReflectionParameters(ParsedFunctionInfo info) throws Exception
    {
        Class[] rClasses = new Class[info.m_parameterCount];
        Class rClass;
        for (int i=0; i < rClasses.length; ++i)
        {
            rClass = ParsedFunctionInfo.typeToClass(info.m_parameterType[i]);
            if (info.m_isArrayParameter[i])
            {
                //to find it reflectively we need an array Class argument
                rClasses[i] = Array.newInstance(rClass, 0).getClass();
            }
            else
            {
                rClasses[i] = rClass;
            }
        }

        return rClasses;
    }

    /**
     * Obtains the java method's signature (return and parameter types)
     * reflectively and sets the data in the supplied ParsedFunctionInfo data object.
     *
     * @param method The Method object to gather data on
     * @param info The ParsedFunctionInfo data object to update
     */
    private static void getMethodInfo(Method method, ParsedFunctionInfo info)
    throws Exception
    {
        //get return type
        Class rtnClass = method.getReturnType();
        if (rtnClass.isArray())
        {
            info.m_returnType = ParsedFunctionInfo.classToType(rtnClass.getComponentType());
            info.m_returnsArray = true;
        }
        else
        {
            info.m_returnType = ParsedFunctionInfo.classToType(rtnClass);
            info.m_returnsArray = false;
        }

        //get parms
        if (info.m_parameterCount < 0)
        {
            Class[] pClasses = method.getParameterTypes();

            info.m_parameterCount = pClasses.length;
            info.m_isArrayParameter = new boolean[pClasses.length];
            info.m_isOutParameter = new boolean[pClasses.length];
            info.m_parameterType = new int[pClasses.length];

            Class pClass;
            for (int i=0; i < pClasses.length; ++i)
            {
                pClass = pClasses[i];
                if (pClass.isArray())
                {
                    info.m_parameterType[i] =
                        ParsedFunctionInfo.classToType(pClass.getComponentType());
                    info.m_isArrayParameter[i] = true;
                }
                else
                {
                    info.m_parameterType[i] = ParsedFunctionInfo.classToType(pClass);
                    info.m_isArrayParameter[i] = false;
                }
            }
        }

        //now we have all the data to build up the methodSig
        StringBuffer sig = new StringBuffer("(");

        //loop through parameters adding signature elements
        for (int i=0; i < info.m_parameterCount; ++i)
        {
            // Signature follows the JVM descriptor form, e.g. an int[] parameter and double return
            // give "([I)D" if typeToInternalStr returns those letters.
            if (info.m_isArrayParameter[i])
            {
                sig.append("[");
            }

            sig.append(ParsedFunctionInfo.typeToInternalStr(info.m_parameterType[i]));
        }

        //finish off the signature
        sig.append(")");
        if (info.m_returnsArray)
        {
            sig.append("[");
        }
        sig.append(ParsedFunctionInfo.typeToInternalStr(info.m_returnType));
        info.m_methodSignature = sig.toString();
    }

    /**
     * Reports the errors encountered by this class' methods.
     */
    private static void reportError(String message) throws Exception
    {
        throw new Exception(message);
    }

    /**
     * Main used for testing this class.
     */
    public static void main(String[] args) throws Exception
    {
        // Expects the info string as the first argument; none throws
        // ArrayIndexOutOfBoundsException.
        ParsedFunctionInfo info = parseInfo(args[0]);

        System.out.println("cName : " + info.m_className);
        System.out.println("mName : " + info.m_methodName);
        System.out.println("mSign : " + info.m_methodSignature);
        System.out.println("mRetrn: " + ParsedFunctionInfo.typeToString(info.m_returnType));
        System.out.println("mVect : " + info.m_returnsArray);
        System.out.println("pCount: " + info.m_parameterCount);
        System.out.println("==========");
        for (int i=0; i < info.m_parameterCount; ++i)
        {
            if (info.m_isOutParameter[i])
            {
                System.out.print("out ");
            }

            System.out.print(ParsedFunctionInfo.typeToString(info.m_parameterType[i]));

            if (info.m_isArrayParameter[i])
            {
                System.out.print("[]");
            }

            System.out.println();
        }
    }
}
