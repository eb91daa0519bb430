/*
 * A signature domain inside a task, adding an editable expression, maps, axis and dimension,
 * possible values and captions, and a settable size.
 */
package com.brinera.essbase.dmf;

public interface ITaskDomain extends ISignatureDomain, ITaskObject
{
   String getExpression();
   void setExpression(String p_expression);
   boolean hasMap();
   void setMapping(boolean p_mapping);
   String[] getMaps();
   void setMaps(String[] p_maps);
   boolean isExternal();
   boolean hasExpression();
   void importData(ITaskDomain p_domain);
   boolean isSizeable();
   /**
    * Size can be set as text or as an integer, mirroring getSize and getIntSize.
    */
   void setSize(String p_size);
   void setSize(int p_size);
   int getDimension();
   void setDimension(int p_dim);
   String[] getAxis();
   void setAxis(String[] p_axis);
   void setPossibleValues(String[] p_values);
   String[] getPossibleValues();
   String[] getCaptions();
}
