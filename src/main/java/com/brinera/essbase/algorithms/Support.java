package com.brinera.essbase.algorithms;

import com.brinera.essbase.datamining.DataAccessor;
import com.brinera.essbase.datamining.DomainIterator;
import com.brinera.essbase.util.Pmml;
import com.brinera.essbase.util.XmlSupport;

import java.util.Map;
import java.util.ResourceBundle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * What the built-in exchange algorithms share: their parameter tables, cell rows along a domain
 * and the PMML pieces around a model.
 */
final class Support implements Pmml {

  /**
   * The signature fragment of a parameter table. Each row is name, type, default value and, for
   * an enum, its items; the information text is the bundle key prefix + "_PARAMETER_" + the name
   * in upper case + "_INFO".
   */
  static String parameters(ResourceBundle rb, String prefix, String[][] table) {
    StringBuffer ret = new StringBuffer();
    for (int i = 0; i < table.length; i++) {
      // Fields 0 to 2 of a row are name, type and default; every field from index 3 on becomes an
      // enum item.
      ret.append("<parameter name='" + table[i][0] + "' type='" + table[i][1] + "' value='" + table[i][2] + "'>");
      // Example: prefix "P" and name "maxIter" look up "P_PARAMETER_MAXITER_INFO"; a key absent
      // from the bundle makes getString throw MissingResourceException.
      ret.append("<information>" + rb.getString(prefix + "_PARAMETER_" + table[i][0].toUpperCase() + "_INFO") + "</information>");
      for (int j = 3; j < table[i].length; j++)
        ret.append("<item value='" + table[i][j] + "'/>");
      ret.append("</parameter>");
    }
    return ret.toString();
  }

  /**
   * The signature fragment of model attributes. Each row is name, type and the domains of its
   * axes; the information text is the bundle key prefix + "_ACCESSOR_" + the name in upper case +
   * "_INFO".
   */
  static String attributes(ResourceBundle rb, String prefix, String[][] model) {
    StringBuffer ret = new StringBuffer();
    for (int i = 0; i < model.length; i++) {
      ret.append("<attribute name='" + model[i][0] + "' type='" + model[i][1] + "' role='model'>");
      ret.append("<information>" + rb.getString(prefix + "_ACCESSOR_" + model[i][0].toUpperCase() + "_INFO") + "</information>");
      // Axis domains start at index 2, so a row of only name and type declares an attribute with
      // no axis.
      for (int j = 2; j < model[i].length; j++)
        ret.append("<axis domain='" + model[i][j] + "'/>");
      ret.append("</attribute>");
    }
    return ret.toString();
  }

  /** The accessors of a task for the model attributes, all in one mode. */
  static String accessors(String[][] model, String mode) {
    StringBuffer ret = new StringBuffer();
    for (int i = 0; i < model.length; i++)
      ret.append("<accessor attribute='" + model[i][0] + "' mode='" + mode + "'/>");
    return ret.toString();
  }

  /**
   * Sets a parameter of the table when its name and type match (a string may set an enum, one of
   * its items only); anything else is refused.
   */
  static boolean set(Map values, String[][] table, String name, String type, String value) {
    for (int i = 0; i < table.length; i++) {
      if (!table[i][0].equals(name))
        continue;
      boolean isEnum = table[i][1].equals("enum");
      // The first row with the name decides; a type mismatch refuses at once without looking at
      // later rows.
      if (!(table[i][1].equals(type) || (isEnum && type.equals("string"))))
        return false;
      // Items are the fields from index 3 on. The default at index 2 is never checked against
      // them.
      if (isEnum && !java.util.Arrays.asList(table[i]).subList(3, table[i].length).contains(value))
        return false;
      // The value is stored as the given string; no conversion to the declared type happens here.
      values.put(name, value);
      return true;
    }
    return false;
  }

  /** The defaults of a parameter table. */
  static void defaults(Map values, String[][] table) {
    for (int i = 0; i < table.length; i++)
      values.put(table[i][0], table[i][2]);
  }

  /**
   * Reads the cells of an accessor along a domain into v; false when one of them is missing.
   */
  static boolean get(DataAccessor accessor, DomainIterator domain, double[] v) {
    boolean complete = true;
    // Reset first so that v[0] is always the first member, wherever an earlier pass left the
    // domain.
    domain.reset();
    for (int i = 0; i < v.length; i++) {
      v[i] = accessor.getNumericalValue();
      // &= keeps reading after a NaN so every slot of v is filled; the result only tells whether
      // any cell was missing.
      complete &= !Double.isNaN(v[i]);
      domain.advance();
    }
    return complete;
  }

  /**
   * Writes v along a domain. The domain advances after every value, so that an internal domain
   * of open size ends up with v.length members.
   */
  static void put(DataAccessor accessor, DomainIterator domain, double[] v) {
    domain.reset();
    for (int i = 0; i < v.length; i++) {
      accessor.setNumericalValue(v[i]);
      domain.advance();
    }
  }

  /** The field names of an attribute domain, a single member without its brackets. */
  static String[] fields(DomainIterator domain) {
    // The size is taken before the reset and fixes how many members are read.
    String[] names = new String[domain.getSize()];
    domain.reset();
    for (int i = 0; i < names.length; i++) {
      String f = domain.getField();
      // Strips only when the first ']' is the last character: "[Sales]" gives "Sales", but
      // "[A].[B]" stays whole because its first ']' is at index 2.
      names[i] = (f.startsWith("[") && f.indexOf(']') == f.length() - 1) ? f.substring(1, f.length() - 1) : f;
      domain.advance();
    }
    return names;
  }

  /** Names the members of an attribute domain of an imported model. */
  static void setFields(DomainIterator domain, String[] names) {
    // No reset or advance happens here; names are applied in array order.
    for (int i = 0; i < names.length; i++)
      domain.setField(names[i]);
  }

  /**
   * Names the members of a model data or internal domain of an imported model as a build names
   * them (an import fixes the size of a domain at its first cell).
   */
  static void setFields(DomainIterator domain, String name, int size) {
    for (int i = 0; i < size; i++)
      domain.setField(name + "." + (i + 1));
  }

  /**
   * Starts a PMML model element: the data dictionary and the (empty) transformation dictionary
   * come first, as the framework reads them, then the model element with its mining schema.
   */
  static Element model(Document doc, String tag, String function, String[] inputs, String[] targets) {
    Element root = doc.getDocumentElement();
    Element dictionary = XmlSupport.spawn(root, DATA_DICTIONARY);
    // Counts inputs plus targets, so a name in both arrays is counted and listed twice.
    dictionary.setAttribute(NUMBER_OF_FIELDS, String.valueOf(inputs.length + targets.length));
    // Spawned before the model element so that it sits between the data dictionary and the model.
    XmlSupport.spawn(root, TRANSFORM_DICTIONARY);
    Element model = XmlSupport.spawn(root, tag);
    model.setAttribute(FUNCTION_NAME, function);
    Element schema = XmlSupport.spawn(model, MINING_SCHEMA);
    for (int i = 0; i < inputs.length + targets.length; i++) {
      // Inputs come first, then targets, in the same order in the dictionary and the mining
      // schema.
      String name = (i < inputs.length) ? inputs[i] : targets[i - inputs.length];
      Element field = XmlSupport.spawn(dictionary, DATA_FIELD);
      field.setAttribute(NAME, name);
      field.setAttribute(OPTYPE, CONTINUOUS);
      field.setAttribute(DATA_TYPE, DOUBLE);
      field = XmlSupport.spawn(schema, MINING_FIELD);
      field.setAttribute(NAME, name);
      // Inputs get no usage type, so the PMML default "active" applies to them.
      if (i >= inputs.length)
        field.setAttribute(USAGE_TYPE, PREDICTED);
    }
    return model;
  }

  /** Writes what model() started through the provider's writer. */
  static boolean write(com.brinera.essbase.datamining.PmmlWriter writer, Document doc) {
    // Each child of the root is written separately, in document order: dictionary,
    // transformations, then the model.
    Element[] parts = (Element[]) XmlSupport.childElements(doc.getDocumentElement()).toArray(new Element[0]);
    boolean ok = true;
    for (int i = 0; i < parts.length; i++)
      ok &= writer.write(XmlSupport.outNode(parts[i]));
    return ok;
  }

  /** The model element of the PMML handed to an import, or null. */
  static Element model(String pmml, String tag) {
    Element root = XmlSupport.getStringElement(pmml);
    // root is null when the text does not yield an element.
    NodeList models = (root == null) ? null : root.getElementsByTagName(tag);
    // getElementsByTagName searches all descendants, so this is the first match in document order,
    // even a nested one.
    return (models == null || models.getLength() == 0) ? null : (Element) models.item(0);
  }

  /** The direct children of an element with a tag, in document order. */
  static Element[] children(Element e, String tag) {
    return (Element[]) XmlSupport.childElements(e, tag).toArray(new Element[0]);
  }
}
