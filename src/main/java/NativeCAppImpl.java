/*
 * Implements CSSApplicationIF by forwarding each call to native methods in the CSSCWrapper
 * library, which the constructor loads before any native call can run. The only Java-side work is
 * turning the native config string into a URL and reporting a malformed one.
 */
import com.brinera.css.CSSException;
import com.brinera.css.application.CSSApplicationIF;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;

public class NativeCAppImpl implements CSSApplicationIF
{

	public NativeCAppImpl()
	{
		// Maps the name to the platform's file, such as libCSSCWrapper.so, on java.library.path,
		// and throws UnsatisfiedLinkError if it is absent.
		System.loadLibrary("CSSCWrapper");
	}

	public URL getConfigFile() throws CSSException
	{
		URL result = null;
		try
		{
			String url = nativeGetConfigFile();
			result = new URL(url);
		}
		catch (MalformedURLException mue)
		{
			// The stack trace goes to the native log first, and only the message travels in the
			// CSSException.
			StringWriter sw = new StringWriter();
			mue.printStackTrace(new PrintWriter(sw));
			log(sw.toString());
			throw new CSSException(mue.getMessage());
		}
		return result;
	}

	native String nativeGetConfigFile();


	public void log(String string)
	{
		nativeLog(string);
	}

	native void nativeLog(String string);

	public String[] getUserIdentities() throws CSSException
	{
		return nativeGetUserIdentities();
	}

	native String[] nativeGetUserIdentities();

	public void reAssignIdentity(String oldIdentity, String
		newIdentity) throws CSSException
	{
		nativeReassignIdentity(oldIdentity, newIdentity);
	}

	native void nativeReassignIdentity(String oldIdentity, String
		newIdentity);

}
