/*
 * Describes a parameter declared by a signature: name, type code, default value, subject and
 * whether it is a control.
 */
package com.brinera.essbase.dmf;

public interface ISignatureParameter extends IParameterTypes
{
   String getName();
   String getInformation();
   int getType();
   String getDefaultValue();
   String getSubject();
   boolean isControl();
}
