/*
 * Fits, applies, tests, imports and exports a linear regression of one target through the
 * DataProvider's accessors. build reads the complete cases with read, fits an intercept and
 * coefficients with fit, and stores them with write. apply, test and exportPmml read them back
 * with model, so they need a model written by build or importPmml. Throughout, the intercept sits
 * at index 0 of the coefficient array and predictor k at index k+1, and the two parameters live in
 * plain fields.
 */
package com.brinera.essbase.algorithms;

import com.brinera.essbase.datamining.DataAccessor;
import com.brinera.essbase.datamining.DataMiningException;
import com.brinera.essbase.datamining.DataProvider;
import com.brinera.essbase.datamining.DomainIterator;
import com.brinera.essbase.datamining.ExchangeAlgorithm;
import com.brinera.essbase.datamining.PmmlWriter;
import com.brinera.essbase.dmf.IPrivateConstants;
import com.brinera.essbase.numerics.Matrix;
import com.brinera.essbase.numerics.PositiveMatrix;
import com.brinera.essbase.numerics.SquareMatrix;
import com.brinera.essbase.util.XmlSupport;

import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Linear regression of one target on the predictors by least squares: the pseudo-inverse of
 * Matrix.SVD, or the normal equations solved by PositiveMatrix (Cholesky) or SquareMatrix (LU).
 */
public class Regression implements ExchangeAlgorithm, IPrivateConstants {
  // accessors
  static final String ACCESSOR_PREDICTOR = "Predictor";
  static final String ACCESSOR_TARGET = "Target";
  /**
   * ApplyTarget has the same axes as Target, so apply writes its predictions next to the observed
   * target rather than over it.
   */
  static final String ACCESSOR_APPLY_TARGET = "ApplyTarget";
  static final String ACCESSOR_INTERCEPT = "Intercept";
  static final String ACCESSOR_COEFFICIENT = "Coefficient";
  static final String ACCESSOR_TEST = "Test";

  // domains
  static final String DOMAIN_PREDICTOR = "Predictor";
  static final String DOMAIN_SEQUENCE = "Sequence";
  static final String DOMAIN_TARGET = "Target";
  static final String DOMAIN_TEST = "Test";

  // parameters
  static final String PARAMETER_METHOD = "method";
  static final String PARAMETER_EPSILON = "epsilon";
  /**
   * Index 0 is the default. fit picks the method by position, and any value other than "svd" or
   * "cholesky" goes to LU.
   */
  static final String[] METHODS = {"svd", "cholesky", "lu"};

  String m_method = METHODS[0];
  /**
   * Only the SVD path passes epsilon on; the normal-equation solvers are called without it.
   */
  double m_epsilon = 1e-12;

  @Override
  public String getSignature () {
    ResourceBundle rb = ResourceBundle.getBundle("algorithms", Locale.getDefault());
    // The same parameter fragment and model-accessor fragment are spliced into the build, import
    // and export tasks.
    String parameters = "<parameter name='" + PARAMETER_METHOD + "' type='enum' value='" + METHODS[0] + "'>"
      + "<information>" + rb.getString("REGRESSION_PARAMETER_METHOD_INFO") + "</information>"
      + "<itemlist><item value='" + METHODS[0] + "' description='" + rb.getString("REGRESSION_METHOD_SVD") + "'/>"
      + "<item value='" + METHODS[1] + "' description='" + rb.getString("REGRESSION_METHOD_CHOLESKY") + "'/>"
      + "<item value='" + METHODS[2] + "' description='" + rb.getString("REGRESSION_METHOD_LU") + "'/></itemlist>"
      + "</parameter>"
      + "<parameter name='" + PARAMETER_EPSILON + "' type='double' value='1e-12'>"
      + "<information>" + rb.getString("REGRESSION_PARAMETER_EPSILON_INFO") + "</information></parameter>";
    String model = "<accessor attribute='" + ACCESSOR_INTERCEPT + "' mode='write'/>"
      + "<accessor attribute='" + ACCESSOR_COEFFICIENT + "' mode='write'/>";

    String signature[] = {
      // Header Section
      "<algorithm function='regression' pmml='", REGRESSION_MODEL, "' vendor='", HYPERION,
      "' vector='true' version='2.0'>",
      "<information>", rb.getString("REGRESSION_INFO"), "</information>",

      // Domain Section
      "<domain name='", DOMAIN_PREDICTOR, "' type='attribute'>",
      "<information>", rb.getString("REGRESSION_DOMAIN_PREDICTOR_INFO"), "</information></domain>",
      "<domain name='", DOMAIN_TARGET, "' type='attribute'>",
      "<information>", rb.getString("REGRESSION_DOMAIN_TARGET_INFO"), "</information></domain>",
      "<domain name='", DOMAIN_SEQUENCE, "' type='sequence'>",
      "<information>", rb.getString("REGRESSION_DOMAIN_SEQUENCE_INFO"), "</information></domain>",
      "<domain name='", DOMAIN_TEST, "' type='internal'>",
      "<information>", rb.getString("REGRESSION_DOMAIN_TEST_INFO"), "</information></domain>",

      // Accessor Section
      "<attribute name='", ACCESSOR_PREDICTOR, "' type='numerical' role='predictor'>",
      "<information>", rb.getString("REGRESSION_ACCESSOR_PREDICTOR_INFO"), "</information>",
      "<axis domain='", DOMAIN_PREDICTOR, "'/><axis domain='", DOMAIN_SEQUENCE, "'/></attribute>",
      "<attribute name='", ACCESSOR_TARGET, "' type='numerical' role='target'>",
      "<information>", rb.getString("REGRESSION_ACCESSOR_TARGET_INFO"), "</information>",
      "<axis domain='", DOMAIN_TARGET, "'/><axis domain='", DOMAIN_SEQUENCE, "'/></attribute>",
      "<attribute name='", ACCESSOR_APPLY_TARGET, "' type='numerical' role='target'>",
      "<information>", rb.getString("REGRESSION_ACCESSOR_APPLY_TARGET_INFO"), "</information>",
      "<axis domain='", DOMAIN_TARGET, "'/><axis domain='", DOMAIN_SEQUENCE, "'/></attribute>",
      "<attribute name='", ACCESSOR_INTERCEPT, "' type='numerical' role='model'>",
      "<information>", rb.getString("REGRESSION_ACCESSOR_INTERCEPT_INFO"), "</information>",
      "<axis domain='", DOMAIN_TARGET, "'/></attribute>",
      "<attribute name='", ACCESSOR_COEFFICIENT, "' type='numerical' role='model'>",
      "<information>", rb.getString("REGRESSION_ACCESSOR_COEFFICIENT_INFO"), "</information>",
      "<axis domain='", DOMAIN_PREDICTOR, "'/></attribute>",
      "<attribute name='", ACCESSOR_TEST, "' type='numerical'>",
      "<information>", rb.getString("REGRESSION_ACCESSOR_TEST_INFO"), "</information>",
      "<axis domain='", DOMAIN_TEST, "'/></attribute>",

      // Task Section
      "<task mode='build'>",
      "<information>", rb.getString("REGRESSION_BUILD_INFO"), "</information>", parameters,
      "<accessor attribute='", ACCESSOR_PREDICTOR, "' mode='read'/>",
      "<accessor attribute='", ACCESSOR_TARGET, "' mode='read'/>", model, "</task>",
      "<task mode='apply'>",
      "<information>", rb.getString("REGRESSION_APPLY_INFO"), "</information>",
      "<accessor attribute='", ACCESSOR_PREDICTOR, "' mode='read'/>",
      "<accessor attribute='", ACCESSOR_APPLY_TARGET, "' mode='write'/></task>",
      "<task mode='test'>",
      "<information>", rb.getString("REGRESSION_TEST_INFO"), "</information>",
      "<accessor attribute='", ACCESSOR_PREDICTOR, "' mode='read'/>",
      "<accessor attribute='", ACCESSOR_TARGET, "' mode='read'/>",
      "<accessor attribute='", ACCESSOR_TEST, "' mode='write'/></task>",
      "<task mode='import'>",
      "<information>", rb.getString("REGRESSION_IMPORT_INFO"), "</information>", parameters, model, "</task>",
      "<task mode='export'>",
      "<information>", rb.getString("REGRESSION_EXPORT_INFO"), "</information>", model, "</task>",
      "</algorithm>"
    };
    StringBuffer ret = new StringBuffer(4096);
    for (int ix = 0; ix < signature.length; ix++) {
      ret.append(signature[ix]);
    }
    return ret.toString();
  }

  @Override
  public boolean setParameterValue (String paramName, String svalue) {
    // Only "method" with a value listed in METHODS is accepted; anything else returns false and
    // keeps the current method.
    if (!PARAMETER_METHOD.equals(paramName) || indexOf(METHODS, svalue) < 0)
      return false;
    m_method = svalue;
    return true;
  }

  @Override
  public boolean setParameterValue (String paramName, double dvalue) {
    // !(dvalue >= 0) rejects negative values and also NaN, since every comparison with NaN is
    // false.
    if (!PARAMETER_EPSILON.equals(paramName) || !(dvalue >= 0))
      return false;
    m_epsilon = dvalue;
    return true;
  }

  @Override
  public boolean setParameterValue (String paramName, int ivalue) {
    // This class has no integer or boolean parameters, so these two setters return false for any
    // name.
    return false;
  }

  @Override
  public boolean setParameterValue (String paramName, boolean bvalue) {
    return false;
  }

  @Override
  public String getParameterValue (String paramName) {
    // Returns null for any name other than the two parameters.
    if (PARAMETER_METHOD.equals(paramName))
      return m_method;
    if (PARAMETER_EPSILON.equals(paramName))
      return String.valueOf(m_epsilon);
    return null;
  }

  static int indexOf (String[] list, String item) {
    for (int i = 0; i < list.length; i++)
      if (list[i].equals(item))
        return i;
    return -1;
  }

  /**
   * Least squares fit of y on the columns of x with an intercept: returns the intercept first,
   * then one coefficient per column, or null when the solver fails.
   */
  public static double[] fit (double[][] x, double[] y, String method, double epsilon) {
    // a is x with a leading column of ones, so the result's first entry is the intercept. For
    // example, 3 cases with 2 predictors give a 3 by 3 matrix a.
    int m = y.length, n = x[0].length + 1;
    double[][] a = new double[m][n];
    for (int i = 0; i < m; i++) {
      a[i][0] = 1;
      System.arraycopy(x[i], 0, a[i], 1, n - 1);
    }
    if (method.equals(METHODS[0])) {
      // the pseudo-inverse needs at least as many rows as columns
      if (m < n)
        return null;
      double[][] pseudo = Matrix.SVD(a, epsilon);
      return (pseudo == null) ? null : Matrix.apply(pseudo, y);
    }
    // normal equations: a'a b = a'y
    double[][] at = Matrix.transpose(a);
    double[][] normal = Matrix.multiply(at, a);
    double[] b = Matrix.apply(at, y);
    boolean ok = method.equals(METHODS[1]) ? PositiveMatrix.solve(normal, b) : SquareMatrix.solve(normal, b);
    return ok ? b : null;
  }

  /**
   * Reads the cases with a target and every predictor present: the predictors into x, the
   * targets into y. Returns the number of such cases.
   */
  static int read (DataProvider provider, DataAccessor target, double[][] x, double[] y) {
    // x and y need one row per sequence position. Complete cases are packed at the front: an
    // incomplete case leaves count unchanged, so the next case writes over its row.
    DataAccessor predictor = provider.getDataAccessor(ACCESSOR_PREDICTOR);
    DomainIterator domainPredictor = provider.getDomainIterator(DOMAIN_PREDICTOR);
    DomainIterator domainSequence = provider.getDomainIterator(DOMAIN_SEQUENCE);
    int count = 0;
    domainSequence.reset();
    do {
      double v = target.getNumericalValue();
      boolean valid = !Double.isNaN(v);
      int k = 0;
      domainPredictor.reset();
      do {
        // Every predictor is read even after one turns out missing, so the width of each x row
        // must equal the predictor count.
        x[count][k] = predictor.getNumericalValue();
        valid = valid && !Double.isNaN(x[count][k++]);
      } while (domainPredictor.advance());
      if (valid)
        y[count++] = v;
    } while (domainSequence.advance());
    return count;
  }

  /**
   * Only the row references are copied, so the result shares its rows with x.
   */
  static double[][] head (double[][] x, int count) {
    double[][] ret = new double[count][];
    System.arraycopy(x, 0, ret, 0, count);
    return ret;
  }

  static DataMiningException noData () {
    ResourceBundle rb = ResourceBundle.getBundle("algorithms", Locale.getDefault());
    return new DataMiningException(rb.getString("REGRESSION_NO_VALID_DATA"));
  }

  /**
   * Reads the intercept and coefficients from the model accessors, in the build's layout.
   */
  static double[] model (DataProvider provider) {
    DomainIterator domainPredictor = provider.getDomainIterator(DOMAIN_PREDICTOR);
    DataAccessor coefficient = provider.getDataAccessor(ACCESSOR_COEFFICIENT);
    // b holds one slot per predictor plus one for the intercept. Resetting the target domain reads
    // the intercept at the first target position.
    double[] b = new double[domainPredictor.getSize() + 1];
    provider.getDomainIterator(DOMAIN_TARGET).reset();
    b[0] = provider.getDataAccessor(ACCESSOR_INTERCEPT).getNumericalValue();
    int k = 1;
    domainPredictor.reset();
    do {
      b[k++] = coefficient.getNumericalValue();
    } while (domainPredictor.advance());
    return b;
  }

  static double predict (double[] b, double[] x) {
    // For example, b {1, 2, 3} and x {4, 5} give 1 + 8 + 15 = 24.
    double v = b[0];
    for (int i = 0; i < x.length; i++)
      v += b[i + 1] * x[i];
    return v;
  }

  @Override
  public boolean build (DataProvider provider) {
    int n = provider.getDomainIterator(DOMAIN_PREDICTOR).getSize();
    int m = provider.getDomainIterator(DOMAIN_SEQUENCE).getSize();
    // x and y are sized for every case; read fills only the first count rows.
    double[][] x = new double[m][n];
    double[] y = new double[m];
    int count = read(provider, provider.getDataAccessor(ACCESSOR_TARGET), x, y);
    if (count == 0)
      throw noData();
    double[] yy = new double[count];
    System.arraycopy(y, 0, yy, 0, count);
    // If fit returns null, build returns false and leaves the model accessors as they were; a
    // build with no complete case throws instead.
    double[] b = fit(head(x, count), yy, m_method, m_epsilon);
    if (b == null)
      return false;
    write(provider, b);
    return true;
  }

  static void write (DataProvider provider, double[] b) {
    DomainIterator domainPredictor = provider.getDomainIterator(DOMAIN_PREDICTOR);
    DataAccessor coefficient = provider.getDataAccessor(ACCESSOR_COEFFICIENT);
    provider.getDomainIterator(DOMAIN_TARGET).reset();
    // This is the layout model reads back: the intercept at the first target, then one coefficient
    // per predictor in domain order.
    provider.getDataAccessor(ACCESSOR_INTERCEPT).setNumericalValue(b[0]);
    int k = 1;
    domainPredictor.reset();
    do {
      coefficient.setNumericalValue(b[k++]);
    } while (domainPredictor.advance());
  }

  @Override
  public boolean apply (DataProvider provider) {
    double[] b = model(provider);
    DataAccessor predictor = provider.getDataAccessor(ACCESSOR_PREDICTOR);
    DataAccessor applyTarget = provider.getDataAccessor(ACCESSOR_APPLY_TARGET);
    DomainIterator domainPredictor = provider.getDomainIterator(DOMAIN_PREDICTOR);
    DomainIterator domainSequence = provider.getDomainIterator(DOMAIN_SEQUENCE);
    // The number of predictors comes from the stored model rather than from the predictor domain.
    double[] x = new double[b.length - 1];
    domainSequence.reset();
    do {
      boolean valid = true;
      int k = 0;
      domainPredictor.reset();
      do {
        x[k] = predictor.getNumericalValue();
        valid = valid && !Double.isNaN(x[k++]);
      } while (domainPredictor.advance());
      // a case with a missing predictor gets no prediction
      if (valid)
        applyTarget.setNumericalValue(predict(b, x));
    } while (domainSequence.advance());
    return true;
  }

  /**
   * Writes the test figures: the root mean squared error of the predictions, then R squared.
   */
  @Override
  public boolean test (DataProvider provider) {
    double[] b = model(provider);
    int m = provider.getDomainIterator(DOMAIN_SEQUENCE).getSize();
    double[][] x = new double[m][b.length - 1];
    double[] y = new double[m];
    int count = read(provider, provider.getDataAccessor(ACCESSOR_TARGET), x, y);
    if (count == 0)
      throw noData();
    double mean = 0, sse = 0, sst = 0;
    // The mean is built from y[i] / count terms. For example, y {1, 2, 3} with predictions {1, 2,
    // 4} gives sse 1, mean 2, sst 2, RMSE sqrt(1 / 3) ≈ 0.577 and R squared 0.5.
    for (int i = 0; i < count; i++)
      mean += y[i] / count;
    for (int i = 0; i < count; i++) {
      double e = y[i] - predict(b, x[i]);
      sse += e * e;
      sst += (y[i] - mean) * (y[i] - mean);
    }
    DataAccessor test = provider.getDataAccessor(ACCESSOR_TEST);
    DomainIterator domainTest = provider.getDomainIterator(DOMAIN_TEST);
    // The first Test position takes the RMSE and the second takes R squared.
    domainTest.reset();
    test.setNumericalValue(Math.sqrt(sse / count));
    domainTest.advance();
    test.setNumericalValue(1 - sse / sst);
    domainTest.advance();
    return true;
  }

  /**
   * A domain field as a PMML field name: a bracketed member [x] gives x.
   */
  static String name (String field) {
    // The bracket is stripped only when the single ']' is the last character: "[Sales]" gives
    // "Sales", while "[a].[b]" stays unchanged because its first ']' is at index 2.
    return (field.startsWith("[") && field.endsWith("]") && field.indexOf(']') == field.length() - 1)
      ? field.substring(1, field.length() - 1) : field;
  }

  @Override
  public boolean exportPmml (DataProvider provider) {
    double[] b = model(provider);
    DomainIterator domainPredictor = provider.getDomainIterator(DOMAIN_PREDICTOR);
    String target = name(provider.getDomainIterator(DOMAIN_TARGET).getField());
    String[] names = new String[b.length - 1];
    int k = 0;
    domainPredictor.reset();
    do {
      names[k++] = name(domainPredictor.getField());
    } while (domainPredictor.advance());

    StringBuffer dictionary = new StringBuffer(), schema = new StringBuffer(), table = new StringBuffer();
    // The loop runs names.length + 1 times. The last pass handles the target, which gets a
    // dictionary entry and a mining field marked as predicted but no predictor term.
    for (int i = 0; i <= names.length; i++) {
      String field = (i < names.length) ? names[i] : target;
      dictionary.append(BRAC + DATA_FIELD + SPACE + NAME + EQUOTE + field + QSPACE + OPTYPE + EQUOTE + CONTINUOUS
        + QSPACE + DATA_TYPE + EQUOTE + DOUBLE + QUOTE + SLA_KET);
      schema.append(BRAC + MINING_FIELD + SPACE + NAME + EQUOTE + field
        + (i < names.length ? QUOTE : QSPACE + USAGE_TYPE + EQUOTE + PREDICTED + QUOTE) + SLA_KET);
      if (i < names.length)
        table.append(BRAC + NUMERIC_PREDICTOR + SPACE + NAME + EQUOTE + field + QSPACE + EXPONENT + EQUOTE + ONE
          + QSPACE + COEFFICIENT + EQUOTE + b[i + 1] + QUO_SLASH_KET);
    }
    PmmlWriter writer = provider.getPmmlWriter();
    // The && stops the model from being written when the dictionary write fails. The
    // transformation dictionary is written as an empty element.
    return writer.write(BRAC + DATA_DICTIONARY + SPACE + NUMBER_OF_FIELDS + EQUOTE + (names.length + 1) + QUO_KET
        + dictionary + BRASH + DATA_DICTIONARY + KET + BRAC + TRANSFORM_DICTIONARY + SLA_KET)
      && writer.write(BRAC + REGRESSION_MODEL + SPACE + FUNCTION_NAME + EQUOTE + REGRESSION + QSPACE + MODEL_TYPE
        + EQUOTE + LINEAR_REGRESSION + QSPACE + TARGET_FIELD_NAME + EQUOTE + target + QUO_KET
        + BRAC + MINING_SCHEMA + KET + schema + BRASH + MINING_SCHEMA + KET
        + BRAC + REGRESSION_TABLE + SPACE + INTERCEPT + EQUOTE + b[0] + QUO_KET + table + BRASH + REGRESSION_TABLE + KET
        + BRASH + REGRESSION_MODEL + KET);
  }

  /**
   * Reads a linear RegressionModel (one RegressionTable of NumericPredictors with exponent 1) into
   * the model accessors.
   */
  @Override
  public boolean importPmml (DataProvider provider) {
    // With no table, or a table that has any categorical predictor, the method returns false
    // before setting any field.
    Element model = XmlSupport.getElement(XmlSupport.getStringElement(provider.getPmml()), REGRESSION_MODEL);
    Element table = XmlSupport.getElement(model, REGRESSION_TABLE);
    if (table == null || XmlSupport.getElement(table, CATEGORICAL_PREDICTOR) != null)
      return false;
    String target = model.getAttribute(TARGET_FIELD_NAME);
    // When the model has no target attribute, the name comes from the mining field marked as
    // predicted.
    if (target.equals(""))
      target = XmlSupport.getElement(model, MINING_FIELD, USAGE_TYPE, PREDICTED).getAttribute(NAME);
    NodeList predictors = table.getElementsByTagName(NUMERIC_PREDICTOR);
    ArrayList b = new ArrayList();
    b.add(Double.valueOf(table.getAttribute(INTERCEPT)));
    DomainIterator domainPredictor = provider.getDomainIterator(DOMAIN_PREDICTOR);
    // Each NumericPredictor sets a predictor field in document order, and its coefficient is
    // appended in that same order; write then pairs coefficient k with the k-th predictor field.
    for (int i = 0; i < predictors.getLength(); i++) {
      Element e = (Element) predictors.item(i);
      // An absent exponent counts as 1; any other exponent makes the method return false.
      if (!e.getAttribute(EXPONENT).equals("") && Double.parseDouble(e.getAttribute(EXPONENT)) != 1)
        return false;
      domainPredictor.setField(e.getAttribute(NAME));
      b.add(Double.valueOf(e.getAttribute(COEFFICIENT)));
    }
    provider.getDomainIterator(DOMAIN_TARGET).setField(target);
    double[] coefficients = new double[b.size()];
    for (int i = 0; i < coefficients.length; i++)
      coefficients[i] = ((Double) b.get(i)).doubleValue();
    write(provider, coefficients);
    return true;
  }
}
