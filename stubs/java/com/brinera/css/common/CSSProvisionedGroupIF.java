/*
 * Stand-in for the sign-in and provisioning service: a group's roles per
 * application.
 */
package com.brinera.css.common;

public interface CSSProvisionedGroupIF
{
  String[] getRoles(String app);
}
