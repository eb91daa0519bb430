/*
 * Stand-in for the sign-in and provisioning service: a signed-in caller.
 */
package com.brinera.css.common;

public interface CSSPrincipalIF
{
}
