/*
 * Trains, applies, tests, imports and exports a feed-forward regression net through the
 * DataProvider's accessors and domain iterators. build collects the complete cases and scales them
 * onto [NORM_LOW, NORM_HIGH]. It then trains a Net and calls store to write the ranges, layer
 * sizes, flattened weights and two activation names into the model accessors. apply, test and
 * exportPmml each start with load, which reads those accessors back and rebuilds the Net, so they
 * need a model already written by build or importPmml. importPmml parses the PMML into the same
 * fields and then reuses store, so both paths leave the same model layout.
 */
package com.brinera.essbase.algorithms;

import com.brinera.essbase.datamining.DataAccessor;
import com.brinera.essbase.datamining.DataMiningException;
import com.brinera.essbase.datamining.DataProvider;
import com.brinera.essbase.datamining.DomainIterator;
import com.brinera.essbase.datamining.ExchangeAlgorithm;
import com.brinera.essbase.dmf.IPrivateConstants;
import com.brinera.essbase.numerics.Net;
import com.brinera.essbase.util.XmlSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A feed-forward neural net (numerics.Net) from predictors to targets. Inputs and targets are
 * scaled linearly from their build range onto [NORM_LOW, NORM_HIGH]; the model holds these ranges,
 * the units of each layer, the weights (neuron by neuron, bias first) and the activation functions
 * of the hidden and output layers.
 */
public class NeuralNet implements ExchangeAlgorithm, IPrivateConstants {
  // accessors
  static final String ACCESSOR_PREDICTOR = "Predictor";
  static final String ACCESSOR_TARGET = "Target";
  static final String ACCESSOR_INPUT_RANGE = "InputRange";
  static final String ACCESSOR_TARGET_RANGE = "TargetRange";
  static final String ACCESSOR_LAYERS = "Layers";
  static final String ACCESSOR_WEIGHTS = "Weights";
  static final String ACCESSOR_ACTIVATION = "Activation";
  static final String ACCESSOR_TEST = "Test";

  // domains
  static final String DOMAIN_PREDICTOR = "Predictor";
  static final String DOMAIN_TARGET = "Target";
  static final String DOMAIN_SEQUENCE = "Sequence";
  static final String DOMAIN_RANGE = "Range";
  static final String DOMAIN_LAYER = "Layer";
  static final String DOMAIN_WEIGHT = "Weight";
  static final String DOMAIN_ACTIVATION = "Activation";
  static final String DOMAIN_TEST = "Test";

  /**
   * These are the two ends of the scaled range: scale sends a column's minimum to NORM_LOW and its
   * maximum to NORM_HIGH, and exportPmml and unnorm write and read the same two points.
   */
  static final double NORM_LOW = 0.1;
  static final double NORM_HIGH = 0.9;

  /** name, type, default value and, for an enum, its items */
  static final String[][] PARAMETERS = {
    {"activationFunction", "enum", LOGISTIC, IDENTITY, LOGISTIC, TANH, ELLIOTT, EXPONENTIAL, RECIPROCAL, SQUARE, GAUSS, SINE, ARCTAN},
    {"activeOutput", "boolean", "false"},
    {"hiddenLayers", "integer", "1"},
    {"hiddenNeurons", "integer", "3"},
    {"method", "enum", "optimize", "optimize", "downhill", "anneal"},
    {"seed", "integer", "1"},
    {"ridge", "double", "0"},
    {"magnitude", "double", "1e-6"},
    {"angle", "double", "0.5"},
    {"kicks", "integer", "4"},
    {"budget", "integer", "200"},
    {"rms", "double", "0.01"}
  };

  /**
   * Parameter values are kept as strings keyed by name; build reads them through number or takes
   * the string as it is.
   */
  HashMap m_parameters = new HashMap();

  // the model
  Net m_net;
  /**
   * Holds the units of each layer: the inputs, then each hidden layer, then the outputs. With 4
   * predictors, one hidden layer of 3 and 2 targets it is {4, 3, 2}.
   */
  int[] m_units;
  /**
   * Activation of the hidden layers.
   */
  String m_activation;
  /**
   * Activation of the output layer; build sets it either to m_activation or to IDENTITY, and
   * importPmml accepts no other value.
   */
  String m_outputActivation;
  /**
   * Each predictor and each target gets one {min, max} pair, taken from the build cases; scale
   * uses these pairs in both directions.
   */
  double[][] m_inputRange;
  double[][] m_targetRange;

  public NeuralNet() {
    // Fills m_parameters from the PARAMETERS table via Support.defaults, before any setter can
    // run.
    Support.defaults(m_parameters, PARAMETERS);
  }

  @Override
  public String getSignature() {
    ResourceBundle rb = ResourceBundle.getBundle("algorithms", Locale.getDefault());
    // Each row gives a model attribute's name, its type and its axis domains; Support expands the
    // rows into attribute declarations and into the write accessors shared by the build and import
    // tasks.
    String model[][] = {
      {ACCESSOR_INPUT_RANGE, "numerical", DOMAIN_PREDICTOR, DOMAIN_RANGE},
      {ACCESSOR_TARGET_RANGE, "numerical", DOMAIN_TARGET, DOMAIN_RANGE},
      {ACCESSOR_LAYERS, "numerical", DOMAIN_LAYER},
      {ACCESSOR_WEIGHTS, "numerical", DOMAIN_WEIGHT},
      {ACCESSOR_ACTIVATION, "categorical", DOMAIN_ACTIVATION}
    };
    // The entries are joined with no separator, so a tag may open in one entry and close in a
    // later one. Range and Activation declare size 2 because store and load use exactly two
    // positions in each.
    String signature[] = {
      "<algorithm function='regression' pmml='", NEURAL_NETWORK, "' vendor='", HYPERION, "' vector='true' version='2.0'>",
      "<information>", rb.getString("NEURALNET_INFO"), "</information>",

      "<domain name='", DOMAIN_PREDICTOR, "' type='attribute'>",
      "<information>", rb.getString("NEURALNET_DOMAIN_PREDICTOR_INFO"), "</information></domain>",
      "<domain name='", DOMAIN_TARGET, "' type='attribute'>",
      "<information>", rb.getString("NEURALNET_DOMAIN_TARGET_INFO"), "</information></domain>",
      "<domain name='", DOMAIN_SEQUENCE, "' type='sequence'>",
      "<information>", rb.getString("NEURALNET_DOMAIN_SEQUENCE_INFO"), "</information></domain>",
      "<domain name='", DOMAIN_RANGE, "' type='modelData' size='2'>",
      "<information>", rb.getString("NEURALNET_DOMAIN_RANGE_INFO"), "</information></domain>",
      "<domain name='", DOMAIN_LAYER, "' type='internal'>",
      "<information>", rb.getString("NEURALNET_DOMAIN_LAYER_INFO"), "</information></domain>",
      "<domain name='", DOMAIN_WEIGHT, "' type='internal'>",
      "<information>", rb.getString("NEURALNET_DOMAIN_WEIGHT_INFO"), "</information></domain>",
      "<domain name='", DOMAIN_ACTIVATION, "' type='modelData' size='2'>",
      "<information>", rb.getString("NEURALNET_DOMAIN_ACTIVATION_INFO"), "</information></domain>",
      "<domain name='", DOMAIN_TEST, "' type='internal'>",
      "<information>", rb.getString("NEURALNET_DOMAIN_TEST_INFO"), "</information></domain>",

      "<attribute name='", ACCESSOR_PREDICTOR, "' type='numerical' role='predictor'>",
      "<information>", rb.getString("NEURALNET_ACCESSOR_PREDICTOR_INFO"), "</information>",
      "<axis domain='", DOMAIN_PREDICTOR, "'/><axis domain='", DOMAIN_SEQUENCE, "'/></attribute>",
      "<attribute name='", ACCESSOR_TARGET, "' type='numerical' role='target'>",
      "<information>", rb.getString("NEURALNET_ACCESSOR_TARGET_INFO"), "</information>",
      "<axis domain='", DOMAIN_TARGET, "'/><axis domain='", DOMAIN_SEQUENCE, "'/></attribute>",
      Support.attributes(rb, "NEURALNET", model),
      "<attribute name='", ACCESSOR_TEST, "' type='numerical'>",
      "<information>", rb.getString("NEURALNET_ACCESSOR_TEST_INFO"), "</information>",
      "<axis domain='", DOMAIN_TEST, "'/></attribute>",

      "<task mode='build'>",
      "<information>", rb.getString("NEURALNET_BUILD_INFO"), "</information>",
      Support.parameters(rb, "NEURALNET", PARAMETERS),
      "<accessor attribute='", ACCESSOR_PREDICTOR, "' mode='read'/>",
      "<accessor attribute='", ACCESSOR_TARGET, "' mode='read'/>",
      Support.accessors(model, "write"),
      "</task>",
      "<task mode='apply'>",
      "<information>", rb.getString("NEURALNET_APPLY_INFO"), "</information>",
      "<accessor attribute='", ACCESSOR_PREDICTOR, "' mode='read'/>",
      "<accessor attribute='", ACCESSOR_TARGET, "' mode='write'/>",
      "</task>",
      "<task mode='test'>",
      "<information>", rb.getString("NEURALNET_TEST_INFO"), "</information>",
      "<accessor attribute='", ACCESSOR_PREDICTOR, "' mode='read'/>",
      "<accessor attribute='", ACCESSOR_TARGET, "' mode='read'/>",
      "<accessor attribute='", ACCESSOR_TEST, "' mode='write'/>",
      "</task>",
      "<task mode='import'>",
      "<information>", rb.getString("NEURALNET_IMPORT_INFO"), "</information>",
      Support.accessors(model, "write"),
      "</task>",
      "<task mode='export'>",
      "<information>", rb.getString("NEURALNET_EXPORT_INFO"), "</information>",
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
    // Each setter turns its value into a string and hands Support.set the type it arrived as; the
    // boolean that Support.set returns is passed straight back.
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
    // Returns the stored string unchanged, or null for a name the map does not hold.
    return (String) m_parameters.get(paramName);
  }

  double number(String name) {
    // Integer parameters are parsed here too and then cast by the caller, so "3" becomes 3.0 and
    // then 3. A value that is not a number throws NumberFormatException.
    return Double.parseDouble((String) m_parameters.get(name));
  }

  /**
   * Trains a net on the cases whose predictors and targets are all present, by the method the
   * parameters name, and stores it.
   */
  @Override
  public boolean build(DataProvider provider) {
    DataAccessor predictor = provider.getDataAccessor(ACCESSOR_PREDICTOR);
    DataAccessor target = provider.getDataAccessor(ACCESSOR_TARGET);
    DomainIterator predictors = provider.getDomainIterator(DOMAIN_PREDICTOR);
    DomainIterator targets = provider.getDomainIterator(DOMAIN_TARGET);
    DomainIterator sequence = provider.getDomainIterator(DOMAIN_SEQUENCE);
    ArrayList xs = new ArrayList(), ys = new ArrayList();
    // The loop handles the current case before it advances, so it covers every position from the
    // reset one onward and always reads at least one case.
    sequence.reset();
    do {
      // Fresh arrays are made for each case because the lists keep them; reusing one pair would
      // leave every stored row equal to the last case.
      double[] x = new double[predictors.getSize()], y = new double[targets.getSize()];
      // The non-short-circuit & runs both reads on every case, so the targets are read even when a
      // predictor is missing. Only a case where both reads succeed is kept.
      if (Support.get(predictor, predictors, x) & Support.get(target, targets, y)) {
        xs.add(x);
        ys.add(y);
      }
    } while (sequence.advance());
    // With no complete case there is nothing to take ranges from, so build throws instead of
    // returning false.
    if (xs.isEmpty()) {
      ResourceBundle rb = ResourceBundle.getBundle("algorithms", Locale.getDefault());
      throw new DataMiningException(rb.getString("NEURALNET_NO_VALID_DATA"));
    }
    double[][] x = (double[][]) xs.toArray(new double[0][]), y = (double[][]) ys.toArray(new double[0][]);
    // Ranges are taken from the unscaled cases and then used to rescale those same cases in place.
    // predict and store use the same pairs.
    m_inputRange = range(x);
    m_targetRange = range(y);
    for (int i = 0; i < x.length; i++) {
      x[i] = scale(x[i], m_inputRange, false);
      y[i] = scale(y[i], m_targetRange, false);
    }

    // For example, hiddenLayers 2, hiddenNeurons 3, 5 predictors and 1 target give m_units {5, 3,
    // 3, 1}; hiddenLayers 0 gives {5, 1}.
    int layers = (int) number("hiddenLayers");
    m_units = new int[layers + 2];
    m_units[0] = x[0].length;
    for (int i = 1; i <= layers; i++)
      m_units[i] = (int) number("hiddenNeurons");
    m_units[layers + 1] = y[0].length;
    m_activation = (String) m_parameters.get("activationFunction");
    // With activeOutput false the output layer is linear and is recorded as IDENTITY; load later
    // derives the output flag from that name alone.
    boolean active = Boolean.valueOf((String) m_parameters.get("activeOutput")).booleanValue();
    m_outputActivation = active ? m_activation : IDENTITY;
    m_net = new Net(m_activation, m_units, (long) number("seed"));
    m_net.flagOut(active);
    m_net.setTrain(x, y);
    m_net.start();
    m_net.flaGradient(true);
    // Any method other than "downhill" or "anneal" falls through to optimize. downhill and
    // optimize take ridge, magnitude and angle; anneal takes kicks, budget and rms next to fixed
    // arguments.
    String method = (String) m_parameters.get("method");
    double error;
    if (method.equals("downhill"))
      error = m_net.downhill(number("ridge"), number("magnitude"), number("angle"), new int[2]);
    else if (method.equals("anneal"))
      error = m_net.anneal(1.0, 0.01, (int) number("kicks"), 10, 3, (int) number("budget"), number("rms"));
    else
      error = m_net.optimize(number("ridge"), number("magnitude"), number("angle"));
    // A NaN error counts as a failed training: the exception comes before store, so the model
    // accessors keep whatever they held before.
    if (Double.isNaN(error)) {
      ResourceBundle rb = ResourceBundle.getBundle("algorithms", Locale.getDefault());
      throw new DataMiningException(rb.getString("NEURALNET_TRAINING_FAILED"));
    }
    store(provider);
    return true;
  }

  /** Writes the predicted targets of every case; a case with a missing predictor gets none. */
  @Override
  public boolean apply(DataProvider provider) {
    // load replaces every model field from the accessors, so apply works on a fresh instance and
    // ignores anything build left in memory.
    load(provider);
    DataAccessor predictor = provider.getDataAccessor(ACCESSOR_PREDICTOR);
    DataAccessor target = provider.getDataAccessor(ACCESSOR_TARGET);
    DomainIterator predictors = provider.getDomainIterator(DOMAIN_PREDICTOR);
    DomainIterator targets = provider.getDomainIterator(DOMAIN_TARGET);
    DomainIterator sequence = provider.getDomainIterator(DOMAIN_SEQUENCE);
    // x is reused for every case, because predict reads it only through scale, which returns a new
    // array. missing holds one NaN per target and is written for a case with an incomplete
    // predictor set.
    double[] x = new double[m_inputRange.length], missing = new double[m_targetRange.length];
    java.util.Arrays.fill(missing, Double.NaN);
    sequence.reset();
    do {
      Support.put(target, targets, Support.get(predictor, predictors, x) ? predict(x) : missing);
    } while (sequence.advance());
    return true;
  }

  /** Writes the root mean squared error of each target over the complete cases. */
  @Override
  public boolean test(DataProvider provider) {
    load(provider);
    DataAccessor predictor = provider.getDataAccessor(ACCESSOR_PREDICTOR);
    DataAccessor target = provider.getDataAccessor(ACCESSOR_TARGET);
    DomainIterator predictors = provider.getDomainIterator(DOMAIN_PREDICTOR);
    DomainIterator targets = provider.getDomainIterator(DOMAIN_TARGET);
    DomainIterator sequence = provider.getDomainIterator(DOMAIN_SEQUENCE);
    double[] x = new double[m_inputRange.length], y = new double[m_targetRange.length];
    double[] rms = new double[y.length];
    int n = 0;
    sequence.reset();
    do {
      // The & makes both reads run on every case, as in build; only complete cases count toward n.
      if (Support.get(predictor, predictors, x) & Support.get(target, targets, y)) {
        double[] p = predict(x);
        for (int i = 0; i < y.length; i++)
          rms[i] += (p[i] - y[i]) * (p[i] - y[i]);
        n++;
      }
    } while (sequence.advance());
    for (int i = 0; i < rms.length; i++)
      rms[i] = Math.sqrt(rms[i] / n);
    // One value per target is written along the Test domain, in target order.
    Support.put(provider.getDataAccessor(ACCESSOR_TEST), provider.getDomainIterator(DOMAIN_TEST), rms);
    return true;
  }

  /** The targets the net predicts for the predictors x. */
  double[] predict(double[] x) {
    double[] y = new double[m_targetRange.length];
    // The net sees scaled inputs, and its outputs are mapped back with the target ranges. A net
    // output of 0.5 for a target built on [10, 30] returns 20.
    m_net.forward(scale(x, m_inputRange, false), y);
    return scale(y, m_targetRange, true);
  }

  /** The range {min, max} of each column. */
  static double[][] range(double[][] rows) {
    // Each column starts at the first row's value, so a single row gives {v, v}; at least one row
    // is needed, which build ensures. A column of 4, 1 and 7 gives {1, 7}.
    double[][] r = new double[rows[0].length][];
    for (int j = 0; j < r.length; j++) {
      r[j] = new double[] {rows[0][j], rows[0][j]};
      for (int i = 1; i < rows.length; i++) {
        r[j][0] = Math.min(r[j][0], rows[i][j]);
        r[j][1] = Math.max(r[j][1], rows[i][j]);
      }
    }
    return r;
  }

  /** Maps each value from its range onto [NORM_LOW, NORM_HIGH], or back. A constant spans 1. */
  static double[] scale(double[] v, double[][] range, boolean back) {
    double[] s = new double[v.length];
    for (int i = 0; i < v.length; i++) {
      // A constant column divides by 1 instead of by zero. For range [10, 30], a = 0.8 / 20 =
      // 0.04, so 20 maps to 0.1 + 10 * 0.04 = 0.5, and back to 10 + 0.4 / 0.04 = 20. For range [5,
      // 5], a = 0.8 and 5 maps to 0.1.
      double a = (NORM_HIGH - NORM_LOW) / ((range[i][1] > range[i][0]) ? range[i][1] - range[i][0] : 1);
      s[i] = back ? range[i][0] + (v[i] - NORM_LOW) / a : NORM_LOW + (v[i] - range[i][0]) * a;
    }
    return s;
  }

  /** Writes the model into the model accessors. */
  void store(DataProvider provider) {
    putRange(provider, ACCESSOR_INPUT_RANGE, DOMAIN_PREDICTOR, m_inputRange);
    putRange(provider, ACCESSOR_TARGET_RANGE, DOMAIN_TARGET, m_targetRange);
    // Layer sizes are written as doubles because the Layers accessor is numerical; load casts them
    // back to int.
    double[] units = new double[m_units.length];
    for (int i = 0; i < units.length; i++)
      units[i] = m_units[i];
    Support.put(provider.getDataAccessor(ACCESSOR_LAYERS), provider.getDomainIterator(DOMAIN_LAYER), units);
    // Weights are flattened layer by layer and neuron by neuron, each neuron in its array order.
    // load refills blocks shaped units[i+1] by units[i]+1 in the same order, so these loops and
    // load's must stay in step. For {4, 3, 2} that is 15 values and then 8.
    double[][][] neurons = m_net.getNeurons();
    double[] w = new double[m_net.dim()];
    int at = 0;
    for (int i = 0; i < neurons.length; i++)
      for (int j = 0; j < neurons[i].length; j++)
        for (int k = 0; k < neurons[i][j].length; k++)
          w[at++] = neurons[i][j][k];
    Support.put(provider.getDataAccessor(ACCESSOR_WEIGHTS), provider.getDomainIterator(DOMAIN_WEIGHT), w);
    DataAccessor activation = provider.getDataAccessor(ACCESSOR_ACTIVATION);
    DomainIterator activations = provider.getDomainIterator(DOMAIN_ACTIVATION);
    // The first Activation position takes the hidden activation and the second takes the output
    // activation; load reads them in the same order.
    activations.reset();
    activation.setCategoricalValue(m_activation);
    activations.advance();
    activation.setCategoricalValue(m_outputActivation);
  }

  void putRange(DataProvider provider, String accessor, String domain, double[][] range) {
    // Range values are addressed by the field domain and the Range domain together. Advancing
    // fields moves to the next field's row, and each put fills that row's two Range positions with
    // {min, max}.
    DomainIterator fields = provider.getDomainIterator(domain);
    fields.reset();
    for (int i = 0; i < range.length; i++) {
      Support.put(provider.getDataAccessor(accessor), provider.getDomainIterator(DOMAIN_RANGE), range[i]);
      fields.advance();
    }
  }

  /** Reads the model from the model accessors. */
  void load(DataProvider provider) {
    m_inputRange = getRange(provider, ACCESSOR_INPUT_RANGE, DOMAIN_PREDICTOR);
    m_targetRange = getRange(provider, ACCESSOR_TARGET_RANGE, DOMAIN_TARGET);
    DomainIterator layers = provider.getDomainIterator(DOMAIN_LAYER);
    double[] units = new double[layers.getSize()];
    Support.get(provider.getDataAccessor(ACCESSOR_LAYERS), layers, units);
    DomainIterator weights = provider.getDomainIterator(DOMAIN_WEIGHT);
    double[] w = new double[weights.getSize()];
    Support.get(provider.getDataAccessor(ACCESSOR_WEIGHTS), weights, w);
    // There is one weight block per pair of adjacent layers, with one extra column in each row for
    // the bias.
    double[][][] neurons = new double[units.length - 1][][];
    int at = 0;
    for (int i = 0; i < neurons.length; i++) {
      neurons[i] = new double[(int) units[i + 1]][(int) units[i] + 1];
      for (int j = 0; j < neurons[i].length; j++)
        for (int k = 0; k < neurons[i][j].length; k++)
          neurons[i][j][k] = w[at++];
    }
    m_units = new int[units.length];
    for (int i = 0; i < units.length; i++)
      m_units[i] = (int) units[i];
    DataAccessor activation = provider.getDataAccessor(ACCESSOR_ACTIVATION);
    DomainIterator activations = provider.getDomainIterator(DOMAIN_ACTIVATION);
    activations.reset();
    m_activation = activation.getCategoricalValue();
    activations.advance();
    m_outputActivation = activation.getCategoricalValue();
    m_net = new Net(m_activation, neurons);
    // The output counts as active exactly when its name is not IDENTITY, which matches how build
    // chose that name.
    m_net.flagOut(!m_outputActivation.equals(IDENTITY));
  }

  double[][] getRange(DataProvider provider, String accessor, String domain) {
    DomainIterator fields = provider.getDomainIterator(domain);
    // This mirrors putRange: one {min, max} row per field of the domain, read at each field's
    // position.
    double[][] range = new double[fields.getSize()][2];
    fields.reset();
    for (int i = 0; i < range.length; i++) {
      Support.get(provider.getDataAccessor(accessor), provider.getDomainIterator(DOMAIN_RANGE), range[i]);
      fields.advance();
    }
    return range;
  }

  /**
   * Writes the model as a PMML NeuralNetwork: each input and output is a NormContinuous of its
   * field, the neurons of layer i have the ids "i,j" (layer 0 the inputs).
   */
  @Override
  public boolean exportPmml(DataProvider provider) {
    load(provider);
    String[] inputs = Support.fields(provider.getDomainIterator(DOMAIN_PREDICTOR));
    String[] outputs = Support.fields(provider.getDomainIterator(DOMAIN_TARGET));
    Document doc = XmlSupport.newDocument("root");
    Element model = Support.model(doc, NEURAL_NETWORK, REGRESSION, inputs, outputs);
    double[][][] neurons = m_net.getNeurons();
    model.setAttribute(ACTIVATION_FUNCTION, m_activation);
    // This counts weight layers, meaning the hidden layers plus the output layer; the inputs are
    // not counted.
    model.setAttribute(NUMBER_OF_LAYERS, String.valueOf(neurons.length));
    Element list = XmlSupport.spawn(model, NEURAL_INPUTS);
    list.setAttribute(NUMBER_OF_INPUTS, String.valueOf(inputs.length));
    for (int i = 0; i < inputs.length; i++) {
      Element input = XmlSupport.spawn(list, NEURAL_INPUT);
      // Input i gets the id "0,i", and neuron j of weight layer i gets "i+1,j". A connection
      // therefore names its source by the id of the layer below.
      input.setAttribute(ID, "0," + i);
      norm(input, inputs[i], m_inputRange[i]);
    }
    for (int i = 0; i < neurons.length; i++) {
      Element layer = XmlSupport.spawn(model, NEURAL_LAYER);
      layer.setAttribute(NUMBER_OF_NEURONS, String.valueOf(neurons[i].length));
      if (i == neurons.length - 1 && !m_outputActivation.equals(m_activation))
        layer.setAttribute(ACTIVATION_FUNCTION, m_outputActivation);
      for (int j = 0; j < neurons[i].length; j++) {
        Element neuron = XmlSupport.spawn(layer, NEURON);
        neuron.setAttribute(ID, (i + 1) + "," + j);
        neuron.setAttribute(BIAS, String.valueOf(neurons[i][j][0]));
        // Slot 0 holds the bias, so weight k comes from neuron k-1 of the layer below. For
        // example, neurons[0][2][3] becomes a connection from "0,2" on neuron "1,2".
        for (int k = 1; k < neurons[i][j].length; k++) {
          Element con = XmlSupport.spawn(neuron, CON);
          con.setAttribute(FROM, i + "," + (k - 1));
          con.setAttribute(WEIGHT, String.valueOf(neurons[i][j][k]));
        }
      }
    }
    list = XmlSupport.spawn(model, NEURAL_OUTPUTS);
    list.setAttribute(NUMBER_OF_OUTPUTS, String.valueOf(outputs.length));
    for (int i = 0; i < outputs.length; i++) {
      Element output = XmlSupport.spawn(list, NEURAL_OUTPUT);
      // Output i points to neuron i of the last layer, whose ids start with neurons.length.
      output.setAttribute(OUTPUT_NEURON, neurons.length + "," + i);
      norm(output, outputs[i], m_targetRange[i]);
    }
    return Support.write(provider.getPmmlWriter(), doc);
  }

  static void norm(Element parent, String field, double[] range) {
    // The two LinearNorm points send range[0] to NORM_LOW and range[1] to NORM_HIGH, the same line
    // that scale applies; unnorm reads them back.
    Element derived = XmlSupport.spawn(parent, DERIVED_FIELD);
    derived.setAttribute(OPTYPE, CONTINUOUS);
    derived.setAttribute(DATA_TYPE, DOUBLE);
    Element norm = XmlSupport.spawn(derived, NORM_CONTINUOUS);
    norm.setAttribute(FIELD, field);
    for (int i = 0; i < 2; i++) {
      Element point = XmlSupport.spawn(norm, LINEAR_NORM);
      point.setAttribute(ORIG, String.valueOf(range[i]));
      point.setAttribute(NORM, String.valueOf(i == 0 ? NORM_LOW : NORM_HIGH));
    }
  }

  /**
   * Reads a PMML NeuralNetwork into the model accessors. Its inputs and outputs must be linear
   * normalizations of fields, its layers fully described by the connections given (a missing one
   * weighs 0), and its output layer either linear or of the net's activation.
   */
  @Override
  public boolean importPmml(DataProvider provider) {
    Element model = Support.model(provider.getPmml(), NEURAL_NETWORK);
    // Without a NeuralNetwork element the method returns false before anything is set or written.
    if (model == null)
      return false;
    m_activation = model.getAttribute(ACTIVATION_FUNCTION);
    Element[] inputs = Support.children(XmlSupport.getChildElement(model, NEURAL_INPUTS), NEURAL_INPUT);
    Element[] layers = Support.children(model, NEURAL_LAYER);
    Element[] outputs = Support.children(XmlSupport.getChildElement(model, NEURAL_OUTPUTS), NEURAL_OUTPUT);
    String[] inputNames = new String[inputs.length], outputNames = new String[outputs.length];
    m_inputRange = new double[inputs.length][];
    m_targetRange = new double[outputs.length][];
    // ids maps each neuron id of the layer below to its index. It starts with the input ids and is
    // replaced by next after each layer, so a connection is resolved only against the layer just
    // below.
    HashMap ids = new HashMap();
    for (int i = 0; i < inputs.length; i++) {
      inputNames[i] = unnorm(inputs[i], m_inputRange, i);
      ids.put(inputs[i].getAttribute(ID), new Integer(i));
    }
    for (int i = 0; i < outputs.length; i++)
      outputNames[i] = unnorm(outputs[i], m_targetRange, i);
    m_units = new int[layers.length + 1];
    m_units[0] = inputs.length;
    double[][][] neurons = new double[layers.length][][];
    for (int i = 0; i < layers.length; i++) {
      Element[] cells = Support.children(layers[i], NEURON);
      // the output layer is taken in the order of the outputs
      if (i == layers.length - 1) {
        // The output neurons are reordered so that cell j is the one output j names, which matches
        // store and exportPmml, where output j reads neuron j. The layer's own activation, if
        // present, overrides the model's activation for the output layer only.
        HashMap byId = new HashMap();
        for (int j = 0; j < cells.length; j++)
          byId.put(cells[j].getAttribute(ID), cells[j]);
        for (int j = 0; j < outputs.length; j++)
          cells[j] = (Element) byId.get(outputs[j].getAttribute(OUTPUT_NEURON));
        m_outputActivation = layers[i].hasAttribute(ACTIVATION_FUNCTION) ? layers[i].getAttribute(ACTIVATION_FUNCTION) : m_activation;
      }
      m_units[i + 1] = cells.length;
      // The new arrays start at zero, so a connection the PMML leaves out keeps weight 0. The bias
      // goes in slot 0, and a source with index p goes in slot p+1.
      neurons[i] = new double[cells.length][m_units[i] + 1];
      HashMap next = new HashMap();
      for (int j = 0; j < cells.length; j++) {
        neurons[i][j][0] = Double.parseDouble(cells[j].getAttribute(BIAS));
        Element[] cons = Support.children(cells[j], CON);
        for (int k = 0; k < cons.length; k++)
          neurons[i][j][1 + ((Integer) ids.get(cons[k].getAttribute(FROM))).intValue()] = Double.parseDouble(cons[k].getAttribute(WEIGHT));
        next.put(cells[j].getAttribute(ID), new Integer(j));
      }
      ids = next;
    }
    // The net is built from one activation plus an output flag, so any other output activation is
    // refused with false before any domain or accessor is touched.
    if (!m_outputActivation.equals(IDENTITY) && !m_outputActivation.equals(m_activation))
      return false;
    m_net = new Net(m_activation, neurons);
    // The domains are sized from the PMML before store writes: two Range positions, two Activation
    // positions, one Layer per entry of m_units and one Weight per net parameter. This lets
    // store's puts and a later load agree on sizes.
    Support.setFields(provider.getDomainIterator(DOMAIN_PREDICTOR), inputNames);
    Support.setFields(provider.getDomainIterator(DOMAIN_TARGET), outputNames);
    Support.setFields(provider.getDomainIterator(DOMAIN_RANGE), DOMAIN_RANGE, 2);
    Support.setFields(provider.getDomainIterator(DOMAIN_ACTIVATION), DOMAIN_ACTIVATION, 2);
    Support.setFields(provider.getDomainIterator(DOMAIN_LAYER), DOMAIN_LAYER, m_units.length);
    Support.setFields(provider.getDomainIterator(DOMAIN_WEIGHT), DOMAIN_WEIGHT, m_net.dim());
    store(provider);
    return true;
  }

  /**
   * The field of a NeuralInput or NeuralOutput; its range is where the normalization gives
   * NORM_LOW and NORM_HIGH.
   */
  static String unnorm(Element parent, double[][] ranges, int i) {
    Element norm = XmlSupport.getElement(parent, NORM_CONTINUOUS);
    Element[] points = Support.children(norm, LINEAR_NORM);
    double o0 = Double.parseDouble(points[0].getAttribute(ORIG)), n0 = Double.parseDouble(points[0].getAttribute(NORM));
    double o1 = Double.parseDouble(points[1].getAttribute(ORIG)), n1 = Double.parseDouble(points[1].getAttribute(NORM));
    // a is the slope of orig over norm through the first two points, and the range is the pair of
    // orig values where norm equals NORM_LOW and NORM_HIGH. For points (0, 0) and (100, 1): a =
    // 100 and the range is {10, 90}, which scale maps back to 0.1 and 0.9.
    double a = (o1 - o0) / (n1 - n0);
    ranges[i] = new double[] {o0 + (NORM_LOW - n0) * a, o0 + (NORM_HIGH - n0) * a};
    return norm.getAttribute(FIELD);
  }
}
