/*
 * Stand-in for the sign-in and provisioning service: a user's roles per
 * application.
 */
package com.brinera.css.common;

public interface CSSProvisionedUserIF
{
  String[] getRoles(String app);
}
