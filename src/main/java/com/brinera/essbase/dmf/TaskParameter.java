package com.brinera.essbase.dmf;

import com.brinera.essbase.util.XmlSupport;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The TaskParameter class is a member of the task package which is part of the build time
 * engine of the Essbase Accelerator. It is an implementation of the ITaskParameter interface.<br>
 * This class is a direct conversion from all the thin interface arguments for actual text entry.
 *
 */
public class TaskParameter extends SignatureParameter implements ITaskParameter, IPrivateConstants
{
    int m_context;

    /**
     *   Constructs a TaskParameter from DMF xml representation.
     *
     * @param element XML representation of a TaskParameter
     */
    public TaskParameter(Element element) throws InvalidTaskException
    {
        // The context is not read from XML, so it stays 0.
        super(element);
    }


    /**
     *   Constructs a TaskParameter from a SignatureParameter.
     *
     * @param sParameter the SignatureParameter to base this new TaskParameter from
     */
    public TaskParameter(ISignatureParameter sParameter)
    {
        m_name = sParameter.getName();
        m_type = sParameter.getType();
        m_value = sParameter.getDefaultValue();
        m_info = sParameter.getInformation();
        m_subject = sParameter.getSubject();
        m_context = CONTEXT_TEMPLATE;
    }


    /**
     * Returns the parameter's value
     * @return String
     */
    @Override
    public String getValue()
    {
        return m_value;
    }


    /**
     * set the value of this parameter
     * @param		value		string representation of the value
     */
    @Override
    public void setValue(String value)
    {
        // No check is made; any string, including null, is accepted as the value.
        m_value = value;
    }


    /**
     * set the text value of this parameter from a text dialog
     * @param value the text value
     */
    @Override
    public void setDialogValue(String value)
    {
        m_value = value;
    }


    /**
     * get the current text value of this parameter for the text dialog
     * @return the current text value
     */
    @Override
    public String getDialogValue()
    {
        return m_value;
    }


    /**
     * get the text of this parameter for the text dialog
     * @return the prompt for the text dialog
     */
    @Override
    public String getDialogInfo()
    {
        return m_info;
    }


    /**
     * set the usage context of this TaskParameter
     * @param context context of usage
     */
    @Override
    public void setContext(int context)
    {
        m_context = context;
    }


    /**
     * Outputs a dmf task file representation of this parameter.
     * @param doc the factory used to create all dom element
     * @return the dmf task file representation of this parameter
     */
    @Override
    public Element toXml(Document doc)
    {
        Element element = doc.createElement("parameter");
        element.setAttribute("name", m_name);
        element.setAttribute("type", getTypeStr());
        element.setAttribute("value", m_value);
        if (isControl())
            element.setAttribute("subject", m_subject);
        // Context 3 leaves out the information child, as TaskDomain and TaskSetting do.
        if (m_context != CONTEXT_SPEC && m_info != null)
            element.appendChild(XmlSupport.newElementWithText(doc, "information", m_info));
        return element;
    }


    /**
     * Make sure this TaskParameter is valid in the given context; a plain parameter is always valid.
     * @param context the usage context of this TaskParameter
     */
    @Override
    public void validate(int context)
    {
    }
}
