/*
 * A signature parameter that also holds a current value and takes part in tasks and dialogs.
 */
package com.brinera.essbase.dmf;

public interface ITaskParameter extends ISignatureParameter, ITaskObject, IDialogObject
{
   String getValue();
   void setValue(String p_value);
}
