/*
 * A named task setting with text and enum value forms, editable through an enum dialog.
 */
package com.brinera.essbase.dmf;

public interface ITaskSetting extends ITaskObject, IDialogEnumObject
{
   String getName();
   String getInformation();
   String getValue();
   void setValue(String p_value);
   int getEnumValue();
}
