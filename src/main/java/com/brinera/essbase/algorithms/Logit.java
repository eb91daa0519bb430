/*
 * Implements a regression model for the data-mining framework and hands the numeric fitting and
 * scoring to Pod. getSignature emits XML naming the domains and attribute accessors, and build,
 * apply and test fetch them from the DataProvider by the same constants, so renaming a constant
 * changes both sides. build flattens the target and predictor cells of every sequence step into
 * one array, lets Pod.logitBars produce coefficients and separator bars, and writes them to the
 * Intercept, Slope and Separator model cells. apply and test read those cells back and score each
 * step with Pod.logitProb. apply writes a score and grade per step, while test writes the hit
 * share and mean squared error.
 */
package com.brinera.essbase.algorithms;

import com.brinera.essbase.basel2.Pod;
import com.brinera.essbase.datamining.Algorithm;
import com.brinera.essbase.datamining.DataAccessor;
import com.brinera.essbase.datamining.DataMiningException;
import com.brinera.essbase.datamining.DataProvider;
import com.brinera.essbase.datamining.DomainIterator;
import com.brinera.essbase.dmf.IPrivateConstants;
import com.brinera.essbase.util.XmlSupport;

import java.util.Locale;
import java.util.ResourceBundle;

import org.w3c.dom.Document;

public class Logit implements Algorithm, IPrivateConstants {
  // accessors
  static final String ACCESSOR_PREDICTOR = "Predictor";
  static final String ACCESSOR_TARGET = "Target";
  /**
   * Kept apart from Target because apply writes two values per case over the size-2 Targets
   * domain, whereas Target is read over a size-1 domain.
   */
  static final String ACCESSOR_APPLY_TARGET = "ApplyTarget";
  static final String ACCESSOR_INTERCEPT = "Intercept";
  static final String ACCESSOR_SLOPE = "Slope";
  static final String ACCESSOR_TEST = "Test";
  static final String ACCESSOR_SEPARATOR = "Separator";
  
  // domains
  static final String DOMAIN_PREDICTOR = "Predictor";
  static final String DOMAIN_SEQUENCE = "Sequence";
  static final String DOMAIN_TARGET = "Target";
  /**
   * The domain is named 'Targets' while its accessor is 'ApplyTarget'; both the signature and
   * getDomainIterator use this constant.
   */
  static final String DOMAIN_APPLY_TARGET = "Targets";
  static final String DOMAIN_INTERCEPT = "Intercept";
  static final String DOMAIN_TEST = "Test";
  static final String DOMAIN_SEPARATOR = "Separator";
  
  /**
   * Computed once when the class initialises; it sets both the Separator domain size in the
   * signature and the length of the bars array in build.
   */
  static final int BAR_SIZE = Pod.getBarCount();

  @Override
  public String getSignature () {
    // A missing 'algorithms' bundle or key makes getBundle or getString throw
    // MissingResourceException, so getSignature fails instead of returning partial XML.
    ResourceBundle resourceBundle = ResourceBundle.getBundle("algorithms", Locale.getDefault());

    // Fragments are joined with no separators, so each piece carries its own quotes and spaces;
    // for example "<domain name='" + "Predictor" + "' type='attribute'>" gives <domain
    // name='Predictor' type='attribute'>.
    String logitSignature[] = {
      // Header Section
      "<algorithm function='regression' pmml='RegressionModel' vendor='",
      "Acme Analytics Ltd.",
      "'", " vector='true' ", "version", "='2.0'>",

      // Information Section
      "<information>", resourceBundle.getString("LOGIT_INFO"), "</information>",

      // Domain Section
      "<domain name='", DOMAIN_PREDICTOR, "' type='attribute'>",
      "<information>", resourceBundle.getString("LOGIT_DOMAIN_PREDICTOR_INFO"), "</information>",
        "</domain>",
      "<domain name='", DOMAIN_TARGET, "' type='attribute' size='1'>",
      "<information>", resourceBundle.getString("LOGIT_DOMAIN_TARGET_INFO"), "</information>",
        "</domain>",
      "<domain name='", DOMAIN_APPLY_TARGET, "' type='attribute' size='2'>",
      "<information>", resourceBundle.getString("LOGIT_DOMAIN_TARGET_INFO"), "</information>",
        "</domain>",
      "<domain name='", DOMAIN_SEQUENCE, "' type='sequence'>",
      "<information>", resourceBundle.getString("LOGIT_DOMAIN_SEQUENCE_INFO"), "</information>",
        "</domain>",
      "<domain name='", DOMAIN_INTERCEPT, "' type='modelData' size='1'>",
      "<information>", resourceBundle.getString("LOGIT_DOMAIN_INTERCEPT_INFO"), "</information>",
        "</domain>",
      "<domain name='", DOMAIN_SEPARATOR, "' type='modelData' size='" + BAR_SIZE + "'>",
      "<information>", resourceBundle.getString("LOGIT_DOMAIN_SEPARATOR_INFO"), "</information>",
        "</domain>",
      "<domain name='", DOMAIN_TEST, "' type='internal'>",
      "<information>", resourceBundle.getString("LOGIT_DOMAIN_TEST_INFO"), "</information>",
        "</domain>",

      // Accessor Section
      "<attribute name='", ACCESSOR_PREDICTOR, "' type='numerical' role='predictor'>",
      "<information>", resourceBundle.getString("LOGIT_ACCESSOR_PREDICTOR_INFO"), "</information>",
      "<axis domain='", DOMAIN_PREDICTOR, "'/>",
      "<axis domain='", DOMAIN_SEQUENCE, "'/>",
      "</attribute>",
      "<attribute name='", ACCESSOR_TARGET, "' type='numerical' role='target'>",
      "<information>", resourceBundle.getString("LOGIT_ACCESSOR_TARGET_INFO"), "</information>",
      "<axis domain='", DOMAIN_TARGET, "'/>",
      "<axis domain='", DOMAIN_SEQUENCE, "'/>",
      "</attribute>",
      "<attribute name='", ACCESSOR_APPLY_TARGET, "' type='numerical' role='target'>",
      "<information>", resourceBundle.getString("LOGIT_ACCESSOR_TARGET_INFO"), "</information>",
      "<axis domain='", DOMAIN_APPLY_TARGET, "'/>",
      "<axis domain='", DOMAIN_SEQUENCE, "'/>",
      "</attribute>",
      "<attribute name='", ACCESSOR_INTERCEPT, "' type='numerical' role='model'>",
      "<information>", resourceBundle.getString("LOGIT_ACCESSOR_INTERCEPT_INFO"), "</information>",
      "<axis domain='", DOMAIN_INTERCEPT, "'/>",
      "</attribute>",
      "<attribute name='", ACCESSOR_SLOPE, "' type='numerical' role='model'>",
      "<information>", resourceBundle.getString("LOGIT_ACCESSOR_SLOPE_INFO"), "</information>",
      "<axis domain='", DOMAIN_PREDICTOR, "'/>",
      "</attribute>",
      "<attribute name='", ACCESSOR_SEPARATOR, "' type='numerical' role='model'>",
      "<information>", resourceBundle.getString("LOGIT_ACCESSOR_SEPARATOR_INFO"), "</information>",
      "<axis domain='", DOMAIN_SEPARATOR, "'/>",
      "</attribute>",
      "<attribute name='", ACCESSOR_TEST, "' type='numerical'>",
      "<information>", resourceBundle.getString("LOGIT_ACCESSOR_TEST_INFO"), "</information>",
      "<axis domain='", DOMAIN_TEST, "'/>",
      "</attribute>",

      // Task Section
      "<task mode='build'>",
      "<information>", resourceBundle.getString("LOGIT_BUILD_INFO"), "</information>",
      "<accessor attribute='", ACCESSOR_PREDICTOR, "' mode='read'/>",
      "<accessor attribute='", ACCESSOR_TARGET, "' mode='read'/>",
      "<accessor attribute='", ACCESSOR_INTERCEPT, "' mode='write'/>",
      "<accessor attribute='", ACCESSOR_SLOPE, "' mode='write'/>",
      "<accessor attribute='", ACCESSOR_SEPARATOR, "' mode='write'/>",
      "</task>",
      "<task mode='apply'>",
      "<information>", resourceBundle.getString("LOGIT_APPLY_INFO"), "</information>",
      "<accessor attribute='", ACCESSOR_PREDICTOR, "' mode='read'/>",
      "<accessor attribute='", ACCESSOR_APPLY_TARGET, "' mode='write'/>",
      "</task>",
      "<task mode='test'>",
      "<information>", resourceBundle.getString("LOGIT_TEST_INFO"), "</information>",
      "<accessor attribute='", ACCESSOR_PREDICTOR, "' mode='read'/>",
      "<accessor attribute='", ACCESSOR_TARGET, "' mode='read'/>",
      "<accessor attribute='", ACCESSOR_TEST, "' mode='write'/>",
      "</task>",
      "</algorithm>"
    };

    // 1024 is only the starting capacity; the buffer grows if the signature is longer.
    StringBuffer ret = new StringBuffer(1024);

    for (int ix = 0; ix < logitSignature.length; ix++) {
      ret.append(logitSignature[ix]);
    }

    return ret.toString();
  }

  /**
   * No parameters are accepted: each setter reports failure for any name and value.
   */
  @Override
  public boolean setParameterValue (String paramName, String svalue) {
    return false;
  }

  @Override
  public boolean setParameterValue (String paramName, double dvalue) {
    return false;
  }

  @Override
  public boolean setParameterValue(String paramName, int ivalue) {
    return false;
  }

  @Override
  public boolean setParameterValue(String paramName, boolean bvalue) {
    return false;
  }

  @Override
  public boolean build(DataProvider provider) {
    DataAccessor accessorPredictor = provider.getDataAccessor(ACCESSOR_PREDICTOR);
    DataAccessor accessorTarget = provider.getDataAccessor(ACCESSOR_TARGET);
    DataAccessor accessorIntercept = provider.getDataAccessor(ACCESSOR_INTERCEPT);
    DataAccessor accessorSlope = provider.getDataAccessor(ACCESSOR_SLOPE);
    DataAccessor accessorSeparator = provider.getDataAccessor(ACCESSOR_SEPARATOR);

    DomainIterator domainPredictor = provider.getDomainIterator(DOMAIN_PREDICTOR);
    DomainIterator domainSequence = provider.getDomainIterator(DOMAIN_SEQUENCE);
    DomainIterator domainSeparator = provider.getDomainIterator(DOMAIN_SEPARATOR);

    int coefficientLength = domainPredictor.getSize();
    double [] coeffModel = new double[coefficientLength + 1];
    // For each sequence step the array holds one target value followed by coefficientLength
    // predictor values, so 3 predictors over 10 steps give 4 * 10 = 40 slots. coeffModel holds the
    // intercept at index 0 and one slope per predictor after it.
    double [] trainData = new double[(coefficientLength + 1) * domainSequence.getSize()];
    double v;
    int train = 0;
    int numValid = 0;
    
    // An empty Sequence domain means no cases at all, so build throws with the localized
    // LOGIT_NO_VALID_DATA text.
    if(domainSequence.reset() == false){
      ResourceBundle resourceBundle = ResourceBundle.getBundle("algorithms", Locale.getDefault());
      throw new DataMiningException(resourceBundle.getString("LOGIT_NO_VALID_DATA"));
    }
    do {
      v = accessorTarget.getNumericalValue();
      if (Double.isNaN(v)) {
        // marker value for a missing attribute
        v = -2e-15;
      } else {
        // numValid counts each present cell, target and predictor alike, so one present value
        // anywhere is enough to pass the check below.
        ++numValid;
      }
      trainData[train++] = v;
      // Rewound on every step so each row lists the predictors in the same order as the Slope
      // cells written later.
      domainPredictor.reset();
      do {
        v = accessorPredictor.getNumericalValue();
        if (Double.isNaN(v)) {
          v = -2e-15;
        } else {
          ++numValid;
        }
        trainData[train++] = v;
      } while (domainPredictor.advance()==true);
    } while (domainSequence.advance()==true);
    // Reached only when every target and predictor cell was NaN.
    if(numValid == 0) {
        ResourceBundle resourceBundle = ResourceBundle.getBundle("algorithms", Locale.getDefault());
        throw new DataMiningException(resourceBundle.getString("LOGIT_NO_VALID_DATA"));
    }
    double [] bars = new double[BAR_SIZE];
    // The values logitBars leaves in coeffModel and bars are what the loops below copy into the
    // model cells.
    Pod.logitBars(trainData, coeffModel, bars);
    accessorIntercept.setNumericalValue(coeffModel[0]);
    // Starts at 1 because index 0 is the intercept, already written; the k-th Predictor position
    // receives coeffModel[k + 1].
    int selector = 1;
    domainPredictor.reset();
    do {
      accessorSlope.setNumericalValue(coeffModel[selector++]);
    } while (domainPredictor.advance()==true);
    selector = 0;
    // Separator positions receive bars[0], bars[1] and so on, in iterator order.
    domainSeparator.reset();
    do {
      accessorSeparator.setNumericalValue(bars[selector++]);
    } while (domainSeparator.advance()==true);
    return true;
  }
  
  @Override
  public boolean apply(DataProvider provider)  {
    DataAccessor accessorPredictor = provider.getDataAccessor(ACCESSOR_PREDICTOR);
    DataAccessor accessorApplyTarget = provider.getDataAccessor(ACCESSOR_APPLY_TARGET);
    DataAccessor accessorIntercept = provider.getDataAccessor(ACCESSOR_INTERCEPT);
    DataAccessor accessorSlope = provider.getDataAccessor(ACCESSOR_SLOPE);
    DataAccessor accessorSeparator = provider.getDataAccessor(ACCESSOR_SEPARATOR);
    
    DomainIterator domainPredictor = provider.getDomainIterator(DOMAIN_PREDICTOR);
    DomainIterator domainApplyTarget = provider.getDomainIterator(DOMAIN_APPLY_TARGET);
    DomainIterator domainSequence = provider.getDomainIterator(DOMAIN_SEQUENCE);
    DomainIterator domainSeparator = provider.getDomainIterator(DOMAIN_SEPARATOR);

    double [] Predictor;
    int index;
        
    int coefficientLength = domainPredictor.getSize();

    // With no predictors there is nothing to score, so apply reports success and writes no
    // targets.
    if(coefficientLength <= 0)
      return true;
    
    // Rebuilt in the layout build wrote: intercept first, then one slope per Predictor position.
    double coeffModel[] = new double[coefficientLength + 1];
    
    index = 0;
    coeffModel[index++] = accessorIntercept.getNumericalValue();
    if (domainPredictor.reset()==false)
      return false;
    do {
      coeffModel[index++] = accessorSlope.getNumericalValue();
    } while(domainPredictor.advance()==true);
    
    // Collect the bar data
    int barLength = domainSeparator.getSize();
    // Without separator values no grade can be formed; like the empty-predictor case, this returns
    // true with nothing written.
    if(barLength <=0)
      return true;
    double[] bars = new double[barLength];
    if (domainSeparator.reset()==false)
      return false;
    index = 0;
    do {
      bars[index++] = accessorSeparator.getNumericalValue();
    } while(domainSeparator.advance()==true);

    // One row buffer reused for each step and overwritten in full on every pass.
    Predictor = new double[coefficientLength];
  
    if (domainSequence.reset()==false)
      return false;
      
    do {
      if (domainPredictor.reset()==false)
        return false;
        
      index = 0;
      do {
        Predictor[index++] = accessorPredictor.getNumericalValue();
      } while(domainPredictor.advance()==true);
      
      // Returns false if the Predictor domain gave fewer values than its reported size, so a
      // partly filled row is never scored.
      if (index != coefficientLength)
        return false;
     
      double c = Pod.logitProb(coeffModel, Predictor);
      // dgrade is derived from the score c and the stored separator bars.
      double dgrade = Pod.grade(bars,c);
      
      // The two Targets positions receive, in order, the score c and then its grade; a Targets
      // domain with only one position makes apply return false after the first write.
      if (domainApplyTarget.reset()==false)
        return false;
      accessorApplyTarget.setNumericalValue(c);
      if(domainApplyTarget.advance()==false)
        return false;
      accessorApplyTarget.setNumericalValue(dgrade);
     } while(domainSequence.advance()==true);
    return true;
  }

  @Override
  public String getParameterValue(String paramName) {
    return null;
  }

  @Override
  public boolean test(DataProvider provider) {
    DataAccessor accessorPredictor = provider.getDataAccessor(ACCESSOR_PREDICTOR);
    DataAccessor accessorTarget = provider.getDataAccessor(ACCESSOR_TARGET);
    DataAccessor accessorIntercept = provider.getDataAccessor(ACCESSOR_INTERCEPT);
    DataAccessor accessorSlope = provider.getDataAccessor(ACCESSOR_SLOPE);
    DataAccessor accessorTest = provider.getDataAccessor(ACCESSOR_TEST);

    DomainIterator domainPredictor = provider.getDomainIterator(DOMAIN_PREDICTOR);
    DomainIterator domainSequence = provider.getDomainIterator(DOMAIN_SEQUENCE);
    DomainIterator domainTest = provider.getDomainIterator(DOMAIN_TEST);

    int index;
    int coefficientLength = domainPredictor.getSize();
    // Unlike apply, an empty Predictor domain makes test report failure.
    if(coefficientLength <= 0)
      return false;

    double coeffModel[] = new double[coefficientLength + 1];
    index = 0;
    coeffModel[index++] = accessorIntercept.getNumericalValue();
    if (domainPredictor.reset()==false)
      return false;
    do {
      coeffModel[index++] = accessorSlope.getNumericalValue();
    } while(domainPredictor.advance()==true);

    double [] Predictor = new double[coefficientLength];
    // cases counts only steps with a present target, and hits and squares accumulate over those
    // same steps.
    int cases = 0;
    int hits = 0;
    double squares = 0;

    if (domainSequence.reset()==false)
      return false;
    do {
      // A case with a missing target cannot be compared and is left out.
      double target = accessorTarget.getNumericalValue();
      // continue inside a do-while jumps to the advance() condition, so the loop still moves on to
      // the next step.
      if (Double.isNaN(target))
        continue;
      if (domainPredictor.reset()==false)
        return false;
      index = 0;
      do {
        Predictor[index++] = accessorPredictor.getNumericalValue();
      } while(domainPredictor.advance()==true);

      double c = Pod.logitProb(coeffModel, Predictor);
      // For example, c = 0.3 with target 0 is a hit because both sides of the comparison are
      // false, while c = 0.7 with target 0 is a miss.
      ++cases;
      // A case counts as a hit when a probability of 0.5 or more meets a non-zero target.
      if ((c >= 0.5) == (target != 0))
        ++hits;
      // Squared gap per case: c = 0.7 against target 1 adds 0.09, so two such cases give squares =
      // 0.18 and a mean of 0.09.
      squares += (c - target) * (c - target);
    } while(domainSequence.advance()==true);

    // Thrown when every step had a missing target, so no division by zero follows.
    if(cases == 0) {
      ResourceBundle resourceBundle = ResourceBundle.getBundle("algorithms", Locale.getDefault());
      throw new DataMiningException(resourceBundle.getString("LOGIT_NO_VALID_DATA"));
    }
    // The Test domain holds two figures: the share of hits, then the mean squared difference
    // between probability and target.
    if (domainTest.reset()==false)
      return false;
    // With 8 hits in 10 cases this writes 0.8; the cast keeps integer division from truncating it
    // to 0.
    accessorTest.setNumericalValue((double) hits / cases);
    if (domainTest.advance()==false)
      return false;
    accessorTest.setNumericalValue(squares / cases);
    return true;
  }
  
  /**
   * Parses the same signature string into a DOM Document, so it needs the same resource bundle as
   * getSignature.
   */
  public Document getDocSignature() {
    return XmlSupport.getStringDocument(getSignature());
  }
}
