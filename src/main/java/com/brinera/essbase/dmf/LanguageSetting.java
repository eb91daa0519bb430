/*
 * Implements the language task setting. A single index m_value selects from parallel tables:
 * LANGUAGE_VALUES for the stored and XML value, LANGUAGE_DIALOG_VALUES for the dialog, and
 * LANGUAGE_DESCRIPTIONS for help text. Both setters map unrecognised input to
 * SETTING_LANGUAGE_MDX. toXml writes a setting element whose information child is left out only in
 * the spec context.
 */
package com.brinera.essbase.dmf;

import com.brinera.essbase.util.Util;
import com.brinera.essbase.util.XmlSupport;

import java.util.Locale;
import java.util.ResourceBundle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LanguageSetting implements ITaskSetting, ILanguageTypes, IPrivateConstants
{
   /**
    * Localized help text; stays null if the dmf bundle or its key cannot be loaded.
    */
   String m_info;
   /**
    * Index shared by the three language tables; the setters replace any negative lookup result
    * with MDX.
    */
   int m_value;
   /**
    * Context code that decides whether toXml includes the information element.
    */
   int m_context;
   
   /**
    * Starts in task context with MDX selected.
    */
   public LanguageSetting()
   {
      m_context = CONTEXT_TASK;
      m_value = SETTING_LANGUAGE_MDX;
      setLocalizedValues();
   }
   
   /**
    * Reads the value attribute of a setting element. The context is unknown until setContext is
    * called, so toXml still writes information unless the context becomes CONTEXT_SPEC.
    */
   public LanguageSetting(Element p_setting)
   {
      m_context = CONTEXT_UNKNOWN;
      setValue(p_setting.getAttribute("value"));
      setLocalizedValues();
   }
   
   private void setLocalizedValues()
   {
      // localize the information text
      try
      {
         // A missing bundle or key throws here and is swallowed, leaving m_info null rather than
         // failing construction.
         ResourceBundle rb = ResourceBundle.getBundle("dmf", Locale.getDefault()); 
         m_info = rb.getString("KEY_LANGUAGE_INFO");
      }
      catch (Exception e)
      {
         // not a problem
      }
   }
   
   // ITaskSetting implementation
   @Override
   public String getName()
   {
      return "language";
   }
   
   @Override
   public String getInformation()
   {
      return m_info;
   }
   
   @Override
   public String getValue()
   {
      return LANGUAGE_VALUES[m_value];
   }
   
   @Override
   public int getEnumValue()
   {
      return m_value;
   }
   
   @Override
   public void setValue(String p_value)
   {
      // Null is replaced by the text mdx before lookup.
      if (p_value == null)
         p_value = "mdx";
      
      // Lowercased before lookup, unlike setDialogValue, which matches its input unchanged against
      // the dialog table.
      m_value = Util.stringTableIndex(LANGUAGE_VALUES, p_value.toLowerCase());
      
      // Unknown text falls back to MDX instead of leaving a negative index.
      if (m_value < 0)
         m_value = SETTING_LANGUAGE_MDX;
   }
   
   @Override
   public void setContext(int p_context)
   {
      m_context = p_context;
   }
  
   // IDialogObject implementation
   @Override
   public void setDialogValue(String p_value)
   {
      if (p_value == null)
         m_value = SETTING_LANGUAGE_MDX;
      else
      {
         // The index found in the dialog table is later read from LANGUAGE_VALUES by getValue, so
         // both tables must list languages in the same order.
         m_value = Util.stringTableIndex(LANGUAGE_DIALOG_VALUES, p_value);
      
         if (m_value < 0)
            m_value = SETTING_LANGUAGE_MDX;
      }
   }
   
   @Override
   public String getDialogValue()
   {
      return LANGUAGE_DIALOG_VALUES[m_value];
   }
   
   // IDialogEnumObject implementation
   @Override
   public String getDialogInfo()
   {
      StringBuffer buf = new StringBuffer(m_info);
      
      int n = LANGUAGE_DIALOG_VALUES.length;
      
      // Appends one line per dialog value after the help text; for example, value X with
      // description D adds a newline, then X - D. LANGUAGE_DESCRIPTIONS must be at least as long
      // as the dialog table.
      for (int i=0; i<n; i++)
      {
         buf.append('\n');
         buf.append(LANGUAGE_DIALOG_VALUES[i]);
         buf.append(" - ");
         buf.append(LANGUAGE_DESCRIPTIONS[i]);
      }
      
      return buf.toString();
   }
   
   // ITaskObject implementation
   @Override
   public Element toXml(Document p_doc)
   {
      Element ele = p_doc.createElement("setting");
      ele.setAttribute("name", "language");
      ele.setAttribute("value", getValue());
      
      // Spec output carries only the name and value attributes.
      if (m_context != CONTEXT_SPEC)
      {
         ele.appendChild(XmlSupport.newElementWithText(p_doc, "information", m_info));
      }
      
      return ele;
   }
   
   @Override
   public void validate(int p_context)
   {
   }
   
   // other methods needed by the dialog
   @Override
   public String[] getDialogValues()
   {
      // Returns the dialog values, which setDialogValue matches against.
      return LANGUAGE_DIALOG_VALUES;
   }
   
   /**
    * Descriptions line up with getDialogValues by position.
    */
   @Override
   public String[] getDialogInfos()
   {
      return LANGUAGE_DESCRIPTIONS;
   }
}
