/*
 * Trains, applies, tests, exports and imports a binary classification tree over numerical
 * predictors. build collects one case per Sequence position whose target is present, lets Decision
 * grow and prune the tree, flattens it depth-first and stores the listing in the Splits, Branch,
 * Tree and Class accessors through writeTree. apply and test rebuild the tree from those accessors
 * with readTree and classify each case. exportPmml and importPmml convert between the rebuilt tree
 * and a PMML TreeModel, recursing through writeNode and readNode. The confidence and seed
 * parameters are read only by build.
 */
package com.brinera.essbase.algorithms;

import com.brinera.essbase.datamining.DataAccessor;
import com.brinera.essbase.datamining.DataMiningException;
import com.brinera.essbase.datamining.DataProvider;
import com.brinera.essbase.datamining.DomainIterator;
import com.brinera.essbase.datamining.ExchangeAlgorithm;
import com.brinera.essbase.dmf.IPrivateConstants;
import com.brinera.essbase.numerics.Decision;
import com.brinera.essbase.util.Util;
import com.brinera.essbase.util.XmlSupport;

import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A classification tree over numerical predictors, grown and pruned by numerics.Decision. The
 * tree is stored as the depth-first node listing of Decision.encode, one node per position of the
 * internal Node domain; the class of a case is the target value, kept as its number text.
 */
public class DecisionTree implements ExchangeAlgorithm, IPrivateConstants {
  // accessors
  static final String ACCESSOR_PREDICTOR = "Predictor";
  static final String ACCESSOR_TARGET = "Target";
  static final String ACCESSOR_SPLITS = "Splits";
  static final String ACCESSOR_BRANCH = "Branch";
  static final String ACCESSOR_TREE = "Tree";
  static final String ACCESSOR_CLASS = "Class";
  static final String ACCESSOR_TEST = "Test";

  // domains
  static final String DOMAIN_PREDICTOR = "Predictor";
  static final String DOMAIN_TARGET = "Target";
  static final String DOMAIN_SEQUENCE = "Sequence";
  static final String DOMAIN_NODE = "Node";
  static final String DOMAIN_FIELD = "Field";
  static final String DOMAIN_TEST = "Test";

  // members of the Field domain, the figures of a node in the Tree accessor
  static final String FIELD_SPLIT = "Split";
  static final String FIELD_THRESHOLD = "Threshold";
  static final String FIELD_TERMINAL = "Terminal";

  // parameters: the confidence of the pruning tests and the seed that fills missing values
  static final String PARAMETER_CONFIDENCE = "confidence";
  static final String PARAMETER_SEED = "seed";

  /**
   * Its default must match the value='0.25' that the signature advertises for the build task. No
   * range check is made, so any double passed in is handed to Decision.grow as given.
   */
  double m_confidence = 0.25;
  /**
   * Its default matches the value='1' in the signature, and it reaches Decision.grow unchanged.
   */
  int m_seed = 1;

  @Override
  public String getSignature () {
    // getString throws MissingResourceException for any key that the bundle does not hold, so
    // every key used below must exist in the algorithms bundle.
    ResourceBundle resourceBundle = ResourceBundle.getBundle("algorithms", Locale.getDefault());

    // The fragments are joined with no separators, so each quoted attribute value opens in one
    // fragment and closes in the next. The Node, Field and Test domains are declared internal,
    // which makes the algorithm responsible for their members and sizes.
    String treeSignature[] = {
      // Header Section
      "<algorithm function='", CLASSIFICATION, "' pmml='", TREE_MODEL, "' vendor='", HYPERION,
      "' vector='false' version='2.0'>",

      // Information Section
      "<information>", resourceBundle.getString("TREE_INFO"), "</information>",

      // Domain Section
      "<domain name='", DOMAIN_PREDICTOR, "' type='attribute'>",
      "<information>", resourceBundle.getString("TREE_DOMAIN_PREDICTOR_INFO"), "</information>",
        "</domain>",
      "<domain name='", DOMAIN_TARGET, "' type='attribute'>",
      "<information>", resourceBundle.getString("TREE_DOMAIN_TARGET_INFO"), "</information>",
        "</domain>",
      "<domain name='", DOMAIN_SEQUENCE, "' type='sequence'>",
      "<information>", resourceBundle.getString("TREE_DOMAIN_SEQUENCE_INFO"), "</information>",
        "</domain>",
      "<domain name='", DOMAIN_NODE, "' type='internal'>",
      "<information>", resourceBundle.getString("TREE_DOMAIN_NODE_INFO"), "</information>",
        "</domain>",
      "<domain name='", DOMAIN_FIELD, "' type='internal'>",
      "<information>", resourceBundle.getString("TREE_DOMAIN_FIELD_INFO"), "</information>",
        "</domain>",
      "<domain name='", DOMAIN_TEST, "' type='internal'>",
      "<information>", resourceBundle.getString("TREE_DOMAIN_TEST_INFO"), "</information>",
        "</domain>",

      // Accessor Section
      "<attribute name='", ACCESSOR_PREDICTOR, "' type='numerical' role='predictor'>",
      "<information>", resourceBundle.getString("TREE_ACCESSOR_PREDICTOR_INFO"), "</information>",
      "<axis domain='", DOMAIN_PREDICTOR, "'/>",
      "<axis domain='", DOMAIN_SEQUENCE, "'/>",
      "</attribute>",
      "<attribute name='", ACCESSOR_TARGET, "' type='numerical' role='target'>",
      "<information>", resourceBundle.getString("TREE_ACCESSOR_TARGET_INFO"), "</information>",
      "<axis domain='", DOMAIN_TARGET, "'/>",
      "<axis domain='", DOMAIN_SEQUENCE, "'/>",
      "</attribute>",
      "<attribute name='", ACCESSOR_SPLITS, "' type='numerical' role='model'>",
      "<information>", resourceBundle.getString("TREE_ACCESSOR_SPLITS_INFO"), "</information>",
      "<axis domain='", DOMAIN_PREDICTOR, "'/>",
      "</attribute>",
      "<attribute name='", ACCESSOR_BRANCH, "' type='categorical' role='model'>",
      "<information>", resourceBundle.getString("TREE_ACCESSOR_BRANCH_INFO"), "</information>",
      "<axis domain='", DOMAIN_NODE, "'/>",
      "</attribute>",
      "<attribute name='", ACCESSOR_TREE, "' type='numerical' role='model'>",
      "<information>", resourceBundle.getString("TREE_ACCESSOR_TREE_INFO"), "</information>",
      "<axis domain='", DOMAIN_FIELD, "'/>",
      "<axis domain='", DOMAIN_NODE, "'/>",
      "</attribute>",
      "<attribute name='", ACCESSOR_CLASS, "' type='numerical' role='model'>",
      "<information>", resourceBundle.getString("TREE_ACCESSOR_CLASS_INFO"), "</information>",
      "<axis domain='", DOMAIN_TARGET, "'/>",
      "<axis domain='", DOMAIN_NODE, "'/>",
      "</attribute>",
      "<attribute name='", ACCESSOR_TEST, "' type='numerical'>",
      "<information>", resourceBundle.getString("TREE_ACCESSOR_TEST_INFO"), "</information>",
      "<axis domain='", DOMAIN_TEST, "'/>",
      "</attribute>",

      // Task Section
      "<task mode='build'>",
      "<information>", resourceBundle.getString("TREE_BUILD_INFO"), "</information>",
      "<parameter name='", PARAMETER_CONFIDENCE, "' type='double' value='0.25'>",
      "<information>", resourceBundle.getString("TREE_PARAMETER_CONFIDENCE_INFO"), "</information>",
        "</parameter>",
      "<parameter name='", PARAMETER_SEED, "' type='integer' value='1'>",
      "<information>", resourceBundle.getString("TREE_PARAMETER_SEED_INFO"), "</information>",
        "</parameter>",
      "<accessor attribute='", ACCESSOR_PREDICTOR, "' mode='read'/>",
      "<accessor attribute='", ACCESSOR_TARGET, "' mode='read'/>",
      "<accessor attribute='", ACCESSOR_SPLITS, "' mode='write'/>",
      "<accessor attribute='", ACCESSOR_BRANCH, "' mode='write'/>",
      "<accessor attribute='", ACCESSOR_TREE, "' mode='write'/>",
      "<accessor attribute='", ACCESSOR_CLASS, "' mode='write'/>",
      "</task>",
      "<task mode='apply'>",
      "<information>", resourceBundle.getString("TREE_APPLY_INFO"), "</information>",
      "<accessor attribute='", ACCESSOR_PREDICTOR, "' mode='read'/>",
      "<accessor attribute='", ACCESSOR_TARGET, "' mode='write'/>",
      "</task>",
      "<task mode='test'>",
      "<information>", resourceBundle.getString("TREE_TEST_INFO"), "</information>",
      "<accessor attribute='", ACCESSOR_PREDICTOR, "' mode='read'/>",
      "<accessor attribute='", ACCESSOR_TARGET, "' mode='read'/>",
      "<accessor attribute='", ACCESSOR_TEST, "' mode='write'/>",
      "</task>",
      "<task mode='import'>",
      "<information>", resourceBundle.getString("TREE_IMPORT_INFO"), "</information>",
      "<accessor attribute='", ACCESSOR_SPLITS, "' mode='write'/>",
      "<accessor attribute='", ACCESSOR_BRANCH, "' mode='write'/>",
      "<accessor attribute='", ACCESSOR_TREE, "' mode='write'/>",
      "<accessor attribute='", ACCESSOR_CLASS, "' mode='write'/>",
      "</task>",
      "<task mode='export'>",
      "<information>", resourceBundle.getString("TREE_EXPORT_INFO"), "</information>",
      "</task>",
      "</algorithm>"
    };

    // 4096 is only the initial capacity, and the buffer grows if the signature is longer.
    StringBuffer ret = new StringBuffer(4096);
    for (int ix = 0; ix < treeSignature.length; ix++) {
      ret.append(treeSignature[ix]);
    }
    return ret.toString();
  }

  @Override
  public boolean setParameterValue (String paramName, double dvalue) {
    // A double is accepted only under the confidence name. Any other name returns false and leaves
    // the state unchanged.
    if (!PARAMETER_CONFIDENCE.equals(paramName))
      return false;
    m_confidence = dvalue;
    return true;
  }

  @Override
  public boolean setParameterValue (String paramName, int ivalue) {
    // An int is accepted only under the seed name, and any other name returns false.
    if (!PARAMETER_SEED.equals(paramName))
      return false;
    m_seed = ivalue;
    return true;
  }

  @Override
  public boolean setParameterValue (String paramName, String svalue) {
    // No parameter takes a string or boolean value, so both of these overloads always refuse.
    return false;
  }

  @Override
  public boolean setParameterValue (String paramName, boolean bvalue) {
    return false;
  }

  @Override
  public String getParameterValue (String paramName) {
    // For example, the defaults come back as "0.25" and "1", and an unknown name returns null.
    if (PARAMETER_CONFIDENCE.equals(paramName))
      return String.valueOf(m_confidence);
    if (PARAMETER_SEED.equals(paramName))
      return String.valueOf(m_seed);
    return null;
  }

  @Override
  public boolean build (DataProvider provider) {
    // The accessors read at the current positions of the domain iterators. Advancing
    // domainSequence therefore moves the target and predictor reads on to the next case.
    DataAccessor accessorPredictor = provider.getDataAccessor(ACCESSOR_PREDICTOR);
    DataAccessor accessorTarget = provider.getDataAccessor(ACCESSOR_TARGET);
    DomainIterator domainPredictor = provider.getDomainIterator(DOMAIN_PREDICTOR);
    DomainIterator domainSequence = provider.getDomainIterator(DOMAIN_SEQUENCE);

    Decision root = new Decision();
    int cases = 0;
    domainSequence.reset();
    // A continue inside a do-while jumps to the loop condition, so a skipped case still advances
    // the Sequence domain.
    do {
      // A case without a target value has no class and is left out.
      double target = accessorTarget.getNumericalValue();
      if (Double.isNaN(target))
        continue;
      // label turns the target into the class text that Decision compares, for example 2.0 becomes
      // "2". readPredictors resets the Predictor domain for every case.
      root.add(null, readPredictors(accessorPredictor, domainPredictor), label(target));
      cases++;
    } while (domainSequence.advance());
    // If every target is NaN, no case remains, and the method throws instead of growing an empty
    // tree.
    if (cases == 0) {
      ResourceBundle resourceBundle = ResourceBundle.getBundle("algorithms", Locale.getDefault());
      throw new DataMiningException(resourceBundle.getString("TREE_NO_VALID_DATA"));
    }

    Decision.grow(root, m_confidence, m_seed);
    Vector nodes = new Vector();
    // The depth-first listing produced here is the order that readTree later hands to
    // Decision.decode, so the Node positions must keep that order.
    root.encode(0, nodes);
    writeTree(provider, nodes);
    return true;
  }

  @Override
  public boolean apply (DataProvider provider) {
    DataAccessor accessorPredictor = provider.getDataAccessor(ACCESSOR_PREDICTOR);
    DataAccessor accessorTarget = provider.getDataAccessor(ACCESSOR_TARGET);
    DomainIterator domainPredictor = provider.getDomainIterator(DOMAIN_PREDICTOR);
    DomainIterator domainSequence = provider.getDomainIterator(DOMAIN_SEQUENCE);

    Decision root = readTree(provider);
    domainSequence.reset();
    do {
      // The class text is parsed back into a number, for example "2" becomes 2.0. A target is
      // written at every Sequence position, including cases that build would have skipped.
      String clas = root.classify(null, readPredictors(accessorPredictor, domainPredictor));
      accessorTarget.setNumericalValue(Double.parseDouble(clas));
    } while (domainSequence.advance());
    return true;
  }

  /**
   * Writes the share of cases whose class the tree meets, then the number of cases with a target.
   */
  @Override
  public boolean test (DataProvider provider) {
    DataAccessor accessorPredictor = provider.getDataAccessor(ACCESSOR_PREDICTOR);
    DataAccessor accessorTarget = provider.getDataAccessor(ACCESSOR_TARGET);
    DataAccessor accessorTest = provider.getDataAccessor(ACCESSOR_TEST);
    DomainIterator domainPredictor = provider.getDomainIterator(DOMAIN_PREDICTOR);
    DomainIterator domainSequence = provider.getDomainIterator(DOMAIN_SEQUENCE);
    DomainIterator domainTest = provider.getDomainIterator(DOMAIN_TEST);

    Decision root = readTree(provider);
    int cases = 0;
    int hits = 0;
    domainSequence.reset();
    do {
      double target = accessorTarget.getNumericalValue();
      // Cases with a NaN target are neither counted nor classified. As in build, continue still
      // advances the Sequence domain.
      if (Double.isNaN(target))
        continue;
      cases++;
      // Both sides are label texts, so a target of 2.0 matches a leaf class of "2".
      if (root.classify(null, readPredictors(accessorPredictor, domainPredictor)).equals(label(target)))
        hits++;
    } while (domainSequence.advance());

    // The ratio goes to the first Test position and the count to the second. For example, 8 hits
    // in 10 cases writes 0.8 and then 10, while 0 cases writes NaN and then 0.
    domainTest.reset();
    accessorTest.setNumericalValue(cases == 0 ? Double.NaN : (double) hits / cases);
    domainTest.advance();
    accessorTest.setNumericalValue(cases);
    domainTest.advance();
    return true;
  }

  /**
   * Writes the data dictionary, an empty transformation dictionary and the TreeModel element.
   */
  @Override
  public boolean exportPmml (DataProvider provider) {
    DomainIterator domainPredictor = provider.getDomainIterator(DOMAIN_PREDICTOR);
    DomainIterator domainTarget = provider.getDomainIterator(DOMAIN_TARGET);

    // The list keeps the Predictor domain order, which is the index that Decision uses for splits,
    // so writeNode can look up fields.get(split.index()).
    Vector fields = new Vector();
    domainPredictor.reset();
    do {
      fields.add(domainPredictor.getField());
    } while (domainPredictor.advance());
    domainTarget.reset();
    // Only the first member of the Target domain names the predicted field.
    String target = domainTarget.getField();

    Decision root = readTree(provider);
    Vector nodes = new Vector();
    // A TreeSet removes duplicate classes and sorts them as strings, so "10" is listed before "2"
    // among the Value elements.
    root.traverse(nodes);
    TreeSet classes = new TreeSet();
    for (int i = 0; i < nodes.size(); i++)
      classes.add(((Decision) nodes.get(i)).clazz());

    Document document = XmlSupport.newDocument(PMML_ROOT);
    Element dictionary = document.createElement(DATA_DICTIONARY);
    // The field count is the number of predictors plus one target field.
    dictionary.setAttribute(NUMBER_OF_FIELDS, String.valueOf(fields.size() + 1));
    Element model = document.createElement(TREE_MODEL);
    model.setAttribute(FUNCTION_NAME, CLASSIFICATION);
    model.setAttribute(SPLIT_CHARACTERISTIC, BINARY_SPLIT);
    // The MiningSchema is spawned before writeNode adds the root Node, so it precedes the node
    // tree inside the TreeModel.
    Element schema = XmlSupport.spawn(model, MINING_SCHEMA);
    for (int i = 0; i < fields.size(); i++) {
      Element field = XmlSupport.spawn(dictionary, DATA_FIELD);
      field.setAttribute(NAME, (String) fields.get(i));
      field.setAttribute(OPTYPE, CONTINUOUS);
      field.setAttribute(DATA_TYPE, DOUBLE);
      XmlSupport.spawn(schema, MINING_FIELD).setAttribute(NAME, (String) fields.get(i));
    }
    Element field = XmlSupport.spawn(dictionary, DATA_FIELD);
    field.setAttribute(NAME, target);
    // The target is written as categorical with a double data type, and its Values are the class
    // labels gathered above.
    field.setAttribute(OPTYPE, CATEGORICAL);
    field.setAttribute(DATA_TYPE, DOUBLE);
    for (Iterator it = classes.iterator(); it.hasNext();)
      XmlSupport.spawn(field, Value).setAttribute(VALUE, (String) it.next());
    Element mining = XmlSupport.spawn(schema, MINING_FIELD);
    mining.setAttribute(NAME, target);
    mining.setAttribute(USAGE_TYPE, PREDICTED);
    // A null split marks the root, which gets a True predicate in place of a SimplePredicate.
    writeNode(model, root, null, fields);

    // The dictionary and model are built from the document but never appended to it. Each one is
    // serialised on its own, in the order dictionary, empty transformation dictionary, model.
    provider.getPmmlWriter().write(XmlSupport.outNode(dictionary));
    provider.getPmmlWriter().write(XmlSupport.outNode(document.createElement(TRANSFORM_DICTIONARY)));
    provider.getPmmlWriter().write(XmlSupport.outNode(model));
    return true;
  }

  /**
   * Reads the first TreeModel of the PMML text, with the predictors of the first MiningSchema in
   * their order, into the model accessors. A split is read from the operators that exportPmml
   * writes, lessThan and greaterOrEqual; a TreeModel with any other operator is refused.
   */
  @Override
  public boolean importPmml (DataProvider provider) {
    Element pmml = XmlSupport.getStringElement(provider.getPmml());
    Element model = XmlSupport.getElement(pmml, TREE_MODEL);
    // When there is no TreeModel, the method returns false before any domain or accessor is
    // touched.
    if (model == null)
      return false;
    Vector fields = new Vector();
    String target = null;
    // A field whose usage type is not predicted becomes a predictor in schema order. If several
    // fields are marked predicted, the last one becomes the target.
    NodeList list = XmlSupport.getElement(pmml, MINING_SCHEMA).getElementsByTagName(MINING_FIELD);
    for (int i = 0; i < list.getLength(); i++) {
      Element field = (Element) list.item(i);
      if (!PREDICTED.equals(field.getAttribute(USAGE_TYPE)))
        fields.add(field.getAttribute(NAME));
      else
        target = field.getAttribute(NAME);
    }
    // Every operator is checked before anything is written, so a refused model leaves the provider
    // unchanged.
    NodeList predicates = model.getElementsByTagName(SIMPLE_PREDICATE);
    for (int i = 0; i < predicates.getLength(); i++) {
      String operator = ((Element) predicates.item(i)).getAttribute(OPERATOR);
      if (!LESS_THAN.equals(operator) && !GREATER_OR_EQUAL.equals(operator))
        return false;
    }
    // The first Node child of the TreeModel is the root, and readNode builds its whole subtree by
    // recursion.
    Decision root = readNode(XmlSupport.getChildElement(model, NODE), fields);
    Vector nodes = new Vector();
    // Encoding starts at zero, matching build, so the imported listing has the same depth-first
    // layout that readTree expects.
    root.encode(0, nodes);

    // In an import the domains are sized by their fields, which must be named before any value.
    DomainIterator domainPredictor = provider.getDomainIterator(DOMAIN_PREDICTOR);
    for (int i = 0; i < fields.size(); i++)
      domainPredictor.setField((String) fields.get(i));
    provider.getDomainIterator(DOMAIN_TARGET).setField(target);
    DomainIterator domainNode = provider.getDomainIterator(DOMAIN_NODE);
    // The nodes are named Node.1, Node.2 and so on, so three encoded nodes give Node.1 through
    // Node.3.
    for (int i = 0; i < nodes.size(); i++)
      domainNode.setField(DOMAIN_NODE + "." + (i + 1));
    writeTree(provider, nodes);
    return true;
  }

  /**
   * The class label of a target value: its number text without a trailing ".0".
   */
  static String label (double target) {
    // For example, 3.0 gives "3.0", which is formatted to "3", while 2.5 stays "2.5".
    return Util.formatNumber(String.valueOf(target));
  }

  static double[] readPredictors (DataAccessor accessorPredictor, DomainIterator domainPredictor) {
    // The array is sized by the Predictor domain, so entry i holds the value of predictor i, the
    // same index a split refers to.
    double[] values = new double[domainPredictor.getSize()];
    domainPredictor.reset();
    int index = 0;
    do {
      values[index++] = accessorPredictor.getNumericalValue();
    } while (domainPredictor.advance());
    return values;
  }

  /**
   * Stores the encoded node listing, one node per Node position, and for each predictor the number
   * of nodes that split on it. The Field members are named before any value.
   */
  static void writeTree (DataProvider provider, Vector nodes) {
    DataAccessor accessorSplits = provider.getDataAccessor(ACCESSOR_SPLITS);
    DataAccessor accessorBranch = provider.getDataAccessor(ACCESSOR_BRANCH);
    DataAccessor accessorTree = provider.getDataAccessor(ACCESSOR_TREE);
    DataAccessor accessorClass = provider.getDataAccessor(ACCESSOR_CLASS);
    DomainIterator domainPredictor = provider.getDomainIterator(DOMAIN_PREDICTOR);
    DomainIterator domainNode = provider.getDomainIterator(DOMAIN_NODE);
    DomainIterator domainField = provider.getDomainIterator(DOMAIN_FIELD);
    Support.setFields(domainField, new String[] {FIELD_SPLIT, FIELD_THRESHOLD, FIELD_TERMINAL});

    // Each entry counts the nodes that split on one predictor. A node whose index is negative does
    // not split and is not counted.
    int[] splits = new int[domainPredictor.getSize()];
    // The Target domain is reset so that every Class value lands at its first target position.
    provider.getDomainIterator(DOMAIN_TARGET).reset();
    domainNode.reset();
    for (int i = 0; i < nodes.size(); i++) {
      Decision node = (Decision) nodes.get(i);
      if (node.index() >= 0)
        splits[node.index()]++;
      accessorBranch.setCategoricalValue(node.attribute());
      // The three figures follow the Field order set above: split index, threshold, terminal flag.
      Support.put(accessorTree, domainField, new double[] {node.index(), node.value(), node.terminal()});
      // The class text is stored as a number, so "2" is written as 2.0.
      accessorClass.setNumericalValue(Double.parseDouble(node.clazz()));
      // An internal domain of unknown size grows by one with each advance.
      domainNode.advance();
    }
    domainPredictor.reset();
    int index = 0;
    do {
      // The counts are written in Predictor domain order. For example, a predictor used by two
      // splits gets 2.
      accessorSplits.setNumericalValue(splits[index++]);
    } while (domainPredictor.advance());
  }

  /**
   * Rebuilds the tree from the model accessors. The rebuilt nodes know no attribute counts, so
   * only the instance classify, which takes them from the case, may be used on them.
   */
  static Decision readTree (DataProvider provider) {
    DataAccessor accessorBranch = provider.getDataAccessor(ACCESSOR_BRANCH);
    DataAccessor accessorTree = provider.getDataAccessor(ACCESSOR_TREE);
    DataAccessor accessorClass = provider.getDataAccessor(ACCESSOR_CLASS);
    DomainIterator domainNode = provider.getDomainIterator(DOMAIN_NODE);
    DomainIterator domainField = provider.getDomainIterator(DOMAIN_FIELD);

    Vector nodes = new Vector();
    // The same three-slot array is refilled for each node, and its figures are copied into the new
    // Decision.
    double[] figures = new double[3];
    domainNode.reset();
    do {
      Support.get(accessorTree, domainField, figures);
      // The split index and terminal figures are cast back to int. Passing the class through label
      // restores the text form that build used, so stored 2.0 becomes "2" and test comparisons
      // match.
      nodes.add(new Decision(-1, accessorBranch.getCategoricalValue(),
                             (int) figures[0], figures[1],
                             label(accessorClass.getNumericalValue()),
                             (int) figures[2]));
    } while (domainNode.advance());
    // decode rebuilds the parent and child links from the depth-first order that encode wrote.
    return Decision.decode(nodes);
  }

  /**
   * Appends a PMML Node for a tree node: the predicate of the branch that leads to it, then its
   * children. The greater-than branch of a split takes the values at or above the threshold.
   */
  static void writeNode (Element parent, Decision node, Decision split, Vector fields) {
    Element element = XmlSupport.spawn(parent, NODE);
    // The score is the node's class label, which exportPmml also lists among the target Values.
    element.setAttribute(SCORE, node.clazz());
    if (split == null)
      XmlSupport.spawn(element, True);
    else {
      Element predicate = XmlSupport.spawn(element, SIMPLE_PREDICATE);
      predicate.setAttribute(FIELD, (String) fields.get(split.index()));
      // A branch marked lessThan keeps that operator, and any other branch text, including the
      // GREATER_THAN that readNode sets, is written as greaterOrEqual.
      predicate.setAttribute(OPERATOR, LESS_THAN.equals(node.attribute()) ? LESS_THAN : GREATER_OR_EQUAL);
      // The threshold and field come from the parent split, because a PMML predicate describes the
      // branch that leads into this node.
      predicate.setAttribute(VALUE, String.valueOf(split.value()));
    }
    Vector children = node.children();
    // A null child vector marks a leaf, and the recursion stops there.
    for (int i = 0; children != null && i < children.size(); i++)
      writeNode(element, (Decision) children.get(i), node, fields);
  }

  /**
   * Builds the tree node of a PMML Node. A split takes its predictor and threshold from the
   * predicate of its first child.
   */
  static Decision readNode (Element element, Vector fields) {
    Element predicate = XmlSupport.getChildElement(element, SIMPLE_PREDICATE);
    // A Node with no SimplePredicate, such as the root under its True predicate, gets an empty
    // branch text.
    String branch = "";
    if (predicate != null)
      branch = LESS_THAN.equals(predicate.getAttribute(OPERATOR)) ? LESS_THAN : GREATER_THAN;
    Vector children = XmlSupport.childElements(element, NODE);
    int index = -1;
    double value = Double.NaN;
    // A leaf keeps index -1 and a NaN threshold. For a split, the field and threshold are taken
    // from its first child because both children share them.
    if (children.size() > 0) {
      Element first = XmlSupport.getChildElement((Element) children.get(0), SIMPLE_PREDICATE);
      // indexOf returns -1 when the field is not among the schema predictors.
      index = fields.indexOf(first.getAttribute(FIELD));
      value = Double.parseDouble(first.getAttribute(VALUE));
    }
    // The score is parsed and relabelled, so a score of "2.0" becomes the class "2". The terminal
    // figure is passed as 0.
    Decision node = new Decision(-1, branch, index, value, label(Double.parseDouble(element.getAttribute(SCORE))), 0);
    for (int i = 0; i < children.size(); i++)
      node.adopt(readNode((Element) children.get(i), fields));
    return node;
  }
}
