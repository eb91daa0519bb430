/*
 * Stand-in for the sign-in and provisioning service: the error it reports.
 */
package com.brinera.css;

public class CSSException extends Exception
{
  public CSSException(String message)
  {
    super(message);
  }
}
