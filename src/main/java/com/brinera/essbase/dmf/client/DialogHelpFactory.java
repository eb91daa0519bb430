package com.brinera.essbase.dmf.client;

import java.lang.reflect.Constructor;

/**
 * This class creates the dialog help object by reflection.
 *
 */

public class DialogHelpFactory
{
/**
 * Get an instance of the dialog help class.
 *
 * @param interfaceAdvanced If set to <code>true</code> the returned class is advanced.
 * @return The instance of the returned class, or <code>null</code> if it cannot be created.
 *
 */
  public static IDialogHelp getDialogHelpInstance(boolean interfaceAdvanced)
  {
     try
     {
//     Look up the dialog help class and its constructor argument type

        Class dialogHelpClass      = Class.forName("com.brinera.essbase.dmf.client.DialogHelp");
        // The constructor is looked up with the boxed Boolean type, so DialogHelp must declare a
        // Boolean parameter, not a primitive boolean.
        Class booleanClass         = Class.forName("java.lang.Boolean");

//     Prepare the parameters for the instance

        Object[] parameters = new Object[] {Boolean.FALSE};

//     Prepare the constructor for the dialog help

        Constructor constructor = dialogHelpClass.getConstructor(booleanClass);

        // Loading by name means this class compiles without DialogHelp present.
        IDialogHelp dialogHelp = (IDialogHelp)constructor.newInstance(parameters);
        dialogHelp.setInterfaceAdvanced(interfaceAdvanced);
        return dialogHelp;
     }
     catch (Exception ex)
     {
        // Any failure, including a missing class or constructor, yields null, so callers must
        // check the result.
        return null;
     }
  }
}
