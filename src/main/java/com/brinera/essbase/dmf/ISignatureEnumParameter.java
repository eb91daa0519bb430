/*
 * A signature parameter restricted to listed string values, each paired with a comment, plus the
 * name constants itemlist, item and description.
 */
package com.brinera.essbase.dmf;

public interface ISignatureEnumParameter extends ISignatureParameter
{
   String ITEMLIST = "itemlist";
   String ITEM = "item";
   String DESCRIPTION = "description";
   String[] getValues();   // strings, not int values
   String[] getComments();
}
