/*
 * Describes one task mode of a signature, with its declared parameters and accessors.
 */
package com.brinera.essbase.dmf;

public interface ISignatureTask
{
   int getMode();
   String getInformation();
   ISignatureParameter[] getParameters();
   ISignatureAccessor[] getAccessors();
}
