package com.brinera.essbase.dmf;

import com.brinera.essbase.util.XmlSupport;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The TaskSetting class is a member of the task package which is part of the build time
 * engine of the Essbase Accelerator. It is an static data structure for the detailed settings for an ITaskDomain.
 *
 */
public class TaskSetting implements ITaskSetting, IPrivateConstants
{
    String m_name; // name of the setting
    String m_info; // info for this setting
    String m_value; // value of this setting
    /**
     * 1 for a blank setting and 4 for one read from XML; only 3 changes output, by dropping the
     * information child.
     */
    int m_context; // usage context
    /**
     * Constructs a new TaskSetting in a blank format
     */
    protected TaskSetting()
    {
        m_context = CONTEXT_TASK;
        m_name = "";
        m_value = "";
        m_info = "";
    }


    /**
     * Constructs a new TaskSetting from an DMF xml representation
     * @param element the xml representation
     */
    public TaskSetting(Element element)
    {
        m_context = CONTEXT_UNKNOWN;
        m_name = element.getAttribute("name");
        m_value = element.getAttribute("value");
        // The information text is taken as returned, with no trim, unlike domain expressions.
        m_info = XmlSupport.getElementText(element, "information");
    }


    /**
     * get the name of this setting
     * @return String representing the name of this setting
     */
    @Override
    public String getName()
    {
        return m_name;
    }


    /**
     * get the info of this setting
     * @return String representing the info of this setting
     */
    @Override
    public String getInformation()
    {
        return m_info;
    }


    /**
     * get the string value of this setting
     * @return string representation of the value
     */
    @Override
    public String getValue()
    {
        return m_value;
    }


    /**
     * get the value of the enum if this setting is custom
     * @return always -1 for a plain setting
     */
    @Override
    public int getEnumValue()
    {
        // -1 marks a plain text setting with no enum index.
        return -1;
    }


    /**
     * set the value of this setting
     * @param value  the desired value in the proper for the target context.
     */
    @Override
    public void setValue(String value)
    {
        m_value = value;
    }


    /**
     * set the usage context of this TaskSetting
     * @param context context of usage
     */
    @Override
    public void setContext(int context)
    {
        m_context = context;
    }


    /**
     * set the value of this setting from a text dialog
     * @param value the text value to be set to
     */
    @Override
    public void setDialogValue(String value)
    {
        m_value = value;
    }


    /**
     * get the current text value of this setting for the text dialog
     * @return the current text value
     */
    @Override
    public String getDialogValue()
    {
        return m_value;
    }


    /**
     * get the prompt for the text dialog
     * @return the prompt
     */
    @Override
    public String getDialogInfo()
    {
        return m_info;
    }


    /**
     * Outputs a dmf task file representation of this TaskSetting.
     *
     * @param doc the factory of all dom elements and for the dmf task file
     * @return Element the dmf task file representation of this task setting
     */
    @Override
    public Element toXml(Document doc)
    {
        Element element = doc.createElement("setting");
        element.setAttribute("name", m_name);
        element.setAttribute("value", m_value);
        // Info is written whenever the context is not 3, even when empty.
        if (m_context != CONTEXT_SPEC)
            element.appendChild(XmlSupport.newElementWithText(doc, "information", m_info));
        return element;
    }


    /**
     * Make sure this TaskSetting is valid in the given context; a setting is always valid.
     * @param context the usage context of this TaskSetting
     */
    @Override
    public void validate(int context)
    {
    }


    /**
     * get the list of possible values of this setting for the text dialog
     * @return an empty list
     */
    @Override
    public String[] getDialogValues()
    {
        // A fresh empty array each call, so callers can treat it as no fixed choices.
        return new String[0];
    }


    /**
     * get the info about of all the possible setting values for the text dialog
     * @return empty array
     */
    @Override
    public String[] getDialogInfos()
    {
        return new String[0];
    }
}
