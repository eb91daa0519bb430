/*
 * Clusters cases by k-means and keeps the centres and comparison settings as model data.
 * Parameters are held as strings in m_parameters. Build copies them into the model fields, finds
 * the centres and writes everything through store, while importPmml fills the same fields from
 * PMML and also ends in store. Apply, test and exportPmml first call load, which replaces the
 * fields from the model accessors; numeric, similarity and nearest all read those fields, so they
 * must be set before any of them runs.
 */
package com.brinera.essbase.algorithms;

import com.brinera.essbase.datamining.DataAccessor;
import com.brinera.essbase.datamining.DataMiningException;
import com.brinera.essbase.datamining.DataProvider;
import com.brinera.essbase.datamining.DomainIterator;
import com.brinera.essbase.datamining.ExchangeAlgorithm;
import com.brinera.essbase.dmf.IPrivateConstants;
import com.brinera.essbase.numerics.Numeric;
import com.brinera.essbase.util.Util;
import com.brinera.essbase.util.XmlSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Centre-based clustering (k-means) of the cases over their attributes. Cases are compared with a
 * centre by a comparison measure of numerics.Numeric (PMML names) over a compare function per
 * attribute; the compare functions gaussSim and equal give similarities, the nearest centre then
 * being the most similar one. The model holds the centres and the measure.
 */
public class Cluster implements ExchangeAlgorithm, IPrivateConstants {
  // accessors
  static final String ACCESSOR_ATTRIBUTE = "Attribute";
  static final String ACCESSOR_ASSIGNMENT = "Assignment";
  static final String ACCESSOR_CENTER = "Center";
  static final String ACCESSOR_MEASURE = "Measure";
  static final String ACCESSOR_MEASURE_PARAMETER = "MeasureParameter";
  static final String ACCESSOR_TEST = "Test";

  // domains
  static final String DOMAIN_ATTRIBUTE = "Attribute";
  static final String DOMAIN_SEQUENCE = "Sequence";
  static final String DOMAIN_ASSIGNMENT = "Assignment";
  static final String DOMAIN_CLUSTER = "Cluster";
  static final String DOMAIN_MEASURE = "Measure";
  static final String DOMAIN_PARAMETER = "Parameter";
  static final String DOMAIN_TEST = "Test";

  static final String P_PARAMETER = "p-parameter";
  static final String SIMILARITY_SCALE = "similarityScale";

  /** name, type, default value and, for an enum, its items */
  static final String[][] PARAMETERS = {
    {"clusters", "integer", "3"},
    {"measure", "enum", SQUARED_EUCLIDEAN, EUCLIDEAN, SQUARED_EUCLIDEAN, CITY_BLOCK, CHEBYCHEV, MINKOVSKY},
    {"compareFunction", "enum", ABS_DIFF, ABS_DIFF, GAUSS_SIM, DELTA, EQUAL},
    {"pParameter", "double", "2"},
    {SIMILARITY_SCALE, "double", "1"},
    {"iterations", "integer", "100"}
  };

  /**
   * Model accessors with their type and axes; the table feeds Support.attributes for the
   * declarations and Support.accessors for the build and import tasks, so a row added here shows
   * up in both.
   */
  static final String[][] MODEL = {
    {ACCESSOR_CENTER, "numerical", DOMAIN_ATTRIBUTE, DOMAIN_CLUSTER},
    {ACCESSOR_MEASURE, "categorical", DOMAIN_MEASURE},
    {ACCESSOR_MEASURE_PARAMETER, "numerical", DOMAIN_PARAMETER}
  };

  /**
   * Parameter values as text keyed by name, seeded with the PARAMETERS defaults in the constructor
   * and changed through Support.set.
   */
  HashMap m_parameters = new HashMap();

  // the model
  double[][] m_centers;
  /**
   * PMML name of the comparison measure; with m_compare it decides how numeric() configures the
   * Numeric and whether nearest seeks high or low values.
   */
  String m_measure;
  String m_compare;
  /**
   * Minkovsky's p, passed to the Numeric and exported only for that measure.
   */
  double m_p;
  /**
   * Scale for gaussSim, passed to the Numeric and exported only for that compare function.
   */
  double m_scale;

  public Cluster() {
    Support.defaults(m_parameters, PARAMETERS);
  }

  @Override
  public String getSignature() {
    // Localized descriptions come from the algorithms bundle.
    ResourceBundle rb = ResourceBundle.getBundle("algorithms", Locale.getDefault());
    String signature[] = {
      "<algorithm function='clustering' pmml='", CLUSTERING_MODEL, "' vendor='", HYPERION, "' vector='true' version='2.0'>",
      "<information>", rb.getString("CLUSTER_INFO"), "</information>",

      "<domain name='", DOMAIN_ATTRIBUTE, "' type='attribute'>",
      "<information>", rb.getString("CLUSTER_DOMAIN_ATTRIBUTE_INFO"), "</information></domain>",
      "<domain name='", DOMAIN_SEQUENCE, "' type='sequence'>",
      "<information>", rb.getString("CLUSTER_DOMAIN_SEQUENCE_INFO"), "</information></domain>",
      "<domain name='", DOMAIN_ASSIGNMENT, "' type='attribute' size='1'>",
      "<information>", rb.getString("CLUSTER_DOMAIN_ASSIGNMENT_INFO"), "</information></domain>",
      "<domain name='", DOMAIN_CLUSTER, "' type='internal'>",
      "<information>", rb.getString("CLUSTER_DOMAIN_CLUSTER_INFO"), "</information></domain>",
      "<domain name='", DOMAIN_MEASURE, "' type='modelData' size='2'>",
      "<information>", rb.getString("CLUSTER_DOMAIN_MEASURE_INFO"), "</information></domain>",
      "<domain name='", DOMAIN_PARAMETER, "' type='modelData' size='2'>",
      "<information>", rb.getString("CLUSTER_DOMAIN_PARAMETER_INFO"), "</information></domain>",
      "<domain name='", DOMAIN_TEST, "' type='internal'>",
      "<information>", rb.getString("CLUSTER_DOMAIN_TEST_INFO"), "</information></domain>",

      "<attribute name='", ACCESSOR_ATTRIBUTE, "' type='numerical' role='predictor'>",
      "<information>", rb.getString("CLUSTER_ACCESSOR_ATTRIBUTE_INFO"), "</information>",
      "<axis domain='", DOMAIN_ATTRIBUTE, "'/><axis domain='", DOMAIN_SEQUENCE, "'/></attribute>",
      "<attribute name='", ACCESSOR_ASSIGNMENT, "' type='numerical' role='target'>",
      "<information>", rb.getString("CLUSTER_ACCESSOR_ASSIGNMENT_INFO"), "</information>",
      "<axis domain='", DOMAIN_ASSIGNMENT, "'/><axis domain='", DOMAIN_SEQUENCE, "'/></attribute>",
      Support.attributes(rb, "CLUSTER", MODEL),
      "<attribute name='", ACCESSOR_TEST, "' type='numerical'>",
      "<information>", rb.getString("CLUSTER_ACCESSOR_TEST_INFO"), "</information>",
      "<axis domain='", DOMAIN_TEST, "'/></attribute>",

      "<task mode='build'>",
      "<information>", rb.getString("CLUSTER_BUILD_INFO"), "</information>",
      Support.parameters(rb, "CLUSTER", PARAMETERS),
      "<accessor attribute='", ACCESSOR_ATTRIBUTE, "' mode='read'/>",
      Support.accessors(MODEL, "write"),
      "</task>",
      "<task mode='apply'>",
      "<information>", rb.getString("CLUSTER_APPLY_INFO"), "</information>",
      "<accessor attribute='", ACCESSOR_ATTRIBUTE, "' mode='read'/>",
      "<accessor attribute='", ACCESSOR_ASSIGNMENT, "' mode='write'/>",
      "</task>",
      "<task mode='test'>",
      "<information>", rb.getString("CLUSTER_TEST_INFO"), "</information>",
      "<accessor attribute='", ACCESSOR_ATTRIBUTE, "' mode='read'/>",
      "<accessor attribute='", ACCESSOR_TEST, "' mode='write'/>",
      "</task>",
      "<task mode='import'>",
      "<information>", rb.getString("CLUSTER_IMPORT_INFO"), "</information>",
      Support.accessors(MODEL, "write"),
      "</task>",
      "<task mode='export'>",
      "<information>", rb.getString("CLUSTER_EXPORT_INFO"), "</information>",
      "</task>",
      "</algorithm>"
    };
    StringBuffer ret = new StringBuffer(4096);
    for (int ix = 0; ix < signature.length; ix++)
      ret.append(signature[ix]);
    return ret.toString();
  }

  @Override
  public boolean setParameterValue(String paramName, String svalue) {
    // Every setter hands the value as text, with its kind, to Support.set, which checks it against
    // the PARAMETERS entry.
    return Support.set(m_parameters, PARAMETERS, paramName, "string", svalue);
  }

  @Override
  public boolean setParameterValue(String paramName, double dvalue) {
    return Support.set(m_parameters, PARAMETERS, paramName, "double", String.valueOf(dvalue));
  }

  @Override
  public boolean setParameterValue(String paramName, int ivalue) {
    return Support.set(m_parameters, PARAMETERS, paramName, "integer", String.valueOf(ivalue));
  }

  @Override
  public boolean setParameterValue(String paramName, boolean bvalue) {
    return Support.set(m_parameters, PARAMETERS, paramName, "boolean", String.valueOf(bvalue));
  }

  @Override
  public String getParameterValue(String paramName) {
    // Returns the stored text, or null for a name the map lacks.
    return (String) m_parameters.get(paramName);
  }

  double number(String name) {
    // Parses a stored parameter text; callers cast clusters and iterations to int.
    return Double.parseDouble((String) m_parameters.get(name));
  }

  /**
   * k-means over the complete cases: the centres start at the first case and then, one by one, at
   * the case farthest from its nearest centre so far; each case joins its nearest centre, each centre moves to the mean of its cases, until no case
   * changes its cluster or the iterations are spent.
   */
  @Override
  public boolean build(DataProvider provider) {
    // Only cases with every attribute present take part; with none the build fails.
    double[][] rows = cases(provider, true);
    if (rows.length == 0) {
      ResourceBundle rb = ResourceBundle.getBundle("algorithms", Locale.getDefault());
      throw new DataMiningException(rb.getString("CLUSTER_NO_VALID_DATA"));
    }
    // The chosen settings go into the model fields before numeric() reads them.
    m_measure = (String) m_parameters.get("measure");
    m_compare = (String) m_parameters.get("compareFunction");
    m_p = number("pParameter");
    m_scale = number(SIMILARITY_SCALE);
    // Never more centres than cases: 3 clusters over 2 complete cases gives 2.
    int k = Math.min((int) number("clusters"), rows.length);
    Numeric numeric = numeric();
    double[][] centers = new double[k][];
    centers[0] = rows[0].clone();
    for (int c = 1; c < k; c++) {
      // nearest compares with m_centers, so it is pointed at the c centres chosen so far while the
      // next one is sought.
      m_centers = java.util.Arrays.copyOf(centers, c);
      int far = 0;
      double[] worst = new double[1], m = new double[1];
      for (int i = 0; i < rows.length; i++) {
        nearest(numeric, rows[i], m);
        // Keeps the case whose nearest centre is worst, the lowest similarity or the highest
        // distance; the first case seeds the comparison.
        if (i == 0 || (similarity() ? m[0] < worst[0] : m[0] > worst[0])) {
          far = i;
          worst[0] = m[0];
        }
      }
      // Cloned so moving a centre later never alters the case rows.
      centers[c] = rows[far].clone();
    }
    m_centers = centers;
    int[] member = new int[rows.length];
    // -1 matches no cluster, so the first pass counts any assigned case as a move and the centres
    // are recomputed.
    java.util.Arrays.fill(member, -1);
    for (int it = 0; it < (int) number("iterations"); it++) {
      boolean moved = false;
      for (int i = 0; i < rows.length; i++) {
        int c = nearest(numeric, rows[i], new double[1]);
        moved |= c != member[i];
        member[i] = c;
      }
      // Stops once a full pass leaves every case in its cluster; the centres then are the means of
      // their members.
      if (!moved)
        break;
      for (int c = 0; c < k; c++) {
        double[] sum = new double[rows[0].length];
        int n = 0;
        for (int i = 0; i < rows.length; i++) {
          if (member[i] != c)
            continue;
          for (int j = 0; j < sum.length; j++)
            sum[j] += rows[i][j];
          n++;
        }
        // A cluster left without cases keeps its previous centre instead of dividing by zero.
        for (int j = 0; n > 0 && j < sum.length; j++)
          m_centers[c][j] = sum[j] / n;
      }
    }
    store(provider);
    return true;
  }

  /** Writes the number (from 1) of each case's cluster; a case with a missing attribute gets none. */
  @Override
  public boolean apply(DataProvider provider) {
    // Works on the stored model, not on the current parameters.
    load(provider);
    Numeric numeric = numeric();
    DataAccessor attribute = provider.getDataAccessor(ACCESSOR_ATTRIBUTE);
    DataAccessor assignment = provider.getDataAccessor(ACCESSOR_ASSIGNMENT);
    DomainIterator attributes = provider.getDomainIterator(DOMAIN_ATTRIBUTE);
    DomainIterator sequence = provider.getDomainIterator(DOMAIN_SEQUENCE);
    // Cases are read in the model's width.
    double[] x = new double[m_centers[0].length];
    sequence.reset();
    do {
      // When Support.get reports the case incomplete it gets -1 and so NaN.
      int c = Support.get(attribute, attributes, x) ? nearest(numeric, x, new double[1]) : -1;
      // Assignment has one member; resetting its domain positions the cell before each write.
      provider.getDomainIterator(DOMAIN_ASSIGNMENT).reset();
      // Clusters are numbered from 1: centre index 0 is written as 1.
      assignment.setNumericalValue(c < 0 ? Double.NaN : c + 1);
    } while (sequence.advance());
    return true;
  }

  /** Writes the mean measure between the complete cases and their nearest centres. */
  @Override
  public boolean test(DataProvider provider) {
    load(provider);
    Numeric numeric = numeric();
    double[][] rows = cases(provider, false);
    double sum = 0.0;
    double[] best = new double[1];
    for (int i = 0; i < rows.length; i++) {
      // nearest leaves the winning measure in best[0]; the sum divided by the number of complete
      // cases gives the figure, e.g. distances 1, 2 and 3 give 2. With no complete case it is
      // 0.0/0, NaN.
      nearest(numeric, rows[i], best);
      sum += best[0];
    }
    Support.put(provider.getDataAccessor(ACCESSOR_TEST), provider.getDomainIterator(DOMAIN_TEST), new double[] {sum / rows.length});
    return true;
  }

  /** The complete cases; in the model's width unless building. */
  double[][] cases(DataProvider provider, boolean building) {
    DataAccessor attribute = provider.getDataAccessor(ACCESSOR_ATTRIBUTE);
    DomainIterator attributes = provider.getDomainIterator(DOMAIN_ATTRIBUTE);
    DomainIterator sequence = provider.getDomainIterator(DOMAIN_SEQUENCE);
    ArrayList rows = new ArrayList();
    sequence.reset();
    do {
      // Building sizes the row by the Attribute domain, otherwise by the stored centres.
      double[] x = new double[building ? attributes.getSize() : m_centers[0].length];
      // Rows for which Support.get reports false are skipped.
      if (Support.get(attribute, attributes, x))
        rows.add(x);
    } while (sequence.advance());
    return (double[][]) rows.toArray(new double[0][]);
  }

  Numeric numeric() {
    Numeric numeric = new Numeric();
    // the measure first: cityBlock and minkovsky set their own compare function
    if (m_measure.equals(MINKOVSKY))
      numeric.setFeature(m_measure, m_p);
    else
      numeric.setFeature(m_measure);
    // gaussSim also takes the similarity scale.
    if (m_compare.equals(GAUSS_SIM))
      numeric.setFeature(m_compare, m_scale);
    else
      numeric.setFeature(m_compare);
    return numeric;
  }

  boolean similarity() {
    // gaussSim and equal yield similarities, where bigger is nearer; the other compare functions
    // yield distances.
    return m_compare.equals(GAUSS_SIM) || m_compare.equals(EQUAL);
  }

  /** The index of the nearest centre (-1 if none compares) and its measure in best[0]. */
  int nearest(Numeric numeric, double[] x, double[] best) {
    // at stays -1 until some centre gives a number; best[0] is written only on a win.
    int at = -1;
    for (int c = 0; c < m_centers.length; c++) {
      double m = numeric.measure(x, m_centers[c]);
      // NaN measures are skipped; the first number wins outright, after which a higher similarity
      // or a lower distance replaces it.
      if (!Double.isNaN(m) && (at < 0 || (similarity() ? m > best[0] : m < best[0]))) {
        at = c;
        best[0] = m;
      }
    }
    return at;
  }

  /** Writes the model into the model accessors. */
  void store(DataProvider provider) {
    DomainIterator attributes = provider.getDomainIterator(DOMAIN_ATTRIBUTE);
    DomainIterator clusters = provider.getDomainIterator(DOMAIN_CLUSTER);
    DataAccessor center = provider.getDataAccessor(ACCESSOR_CENTER);
    // the cluster domain is open: its members come with the first attribute
    attributes.reset();
    // One attribute at a time: v holds that attribute's coordinate in every centre, put across the
    // Cluster members.
    for (int j = 0; j < m_centers[0].length; j++) {
      double[] v = new double[m_centers.length];
      for (int c = 0; c < v.length; c++)
        v[c] = m_centers[c][j];
      Support.put(center, clusters, v);
      attributes.advance();
    }
    DataAccessor measure = provider.getDataAccessor(ACCESSOR_MEASURE);
    DomainIterator measures = provider.getDomainIterator(DOMAIN_MEASURE);
    measures.reset();
    // The two Measure members hold the measure name, then the compare function.
    measure.setCategoricalValue(m_measure);
    measures.advance();
    measure.setCategoricalValue(m_compare);
    // Parameter members: p first, scale second, read back in that order by load.
    Support.put(provider.getDataAccessor(ACCESSOR_MEASURE_PARAMETER), provider.getDomainIterator(DOMAIN_PARAMETER), new double[] {m_p, m_scale});
  }

  /** Reads the model from the model accessors. */
  void load(DataProvider provider) {
    DomainIterator attributes = provider.getDomainIterator(DOMAIN_ATTRIBUTE);
    DomainIterator clusters = provider.getDomainIterator(DOMAIN_CLUSTER);
    DataAccessor center = provider.getDataAccessor(ACCESSOR_CENTER);
    // Sizes come from the domains, so their members must already be in place.
    m_centers = new double[clusters.getSize()][attributes.getSize()];
    double[] v = new double[m_centers.length];
    attributes.reset();
    for (int j = 0; j < m_centers[0].length; j++) {
      // Fills v with one attribute's coordinate in every centre, the inverse of store.
      Support.get(center, clusters, v);
      for (int c = 0; c < v.length; c++)
        m_centers[c][j] = v[c];
      attributes.advance();
    }
    DataAccessor measure = provider.getDataAccessor(ACCESSOR_MEASURE);
    DomainIterator measures = provider.getDomainIterator(DOMAIN_MEASURE);
    measures.reset();
    m_measure = measure.getCategoricalValue();
    measures.advance();
    m_compare = measure.getCategoricalValue();
    double[] p = new double[2];
    Support.get(provider.getDataAccessor(ACCESSOR_MEASURE_PARAMETER), provider.getDomainIterator(DOMAIN_PARAMETER), p);
    m_p = p[0];
    m_scale = p[1];
  }

  /**
   * Writes the model as a PMML ClusteringModel: the measure in ComparisonMeasure, the compare
   * function of each attribute in its ClusteringField, each centre as the Array of a Cluster.
   */
  @Override
  public boolean exportPmml(DataProvider provider) {
    load(provider);
    // The attribute names serve as the schema fields and as the ClusteringField names.
    String[] fields = Support.fields(provider.getDomainIterator(DOMAIN_ATTRIBUTE));
    Document doc = XmlSupport.newDocument("root");
    Element model = Support.model(doc, CLUSTERING_MODEL, CLUSTERING, fields, new String[0]);
    model.setAttribute(MODEL_CLASS, CENTER_BASED);
    model.setAttribute(NUMBER_OF_CLUSTERS, String.valueOf(m_centers.length));
    Element comparison = XmlSupport.spawn(model, COMPARISON_MEASURE);
    // The kind follows the compare function through similarity().
    comparison.setAttribute(KIND, similarity() ? SIMILARITY : DISTANCE);
    Element measure = XmlSupport.spawn(comparison, m_measure);
    if (m_measure.equals(MINKOVSKY))
      measure.setAttribute(P_PARAMETER, String.valueOf(m_p));
    for (int j = 0; j < fields.length; j++) {
      Element field = XmlSupport.spawn(model, CLUSTERING_FIELD);
      field.setAttribute(FIELD, fields[j]);
      // Every field gets the same compare function, since the model holds a single one.
      field.setAttribute(COMPARE_FUNCTION, m_compare);
      if (m_compare.equals(GAUSS_SIM))
        field.setAttribute(SIMILARITY_SCALE, String.valueOf(m_scale));
    }
    for (int c = 0; c < m_centers.length; c++) {
      Element cluster = XmlSupport.spawn(model, CLUSTER);
      // Named from 1, matching the numbers apply writes.
      cluster.setAttribute(NAME, String.valueOf(c + 1));
      Element array = XmlSupport.spawn(cluster, ARRAY);
      array.setAttribute(N_PMML, String.valueOf(fields.length));
      array.setAttribute(TYPE, REAL);
      StringBuffer values = new StringBuffer();
      for (int j = 0; j < fields.length; j++)
        values.append((j > 0 ? " " : "") + m_centers[c][j]);
      XmlSupport.spawnText(array, values.toString());
    }
    return Support.write(provider.getPmmlWriter(), doc);
  }

  /**
   * Reads a PMML ClusteringModel into the model accessors. Its measure must be one of the
   * parameter's, one compare function (that of the first ClusteringField, by default that of the
   * ComparisonMeasure, else absDiff) serves all fields.
   */
  @Override
  public boolean importPmml(DataProvider provider) {
    Element model = Support.model(provider.getPmml(), CLUSTERING_MODEL);
    if (model == null)
      return false;
    Element comparison = XmlSupport.getChildElement(model, COMPARISON_MEASURE);
    // The measure is the first child element of ComparisonMeasure, its tag being the measure name.
    Element measure = XmlSupport.getFirstElement(comparison);
    m_measure = measure.getTagName();
    // Validates the name through Support.set against the PARAMETERS measure entry; the map is a
    // throwaway, so m_parameters stays as it was, and a refused name refuses the import.
    if (!Support.set(new HashMap(), PARAMETERS, "measure", "string", m_measure))
      return false;
    // Without a p attribute the current pParameter value is used.
    m_p = measure.hasAttribute(P_PARAMETER) ? Double.parseDouble(measure.getAttribute(P_PARAMETER)) : number("pParameter");
    Element[] fields = Support.children(model, CLUSTERING_FIELD);
    String[] names = new String[fields.length];
    for (int j = 0; j < fields.length; j++)
      names[j] = fields[j].getAttribute(FIELD);
    // Precedence: the first field's function, then ComparisonMeasure's attribute, then absDiff.
    m_compare = comparison.hasAttribute(COMPARE_FUNCTION) ? comparison.getAttribute(COMPARE_FUNCTION) : ABS_DIFF;
    if (fields[0].hasAttribute(COMPARE_FUNCTION))
      m_compare = fields[0].getAttribute(COMPARE_FUNCTION);
    // The scale likewise comes from the first field, else from the parameter.
    m_scale = fields[0].hasAttribute(SIMILARITY_SCALE) ? Double.parseDouble(fields[0].getAttribute(SIMILARITY_SCALE)) : number(SIMILARITY_SCALE);
    if (!Support.set(new HashMap(), PARAMETERS, "compareFunction", "string", m_compare))
      return false;
    Element[] clusters = Support.children(model, CLUSTER);
    m_centers = new double[clusters.length][];
    for (int c = 0; c < clusters.length; c++)
      m_centers[c] = Util.toDoubleArray(XmlSupport.getElementText(XmlSupport.getChildElement(clusters[c], ARRAY)).trim());
    // Names the members before store, which writes through these domains: attributes from the
    // fields, two each for Measure and Parameter, one Cluster member per centre.
    Support.setFields(provider.getDomainIterator(DOMAIN_ATTRIBUTE), names);
    Support.setFields(provider.getDomainIterator(DOMAIN_MEASURE), DOMAIN_MEASURE, 2);
    Support.setFields(provider.getDomainIterator(DOMAIN_PARAMETER), DOMAIN_PARAMETER, 2);
    Support.setFields(provider.getDomainIterator(DOMAIN_CLUSTER), DOMAIN_CLUSTER, m_centers.length);
    store(provider);
    return true;
  }
}
