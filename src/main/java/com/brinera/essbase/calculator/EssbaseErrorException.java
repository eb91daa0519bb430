/*
 * Checked exception carrying only an integer error code; its message is that code as text, so 1042
 * gives "1042".
 */
package com.brinera.essbase.calculator;

public class EssbaseErrorException extends Exception
{
	private int m_errorCode;

	public EssbaseErrorException(int errorCode)
	{
		m_errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return m_errorCode;
	}

	public String getMessage()
	{
		String s = "" + m_errorCode;
		return s;
	}
}
