/*
 * Declares an accessor within a task. It exposes the signature fields both as text and as enum
 * codes, with predictor, target and model tests. It also carries domains, transforms, anchor,
 * visibility, storage and cell data, and can copy state from another accessor.
 */
package com.brinera.essbase.dmf;

public interface ITaskAccessor extends ITaskObject, IAccessorTypes
{
   String getName();
   String getInformation();
   String getMode();
   String getType();
   String getRole();
   String getParameter();
   boolean isModelPrivate();
   int getTypeEnum();
   int getModeEnum();
   int getRoleEnum();
   boolean isPredictor();
   boolean isTarget();
   boolean isModel();
   ITaskDomain[] getDomains();
   /**
    * setMode takes an int while getMode returns text; getModeEnum returns the int form.
    */
   void setMode(int p_mode);
   ITaskTransform[] getTransforms();
   void setTransforms(ITaskTransform[] p_transforms);
   IAccessorAnchor getAnchor();
   boolean isVisible();
   void setVisible(boolean p_visible);
   void importData(ITaskAccessor p_srcAcc);
   int getStorage();
   void setStorage(int p_storage);
   boolean hasInternal();
   void setDomain(ITaskDomain p_domain);
   void setTaskMode(int p_taskMode);
   double[] getCellData();
   void setCellData(double[] p_cellData);
   ITaskDomain getDomain(String p_name);
   ITaskDomain getDomain(int p_type);
   void deleteDomain(String p_name);
}
