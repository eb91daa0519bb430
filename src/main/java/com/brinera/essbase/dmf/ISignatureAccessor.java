/*
 * Describes one accessor a signature declares: name, mode, type, role, parameter, privacy flag and
 * domains.
 */
package com.brinera.essbase.dmf;

public interface ISignatureAccessor
{
   String getName();
   String getInformation();
   int getMode();
   String getType();
   ISignatureDomain[] getDomains();
   int getRole();
   String getParameter();
   boolean isModelPrivate();
}
