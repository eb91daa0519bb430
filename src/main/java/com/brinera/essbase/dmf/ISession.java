/*
 * Declares a mining session that is also a data provider and PMML-capable. It exposes an id, path,
 * byte context and named accessors, deploys PMML text and executes (both may throw
 * MiningException), and closes with an abort flag.
 */
package com.brinera.essbase.dmf;

import com.brinera.essbase.util.Pmml;

public interface ISession extends IDataProvider, Pmml
{
   int getId();
   String getPath();
   byte[] getContext();
   String getModelName();
   IAccessor[] getAccessors();
   IAccessor getAccessor(String p_accessorName);
   void setContext(byte[] p_context);
   int getTaskMode();
   int deploy(String p_pmml)
      throws MiningException;
   int execute()
      throws MiningException;
   boolean isInterrupted();
   boolean isExternalDense();
   int close(boolean p_abort);
   IDomain getDomain(int p_role);
   int getSynchronizationType();
   String getOutput();
   boolean isFrameworkModel();
   int getStatus();
}
