/*
 * A named transform of a task with its implementing class name and parameters, and the ability to
 * copy from another transform.
 */
package com.brinera.essbase.dmf;

public interface ITaskTransform extends ITaskObject
{
   void importData(ITaskTransform p_transform);
   String getName();
   String getClassName();
   String getInformation();
   ITaskParameter[] getParameters();
}
