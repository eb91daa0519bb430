/*
 * Stand-in for the sign-in and provisioning service: a group.
 */
package com.brinera.css.common;

public interface CSSGroupIF
{
}
