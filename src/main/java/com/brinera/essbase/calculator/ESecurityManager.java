package com.brinera.essbase.calculator;

import java.security.AccessControlContext;
import java.security.Permission;

/**
   Class   ESecurityManager

  This is our own security manager, in addition to the sandbox imposed by the JVM, we also implement
  our own verification of the necessary permissions - such as File and Window access

*/

public class ESecurityManager extends SecurityManager {

  /**
   * Shared permission instances, checked in addition to the standard ones.
   */
  private static Permission essbasePermissionWindow = new EssbasePermission( "window" );
  private static Permission essbasePermissionFile = new EssbasePermission( "file" );

  public ESecurityManager( )
  {
    System.out.println( );
    System.out.println( "[JVM] " + System.getProperty( "java.vendor" ) +" [" + System.getProperty( "java.version" )+"]");
    System.out.println( "[JVM] " + System.getProperty( "java.vm.name" )+" [" + System.getProperty( "java.vm.version" )+"]");
    System.out.println( "[JVM] " + System.getProperty( "os.name" ) +"/" + System.getProperty( "os.arch" )+ " [" + System.getProperty( "os.version" )+"]");

    System.out.println( "[JVM] Installing Java security manager" );
    // Check the window permission once at install time
    checkPermission( essbasePermissionWindow );
    // Check the file permission once at install time
    checkPermission( essbasePermissionFile );
  }

  /**
   * Refuses System.exit for every status.
   */
  @Override
  public void checkExit(int status) {
    // exit is never allowed
    throw new SecurityException( "access denied: System.exit()" );
  }

  @Override
  public boolean checkTopLevelWindow(Object window) {
    checkPermission( essbasePermissionWindow );
    return super.checkTopLevelWindow( window );
  }

  @Override
  public void checkRead(String file) {
    checkPermission( essbasePermissionFile );
    super.checkRead( file );
  }

  /**
   * The Essbase check runs after the superclass check here but before it in the other overrides;
   * both must pass either way.
   */
  @Override
  public void checkRead(String file, Object context) {
    super.checkRead( file, context );
    ((AccessControlContext)context).checkPermission( essbasePermissionFile );
  }


  @Override
  public void checkWrite(String file) {
    checkPermission( essbasePermissionFile );
    super.checkWrite( file );
  }

  @Override
  public void checkDelete(String file) {
    checkPermission( essbasePermissionFile );
    super.checkDelete( file );
  }

}
