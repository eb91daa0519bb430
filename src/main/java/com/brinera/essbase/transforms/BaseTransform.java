/*
 * Stores the parameters as parallel arrays, a name at m_parameters[i] and its value at
 * m_values[i], located by index(). The int and String setters convert and delegate to the double
 * setter, and getSignature writes the current values, so a set shows there too.
 */
package com.brinera.essbase.transforms;

import com.brinera.essbase.datamining.Transform;
import com.brinera.essbase.dmf.IPrivateConstants;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The common part of the built-in transforms: named double parameters with defaults, and a
 * signature that declares them. Texts come from the algorithms bundle under
 * NAME_TRANSFORM_INFO and NAME_TRANSFORM_PARAMETER_INFO, NAME being the upper-case name.
 */
abstract class BaseTransform implements Transform, IPrivateConstants {
  /**
   * m_values is the defaults array the subclass passed, kept without a copy, so a set overwrites
   * it in place.
   */
  final String m_name;
  final String[] m_parameters;
  final double[] m_values;

  BaseTransform(String name, String[] parameters, double[] defaults) {
    m_name = name;
    m_parameters = parameters;
    m_values = defaults;
  }

  public String getSignature() {
    ResourceBundle resourceBundle = ResourceBundle.getBundle("algorithms", Locale.getDefault());
    // For Linear this gives LINEAR_TRANSFORM_, so slope reads LINEAR_TRANSFORM_SLOPE_INFO; a
    // missing key makes getString throw.
    String key = m_name.toUpperCase() + "_TRANSFORM_";
    StringBuffer ret = new StringBuffer(256);
    ret.append("<transform name='").append(m_name).append("' vendor='").append(HYPERION).append("'>");
    ret.append("<information>").append(resourceBundle.getString(key + "INFO")).append("</information>");
    for (int i = 0; i < m_parameters.length; i++) {
      ret.append("<parameter name='").append(m_parameters[i]).append("' type='double' value='")
         .append(m_values[i]).append("'><information>")
         .append(resourceBundle.getString(key + m_parameters[i].toUpperCase() + "_INFO"))
         .append("</information></parameter>");
    }
    return ret.append("</transform>").toString();
  }

  /**
   * Linear search; -1 marks an unknown name, which callers turn into false or null.
   */
  int index(String name) {
    for (int i = 0; i < m_parameters.length; i++)
      if (m_parameters[i].equals(name)) return i;
    return -1;
  }

  public boolean setParameterValue(String name, double value) {
    int i = index(name);
    if (i < 0) return false;
    m_values[i] = value;
    return true;
  }

  public boolean setParameterValue(String name, int value) {
    return setParameterValue(name, (double) value);
  }

  /**
   * No parameter here is boolean, so this always refuses.
   */
  public boolean setParameterValue(String name, boolean value) {
    return false;
  }

  public boolean setParameterValue(String name, String value) {
    // Text that does not parse as a double gives false instead of throwing.
    try {
      return setParameterValue(name, Double.parseDouble(value));
    } catch (RuntimeException e) {
      return false;
    }
  }

  public String getParameterValue(String name) {
    int i = index(name);
    return i < 0 ? null : String.valueOf(m_values[i]);
  }
}
