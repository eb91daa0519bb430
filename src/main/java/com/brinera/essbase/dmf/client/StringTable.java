/*
 * Looks up localized dialog text in one resource bundle and formats it with MessageFormat. A
 * lookup never throws: a missing bundle or key yields the key itself, which buildString then uses
 * as the pattern. The getInfo overloads fill a pattern with the capitalized name and decapitalized
 * description of a parameter, anchor, accessor or domain. getExpressionInfo picks the prompt for
 * entering an expression.
 */
package com.brinera.essbase.dmf.client;

import com.brinera.essbase.dmf.IAccessorAnchor;
import com.brinera.essbase.dmf.IParameterTypes;
import com.brinera.essbase.dmf.ITaskAccessor;
import com.brinera.essbase.dmf.ITaskDomain;
import com.brinera.essbase.dmf.ITaskParameter;
import com.brinera.essbase.util.Util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

class StringTable implements IParameterTypes
{
    ResourceBundle m_resBundle;
    /**
     * If the bundle cannot be loaded, a message is printed and m_resBundle stays null; every later
     * lookup then fails inside getString and falls back to the key.
     */
    StringTable(String a_bundle, Locale a_locale)
    {
        try
        {
            m_resBundle =
                ResourceBundle.getBundle(a_bundle, a_locale);
        }
        catch (Exception e) {System.out.println("Poor bundle...");}
    }


    /** Gets a String from a resource bundle
     *
     * @param a_key the resource ID of the String
     * @return String - the String with the given resource ID
     */
    public String getString(String a_key)
    {
        try
        {
             return m_resBundle.getString(a_key);
        }
        catch (Exception e)
        {
            if (DialogHelp.DEBUG) System.out.println("Get string failed with " + a_key);
            // Returns the key itself when the bundle is missing or lacks the key, so the dialog
            // still shows some text.
            return a_key;
        }
    }

    public String buildString(String a_key, Object[] a_args)
    {
       // Placeholders such as {0} take a_args in order; a pattern that MessageFormat cannot parse
       // throws from applyPattern, and that exception is not caught here.
       MessageFormat mform = new MessageFormat("");
       mform.applyPattern(getString(a_key));

       return mform.format(a_args);
    }

    public String getInfo(ITaskParameter a_param)
    {
        Object[] params = new Object[2];
        params[0] = Util.capitalize(a_param.getName());
        params[1] = Util.decapitalize(a_param.getDialogInfo());

        // Enum parameters get a second line asking the user to choose an item; all other types get
        // a line naming the expected type from PARAM_TYPE_DIALOG_NAMES.
        if (a_param.getType() == PARAM_TYPE_ENUM)
        {
            String info = buildString("PARAMETER_INFORMATION", params);
            info += "\n" + getString("PARAMETER_CHOOSE_ITEM");
            return info;
        }
        else
        {
            String info = buildString("PARAMETER_INFORMATION", params);
            params = new Object[1];
            params[0] = PARAM_TYPE_DIALOG_NAMES[a_param.getType()];
            info += "\n" + buildString("PARAMETER_SPECIFY_TYPE_VALUE", params);
            return info;
        }
    }


    public String getInfo(IAccessorAnchor a_anchor)
    {
        // A null anchor is formatted with empty information.
        String information = (a_anchor == null ? "" : a_anchor.getInformation());
        return buildString("ANCHOR_INFORMATION", new Object[]{Util.decapitalize(information)});
    }

    public String getInfo(ITaskAccessor a_accessor)
    {
        Object[] params = new Object[2];
        params[0] = Util.capitalize(a_accessor.getName());
        params[1] = Util.decapitalize(a_accessor.getInformation());

        return buildString("ACCESSOR_INFORMATION", params);
    }

    public String getInfo(ITaskDomain a_domain)
    {
        Object[] params = new Object[2];
        params[0] = Util.capitalize(a_domain.getName());
        params[1] = Util.decapitalize(a_domain.getInformation());
        return buildString("DOMAIN_INFORMATION", params);
    }

    public String getExpressionInfo(IAccessorAnchor a_anchor)
    {
        // Returns the same prompt for every anchor.
        return getString("DOMAIN_ENTER_ANCHOR");
    }

    public String getExpressionInfo(ITaskDomain a_domain)
    {
        // External domains get the prompt for an optional expression; all other domains get the
        // plain one.
        if (a_domain.isExternal())
           return getString("DOMAIN_ENTER_OPTIONAL");
        return getString("DOMAIN_ENTER");
    }
}
