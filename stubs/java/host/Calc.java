/*
 * Stand-in for the cube server's calc engine, calculator side (the engine is not part of this
 * project): it calls a custom function by its spec as the engine does (parse the spec, read the
 * licence token, call the static method with marshalled values, copy OUT arrays back), runs a
 * Java main through Launcher, and answers Context's two natives, which
 * stubs/native/cubehost/context.c forwards here. Calc scripts are printed, not run.
 */
package host;

import com.brinera.essbase.calculator.CalcBoolean;
import com.brinera.essbase.calculator.CalculatorConstants;
import com.brinera.essbase.calculator.Licenser;

import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Calc {
    private static final String PKG = "com.brinera.essbase.calculator.";
    private static final String MISSING = "#MISSING";
    private static PrintStream out = System.out;

    /**
     * Every script yields status 0 here, as if it had run without error, whereas the engine's
     * status comes from actually running the script.
     */
    static int _runCalcScript(byte[] context, String calcScript) {
        out.println("calc script: " + calcScript);
        return 0;
    }

    static void _info(byte[] context, String message) {
        out.println("info: " + message);
    }

    /** Serves "call <spec> <values...>" and "run <commandLine>"; false for any other verb. */
    public static boolean serve(String line, PrintStream out) {
        String[] verb = line.trim().split("\\s+", 2);
        if (!verb[0].equals("call") && !verb[0].equals("run")) return false;
        String rest = verb.length > 1 ? verb[1] : "";
        Calc.out = out;
        try {
            if (verb[0].equals("run")) {
                method("Launcher", "execute", byte[].class, String.class)
                        .invoke(null, "calc".getBytes(), rest);
                out.println("done");
            } else {
                call(rest, out);
            }
        } catch (Exception e) {
            Throwable t = e instanceof InvocationTargetException
                    ? ((InvocationTargetException) e).getTargetException() : e;
            out.println("error: " + (t.getClass() == Exception.class ? t.getMessage() : t.toString()));
        }
        return true;
    }

    private static void call(String request, PrintStream out) throws Exception {
        List words = split(request);
        if (words.isEmpty()) throw new Exception("call needs a function spec");
        Object info = method("FunctionInfoParser", "parseInfo", String.class)
                .invoke(null, words.get(0));
        String className = (String) field(info, "m_className");
        out.println("license: " + Licenser.getLicenseToken(className));

        int count = ((Integer) field(info, "m_parameterCount")).intValue();
        int[] types = (int[]) field(info, "m_parameterType");
        boolean[] arrays = (boolean[]) field(info, "m_isArrayParameter");
        boolean[] outs = (boolean[]) field(info, "m_isOutParameter");
        if (words.size() - 1 != count)
            throw new Exception(count + " values expected, " + (words.size() - 1) + " given");
        Class[] classes = new Class[count];
        Object[] args = new Object[count];
        for (int i = 0; i < count; ++i) {
            Class type = (Class) method("ParsedFunctionInfo", "typeToClass", int.class)
                    .invoke(null, Integer.valueOf(types[i]));
            String text = (String) words.get(i + 1);
            if (arrays[i]) {
                String[] items = text.length() == 0 ? new String[0] : text.split(",", -1);
                args[i] = Array.newInstance(type, items.length);
                for (int j = 0; j < items.length; ++j)
                    Array.set(args[i], j, value(types[i], items[j].trim()));
                classes[i] = args[i].getClass();
            } else {
                args[i] = value(types[i], text);
                classes[i] = type;
            }
        }
        Method function = Class.forName(className.replace('/', '.'))
                .getDeclaredMethod((String) field(info, "m_methodName"), classes);
        function.setAccessible(true);
        Object result = function.invoke(null, args);
        if (function.getReturnType() != void.class) out.println("result: " + format(result));
        for (int i = 0; i < count; ++i)
            if (outs[i]) out.println("out " + (i + 1) + ": " + format(args[i]));
    }

    /** A value typed in a request, as the calc engine passes it for the parameter type. */
    private static Object value(int type, String text) throws Exception {
        boolean missing = text.equals(MISSING);
        switch (type) {
            case 0: return missing ? null : text;
            case 1: return CalcBoolean.getCalcBoolean(text);
            case 2: return Boolean.valueOf(text);
            case 6: return Integer.valueOf(missing ? CalculatorConstants.MISSING_INT : Integer.parseInt(text));
            case 9: return Double.valueOf(missing ? CalculatorConstants.MISSING_DOUBLE : Double.parseDouble(text));
            default: throw new Exception("can not pass a value of type " + type);
        }
    }

    private static String format(Object value) {
        if (value != null && value.getClass().isArray()) {
            StringBuffer list = new StringBuffer();
            for (int i = 0; i < Array.getLength(value); ++i)
                list.append(i > 0 ? "," : "").append(format(Array.get(value, i)));
            return list.toString();
        }
        if (value instanceof Double && ((Double) value).doubleValue() == CalculatorConstants.MISSING_DOUBLE
                || value instanceof Integer && ((Integer) value).intValue() == CalculatorConstants.MISSING_INT
                || value == CalcBoolean.MISSING) return MISSING;
        return String.valueOf(value);
    }

    /** Words split at blanks; a word in double quotes may hold blanks. */
    private static List split(String text) {
        List words = new ArrayList();
        int i = 0;
        while (i < text.length()) {
            char ch = text.charAt(i);
            if (Character.isWhitespace(ch)) {
                ++i;
            } else if (ch == '"') {
                int end = text.indexOf('"', i + 1);
                if (end < 0) end = text.length();
                words.add(text.substring(i + 1, end));
                i = end + 1;
            } else {
                int end = i;
                // A spec's parameter list may hold blanks ("OUT double[]"): it ends at ")".
                int open = 0;
                while (end < text.length() && (open > 0 || !Character.isWhitespace(text.charAt(end)))) {
                    char c = text.charAt(end++);
                    if (c == '(') ++open;
                    else if (c == ')') --open;
                }
                words.add(text.substring(i, end));
                i = end;
            }
        }
        return words;
    }

    private static Method method(String className, String name, Class... params) throws Exception {
        Method m = Class.forName(PKG + className).getDeclaredMethod(name, params);
        m.setAccessible(true);
        return m;
    }

    private static Object field(Object info, String name) throws Exception {
        java.lang.reflect.Field f = info.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(info);
    }
}
