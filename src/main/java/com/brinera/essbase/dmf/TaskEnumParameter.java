package com.brinera.essbase.dmf;

import com.brinera.essbase.util.Util;
import com.brinera.essbase.util.XmlSupport;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The TaskEnumParameter class is a member of the task package which is part of the build time
 * engine of the Essbase Accelerator. It is an implementation of the ITaskParameter interface
 * with the exception of having a list of enum values and corresponding description
 *
 */
public class TaskEnumParameter extends SignatureEnumParameter implements ITaskParameter, IDialogEnumObject, IPrivateConstants
{
    int m_context;


    /**
     *   Constructs a TaskEnumParameter from DMF xml representation.
     *
     * @param element XML representation of a TaskParameter
     */
    public TaskEnumParameter(Element element) throws InvalidTaskException
    {
        // The context is not set from XML, so it stays 0.
        super(element);
    }


    /**
     *   Constructs a TaskEnumParameter from a SignatureEnumParameter, by importing it's fields
     *
     * @param sParameter the SignatureEnumParameter to base this new TaskEnumParameter from
     */
    public TaskEnumParameter(ISignatureEnumParameter sParameter)
    {
        m_name = sParameter.getName();
        m_type = sParameter.getType();
        m_value = sParameter.getDefaultValue();
        m_info = sParameter.getInformation();
        m_subject = sParameter.getSubject();
        m_context = CONTEXT_TEMPLATE;
        // The value and comment arrays are shared with the source parameter, not copied.
        m_values = sParameter.getValues();
        m_comments = sParameter.getComments();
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
        // A value not in the enum list is silently ignored, so m_value stays one of the listed
        // values or the default it started with.
        if (Util.stringTableIndex(m_values, value) >= 0)
            m_value = value;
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
     * set the value of the enum from a enum dialog
     * @param value the selected enum value from the enum dialog
     */
    @Override
    public void setDialogValue(String value)
    {
        if (Util.stringTableIndex(m_values, value) >= 0)
            m_value = value;
    }


    /**
     * get the current enum value of this parameter for the enum dialog
     * @return the current enum value
     */
    @Override
    public String getDialogValue()
    {
        return m_value;
    }


    /**
     * get the current enum info of this parameter for the enum dialog.  This would normally be the <br>
     * information of the task + info for all the enum values
     *
     * @return string representation of the information
     */
    @Override
    public String getDialogInfo()
    {
        StringBuffer buf = new StringBuffer(m_info);
        // Values and comments are read by the same index, so the comments array must be at least
        // as long as the values array.
        int len = m_values.length;
        for (int i = 0; i < len; i++)
        {
            buf.append("\n");
            buf.append(m_values[i]);
            buf.append("  -  ");
            buf.append(m_comments[i]);
        }
        return buf.toString();
    }


    /**
     * Outputs a dmf task file representation of this parameter.
     * @param doc the factory to create all dom element
     * @return the dmf task file representation of this parameter
     */
    @Override
    public Element toXml(Document doc)
    {
        Element element = doc.createElement("parameter");
        element.setAttribute("name", m_name);
        element.setAttribute("type", getTypeStr());
        // Written unchecked; a default outside the enum list is caught only by validate.
        element.setAttribute("value", m_value);
        if (isControl())
            element.setAttribute("subject", m_subject);
        element.appendChild(XmlSupport.newElementWithText(doc, "information", m_info));
        Element itemlist = doc.createElement("itemlist");
        // Each item pairs a value with the comment at the same index, as getDialogInfo does.
        int len = m_values.length;
        for (int i = 0; i < len; i++)
        {
            Element item = doc.createElement("item");
            item.setAttribute("value", m_values[i]);
            item.setAttribute("description", m_comments[i]);
            itemlist.appendChild(item);
        }
        element.appendChild(itemlist);
        return element;
    }


    /**
     * Make sure this TaskParameter is valid in the given context.  If not, an InvalidTaskException is thrown.
     * @param context the usage context of this TaskParameter
     * @throws InvalidTaskException if this TaskParameter is not valid in the given context
     */
    @Override
    public void validate(int context) throws InvalidTaskException
    {
        // An empty value list accepts any value; otherwise the current value must be one of the
        // listed values.
        if (m_values.length > 0 && Util.stringTableIndex(m_values, m_value) < 0)
        {
            throw new InvalidTaskException(IGlobalConstants.TASK_PARAMETER_INVALID, "value");
        }
    }


    /**
     * get the list of possible values of this parameter for the enum dialog
     * @return the list of values this parameter can take
     */
    @Override
    public String[] getDialogValues()
    {
        return m_values;
    }


    /**
     * get the list of possible infos of this parameter for the enum dialog
     * @return the list of info this parameter can take
     */
    @Override
    public String[] getDialogInfos()
    {
        return m_comments;
    }
}
