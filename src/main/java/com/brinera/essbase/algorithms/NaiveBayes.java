/*
 * Trains, stores, applies, tests and exchanges as PMML a naive Bayes classifier whose arithmetic
 * lives in Naive. build reads every predictor and target cell of the sequence, splits predictors
 * into categorical and numeric groups, feeds the classified cases to Naive in two passes and calls
 * write to store classes, priors, range limits, categories and their probabilities in the model
 * accessors. apply, test and exportPmml all begin by calling read, which rebuilds a Model from
 * those accessors. importPmml parses a NaiveBayesModel into a Model and stores it through the same
 * write. getSignature declares the domains, attributes and tasks these methods rely on.
 */
package com.brinera.essbase.algorithms;

import com.brinera.essbase.datamining.DataAccessor;
import com.brinera.essbase.datamining.DataMiningException;
import com.brinera.essbase.datamining.DataProvider;
import com.brinera.essbase.datamining.DomainIterator;
import com.brinera.essbase.datamining.ExchangeAlgorithm;
import com.brinera.essbase.dmf.IPrivateConstants;
import com.brinera.essbase.numerics.Naive;
import com.brinera.essbase.util.XmlSupport;

import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Naive Bayes classification over numerics.Naive. A predictor whose cells hold text is
 * categorical; the others are numeric and counted in rangeCount equal ranges between their
 * minimum and maximum.
 */
public class NaiveBayes implements ExchangeAlgorithm, IPrivateConstants {
  // accessors
  static final String ACCESSOR_PREDICTOR = "Predictor";
  static final String ACCESSOR_TARGET = "Target";
  static final String ACCESSOR_APPLY_TARGET = "ApplyTarget";
  static final String ACCESSOR_CLASSES = "Classes";
  static final String ACCESSOR_PRIOR = "Prior";
  static final String ACCESSOR_LIMIT = "Limit";
  static final String ACCESSOR_RANGE_PROBABILITY = "RangeProbability";
  static final String ACCESSOR_CATEGORY = "Category";
  static final String ACCESSOR_CATEGORY_PROBABILITY = "CategoryProbability";
  static final String ACCESSOR_TEST = "Test";

  // domains
  static final String DOMAIN_PREDICTOR = "Predictor";
  static final String DOMAIN_SEQUENCE = "Sequence";
  static final String DOMAIN_TARGET = "Target";
  static final String DOMAIN_CLASS = "Class";
  static final String DOMAIN_RANGE = "Range";
  static final String DOMAIN_VALUE = "Value";
  static final String DOMAIN_TEST = "Test";

  // parameters
  static final String PARAMETER_RANGE_COUNT = "rangeCount";
  static final String PARAMETER_THRESHOLD = "threshold";

  /**
   * Number of equal ranges a numeric predictor is split into; the int setter keeps it at 1 or
   * more, and importPmml replaces it with the bin count it finds.
   */
  int m_rangeCount = 5;
  /**
   * Passed to Naive and written as the PMML threshold; importPmml also uses it as the probability
   * of a value counted zero times in a class.
   */
  double m_threshold = 0.0001;

  @Override
  public String getSignature () {
    // All information texts come from the algorithms bundle for the default locale; an absent key
    // makes getString throw MissingResourceException.
    ResourceBundle rb = ResourceBundle.getBundle("algorithms", Locale.getDefault());
    // Parameter declarations shared by the build and import tasks; the default values written here
    // match the field initializers.
    String parameters = "<parameter name='" + PARAMETER_RANGE_COUNT + "' type='integer' value='5'>"
      + "<information>" + rb.getString("NAIVE_BAYES_PARAMETER_RANGE_COUNT_INFO") + "</information></parameter>"
      + "<parameter name='" + PARAMETER_THRESHOLD + "' type='double' value='0.0001'>"
      + "<information>" + rb.getString("NAIVE_BAYES_PARAMETER_THRESHOLD_INFO") + "</information></parameter>";
    // Each row is attribute name, type, then its axis domains from index 2 on; the loop turns a
    // row into a write accessor for the tasks and an attribute declaration whose info key comes
    // from the upper-cased name, e.g. NAIVE_BAYES_ACCESSOR_PRIOR_INFO.
    String[][] models = {
      {ACCESSOR_CLASSES, "categorical", DOMAIN_CLASS},
      {ACCESSOR_PRIOR, "numerical", DOMAIN_TARGET, DOMAIN_CLASS},
      {ACCESSOR_LIMIT, "numerical", DOMAIN_PREDICTOR, DOMAIN_RANGE},
      {ACCESSOR_RANGE_PROBABILITY, "numerical", DOMAIN_PREDICTOR, DOMAIN_RANGE, DOMAIN_CLASS},
      {ACCESSOR_CATEGORY, "categorical", DOMAIN_PREDICTOR, DOMAIN_VALUE},
      {ACCESSOR_CATEGORY_PROBABILITY, "numerical", DOMAIN_PREDICTOR, DOMAIN_VALUE, DOMAIN_CLASS}
    };
    StringBuffer model = new StringBuffer(), modelAttributes = new StringBuffer();
    for (int i = 0; i < models.length; i++) {
      model.append("<accessor attribute='" + models[i][0] + "' mode='write'/>");
      modelAttributes.append("<attribute name='" + models[i][0] + "' type='" + models[i][1] + "' role='model'>"
        + "<information>" + rb.getString("NAIVE_BAYES_ACCESSOR_" + models[i][0].toUpperCase() + "_INFO") + "</information>");
      for (int j = 2; j < models[i].length; j++)
        modelAttributes.append("<axis domain='" + models[i][j] + "'/>");
      modelAttributes.append("</attribute>");
    }

    // Pieces are joined in order; the Range domain takes its size from the rangeCount parameter,
    // while Class, Value and Test are internal domains.
    String signature[] = {
      // Header Section
      "<algorithm function='classification' pmml='", NAIVE_BAYES_MODEL, "' vendor='", HYPERION,
      "' vector='true' version='2.0'>",
      "<information>", rb.getString("NAIVE_BAYES_INFO"), "</information>",

      // Domain Section
      "<domain name='", DOMAIN_PREDICTOR, "' type='attribute'>",
      "<information>", rb.getString("NAIVE_BAYES_DOMAIN_PREDICTOR_INFO"), "</information></domain>",
      "<domain name='", DOMAIN_TARGET, "' type='attribute'>",
      "<information>", rb.getString("NAIVE_BAYES_DOMAIN_TARGET_INFO"), "</information></domain>",
      "<domain name='", DOMAIN_SEQUENCE, "' type='sequence'>",
      "<information>", rb.getString("NAIVE_BAYES_DOMAIN_SEQUENCE_INFO"), "</information></domain>",
      "<domain name='", DOMAIN_CLASS, "' type='internal'>",
      "<information>", rb.getString("NAIVE_BAYES_DOMAIN_CLASS_INFO"), "</information></domain>",
      "<domain name='", DOMAIN_RANGE, "' type='modelData' size='", PARAMETER_RANGE_COUNT, "'>",
      "<information>", rb.getString("NAIVE_BAYES_DOMAIN_RANGE_INFO"), "</information></domain>",
      "<domain name='", DOMAIN_VALUE, "' type='internal'>",
      "<information>", rb.getString("NAIVE_BAYES_DOMAIN_VALUE_INFO"), "</information></domain>",
      "<domain name='", DOMAIN_TEST, "' type='internal'>",
      "<information>", rb.getString("NAIVE_BAYES_DOMAIN_TEST_INFO"), "</information></domain>",

      // Accessor Section
      "<attribute name='", ACCESSOR_PREDICTOR, "' type='categorical' role='predictor'>",
      "<information>", rb.getString("NAIVE_BAYES_ACCESSOR_PREDICTOR_INFO"), "</information>",
      "<axis domain='", DOMAIN_PREDICTOR, "'/><axis domain='", DOMAIN_SEQUENCE, "'/></attribute>",
      "<attribute name='", ACCESSOR_TARGET, "' type='categorical' role='target'>",
      "<information>", rb.getString("NAIVE_BAYES_ACCESSOR_TARGET_INFO"), "</information>",
      "<axis domain='", DOMAIN_TARGET, "'/><axis domain='", DOMAIN_SEQUENCE, "'/></attribute>",
      // numerical: the framework keeps a categorical output out of the cube
      "<attribute name='", ACCESSOR_APPLY_TARGET, "' type='numerical' role='target'>",
      "<information>", rb.getString("NAIVE_BAYES_ACCESSOR_APPLY_TARGET_INFO"), "</information>",
      "<axis domain='", DOMAIN_TARGET, "'/><axis domain='", DOMAIN_SEQUENCE, "'/></attribute>",
      modelAttributes.toString(),
      "<attribute name='", ACCESSOR_TEST, "' type='numerical'>",
      "<information>", rb.getString("NAIVE_BAYES_ACCESSOR_TEST_INFO"), "</information>",
      "<axis domain='", DOMAIN_TEST, "'/></attribute>",

      // Task Section
      "<task mode='build'>",
      "<information>", rb.getString("NAIVE_BAYES_BUILD_INFO"), "</information>", parameters,
      "<accessor attribute='", ACCESSOR_PREDICTOR, "' mode='read'/>",
      "<accessor attribute='", ACCESSOR_TARGET, "' mode='read'/>", model.toString(), "</task>",
      "<task mode='apply'>",
      "<information>", rb.getString("NAIVE_BAYES_APPLY_INFO"), "</information>",
      "<accessor attribute='", ACCESSOR_PREDICTOR, "' mode='read'/>",
      "<accessor attribute='", ACCESSOR_APPLY_TARGET, "' mode='write'/></task>",
      "<task mode='test'>",
      "<information>", rb.getString("NAIVE_BAYES_TEST_INFO"), "</information>",
      "<accessor attribute='", ACCESSOR_PREDICTOR, "' mode='read'/>",
      "<accessor attribute='", ACCESSOR_TARGET, "' mode='read'/>",
      "<accessor attribute='", ACCESSOR_TEST, "' mode='write'/></task>",
      "<task mode='import'>",
      "<information>", rb.getString("NAIVE_BAYES_IMPORT_INFO"), "</information>", parameters,
      model.toString(), "</task>",
      "<task mode='export'>",
      "<information>", rb.getString("NAIVE_BAYES_EXPORT_INFO"), "</information>", model.toString(), "</task>",
      "</algorithm>"
    };
    StringBuffer ret = new StringBuffer(8192);
    for (int ix = 0; ix < signature.length; ix++) {
      ret.append(signature[ix]);
    }
    return ret.toString();
  }

  @Override
  public boolean setParameterValue (String paramName, String svalue) {
    // No parameter of this algorithm is a string, so every name is refused.
    return false;
  }

  @Override
  public boolean setParameterValue (String paramName, double dvalue) {
    // Only threshold is accepted, and only when strictly positive; NaN fails the dvalue > 0 test,
    // so it is refused as well.
    if (!PARAMETER_THRESHOLD.equals(paramName) || !(dvalue > 0))
      return false;
    m_threshold = dvalue;
    return true;
  }

  @Override
  public boolean setParameterValue (String paramName, int ivalue) {
    // Only rangeCount is accepted, from 1 up; 0 or a negative count returns false and keeps the
    // old value.
    if (!PARAMETER_RANGE_COUNT.equals(paramName) || ivalue < 1)
      return false;
    m_rangeCount = ivalue;
    return true;
  }

  @Override
  public boolean setParameterValue (String paramName, boolean bvalue) {
    // No boolean parameter exists; every name is refused.
    return false;
  }

  @Override
  public String getParameterValue (String paramName) {
    if (PARAMETER_RANGE_COUNT.equals(paramName))
      return String.valueOf(m_rangeCount);
    if (PARAMETER_THRESHOLD.equals(paramName))
      return String.valueOf(m_threshold);
    // Unknown parameter names give null.
    return null;
  }

  /**
   * The value of a cell as a category: text as it is, a number in its shortest form ("1" for
   * 1.0), a missing cell as "".
   */
  static String text (DataAccessor accessor) {
    // Text cells are taken as they are, a null string becoming the empty category.
    if (accessor.getValueType() == DataAccessor.TYPE_CATEGORICAL) {
      String s = accessor.getCategoricalValue();
      return (s == null) ? "" : s;
    }
    double v = accessor.getNumericalValue();
    if (Double.isNaN(v))
      return "";
    // Whole numbers below 1e15 in size go through long, so 3.0 becomes "3" and -2.0 "-2"; 2.5 and
    // 1e15 keep the double form, "2.5" and "1.0E15". build and test both turn target cells into
    // classes here, so a numeric target yields the same label in both.
    return (v == Math.rint(v) && Math.abs(v) < 1e15) ? String.valueOf((long) v) : String.valueOf(v);
  }

  /**
   * The classifier and the layout of the predictors: kind[p] is the categorical index of
   * predictor p when it is categorical, else -1 - its numeric index.
   */
  static class Model {
    /**
     * Holds the trained statistics; write, exportPmml and score query it by group index, not by
     * predictor position.
     */
    Naive naive;
    /**
     * Example: predictors categorical, numeric, categorical give kind {0, -1, 1}; the numeric one
     * has numeric index -1 - (-1) = 0.
     */
    int[] kind;
    /**
     * nClasses is not set by the constructor: build counts it from Naive, while read and
     * importPmml set it from the Class domain or the PMML output.
     */
    int nCategorical, nNumeric, nClasses;

    /**
     * Counts both groups from kind, so the arrays later handed to Naive must hold nCategorical and
     * nNumeric entries.
     */
    Model (int[] kind, int rangeCount, double threshold) {
      this.kind = kind;
      for (int p = 0; p < kind.length; p++)
        if (kind[p] >= 0) nCategorical++; else nNumeric++;
      naive = new Naive(nCategorical, nNumeric, rangeCount, threshold);
    }

    /**
     * Reads one case of the sequence into categorical and numeric values.
     */
    void read (DataAccessor predictor, DomainIterator domainPredictor, String[] categorical, double[] numeric) {
      int p = 0;
      // Starts from the first predictor each time; p follows the iterator, so kind needs one entry
      // per predictor position.
      domainPredictor.reset();
      do {
        // Categorical cells go through text so their labels match the ones build trained on;
        // numeric cells are read as numbers.
        if (kind[p] >= 0)
          categorical[kind[p]] = text(predictor);
        else
          numeric[-1 - kind[p]] = predictor.getNumericalValue();
        p++;
      } while (domainPredictor.advance());
    }

    String score (String[] categorical, double[] numeric) {
      // A group with no predictors is passed as null rather than as an empty array.
      return naive.score(nCategorical == 0 ? null : categorical, nNumeric == 0 ? null : numeric);
    }
  }

  @Override
  public boolean build (DataProvider provider) {
    DataAccessor predictor = provider.getDataAccessor(ACCESSOR_PREDICTOR);
    DataAccessor target = provider.getDataAccessor(ACCESSOR_TARGET);
    DomainIterator domainPredictor = provider.getDomainIterator(DOMAIN_PREDICTOR);
    DomainIterator domainSequence = provider.getDomainIterator(DOMAIN_SEQUENCE);
    int n = domainPredictor.getSize();
    int m = domainSequence.getSize();
    // Every cell is buffered, m cases by n predictors, because a predictor's kind is known only
    // after all its cells are seen and the two Naive passes each walk all cases again.
    String[][] texts = new String[m][n];
    double[][] numbers = new double[m][n];
    String[] classes = new String[m];
    boolean[] categorical = new boolean[n];

    // one pass over the cells: a predictor is categorical when any of its cells holds text
    int rows = 0;
    domainSequence.reset();
    // The do/while reads the position reset lands on before advancing, so the first case is
    // included and the loop ends when advance reports no further position.
    do {
      classes[rows] = text(target);
      int p = 0;
      domainPredictor.reset();
      do {
        if (predictor.getValueType() == DataAccessor.TYPE_CATEGORICAL)
          categorical[p] = true;
        texts[rows][p] = text(predictor);
        // Both forms are kept for every cell because the kind is decided only after this loop.
        numbers[rows][p++] = predictor.getNumericalValue();
      } while (domainPredictor.advance());
      rows++;
    } while (domainSequence.advance());

    int[] kind = new int[n];
    int nCategorical = 0, nNumeric = 0;
    for (int p = 0; p < n; p++)
      kind[p] = categorical[p] ? nCategorical++ : -1 - nNumeric++;
    Model model = new Model(kind, m_rangeCount, m_threshold);
    String[] cv = new String[nCategorical];
    double[] nv = new double[nNumeric];
    // cases without a class are left out
    for (int pass = 1; pass <= 2; pass++) {
      for (int r = 0; r < rows; r++) {
        // A case whose target text is empty, from a null text or a NaN number, is skipped in both
        // passes.
        if (classes[r].equals(""))
          continue;
        // Reuses cv and nv for every case, filled in group order from the buffered row.
        for (int p = 0; p < n; p++) {
          if (kind[p] >= 0)
            cv[kind[p]] = texts[r][p];
          else
            nv[-1 - kind[p]] = numbers[r][p];
        }
        // Pass 1 runs over all classified cases and is closed by recap1 before any pass2 call;
        // pass 2 then runs over the same cases and is closed by recap2.
        if (pass == 1)
          model.naive.pass1(cv, nv, classes[r]);
        else
          model.naive.pass2(cv, nv, classes[r]);
      }
      if (pass == 1)
        model.naive.recap1();
      else
        model.naive.recap2();
    }
    // Counts classes by asking Naive for class 0, 1, and so on until it answers null; write loops
    // over exactly this many classes.
    while (model.naive.classes(model.nClasses) != null)
      model.nClasses++;
    // The model is stored before returning; build itself always reports success.
    write(provider, model);
    return true;
  }

  /**
   * Stores the classifier in the model accessors.
   */
  static void write (DataProvider provider, Model model) {
    Naive naive = model.naive;
    DomainIterator domainPredictor = provider.getDomainIterator(DOMAIN_PREDICTOR);
    DomainIterator domainClass = provider.getDomainIterator(DOMAIN_CLASS);
    DomainIterator domainRange = provider.getDomainIterator(DOMAIN_RANGE);
    DomainIterator domainValue = provider.getDomainIterator(DOMAIN_VALUE);
    DataAccessor classes = provider.getDataAccessor(ACCESSOR_CLASSES);
    DataAccessor prior = provider.getDataAccessor(ACCESSOR_PRIOR);
    DataAccessor limit = provider.getDataAccessor(ACCESSOR_LIMIT);
    DataAccessor rangeProbability = provider.getDataAccessor(ACCESSOR_RANGE_PROBABILITY);
    DataAccessor category = provider.getDataAccessor(ACCESSOR_CATEGORY);
    DataAccessor categoryProbability = provider.getDataAccessor(ACCESSOR_CATEGORY_PROBABILITY);

    // Prior has a Target axis, so the target position is reset before priors are written.
    provider.getDomainIterator(DOMAIN_TARGET).reset();
    // Every loop over Class, Range and Value steps once past its last write: a model domain of
    // unknown size counts the positions it has been moved to.
    domainClass.reset();
    // Class c gets its label and its prior at the same Class position c.
    for (int c = 0; c < model.nClasses; c++) {
      classes.setCategoricalValue(naive.classes(c));
      prior.setNumericalValue(naive.classProb(c));
      domainClass.advance();
    }
    int p = 0;
    domainPredictor.reset();
    do {
      // Group indices come from kind in predictor order, the same order in which build or
      // importPmml assigned them.
      int i = model.kind[p++];
      if (i < 0) {
        domainRange.reset();
        for (int r = 0; r < naive.rangeCount(); r++) {
          // For each range the limit is written once, then one probability per class at Class
          // positions 0 to nClasses - 1.
          limit.setNumericalValue(naive.ranges(-1 - i, r));
          domainClass.reset();
          for (int c = 0; c < model.nClasses; c++) {
            rangeProbability.setNumericalValue(naive.rangeProb(-1 - i, r, c));
            domainClass.advance();
          }
          domainRange.advance();
        }
      } else {
        domainValue.reset();
        // Categories are taken until Naive returns null, so a categorical predictor writes only as
        // many Value positions as it has categories.
        for (int v = 0; naive.categories(i, v) != null; v++) {
          category.setCategoricalValue(naive.categories(i, v));
          domainClass.reset();
          for (int c = 0; c < model.nClasses; c++) {
            categoryProbability.setNumericalValue(naive.categoricProb(i, v, c));
            domainClass.advance();
          }
          domainValue.advance();
        }
      }
    } while (domainPredictor.advance());
  }

  /**
   * Rebuilds the classifier from the model accessors. A predictor without range limits is
   * categorical.
   */
  Model read (DataProvider provider) {
    DomainIterator domainPredictor = provider.getDomainIterator(DOMAIN_PREDICTOR);
    DomainIterator domainClass = provider.getDomainIterator(DOMAIN_CLASS);
    DomainIterator domainRange = provider.getDomainIterator(DOMAIN_RANGE);
    DomainIterator domainValue = provider.getDomainIterator(DOMAIN_VALUE);
    DataAccessor classes = provider.getDataAccessor(ACCESSOR_CLASSES);
    DataAccessor prior = provider.getDataAccessor(ACCESSOR_PRIOR);
    DataAccessor limit = provider.getDataAccessor(ACCESSOR_LIMIT);
    DataAccessor rangeProbability = provider.getDataAccessor(ACCESSOR_RANGE_PROBABILITY);
    DataAccessor category = provider.getDataAccessor(ACCESSOR_CATEGORY);
    DataAccessor categoryProbability = provider.getDataAccessor(ACCESSOR_CATEGORY_PROBABILITY);
    // The range count comes from the size of the Range domain, not from m_rangeCount.
    int rangeCount = domainRange.getSize();

    int[] kind = new int[domainPredictor.getSize()];
    int nCategorical = 0, nNumeric = 0, p = 0;
    domainPredictor.reset();
    do {
      domainRange.reset();
      // Only range position 0 is looked at: a NaN limit there marks the predictor categorical, any
      // number marks it numeric.
      kind[p++] = Double.isNaN(limit.getNumericalValue()) ? nCategorical++ : -1 - nNumeric++;
    } while (domainPredictor.advance());
    // The current m_threshold is passed on, since write stores no threshold in the model
    // accessors.
    Model model = new Model(kind, rangeCount, m_threshold);
    Naive naive = model.naive;

    // Class names are registered with Naive in Class-domain order, so index c matches the c-th
    // stored class in every later probability.
    model.nClasses = domainClass.getSize();
    domainClass.reset();
    for (int c = 0; c < model.nClasses; c++) {
      naive.classes(classes.getCategoricalValue());
      domainClass.advance();
    }
    // Prior sits on the Target axis too, so the target position is reset before priors are read.
    provider.getDomainIterator(DOMAIN_TARGET).reset();
    domainClass.reset();
    for (int c = 0; c < model.nClasses; c++) {
      naive.classProb(c, prior.getNumericalValue());
      domainClass.advance();
    }
    p = 0;
    domainPredictor.reset();
    do {
      int i = kind[p++];
      if (i < 0) {
        domainRange.reset();
        for (int r = 0; r < rangeCount; r++) {
          naive.ranges(-1 - i, r, limit.getNumericalValue());
          domainClass.reset();
          for (int c = 0; c < model.nClasses; c++) {
            naive.rangeProb(-1 - i, r, c, rangeProbability.getNumericalValue());
            domainClass.advance();
          }
          domainRange.advance();
        }
      } else {
        // Categories are read until an empty or null label or the end of the Value domain; with a
        // domain of size 5 holding "a", "b", "c" and then an empty cell, values ends at 3.
        int size = domainValue.getSize(), values = 0;
        domainValue.reset();
        for (; values < size; values++) {
          String s = category.getCategoricalValue();
          if (s == null || s.equals(""))
            break;
          naive.categories(i, s);
          domainValue.advance();
        }
        // A second sweep over the same first values positions reads one probability per category
        // and class.
        domainValue.reset();
        for (int v = 0; v < values; v++) {
          domainClass.reset();
          for (int c = 0; c < model.nClasses; c++) {
            naive.categoricProb(i, v, c, categoryProbability.getNumericalValue());
            domainClass.advance();
          }
          domainValue.advance();
        }
      }
    } while (domainPredictor.advance());
    return model;
  }

  @Override
  public boolean apply (DataProvider provider) {
    // The model is rebuilt from the accessors on each call.
    Model model = read(provider);
    DataAccessor predictor = provider.getDataAccessor(ACCESSOR_PREDICTOR);
    DataAccessor applyTarget = provider.getDataAccessor(ACCESSOR_APPLY_TARGET);
    DomainIterator domainPredictor = provider.getDomainIterator(DOMAIN_PREDICTOR);
    DomainIterator domainSequence = provider.getDomainIterator(DOMAIN_SEQUENCE);
    // Buffers reused for every case; Model.read fills them anew for each one.
    String[] categorical = new String[model.nCategorical];
    double[] numeric = new double[model.nNumeric];
    domainSequence.reset();
    do {
      model.read(predictor, domainPredictor, categorical, numeric);
      String label = model.score(categorical, numeric);
      // ApplyTarget has a Target axis, so its position is reset before the write.
      provider.getDomainIterator(DOMAIN_TARGET).reset();
      // a class that reads as a number is written as one
      if (label != null && !label.equals("")) {
        try {
          applyTarget.setNumericalValue(Double.parseDouble(label));
        } catch (NumberFormatException e) {
          applyTarget.setCategoricalValue(label);
        }
      }
    } while (domainSequence.advance());
    return true;
  }

  /**
   * Writes the test figure: the fraction of the cases with a class that are classified right.
   */
  @Override
  public boolean test (DataProvider provider) {
    Model model = read(provider);
    DataAccessor predictor = provider.getDataAccessor(ACCESSOR_PREDICTOR);
    DataAccessor target = provider.getDataAccessor(ACCESSOR_TARGET);
    DomainIterator domainPredictor = provider.getDomainIterator(DOMAIN_PREDICTOR);
    DomainIterator domainSequence = provider.getDomainIterator(DOMAIN_SEQUENCE);
    String[] categorical = new String[model.nCategorical];
    double[] numeric = new double[model.nNumeric];
    int cases = 0, right = 0;
    domainSequence.reset();
    do {
      provider.getDomainIterator(DOMAIN_TARGET).reset();
      String actual = text(target);
      // In a do/while, continue jumps to the advance test, so a case without a class is skipped
      // without ending the loop.
      if (actual.equals(""))
        continue;
      model.read(predictor, domainPredictor, categorical, numeric);
      cases++;
      // The label from score is compared as a string with the text form of the target, the form
      // build trained on.
      if (actual.equals(model.score(categorical, numeric)))
        right++;
    } while (domainSequence.advance());
    // With no classified case the ratio would be 0 / 0, so an exception is thrown instead.
    if (cases == 0) {
      ResourceBundle rb = ResourceBundle.getBundle("numerics", Locale.getDefault());
      throw new DataMiningException(rb.getString("NAIVE_BAYES_NO_VALID_DATA"));
    }
    provider.getDomainIterator(DOMAIN_TEST).reset();
    // Example: 8 of 10 classified cases right writes 0.8 at Test position 0.
    provider.getDataAccessor(ACCESSOR_TEST).setNumericalValue((double) right / cases);
    // Steps past the written position, as write does for its model domains.
    provider.getDomainIterator(DOMAIN_TEST).advance();
    return true;
  }

  /**
   * Builds one PairCounts element for a category or bin label, with one TargetValueCount per class
   * in class order carrying probability[c] as its count; probability needs at least nClasses
   * entries.
   */
  static String pairCounts (String value, Model model, double[] probability) {
    StringBuffer s = new StringBuffer(BRAC + PAIR_COUNTS + SPACE + VALUE + EQUOTE + value + QUO_KET
      + BRAC + TARGET_VALUE_COUNTS + KET);
    for (int c = 0; c < model.nClasses; c++)
      s.append(BRAC + TARGET_VALUE_COUNT + SPACE + VALUE + EQUOTE + model.naive.classes(c) + QSPACE + COUNT + EQUOTE
        + probability[c] + QUO_SLASH_KET);
    return s + BRASH + TARGET_VALUE_COUNTS + KET + BRASH + PAIR_COUNTS + KET;
  }

  /**
   * Writes the classifier as a NaiveBayesModel. The counts are relative: a class counts its prior
   * probability and a value within a class its probability times the prior, so that count ratios
   * give back the model's probabilities. A numeric predictor is discretized into its ranges, bin
   * j counting the values below limit j and at or above limit j - 1.
   */
  @Override
  public boolean exportPmml (DataProvider provider) {
    Model model = read(provider);
    Naive naive = model.naive;
    DomainIterator domainPredictor = provider.getDomainIterator(DOMAIN_PREDICTOR);
    // The target field name is taken at the first target position.
    provider.getDomainIterator(DOMAIN_TARGET).reset();
    String target = Regression.name(provider.getDomainIterator(DOMAIN_TARGET).getField());
    StringBuffer dictionary = new StringBuffer(), schema = new StringBuffer(), inputs = new StringBuffer();
    // Reused for every predictor value; each entry is overwritten before pairCounts reads it.
    double[] probability = new double[model.nClasses];
    int p = 0;
    domainPredictor.reset();
    do {
      String field = Regression.name(domainPredictor.getField());
      int i = model.kind[p++];
      schema.append(BRAC + MINING_FIELD + SPACE + NAME + EQUOTE + field + QUO_SLASH_KET);
      // Numeric predictors are declared continuous doubles, categorical ones categorical strings.
      dictionary.append(BRAC + DATA_FIELD + SPACE + NAME + EQUOTE + field + QSPACE + OPTYPE + EQUOTE
        + (i < 0 ? CONTINUOUS + QSPACE + DATA_TYPE + EQUOTE + DOUBLE : CATEGORICAL + QSPACE + DATA_TYPE + EQUOTE + STRING)
        + QUO_SLASH_KET);
      inputs.append(BRAC + BAYES_INPUT + SPACE + FIELD_NAME + EQUOTE + field + QUO_KET);
      if (i < 0) {
        inputs.append(BRAC + DERIVED_FIELD + SPACE + OPTYPE + EQUOTE + CATEGORICAL + QSPACE + DATA_TYPE + EQUOTE + INTEGER
          + QUO_KET + BRAC + DISCRETIZE + SPACE + FIELD + EQUOTE + field + QUO_KET);
        // Bins are numbered 0 to rangeCount - 1; with 3 ranges and limits l0, l1, l2 the bins are
        // below l0, [l0, l1) and at or above l1, so the last limit is never written.
        for (int r = 0; r < naive.rangeCount(); r++)
          inputs.append(BRAC + DISCRETIZE_BIN + SPACE + BIN_VALUE + EQUOTE + r + QUO_KET + BRAC + INTERVAL + SPACE
            + CLOSURE + EQUOTE + CLOSED_OPEN + QUOTE
            + (r > 0 ? SPACE + LEFT_MARGIN + EQUOTE + naive.ranges(-1 - i, r - 1) + QUOTE : EMPTY)
            + (r < naive.rangeCount() - 1 ? SPACE + RIGHT_MARGIN + EQUOTE + naive.ranges(-1 - i, r) + QUOTE : EMPTY)
            + SLA_KET + BRASH + DISCRETIZE_BIN + KET);
        inputs.append(BRASH + DISCRETIZE + KET + BRASH + DERIVED_FIELD + KET);
        for (int r = 0; r < naive.rangeCount(); r++) {
          for (int c = 0; c < model.nClasses; c++)
            probability[c] = naive.rangeProb(-1 - i, r, c) * naive.classProb(c);
          inputs.append(pairCounts(String.valueOf(r), model, probability));
        }
      } else {
        for (int v = 0; naive.categories(i, v) != null; v++) {
          for (int c = 0; c < model.nClasses; c++)
            probability[c] = naive.categoricProb(i, v, c) * naive.classProb(c);
          inputs.append(pairCounts(naive.categories(i, v), model, probability));
        }
      }
      inputs.append(BRASH + BAYES_INPUT + KET);
    } while (domainPredictor.advance());

    // The target field is left open with QUO_KET so that its Value children can follow before the
    // closing tag.
    dictionary.append(BRAC + DATA_FIELD + SPACE + NAME + EQUOTE + target + QSPACE + OPTYPE + EQUOTE + CATEGORICAL
      + QSPACE + DATA_TYPE + EQUOTE + STRING + QUO_KET);
    StringBuffer output = new StringBuffer(BRAC + BAYES_OUTPUT + SPACE + FIELD_NAME + EQUOTE + target + QUO_KET
      + BRAC + TARGET_VALUE_COUNTS + KET);
    // Class counts are the priors themselves, so they sum to what the stored priors sum to.
    for (int c = 0; c < model.nClasses; c++) {
      dictionary.append(BRAC + Value + SPACE + VALUE + EQUOTE + naive.classes(c) + QUO_SLASH_KET);
      output.append(BRAC + TARGET_VALUE_COUNT + SPACE + VALUE + EQUOTE + naive.classes(c) + QSPACE + COUNT + EQUOTE
        + naive.classProb(c) + QUO_SLASH_KET);
    }
    dictionary.append(BRASH + DATA_FIELD + KET);
    output.append(BRASH + TARGET_VALUE_COUNTS + KET + BRASH + BAYES_OUTPUT + KET);
    schema.append(BRAC + MINING_FIELD + SPACE + NAME + EQUOTE + target + QSPACE + USAGE_TYPE + EQUOTE + PREDICTED
      + QUO_SLASH_KET);

    com.brinera.essbase.datamining.PmmlWriter writer = provider.getPmmlWriter();
    // After the loop p equals the predictor count, so p + 1 fields include the target. The model
    // is written only if the dictionary write returns true, because && stops at the first false.
    return writer.write(BRAC + DATA_DICTIONARY + SPACE + NUMBER_OF_FIELDS + EQUOTE + (p + 1) + QUO_KET + dictionary
        + BRASH + DATA_DICTIONARY + KET + BRAC + TRANSFORM_DICTIONARY + SLA_KET)
      && writer.write(BRAC + NAIVE_BAYES_MODEL + SPACE + FUNCTION_NAME + EQUOTE + CLASSIFICATION + QSPACE + THRESHOLD
        + EQUOTE + m_threshold + QUO_KET + BRAC + MINING_SCHEMA + KET + schema + BRASH + MINING_SCHEMA + KET
        + BRAC + BAYES_INPUTS + KET + inputs + BRASH + BAYES_INPUTS + KET + output + BRASH + NAIVE_BAYES_MODEL + KET);
  }

  /**
   * Reads the counts of the TargetValueCount elements under e, one per class, in class order.
   */
  static double[] counts (Element e, Naive naive, int nClasses) {
    double[] counts = new double[nClasses];
    NodeList list = e.getElementsByTagName(TARGET_VALUE_COUNT);
    // getElementsByTagName searches all descendants of e. Each count is matched to a class by its
    // value: counts for values that are not classes are dropped, classes without a count stay 0,
    // and a repeated value keeps its last count.
    for (int k = 0; k < list.getLength(); k++) {
      Element count = (Element) list.item(k);
      for (int c = 0; c < nClasses; c++)
        if (naive.classes(c).equals(count.getAttribute(VALUE)))
          counts[c] = Double.parseDouble(count.getAttribute(COUNT));
    }
    return counts;
  }

  /**
   * Reads a NaiveBayesModel into the model accessors. Numeric inputs must be discretized by
   * consecutive intervals, all into the same number of bins; a value count of zero gets the
   * threshold as its probability.
   */
  @Override
  public boolean importPmml (DataProvider provider) {
    Element e = XmlSupport.getElement(XmlSupport.getStringElement(provider.getPmml()), NAIVE_BAYES_MODEL);
    if (e == null)
      return false;
    // An absent threshold attribute leaves the current threshold in place.
    if (!e.getAttribute(THRESHOLD).equals(""))
      m_threshold = Double.parseDouble(e.getAttribute(THRESHOLD));
    Element output = XmlSupport.getElement(e, BAYES_OUTPUT);
    NodeList inputs = e.getElementsByTagName(BAYES_INPUT);
    int n = inputs.getLength(), nCategorical = 0, nNumeric = 0;
    int[] kind = new int[n];
    // -1 marks that no numeric input has been seen yet.
    m_rangeCount = -1;
    for (int p = 0; p < n; p++) {
      NodeList bins = ((Element) inputs.item(p)).getElementsByTagName(DISCRETIZE_BIN);
      // An input with no DiscretizeBin is categorical; any input with bins is numeric.
      if (bins.getLength() == 0) {
        kind[p] = nCategorical++;
        continue;
      }
      // Numeric inputs with different bin counts, e.g. 5 and 4, cannot share one range count, so
      // the import returns false.
      if (m_rangeCount >= 0 && m_rangeCount != bins.getLength())
        return false;
      m_rangeCount = bins.getLength();
      kind[p] = -1 - nNumeric++;
    }
    // Without numeric inputs the range count is set to 1, the least the int setter accepts, before
    // it reaches Naive.
    if (m_rangeCount < 0)
      m_rangeCount = 1;

    Model model = new Model(kind, m_rangeCount, m_threshold);
    Naive naive = model.naive;
    // Classes come from the output's TargetValueCount elements in document order; that order fixes
    // the class indices used by counts.
    NodeList classes = output.getElementsByTagName(TARGET_VALUE_COUNT);
    model.nClasses = classes.getLength();
    for (int c = 0; c < model.nClasses; c++)
      naive.classes(((Element) classes.item(c)).getAttribute(VALUE));
    double[] classCounts = counts(output, naive, model.nClasses);
    double total = 0;
    for (int c = 0; c < model.nClasses; c++)
      total += classCounts[c];
    // Counts are normalized: 30 and 10 give priors 0.75 and 0.25.
    for (int c = 0; c < model.nClasses; c++)
      naive.classProb(c, classCounts[c] / total);

    DomainIterator domainPredictor = provider.getDomainIterator(DOMAIN_PREDICTOR);
    for (int p = 0; p < n; p++) {
      Element input = (Element) inputs.item(p);
      // Names predictor position p after the input field, so predictor positions follow the order
      // of the BayesInput elements.
      domainPredictor.setField(input.getAttribute(FIELD_NAME));
      NodeList pairs = input.getElementsByTagName(PAIR_COUNTS);
      NodeList bins = input.getElementsByTagName(DISCRETIZE_BIN);
      int i = kind[p];
      // Categories are registered before their probabilities so that index v refers to the v-th
      // PairCounts value.
      for (int v = 0; v < pairs.getLength(); v++)
        if (i >= 0)
          naive.categories(i, ((Element) pairs.item(v)).getAttribute(VALUE));
      for (int v = 0; v < (i >= 0 ? pairs.getLength() : m_rangeCount); v++) {
        Element pair = (Element) pairs.item(v);
        if (i < 0) {
          Element bin = (Element) bins.item(v);
          // A bin's limit is the right margin of its first Interval; the open-ended last bin gets
          // Double.MAX_VALUE.
          String right = ((Element) bin.getElementsByTagName(INTERVAL).item(0)).getAttribute(RIGHT_MARGIN);
          naive.ranges(-1 - i, v, right.equals("") ? Double.MAX_VALUE : Double.parseDouble(right));
          // For numeric inputs the PairCounts element is looked up by the bin's value, not by
          // position, so its place in the document does not matter.
          pair = XmlSupport.getElement(input, PAIR_COUNTS, VALUE, bin.getAttribute(BIN_VALUE));
        }
        double[] counts = (pair == null) ? new double[model.nClasses] : counts(pair, naive, model.nClasses);
        for (int c = 0; c < model.nClasses; c++) {
          // Example: a value counted 3 times in a class counted 30 gives 0.1; a zero count, or no
          // PairCounts for the bin, gives the threshold instead.
          double probability = (counts[c] > 0) ? counts[c] / classCounts[c] : m_threshold;
          if (i < 0)
            naive.rangeProb(-1 - i, v, c, probability);
          else
            naive.categoricProb(i, v, c, probability);
        }
      }
    }
    provider.getDomainIterator(DOMAIN_TARGET).setField(output.getAttribute(FIELD_NAME));
    // an import names every position of the model domains before it writes
    int values = 0;
    // values is not reset between predictors, so it ends as the largest category count of any
    // categorical predictor: counts 3 and 5 give 5.
    for (int i = 0; i < nCategorical; i++)
      while (naive.categories(i, values) != null)
        values++;
    String[] domains = {DOMAIN_CLASS, DOMAIN_RANGE, DOMAIN_VALUE};
    int[] sizes = {model.nClasses, m_rangeCount, values};
    for (int d = 0; d < domains.length; d++)
      for (int k = 1; k <= sizes[d]; k++)
        provider.getDomainIterator(domains[d]).setField(domains[d] + "." + k);
    // write then stores the model into the domains just named.
    write(provider, model);
    return true;
  }
}
