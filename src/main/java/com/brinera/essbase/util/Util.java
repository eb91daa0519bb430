package com.brinera.essbase.util;

import com.brinera.essbase.dmf.IPrivateConstants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;

public class Util
    implements IPrivateConstants
{
  // fixed seed, so the same random numbers are generated every time
  private static final Random m_random = new Random(61344);
  
  static final char URLSeparator =  '/';
  
  /**
   * locate index of an item in a string table
   * @return -1 if not found
   */
  public static int stringTableIndex(String[] list, String item) {
    int length = list.length;
    for(int i = 0; i < length; i++) {
      if(item.equals(list[i])) return i;
    }
    
    return -1;
  }
  
  /**
   * locate a named object in a list by its name
   * @return null if not found
   */
  public static INamedObject getObject(INamedObject[] list, String item) {
    for(INamedObject o: list) {
      if (o.getName().equals(item))
      	return o;
    }
    
    return null;
  }
  
  /**
   * strip and return part of filename up to the last .
   */
  public static String stripFileSuffix(String fileNameWithSuffix) {
  	if(fileNameWithSuffix == null)
  		return null;
  	int length = fileNameWithSuffix.lastIndexOf('.');
  	if(length < 0)
  		return fileNameWithSuffix;
  	return fileNameWithSuffix.substring(0, length);
  }
  
  /**
   * fetch file contents
   */
  public static String getFileContents(String fileName) {
    StringBuffer sb = new StringBuffer();
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));
      String s = in.readLine();
      
      for(; s != null; s = in.readLine()) {
        // Blank or whitespace-only lines are kept as bare newlines, so the line count is
        // preserved.
        if(s.trim().length() > 0)
          sb.append(s);
        // Every line, including the last, ends with '\n' whatever the original terminator was.
        sb.append('\n');
      }
      
      in.close();
    }
    catch(Exception e) {
      Object[] msgFormatArgs = { fileName };
      System.out.println(buildString("UTIL_GETFILECONTENTS_FAILED", msgFormatArgs));
      return null;
    }
    return sb.toString();
  }
  
  /**
   * write string to file
   */
  public static boolean writeStringToFile(String str, String fileName) {
    try {
      BufferedWriter out = new BufferedWriter(new OutputStreamWriter
        (new FileOutputStream(fileName), "UTF8"));
      out.write(str);
      out.close();
    }
    catch(Exception e) {
      Object[] msgFormatArgs = { fileName };
      System.out.println(buildString("UTIL_PUTSTRING_FAILED", msgFormatArgs));
      return false;
    }
    return true;
  }
  
  
  /**
   * write string to file
   */
  public static boolean writeStringToFile(String str, File file) {
    try {
      BufferedWriter out = new BufferedWriter(new OutputStreamWriter
        (new FileOutputStream(file), "UTF8"));
      out.write(str);
      out.close();
    }
    catch(Exception e) {
      Object[] msgFormatArgs = { file.toString() };
      System.out.println(buildString("UTIL_PUTSTRING_FAILED", msgFormatArgs));
      return false;
    }
    return true;
  }
  
  
  
  /**
   * write String to a temp file
   */
  public static boolean writeStringToTempFile
    (
    String str,
    String prefix,
    String suffix,
    String dir)
  {
  	try {
  		File file = File.createTempFile(prefix,suffix,new File(dir)); 
  		// The result of the write is ignored; true only means the temp file was created.
  		writeStringToFile(str,file); 
  		return true;
  	}
  	catch (Exception e) {
  		Object[] msgFormatArgs = { dir };
  		System.out.println(Util.buildString("UTIL_WRITESTRING_FAILED",msgFormatArgs));
  		e.printStackTrace();
  		return false;
  	}  	
  }

  
  /**
   * Write the XML string contained in a String to a temp file.
   * 
   * @param str the String containing the XML
   * @param prefix the prefix for the temp file(s)
   * @param suffix the suffix for the temp file(s)
   * @param dir the location of the temp file(s)
   */
  public static boolean writeXmlStringToTempFile
  	(
  	String str,
  	String prefix,
  	String suffix,
  	String dir)
  {
  	if (str == null)
  		return true;
  	
  	try 
  	{
  		// The temp file is created before parsing, so a parse failure still leaves an empty file
  		// behind.
  		File file = File.createTempFile(prefix,suffix,new File(dir));  		
  		Document doc = XmlSupport.getStringDocument(str);
  		if (doc != null)
  		{
  			XmlSupport.writeDocumentToFile(doc, file);
  			return true;
  		} else
  		{
      	// failed to parse the XML, so let someone else catch it.
        ResourceBundle rsrcBundle = ResourceBundle.getBundle("util", Locale.getDefault());
        throw new Exception(rsrcBundle.getString("UTIL_WRITEXMLSTRING_FAILED"));
      }
  	} catch (Exception e) 
  	{
  		System.out.println(e.getMessage());
  		e.printStackTrace();
  		return false;
  	}
  }
  
  public static boolean xmlToDateFile(String str, String prefix, String suffix, String dir)
  {
  	if(str == null)
  		return true;
  	
  	File saveFile = null;
  	try
  	{
  		// The file name carries only HHmmss, so two calls in the same second, or at the same time
  		// on different days, reuse the same path.
  		saveFile = new File(dir+File.separator+prefix+Util.getTinyTime()+suffix);
  		Document doc = XmlSupport.getStringDocument(str);
  		if (doc != null)
  		{
  			XmlSupport.writeDocumentToFile(doc,saveFile);
  			return true;
  		}
  		else
  		{
  			ResourceBundle rsrcBundle = ResourceBundle.getBundle("util", Locale.getDefault());
  			throw new Exception(rsrcBundle.getString("UTIL_WRITEXMLDATE_FAILED"));
  		}
  	}
  	catch(Exception e)
  	{
  		System.out.println(e.getMessage());
  		e.printStackTrace();
  		// On failure the raw string goes to saveFile unparsed. If the failure happened before
  		// saveFile was assigned, it is still null here.
  		return writeStringToFile(str, saveFile);
  	}
  }

  public static boolean copyTextFile(String destFileName, String srcFileName) {
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader
        (new FileInputStream(srcFileName), "UTF-8"), 1024);
      BufferedWriter out = new BufferedWriter(new OutputStreamWriter
        (new FileOutputStream(destFileName), "UTF8"), 1024);
      for(String s = in.readLine(); s != null; s = in.readLine()) {
        out.write(s);
        out.newLine();
      }
      in.close();
      out.close();
      return true;
    }
    catch(Exception e) {
      Object[] msgFormatArgs = { srcFileName, destFileName };
      System.out.println(buildString("UTIL_COPYTEXTFILE_FAILED", msgFormatArgs));
      return false;
    }
  }
  
  /**
   * append file to a stream
   */
  public static boolean appendFile(String fileName, BufferedWriter out) {
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader
        (new FileInputStream(fileName), "UTF-8"));
      for(String s = in.readLine(); s != null; s = in.readLine()) {
        out.write(s);
        out.newLine();
      }
      in.close();
      return true;
    }
    catch(Exception e) {
      Object[] msgFormatArgs = { fileName };
      System.out.println(buildString("UTIL_APPENDFILE_FAILED", msgFormatArgs));
      return false;
    }
  }

  /**
   * trim and set first char to upper case
   */
  public static String capitalize(String s) {
    if(s == null)
      return null;
    s = s.trim();
    int length = s.length();
    if(length == 0)
      return s;
    StringBuffer sb = new StringBuffer(s);
    char c = sb.charAt(0);
    sb.setCharAt(0, Character.toUpperCase(c));
    return sb.toString();
  }

  /**
   * set first char to lower case
   */
  public static String decapitalize(String s) {
    if(s == null)
      return null;
    s = s.trim();
    int length = s.length();
    if(length == 0)
      return s;
    StringBuffer sb = new StringBuffer(s);
    char c = sb.charAt(0);
    sb.setCharAt(0, Character.toLowerCase(c));
    return sb.toString();
  }
  
  /**
   * test for trivial
   */
  public static boolean isTrivial(String s) {
  	if(s == null) {
  		return true;
  	}
    if(s.length() == 0)
      return true;
    // Whitespace-only strings count as trivial too.
    return isBlank(s);
  }
  
  /**
   * test for all white space
   */
  public static boolean isBlank(String s) {
    // Unlike isTrivial, a null string throws here.
    for(int i = 0; i < s.length(); i++) {
      if(!Character.isWhitespace(s.charAt(i)))
        return false;
    }
    return true;
  }
  
  public static boolean isAlphanumeric(String s) {

    if (s == null) {
      return false;
    }

    // Make sure all characters in the string are alphanumeric
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);

      if (!Character.isLetterOrDigit(ch)) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * replace a string with another, return other if match not found
   */
  public static String replaceString(String other, String match, String replace) {
    if(other == null || match == null || replace == null || match.length() == 0)
      return other;
    StringBuffer sb = new StringBuffer(other);
    String sb0 = sb.toString();
    int pos = sb0.indexOf( match );
    int m = match.length();
    int n = replace.length();
    while(pos >= 0) {
      sb.replace(pos, pos + m, replace);
      sb0 = sb.toString();
      // Resume the search n characters past the match start, which is just after the inserted
      // text, so no match that takes in inserted text is replaced. With "a"->"aa" on "aXa":
      // m=1, n=2.
      pos = sb0.indexOf( match, pos + n );
    }
    return sb.toString();
  }
  
  /**
   * append a string to a string array
   */
  public static String[] append(String[] table, String s) {
    
    if(s == null)
      return table;
    
    if(table == null)
      return new String[]{ s };
    
    String[] tb = new String[table.length + 1];
    System.arraycopy(table, 0, tb, 0, table.length);
    tb[table.length] = s;
      
    return tb;
  }
  
  /**
   * append one string array to a string matrix
   */
  public static String[][] append(String[][] table, String[] row) {
    
    if(row == null)
      return table;
    
    if(table == null)
      return new String[][]{ row };
    
    String[][] tb = new String[table.length + 1][];
    System.arraycopy(table, 0, tb, 0, table.length);
    tb[table.length] = row;
      
    return tb;
  }
  
  /**
   * prepend value to an array
   */
  public static int[] prepend(int value, int[] base) {
    if(base == null)
      base = new int[]{};
    int[] result = new int[base.length + 1];
    result[0] = value;
    System.arraycopy(base, 0, result, 1, base.length);
    return result;
  }
  
  /**
   * append value to an array
   */
  public static int[] append(int[] base, int value) {
    if(base == null)
      base = new int[]{};
    int[] result = new int[base.length + 1];
    System.arraycopy(base, 0, result, 0, base.length);
    result[base.length] = value;
    return result;
  }
  
  /**
   * append values to an array
   */
  public static int[] append(int[] base, int[] lead) {
    if(base == null)
      base = new int[]{};
    if(lead == null)
      lead = new int[]{};
    int[] result = new int[base.length + lead.length];
    System.arraycopy(base, 0, result, 0, base.length);
    System.arraycopy(lead, 0, result, base.length, lead.length);
    return result;
  }
  
  /**
   * tokenize a string into a string array
   */
  public static String[] tokenize(String s) {
    StringTokenizer st = new StringTokenizer(s);
    String[] tokens = new String[st.countTokens()];
    for(int i = 0; i < tokens.length; i++) {
      tokens[i] = st.nextToken();
    }
    return tokens;
  }

  /**
   * tokenize a string into a string array
   */
  public static String[] tokenize(String s, String delims) {
  	if(s == null)
  		return new String[]{};
    StringTokenizer st = new StringTokenizer(s, delims);
    String[] tokens = new String[st.countTokens()];
    for(int i = 0; i < tokens.length; i++) {
      tokens[i] = st.nextToken();
    }
    return tokens;
  }
  
  /**
   * pack string array into a string, separated by char specified.
   */
  public static String pack(String[] s, char ch) {
    // Null and empty arrays both give "".
    if(s == null || s.length == 0)
      return "";
    String result = s[0];
    for(int i = 1; i < s.length; i++) {
      result += ch + s[i];
    }
    return result;
  }
  
  /**
   * convert string array into a double array
   */
  public static double[] toDoubleArray(String[] s) {
    double[] result = new double[s.length];
    for(int i = 0; i < s.length; i++)
      result[i] = Double.parseDouble(s[i]);
    return result;
  }
  
  /**
   * convert space delimited string to a double array
   */
  public static double[] toDoubleArray(String s) {
    return toDoubleArray(tokenize(s));
  }

  /**
   * extract value of the parameter specified from a string.
   * Each parameter is of a string format (say, "str") 
   * followed by any number letters and digits.
   * For example: "s12".
   */
  public static String value(String config, String param) {
    // If param is absent, indexOf gives -1 and the value is read from offset param.length()-1. The
    // value ends at the next space or at the end of the string.
    int i = config.indexOf(param) + param.length();
    int j = config.indexOf(' ', i);
    if(j < 0)
      return config.substring(i);
    else
      return config.substring(i, j);
  }

  /**
   * copy vector into an integer array
   */
  public static int[] intArray(Vector v) {
    int[] a = new int[v.size()];
    for(int i = 0; i < a.length; i++) {
      // Every element must be an Integer, or the cast throws.
      a[i] = ((Integer)(v.get(i))).intValue();
    }
    return a;
  }
  
  /**
   * copy vector into an string array
   */
  public static String[] stringArray(Vector v) {
    String[] a = new String[v.size()];
    for(int i = 0; i < a.length; i++) {
      Object o = v.get(i);
      // Any non-String element makes the whole result null rather than a partial array.
      if(!(o instanceof String)) return null;
      a[i] = (String)o;
    }
    return a;
  }
  
  /**
   * get ordinal number from positions
   */
  public static int ordinal(int[] dimensions, int[] positions) {
    int result = 0;
    // Row-major layout with the first index varying fastest: last is the product of the sizes
    // before i. With dimensions {3,4} and positions {2,1}, the result is 2 + 1*3 = 5.
    for(int i = 0, last = 1; i < positions.length; i++) {
      result += positions[i] * last;
      last *= dimensions[i];
    }
    return result;
  }
  
  /**
   * get positions from ordinal number
   */
  public static void positions(int ordinal, int[] dimensions, int[] positions) {
    // Inverse of ordinal: peel off the fastest-varying index first. Ordinal 5 with {3,4} gives
    // positions {2,1}. The positions array must be at least as long as dimensions and is filled in
    // place.
    for(int i = 0; i < dimensions.length; i++) {
      positions[i] = ordinal % dimensions[i];
      ordinal = (ordinal - positions[i]) / dimensions[i];
    }
  }
  
  /**
   * current system time
   */
  public static String getCurrentTime() {
    return new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm:ss",
    	Locale.getDefault()).format(new Date());
  }

  /**
   * current system time
   */
  public static String getDateTime() {
    return new java.text.SimpleDateFormat("MM.dd.HH.mm.ss").format(new Date());
  }

  public static String getTinyDateTime() {
    return new java.text.SimpleDateFormat("MMddHHmmss").format(new Date());
  }

  public static String getTinyTime() {
    return new java.text.SimpleDateFormat("HHmmss").format(new Date());
  }

  /**
   * assert the condition specified.
   */
  public static final void verifyAssertion(boolean condition) {
    if(condition)
      return;
    ResourceBundle rsrcBundle = ResourceBundle.getBundle("util", Locale.getDefault());
    throw new RuntimeException(rsrcBundle.getString("UTIL_INTERNAL_LOGIC_ERROR"));
  }

  /**
   * assert the condition specified.
   */
  public static final void verifyAssertion(boolean condition, String message) {
    if(condition)
      return;
    Object[] msgFormatArgs = { message };
    throw new RuntimeException(buildString("UTIL_ABNORMAL_CONDITION_MESSAGE", msgFormatArgs));
  }
  
  /*
   * 
   * Convert a URL path to path delimited by system's default delimiter */
  public static String urlPathToPath(String pathBuffer)
  {
    if (null == pathBuffer)
      return null;
    String hostDelimit = File.separator;  // Delimiter for the current host
    StringBuffer path = new StringBuffer(pathBuffer.length());
    int DelimitPos = -1;    // position of delimiter
    int savedPos = 0;    // last saved position

    // Every '/' is replaced by the host separator. Consecutive or trailing slashes produce empty
    // sections rather than being collapsed.
    for (DelimitPos = pathBuffer.indexOf(URLSeparator),savedPos = 0; 
           DelimitPos >= 0;
           DelimitPos = pathBuffer.indexOf(URLSeparator, savedPos)) {
      // save this section and the URL Separator before accessing the next section.
      path.append(pathBuffer.substring(savedPos, DelimitPos));
      path.append(hostDelimit);
      savedPos = DelimitPos + 1;
    }
    // Retrieve the last section
    path.append(pathBuffer.substring(savedPos));

    return path.toString();
  }

  /*
   * Get the application-specific DMF path. Note the result will contain the native path delimiter of the current host.
   * 
   * @param appName  Name of the application whose DMF path the caller needs.
   */
  public static String GetAppDmfPath(String appName) {
    String essbaseJavaHome = System.getProperties().getProperty("essbase.java.home");
    essbaseJavaHome = urlPathToPath(essbaseJavaHome);
    // Keep the path up to and including the last separator, i.e. the parent of essbase.java.home.
    // The property must be set, or this throws on null.
    essbaseJavaHome = essbaseJavaHome.substring(0, essbaseJavaHome.lastIndexOf(File.separator) + 1);
    StringBuffer appname = new StringBuffer(appName);
    int pos = appName.indexOf('.');
    // appName must contain a '.'; the first one becomes a directory separator, so "a.b" maps to
    // app/a/b/dmf/.
    verifyAssertion(pos >= 0);
    appname = appname.replace(pos, pos + 1, File.separator);
    return essbaseJavaHome+File.separator+"app"+File.separator+appname.toString()+File.separator+"dmf"+File.separator;
  }

  public static String GetAppPath(String appName)
  {
    String essbaseJavaHome = System.getProperties().getProperty("essbase.java.home");
    essbaseJavaHome = urlPathToPath(essbaseJavaHome);
    essbaseJavaHome = essbaseJavaHome.substring(0, essbaseJavaHome.lastIndexOf(File.separator) + 1);
    return essbaseJavaHome+File.separator+"app"+File.separator+appName+File.separator;
  }
  
  /**
   * write buffer into a file
   */
  public static void log(String buffer, String fileName){
    try 
    {
      BufferedWriter out = new BufferedWriter
          (new OutputStreamWriter(new FileOutputStream(fileName), "UTF8"));
      out.write(buffer);
      out.flush();
      out.close();
    }
    catch ( Exception e){ }
  }
  
  public static String formatNumber(String s) {
    if(s == null)
      return null;
    // Strings without a point are returned untouched, so "100" keeps its zeros; so are exponent
    // forms, whose trailing zeros belong to the exponent ("1.0E10").
    if(s.indexOf('.') < 0 || s.indexOf('E') >= 0)  // no fraction
      return s;
    // Strip trailing zeros, then a dangling point: "12.500" becomes "12.5" and "3.0" becomes "3".
    // A string such as ".0" ends up empty and becomes "0".
    for(; s.endsWith("0"); s = s.substring(0, s.length() - 1));
    if(s.endsWith("."))
      s = s.substring(0, s.length() - 1);
    if(s.length() == 0)
      s = "0";
    return s;
  }
  
  public static String formatTime(int seconds) {
    StringBuffer sb = new StringBuffer();
    
    // Negative input gets a leading '-' and the magnitude is formatted; Integer.MIN_VALUE stays
    // negative after negation.
    if(seconds < 0) {
      sb.append('-');
      seconds = -seconds;
    }
    
    if(seconds < 60) {
      sb.append(seconds);
      sb.append('s');
      return sb.toString();
    }
  
    int minutes = seconds / 60;
    
    if(minutes < 60) {
      sb.append(minutes);
      sb.append('m');
      sb.append(seconds % 60);
      sb.append('s');
      return sb.toString();
    }
  
    int hours = minutes / 60;
    sb.append(hours);
    sb.append('h');
    // Minutes within the hour: 3725 seconds gives "1h2m5s".
    sb.append(minutes - 60 * hours);
    sb.append('m');
    sb.append(seconds % 60);
    sb.append('s');
    
    return sb.toString();
  }

  public static boolean isInteger(String s) {
    try {
      Integer.parseInt(s);
      return true;
    }
    catch(Exception e) {
      return false;
    }
  }
  
  /**
   * get deflated messages
   */
  public static String[] deflateMessages(String[] messages) {
    return new String[]{ XmlSupport.packMessages(messages) };
  }
  
  public static String[] inflateMessages(String[] deflated) {
    // Null and empty inputs both defer to unpackMessages(null); only the first element is ever
    // read.
    if(deflated == null)
      return XmlSupport.unpackMessages(null);
    if(deflated.length == 0)
      return XmlSupport.unpackMessages(null);
    return XmlSupport.unpackMessages( deflated[0] );
  }
  
  public static void inflateMessages(String[] deflated, String[] target) {
    if(deflated == null)
      return;
    if(deflated.length == 0)
      return;
    XmlSupport.unpackMessages(deflated[0], target);
  }
  
  public static double round(double value, int precision) {
    // Negative precision rounds to tens, hundreds and so on. Math.rint rounds halves to even, so
    // 0.125 at 2 digits may not round up.
    double m = Math.pow(10.0, precision);
    return Math.rint(value * m) / m;
  }
  
  public static float round(float value, int precision) {
    float m = (float)Math.pow(10.0, precision);
    // Float version: scaling by 10^precision can exceed float range or lose digits for large
    // values.
    return (float)Math.rint(value * m) / m;
  }
  
  /**
   * index into an array of bounds of ranges.
   * i.e., r0 = [0, a0], r1 = [a0, a1], ..., the meaning
   * of array b = {a0, a1, ...} is array b is the bounds of ranges
   * r0, r1, ...
   */
  public static int index(double[] b, double v) {
    for(int i = 0; i < b.length; i++) {
      // Returns the first bound that v does not exceed, so v equal to a bound belongs to the lower
      // range. Values above every bound give b.length. Bounds are expected to be ascending.
      if(v <= b[i])
        return i;
    }
    return b.length;
  }
  
  /**
   * index into an array of bounds of ranges.
   * i.e., r0 = [0, a0], r1 = [a0, a1], ..., the meaning
   * of array b = {a0, a1, ...} is array b is the bounds of ranges
   * r0, r1, ...
   */
  public static int index(float[] b, float v) {
    for(int i = 0; i < b.length; i++) {
      if(v <= b[i])
        return i;
    }
    return b.length;
  }

  /**
   * scan line-based content from a reader until a specified token is detected.
   * return an empty string if end of reader is met instead.
   * return null on failure (e.g. I/O exception)
   */
  public static String detect(BufferedReader t, String hint) {
    try {
      for(String s = t.readLine(); s != null; s = t.readLine()) {
        if(s.indexOf(hint) >= 0)
          return s;
      }
    }
    catch(Exception e) {
      return null;
    }
    return "";
  }

  /**
   * print strings, integer and double arrays, and object arrays
   */
  public static void print(Object s) {
    if(s instanceof String)
      System.out.print(" " + (String)s);
    else if(s instanceof int[]) {
      int[] intr = (int[])s;
      for(int i = 0; i < intr.length; i++)
        System.out.print(" " + intr[i]);
    }
    else if(s instanceof double[]) {
      double[] dbr = (double[])s;
      for(int i = 0; i < dbr.length; i++)
        System.out.print(" " + dbr[i]);
    }
    else if(s instanceof Object[]) {
      Object[] obs = (Object[])s;
      for(int i = 0; i < obs.length; i++)
        print(obs[i]);
    }
    
    System.out.println();
  }
  
  /**
   * print integer to a string
   */
  public static String intArray2String(int[] a) {
    if(a == null)
      return "";
    // A non-null empty array throws here; only null yields "".
    String s = String.valueOf(a[0]);
    for(int i = 1; i < a.length; i++)
      s += " " + String.valueOf(a[i]);
    return s;
  }
  
  /**
   * parse an array of integers from a string delimited with spaces.
   */
  public static int[] string2IntArray(String s) {
    StringTokenizer tk = new StringTokenizer(s);
    int[] result = new int[tk.countTokens()];
    for(int i = 0; i < result.length; i++)
      result[i] = Integer.parseInt(tk.nextToken());
    return result;
  }

  /**
   * is a integer set a subset of another integer set?
   * Both sets are expected in ascending order.
   */
  public static boolean subset(int[] set1, int[] set2) {
    // A longer set1 cannot be a subset, given that neither array repeats values.
    if(set1.length > set2.length)
      return false;
    int i = 0, j = 0;
    // Both arrays are walked in ascending order. If an element of set1 is smaller than the current
    // set2 element, it cannot appear later in set2. Duplicates in set1 need matching duplicates in
    // set2.
    while(i < set1.length && j < set2.length) {
      if(set1[i] < set2[j])
        return false;
      else if(set1[i] == set2[j])
        ++i;
      ++j;
    }
    return i == set1.length;
  }

  private static String buildString(String key, Object[] msgFormatArgs) {
    String formatString;
    try {
      ResourceBundle rsrcBundle = ResourceBundle.getBundle("util",Locale.getDefault());
      MessageFormat messageFormat = new MessageFormat("");
      formatString = rsrcBundle.getString(key);
      messageFormat.applyPattern(formatString);
      return messageFormat.format(msgFormatArgs);
    }
    catch (Exception e) {
      return "";
    }
  }

  /**
   * randomly choose from integers {0, 1, ..., n-1} with probability p, returns an array.
   */
  static int[] chosen(double p, int n) {
    if( p < 0 || p > 1 )
      throw new RuntimeException("Probablity out of [0, 1] segement");
    Vector v = new Vector();
    // The count is truncated, so p=0.5 with n=5 picks 2 items.
    int k = (int)(p * n);
    for(int i = 0; i < n; i++)
      if( m_random.nextDouble() < (double)k / (n - i) ) {
        v.add(new Integer(i));
        k--;
      }
    int[] a = new int[v.size()];
    for(int i = 0; i < v.size(); i++)
      a[i] = ((Integer)v.get(i)).intValue();
    return a;
  }
  
  public static String show(double[] table) {
    // An empty table throws; there is no empty check.
    String s = String.valueOf(table[0]);
    for(int i = 1; i < table.length; i++) {
      s += " " + String.valueOf(table[i]);
    }
    return s;
  }

  public static String show(String[] array) {
    if(array == null)
      return "";
    // A null array gives "", but an empty one throws.
    String s = array[0];
    for(int i = 1; i < array.length; i++) {
      s += "\t" + array[i];
    }
    return s;
  }

  public static void store(double[][] data, String fileName) {
    try {
      BufferedWriter out = new BufferedWriter(new FileWriter(fileName));
      for(int i = 0; i < data.length; i++) {
        out.write(Util.show(data[i]));
        out.newLine();
      }
      out.close();
    }
    catch(IOException e) {
      e.printStackTrace();
    }
  }
}
