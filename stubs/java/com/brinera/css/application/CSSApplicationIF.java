/*
 * Stand-in for the sign-in and provisioning service: what it asks of the
 * native application that hands it an application object.
 */
package com.brinera.css.application;

import com.brinera.css.CSSException;

import java.net.URL;

public interface CSSApplicationIF
{
  URL getConfigFile() throws CSSException;

  void log(String string);

  String[] getUserIdentities() throws CSSException;

  void reAssignIdentity(String oldIdentity, String newIdentity) throws CSSException;
}
