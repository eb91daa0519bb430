package com.brinera.essbase.calculator;

import java.security.BasicPermission;

/**
   Class   EssbasePermission

   Permission checked by ESecurityManager for window and file access.
*/

public class EssbasePermission extends BasicPermission {

  /**
   * Named permission with no actions; ESecurityManager uses the names "window" and "file".
   */
  public EssbasePermission( String name ) {
    super( name );
  }

  public EssbasePermission( String name, String actions ) {
    super( name, actions );
  }

}
