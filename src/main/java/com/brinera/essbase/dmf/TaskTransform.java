package com.brinera.essbase.dmf;

import com.brinera.essbase.util.Util;
import com.brinera.essbase.util.XmlSupport;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class is the concrete implementation of the <code>ITaskTransform</code> interface.
 *
 */

public class TaskTransform implements ITaskTransform, IGlobalConstants, IPrivateConstants
{
/**
 * The set of parameters passed to this transform instance.
 *
 */

 ITaskParameter[]   m_parameters;

  /**
   * The name of the transform.
   */

  String m_name;

  /**
   * The information string for this transform.
   */

  String m_info;

  /**
   * The internal context code for this transform.
   */

  int    m_context;

  /**
   * The name value of the java class that implements this transform.
   */

  String m_classname;

  /**
   * Constructor that takes in a DOM element and initalizes the transform.
   * A DOM element for the transform is passed in and the components of the transform are
   * pulled out of the Element and set.
   * The transform's context is initially set to 4.
   *
   * @param transform The DOM Element from which to initialize the transform.
   * @throws InvalidTaskException The exception is thrown if the information is invalid.
   */

  public TaskTransform(Element transform) throws InvalidTaskException
  {
//  Get the parameter name attribute

     m_name = transform.getAttribute("name");

//  Get the class attribute

     m_classname = transform.getAttribute("class");

     // getAttribute never returns null, so a missing class attribute already yields an empty
     // string; this only guards other Element implementations.
     if (m_classname == null)
        m_classname = "";

//  Get the information string

     m_info = XmlSupport.getElementText(transform, "information");

//  Get all of the parameters and create them now

     NodeList params = transform.getElementsByTagName("parameter");
     // getElementsByTagName searches all descendants, so parameters nested below child elements
     // are collected too, in document order.
     int      count  = params.getLength();

     // The array is sized exactly to the match count; with no parameter elements it is empty
     // rather than null, so toXml can iterate it directly.
     m_parameters = new ITaskParameter[count];

     for (int i = 0; i < count; i++)
     {
//    Get the parameter element

       Element p = (Element)params.item(i);

       m_parameters[i] = new TaskParameter(p);
     }

     // Context starts at 4, which validate does not treat as requiring a class name; callers must
     // call setContext before validate to get the stricter check.
     m_context = CONTEXT_UNKNOWN;
  }

  /**
   * Returns a DOM Element which represents the information for this class instance.
   * This method is called by the containing task to write out the correct XML information.
   * It creates a Element and adds the XML for each specific field in the task class instance.
   *
   * @param xmlDoc The DOM Document that will contain the returned Element instance.
   * @return The Element created with the XML for this class instance.
   */

  public Element toXml(Document xmlDoc)
  {
     Element trans = xmlDoc.createElement("transform");

     // The name is written even when empty, so a round trip keeps the attribute present.
     trans.setAttribute("name", m_name);

     // The class attribute is omitted when trivial, which reads back as an empty string in the
     // constructor.
     if (!Util.isTrivial(m_classname))
        trans.setAttribute("class", m_classname);

     // Information is always written as a child element, even when empty, since validate rejects
     // only a null value.
     trans.appendChild(XmlSupport.newElementWithText(xmlDoc, "information", m_info));

//  Write out all of the parameters

     int count = m_parameters.length;

     // Parameters follow the information element, matching the order the constructor expects when
     // reading back.
     for (int i = 0; i < count; i++)
        trans.appendChild(m_parameters[i].toXml(xmlDoc));

     return trans;
  }

  /**
   * Sets the internal context code.
   *
   * @param code The new context code for the transform.
   */

  public void setContext(int code)
  {
     m_context = code;
  }

  /**
   * Validates the data in this transform.
   * The method checks to make sure that the name, information string are set.
   * It further checks that the transform context matches with the class name.
   * Lastly, is validates each parameter in this transform.
   *
   * @param connection Passed on to the validation of each parameter.
   * @throws InvalidTaskException The exception is thrown if the information is invalid.
   */

  public void validate(int connection) throws InvalidTaskException
  {
     if (Util.isTrivial(m_name))
        throw new InvalidTaskException(TASK_PARAMETER_MISSING, "transform name");

     if (m_info == null)
        throw new InvalidTaskException(TASK_PARAMETER_MISSING, "transform info");

     // Only contexts 1 and 3 require a class name; any other code accepts a transform without one.
     if ((m_context == CONTEXT_TASK || m_context == CONTEXT_SPEC) && Util.isTrivial(m_classname))
        throw new InvalidTaskException(TASK_PARAMETER_MISSING, "transform class");

     // The array can be null after importData from a transform that returns none.
     if (m_parameters != null)
     {
        int count = m_parameters.length;

        for (int i = 0; i < count; i++)
        {
           ITaskParameter parameter = m_parameters[i];

           Util.verifyAssertion(parameter != null);

           // Each parameter inherits this transform's context before validation, so parameter
           // validation depends on setContext having been called first.
           parameter.setContext(m_context);
           parameter.validate(connection);
        }
     }
  }

  /**
   * This method takes a <code>ITaskTransform</code> instance and sets up this transform from the instance.
   *
   * @param transform The transform instance from which to import the data.
   */

  public void importData(ITaskTransform transform)
  {
     m_name       = transform.getName();
     m_classname  = transform.getClassName();
     m_info       = transform.getInformation();
     // The array reference is shared with the source transform, not copied; the context is left
     // unchanged.
     m_parameters = transform.getParameters();
  }

  /**
   * Returns the name of the transform.
   *
   * @return The name of the transform.
   */

  public String getName()
  {
     return m_name;
  }

  /**
   * Returns the name of the transform java class name.
   *
   * @return The name of the transform java class name.
   */

  public String getClassName()
  {
     return m_classname;
  }

  /**
   * Returns the information string.
   *
   * @return The information string.
   */

  public String getInformation()
  {
     return m_info;
  }

  /**
   * Returns the parameters associated with the transform as a list of <code>ITaskParameter</code> class instances.
   *
   * @return The parameters associated with the transform.
   */

  public ITaskParameter[] getParameters()
  {
     return m_parameters;
  }
}
