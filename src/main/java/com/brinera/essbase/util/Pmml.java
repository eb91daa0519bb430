/*
 * Holds the string tokens that PMML-generating code joins by concatenation into XML text: element
 * names, attribute names, fixed attribute values and the punctuation pieces between them. There is
 * no logic here, so callers build markup by chaining values, e.g. BRAC + HEADER + KET gives
 * <Header>. Interface fields are implicitly public, static and final, so any class can read them
 * by name or inherit them by implementing the interface. Attribute values are written in single
 * quotes, and every quote-bearing token here, such as EQUOTE, QSPACE and QUO_KET, uses that style.
 */
package com.brinera.essbase.util;

public interface Pmml {
	/**
	 * Definitions of all constants needed in generating PMML
	 */
	static public final String BRAC = "<";
	/**
	 * Opens an end tag, so BRASH + HEADER + KET gives </Header>; it must carry the same name as
	 * its start tag or the output is not well-formed XML.
	 */
	static public final String BRASH = "</";
	
	/**
	 * Model Types
	 */
	static public final String REGRESSION_MODEL = "RegressionModel";
	static public final String CLUSTERING_MODEL = "ClusteringModel";
	static public final String TREE_MODEL = "TreeModel";
	static public final String NEURAL_NETWORK = "NeuralNetwork";
	static public final String NAIVE_BAYES_MODEL = "NaiveBayesModel";
	static public final String ASSOCIATION_MODEL = "AssociationModel";
	
	/**
	 * General constants
	 */
	static public final String SPACE = " ";
	static public final String FUNCTION_NAME = "functionName";
	/**
	 * Holds the word equal, not an equals sign; joining an attribute name to its value in markup
	 * takes EQUOTE instead.
	 */
	static public final String EQUAL = "equal";
	static public final String QUOTE = "'";
	static public final String CLUSTERING = "clustering";
	static public final String REGRESSION = "regression"; // curve fitting, either linear or logic regression or polynomial
	static public final String MODEL_TYPE = "modelType";

	/**
	 * Constants for constructing MODEL element
	 */
	static public final String EQUOTE = "='";
	
	/**
	 * Regression Models
	 */
	static public final String LINEAR_REGRESSION = "linearRegression";
	static public final String STEPWISE_POLYNOMIAL_REGRESSION="stepwisePolynomialRegression";
	static public final String LOGISTIC_REGRESSION="logisticRegression";
	
	/**
	 * Constants for Mining Schema
	 */
	static public final String QSPACE = "' ";
	static public final String FIELD_NAME = "fieldName";
	static public final String TARGET_FIELD_NAME = "targetFieldName";
	static public final String MINING_SCHEMA = "MiningSchema";
	/**
	 * Closes a start or end tag; SLA_KET instead closes an element that has no children.
	 */
	static public final String KET = ">";
	static public final String SLASH = "/";
	static public final String SLA_KET = "/>";
	
	/**
	 * Constants for Linear Regression Model
	 */
	static public final String QUO_KET = "'>";
	static public final String QUO_SLASH_KET = "'/>";
	static public final String REGRESSION_TABLE = "RegressionTable";
	static public final String INTERCEPT = "intercept";
	static public final String NUMERIC_PREDICTOR = "NumericPredictor";
	static public final String CATEGORICAL_PREDICTOR= "CategoricalPredictor";
	static public final String NAME = "name";
	static public final String DOT = ".";
	static public final String EXPONENT = "exponent";
	static public final String COEFFICIENT = "coefficient";

	/**
	 * Digits kept as text so they drop straight into attribute values, e.g. EXPONENT + EQUOTE +
	 * TWO + QUOTE gives exponent='2'.
	 */
	static public final String ONE = "1";
	static public final String TWO = "2";
	static public final String THREE = "3";
	static public final String FOUR = "4";
	static public final String EMPTY = "";
	
	/**
	 * Constants for General Regression Models
	 */
	static public final String GENERAL_REGRESSION_MODEL = "GeneralRegressionModel";
	static public final String PARAMETER_TARGETS = "ParameterTargets";
	
	/**
	 * Constants for Cluster Models
	 */
	static public final String COMPARISON_MEASURE = "ComparisonMeasure";
	static public final String CLUSTER = "Cluster";
	static public final String MODEL_CLASS = "modelClass";
	/**
	 * Values of the MODEL_CLASS attribute on a clustering model.
	 */
	static public final String CENTER_BASED="centerBased";
	static public final String DISTRIBUTION_BASED="distributionBased";
	static public final String NUMBER_OF_CLUSTERS="numberOfClusters";
	/**
	 * Metric names; in PMML each is written as an empty child of COMPARISON_MEASURE, e.g. BRAC +
	 * EUCLIDEAN + SLA_KET gives <euclidean/>.
	 */
	static public final String EUCLIDEAN="euclidean";
	static public final String SQUARED_EUCLIDEAN="squaredEuclidean";
	static public final String CHEBYCHEV="chebychev";
	static public final String CITY_BLOCK="cityBlock";
	static public final String MINKOVSKY="minkovsky";
	static public final String SIMPLE_MATCHING="simpleMatching";
	static public final String JACCARD="jaccard";
	static public final String TANIMOTO="tanimoto";
	static public final String BINARY_SIMILARITY="binarySimilarity";
	/**
	 * KIND on COMPARISON_MEASURE takes DISTANCE or SIMILARITY.
	 */
	static public final String KIND="kind";
	static public final String DISTANCE="distance";
	static public final String SIMILARITY="similarity";
	/**
	 * ARRAY names the element, N_PMML its length attribute and TYPE its value type, which takes
	 * INT, REAL or STRING.
	 */
	static public final String ARRAY="Array";
	static public final String N_PMML="n";
	static public final String REAL="real";
	static public final String INT="int";
	static public final String STRING="string";
	static public final String TYPE="type";
	static public final String CLUSTERING_FIELD="ClusteringField";
	static public final String COMPARE_FUNCTION="compareFunction";
	static public final String ABS_DIFF="absDiff";
	
	
	/**
	 * Constants for Mining Field elements
	 */
	static public final String MINING_FIELD="MiningField";
	/**
	 * USAGE_TYPE set to PREDICTED marks a mining field as the model's target.
	 */
	static public final String USAGE_TYPE="usageType";
	static public final String PREDICTED="predicted";
	
	/**
	 * Constants for PMML and its elements
	 */
	static public final String PMML_ROOT="PMML";
	static public final String VERSION = "version";
	static public final String HEADER = "Header";
	static public final String COPYRIGHT = "copyright";
	static public final String APPLICATION = "Application";
	static public final String ANNOTATION = "Annotation";
	static public final String TIMESTAMP = "Timestamp";
	static public final String BUILD_TASK = "MiningBuildTask";
	/**
	 * A fixed sentence of text content, not an element or attribute name.
	 */
	static public final String BUILD_TASK_INFO = "Build task information goes here";
	
	/**
	 * Constants for construt PMML element
	 */
	static public final String MODEL_NAME = "modelName";
	static public final String ALGORITHM_NAME = "algorithmName";
	static public final String DATA_DICTIONARY = "DataDictionary";
	/**
	 * Attribute of DATA_DICTIONARY whose value must equal the number of DATA_FIELD children
	 * written after it.
	 */
	static public final String NUMBER_OF_FIELDS = "numberOfFields";
	static public final String DATA_FIELD = "DataField";
	static public final String DISPLAY_NAME = "displayName";
	/**
	 * OPTYPE takes CATEGORICAL, ORDINAL or CONTINUOUS, and DATA_TYPE takes one of the type names
	 * below, e.g. OPTYPE + EQUOTE + CONTINUOUS + QUOTE gives optype='continuous'.
	 */
	static public final String OPTYPE = "optype";
	static public final String CATEGORICAL = "categorical";
	static public final String ORDINAL = "ordinal";
	static public final String CONTINUOUS = "continuous";
	static public final String DATA_TYPE = "dataType";
	static public final String INTEGER = "integer";
	static public final String FLOAT = "float";
	static public final String DOUBLE = "double";
	static public final String BOOLEAN = "boolean";
	static public final String ENUM = "enum";
	static public final String VALUE = "value";
	/**
	 * Element name that differs from the VALUE attribute name only by its capital letter; XML
	 * names are case-sensitive, so the two produce different markup.
	 */
	static public final String Value = "Value";
	static public final String TAXONOMY = "taxonomy";
	static public final String IS_CYCLIC = "isCyclic";
	
	/**
	 * Constants for Transformation Dictionary
	 */
	static public final String TRANSFORM_DICTIONARY="TransformationDictionary";
	/**
	 * Occurrence bounds written as attributes; ZERO and UNBOUNDED are their text values.
	 */
	static public final String MIN_OCCURS="minOccurs";
	static public final String MAX_OCCURS="maxOccurs";
	static public final String ZERO="0";
	static public final String UNBOUNDED="unbounded";
	static public final String TGT = ".tgt";
	
	/**
	 * Constants for RBF Neural Network
	 */
	static public final String GAUSS_SIM="gaussSim";
	static public final String DELTA="delta";
	static public final String TABLE="table";
	static public final String THRESHOLD="threshold";
	static public final String LOGISTIC="logistic";
	static public final String TANH="tanh";
	static public final String IDENTITY="identity";
	static public final String EXPONENTIAL="exponential";
	static public final String RECIPROCAL="reciprocal";
	static public final String SQUARE="square";
	static public final String GAUSS="Gauss";
	static public final String SINE="sine";
	static public final String ELLIOTT="Elliott";
	static public final String ARCTAN="arctan";
	static public final String RADIAL_BASIS="radialBasis";
	
	/**
	 * Constants for Neural Network
	 */
	static public final String NEURAL_INPUTS = "NeuralInputs";
	static public final String NEURAL_OUTPUTS = "NeuralOutputs";
	static public final String NEURAL_INPUT = "NeuralInput";
	static public final String NEURAL_OUTPUT = "NeuralOutput";
	static public final String NEURAL_LAYER = "NeuralLayer";
	static public final String ACTIVATION_FUNCTION = "activationFunction";
	static public final String NUMBER_OF_LAYERS = "numberOfLayers";
	static public final String NUMBER_OF_INPUTS = "numberOfInputs";
	static public final String NUMBER_OF_OUTPUTS = "numberOfOutputs";
	static public final String NUMBER_OF_NEURONS = "numberOfNeurons";
	static public final String NEURON = "Neuron";
	/**
	 * NORMALIZATION_METHOD takes NONE, SIMPLEMAX or SOFTMAX.
	 */
	static public final String NORMALIZATION_METHOD = "normalizationMethod";
	static public final String NONE = "none";
	static public final String SIMPLEMAX="simplemax";
	static public final String SOFTMAX="softmax";
	static public final String ID = "id";
	static public final String BIAS = "bias";
	static public final String WIDTH = "width";
	static public final String CON = "Con";
	static public final String FROM = "from";
	static public final String TO = "to";
	static public final String WEIGHT = "weight";
	static public final String OUTPUT_NEURON = "outputNeuron";
	
	
	/**
	 * Constants for MinigBuldTask element
	 */
	static public final String CONSTANT="Constant";
	static public final String FIELD_REF="FieldRef";
	static public final String NORM_CONTINUOUS="NormContinuous";
	static public final String LINEAR_NORM="LinearNorm";
	static public final String NORM_DESCRETE="NormDiscrete";
	static public final String DISCRETIZE="Discretize";
	static public final String DISCRETIZE_BIN="DiscretizeBin";
	static public final String MAP_VALUES="MapValues";
	static public final String AGGREGATE="Aggregate";
	static public final String FIELD_COLUMN_PAIR="FieldColumnPair";
	static public final String DERIVED_FIELD =  "DerivedField";
	static public final String INDICATOR = "indicator";
	
	/** 
	 * NEW CONSTANTS FOR LINEAR REGRESSION FORMULA
	 * 
	 */
	static public final String THERMOMETER = "thermometer";
	static public final String INTERVAL = "Interval";
	static public final String BIN_VALUE = "binValue";
	
	/**
	 * Constants for NormContinuous element
	 */
	static public final String FIELD = "field";
	static public final String  ORIG = "orig";
	static public final String NORM = "norm";
	static public final String METHOD = "method";
	
	/**
	 * Constants for Discretize element
	 */
	static public final String TABLE_LOCATOR="TableLocator";
	static public final String INLINE_TABLE="InlineTable";
	
	/**
	 * Constants for Aggregate element
	 */
	static public final String FUNCTION="function";
	static public final String COUNT="count";
	static public final String SUM="sum";
	static public final String AVERAGE="average";
	static public final String MIN="min";
	static public final String MAX="max";
	static public final String MULTISET="multiset";
	static public final String GROUP_FIELD="groupField";
	static public final String SQL_WHERE="sqlWhere";
	
	/**
	 * Constants for LinearNorm element
	 */
	static public final String NEGATIVE = "negative";
	static public final String POSITIVE = "positive";
	
	/**
	 * Constants for DiscretizeBin element
	 */
	static public final String CLOSURE="closure";
	static public final String OPEN_CLOSED="openClosed";
	static public final String OPEN_OPEN="openOpen";
	static public final String CLOSED_OPEN="closedOpen";
	static public final String CLOSED_CLOSED="closedClosed";
	static public final String LEFT_MARGIN="leftMargin";
	static public final String RIGHT_MARGIN="rightMargin";
	
	/**
	 * Constants for MapValues element
	 */
	static public final String COLUMN="column";
	static public final String OUTPUT_COLUMN="outputColumn";
	static public final String DEFAULT_VALUE = "defaultValue";
	static public final String BAYES_INPUTS = "BayesInputs";
	static public final String BAYES_INPUT = "BayesInput";
	static public final String BAYES_OUTPUT = "BayesOutput";
	static public final String PAIR_COUNTS = "PairCounts";
	static public final String TARGET_VALUE_COUNTS = "TargetValueCounts";
	static public final String TARGET_VALUE_COUNT = "TargetValueCount";
	
	
	/**
	 * Tree
	 */
	static public final String ASSOCIATION_RULES = "associationRules";
	static public final String CLASSIFICATION = "classification";
	static public final String SEQUENCES = "sequences";
	static public final String NODE = "Node";
	static public final String SCORE = "score";
	static public final String SPLIT_CHARACTERISTIC = "splitCharacteristic";
	static public final String BINARY_SPLIT = "binarySplit";
	static public final String MULTI_SPLIT = "multiSplit";
	
	/**
	 * Predicates
	 */
	
	static public final String SIMPLE_PREDICATE = "SimplePredicate";
	static public final String COMPOUND_PREDICATE = "CompoundPredicate";
	static public final String SIMPLE_SET_PREDICATE = "SimpleSetPredicate";
	/**
	 * Predicate element names start with a capital letter, unlike the lower-case OPERATOR values
	 * that follow.
	 */
	static public final String True = "True";
	static public final String False = "False";
	static public final String NOT_QUAL = "notEqual";
	static public final String LESS_THAN = "lessThan";
	static public final String LESS_OR_EQUAL = "lessOrEqual";
	static public final String GREATER_THAN = "greaterThan";
	static public final String GREATER_OR_EQUAL = "greaterOrEqual";
	static public final String IS_MISSING = "isMissing";
	static public final String IS_NOT_MISSING = "isNotMissing";
	/**
	 * OPERATOR on a SIMPLE_PREDICATE takes EQUAL, NOT_QUAL or a comparison word; IS_MISSING and
	 * IS_NOT_MISSING need no value attribute.
	 */
	static public final String OPERATOR = "operator";
	
	/**
	 * Constants for building model
	 */
	static public final String NUMBER_TRANSACTIONS = "numberOfTransactions";
	static public final String NUMBER_ITEMS = "numberOfItems";
	static public final String MINIMUM_SUPPORT = "minimumSupport";
	static public final String MINIMUM_CONFIDENCE = "minimumConfidence";
	
	/**
	 * Itemset and association rules
	 */
	static public final String NUMBER_ITEMSETS = "numberOfItemsets";
	static public final String NUMBER_RULES = "numberOfRules";
	static public final String MAX_ITEMS_PER_TRANS = "maxNumberOfItemsPerTransaction";
	static public final String AVG_ITEMS_PER_TRANS = "avgNumberOfItemsPerTransaction";
	static public final String LENGTH_LIMIT = "lengthLimit";
	
	/**
	 * Item and ITEMSET are element names; Item_Ref is the element and item_Ref the attribute,
	 * which differ only in the case of the first letter.
	 */
	static public final String Item = "Item";
	static public final String ITEMSET = "Itemset";
	static public final String ASSOCIATION_RULE ="AssociationRule";
	public static final String SUPPORT = "support";
	public static final String Item_Ref = "ItemRef";
	public static final String item_Ref = "itemRef";
	public static final String CONFIDENCE = "confidence";
	/**
	 * ANTECEDENT and CONSEQUENT on an association rule refer to itemsets by id, beside its SUPPORT
	 * and CONFIDENCE.
	 */
	public static final String ANTECEDENT = "antecedent";
	public static final String CONSEQUENT = "consequent";
	
	static public final String TEXT = "text";
	static public final String FRAMEWORK = "Hyperion Data Mining Framework";
	static public final String EXX = "X";
	
	/**
	 * Always a single line feed, whatever the platform line separator is.
	 */
	static public final String NEWLINE = "\n";
	/**
	 * A char, not a String: adding it to another char gives an int sum, so a String operand is
	 * needed in the expression for it to become text.
	 */
	static public final char BAR = '|';
}
