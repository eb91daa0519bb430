/*
 * Stand-in for the sign-in and provisioning service: a user, as found by a
 * search or returned by authenticate.
 */
package com.brinera.css.common;

public interface CSSUserIF
{
  CSSPrincipalIF getPrincipal();
}
