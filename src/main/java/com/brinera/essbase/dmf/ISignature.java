/*
 * Describes an algorithm's offering: identity strings, vector-mode support, PMML model text and
 * its tasks, one of which can be fetched by mode.
 */
package com.brinera.essbase.dmf;

public interface ISignature
{
   String getFunction();
   String getVendor();
   String getVersion();
   boolean isVectorModeSupported();
   String getInformation();
   ISignatureTask getTask(int p_mode);
   ISignatureTask[] getTasks();
   String getPmmlModel();
}
