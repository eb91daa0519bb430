/*
 * Mines association rules from a basket of items by cases and keeps them as model data in three
 * model accessors. Build reads the Basket accessor into one boolean row per case and passes the
 * rows to frequentItemsets. It turns the item sets into rules and writes them with writeRules;
 * importPmml parses a PMML AssociationModel into the same Rule objects and writes them the same
 * way. Apply, test and exportPmml all start from readRules, so build or import must have filled
 * Items, Rules and Cases first. The two thresholds live in instance fields that the
 * setParameterValue overloads and importPmml change.
 */
package com.brinera.essbase.algorithms;

import com.brinera.essbase.datamining.DataAccessor;
import com.brinera.essbase.datamining.DataMiningException;
import com.brinera.essbase.datamining.DataProvider;
import com.brinera.essbase.datamining.DomainIterator;
import com.brinera.essbase.datamining.ExchangeAlgorithm;
import com.brinera.essbase.datamining.PmmlWriter;
import com.brinera.essbase.dmf.IPrivateConstants;
import com.brinera.essbase.util.XmlSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Association rules between the items of cases. An item is present in a case when its cell holds
 * a value that is neither missing nor zero. Build finds the item sets held by at least
 * minimumSupport of the cases, level by level, and keeps the rules drawn from them whose
 * confidence reaches minimumConfidence. Apply writes, for each case, the confidence of the best
 * rule predicting each item the case does not hold (missing for the others). Test writes the share
 * of fired rules whose consequent holds and the share of cases on which some rule fires.
 */
public class AssocRule implements ExchangeAlgorithm, IPrivateConstants {
  // accessors
  static final String ACCESSOR_BASKET = "Basket";
  static final String ACCESSOR_PREDICTION = "Prediction";
  static final String ACCESSOR_ITEMS = "Items";
  static final String ACCESSOR_RULES = "Rules";
  static final String ACCESSOR_CASES = "Cases";
  static final String ACCESSOR_TEST = "Test";

  // domains
  static final String DOMAIN_ITEM = "Item";
  static final String DOMAIN_CASE = "Case";
  static final String DOMAIN_RULE = "Rule";
  static final String DOMAIN_SIDE = "Side";
  static final String DOMAIN_FIELD = "Field";
  static final String DOMAIN_CASES = "Cases";
  static final String DOMAIN_TEST = "Test";

  // members of the Side domain (the Items accessor) and of the Field domain (the Rules accessor)
  static final String SIDE_ANTECEDENT = "Antecedent";
  static final String SIDE_CONSEQUENT = "Consequent";
  static final String FIELD_SUPPORT = "Support";
  static final String FIELD_CONFIDENCE = "Confidence";

  /**
   * Share of cases an item set must be held by: with 20 cases, 0.1 asks for 2 cases (see
   * frequentItemsets). Changed by the setters and by importPmml, and written into the exported
   * model along with m_minConfidence.
   */
  double m_minSupport = 0.1;
  double m_minConfidence = 0.5;

  /** An item set, its items ascending, with the number of cases holding all of them. */
  static final class Itemset {
    /**
     * Positions in the Item domain, kept ascending so the candidate join in frequentItemsets and
     * the binary searches in writeRules work.
     */
    final int[] items;
    /**
     * Starts at zero and is raised by frequentItemsets once for each case holding every item.
     */
    int count;

    Itemset(int[] items) {
      this.items = items;
    }
  }

  /** A rule antecedent => consequent with its support and confidence. */
  static final class Rule {
    final int[] antecedent;
    final int[] consequent;
    final double support;
    final double confidence;

    Rule(int[] antecedent, int[] consequent, double support, double confidence) {
      this.antecedent = antecedent;
      this.consequent = consequent;
      this.support = support;
      this.confidence = confidence;
    }
  }

  @Override
  public String getSignature () {
    // Localized descriptions come from the algorithms bundle; a missing key makes getString throw.
    ResourceBundle resourceBundle = ResourceBundle.getBundle("algorithms", Locale.getDefault());

    // build and import both record the parameters in the model
    String parameters = "<parameter name='" + MINIMUM_SUPPORT + "' type='double' value='0.1'><information>"
      + resourceBundle.getString("ASSOCRULE_MINIMUM_SUPPORT_INFO") + "</information></parameter>"
      + "<parameter name='" + MINIMUM_CONFIDENCE + "' type='double' value='0.5'><information>"
      + resourceBundle.getString("ASSOCRULE_MINIMUM_CONFIDENCE_INFO") + "</information></parameter>";

    // Fragments joined in order into one XML signature. Items spans Side, Item and Rule, Rules
    // spans Field and Rule, and Cases has a single member, which is the layout writeRules and
    // readRules rely on.
    String assocSignature[] = {
      // Header Section
      "<algorithm function='", ASSOCIATION_RULES, "' pmml='", ASSOCIATION_MODEL, "' vendor='",
      HYPERION, "'", " vector='false' ", "version", "='2.0'>",

      // Information Section
      "<information>", resourceBundle.getString("ASSOCRULE_INFO"), "</information>",

      // Domain Section
      "<domain name='", DOMAIN_ITEM, "' type='attribute'>",
      "<information>", resourceBundle.getString("ASSOCRULE_DOMAIN_ITEM_INFO"), "</information>",
        "</domain>",
      "<domain name='", DOMAIN_CASE, "' type='sequence'>",
      "<information>", resourceBundle.getString("ASSOCRULE_DOMAIN_CASE_INFO"), "</information>",
        "</domain>",
      "<domain name='", DOMAIN_RULE, "' type='internal'>",
      "<information>", resourceBundle.getString("ASSOCRULE_DOMAIN_RULE_INFO"), "</information>",
        "</domain>",
      "<domain name='", DOMAIN_SIDE, "' type='internal'>",
      "<information>", resourceBundle.getString("ASSOCRULE_DOMAIN_SIDE_INFO"), "</information>",
        "</domain>",
      "<domain name='", DOMAIN_FIELD, "' type='internal'>",
      "<information>", resourceBundle.getString("ASSOCRULE_DOMAIN_FIELD_INFO"), "</information>",
        "</domain>",
      "<domain name='", DOMAIN_CASES, "' type='modelData' size='1'>",
      "<information>", resourceBundle.getString("ASSOCRULE_DOMAIN_CASES_INFO"), "</information>",
        "</domain>",
      "<domain name='", DOMAIN_TEST, "' type='internal' size='2'>",
      "<information>", resourceBundle.getString("ASSOCRULE_DOMAIN_TEST_INFO"), "</information>",
        "</domain>",

      // Accessor Section
      "<attribute name='", ACCESSOR_BASKET, "' type='numerical' role='predictor'>",
      "<information>", resourceBundle.getString("ASSOCRULE_ACCESSOR_BASKET_INFO"), "</information>",
      "<axis domain='", DOMAIN_ITEM, "'/>",
      "<axis domain='", DOMAIN_CASE, "'/>",
      "</attribute>",
      "<attribute name='", ACCESSOR_PREDICTION, "' type='numerical' role='target'>",
      "<information>", resourceBundle.getString("ASSOCRULE_ACCESSOR_PREDICTION_INFO"), "</information>",
      "<axis domain='", DOMAIN_ITEM, "'/>",
      "<axis domain='", DOMAIN_CASE, "'/>",
      "</attribute>",
      "<attribute name='", ACCESSOR_ITEMS, "' type='numerical' role='model'>",
      "<information>", resourceBundle.getString("ASSOCRULE_ACCESSOR_ITEMS_INFO"), "</information>",
      "<axis domain='", DOMAIN_SIDE, "'/>",
      "<axis domain='", DOMAIN_ITEM, "'/>",
      "<axis domain='", DOMAIN_RULE, "'/>",
      "</attribute>",
      "<attribute name='", ACCESSOR_RULES, "' type='numerical' role='model'>",
      "<information>", resourceBundle.getString("ASSOCRULE_ACCESSOR_RULES_INFO"), "</information>",
      "<axis domain='", DOMAIN_FIELD, "'/>",
      "<axis domain='", DOMAIN_RULE, "'/>",
      "</attribute>",
      "<attribute name='", ACCESSOR_CASES, "' type='numerical' role='model'>",
      "<information>", resourceBundle.getString("ASSOCRULE_ACCESSOR_CASES_INFO"), "</information>",
      "<axis domain='", DOMAIN_CASES, "'/>",
      "</attribute>",
      "<attribute name='", ACCESSOR_TEST, "' type='numerical'>",
      "<information>", resourceBundle.getString("ASSOCRULE_ACCESSOR_TEST_INFO"), "</information>",
      "<axis domain='", DOMAIN_TEST, "'/>",
      "</attribute>",

      // Task Section
      "<task mode='build'>",
      "<information>", resourceBundle.getString("ASSOCRULE_BUILD_INFO"), "</information>",
      parameters,
      "<accessor attribute='", ACCESSOR_BASKET, "' mode='read'/>",
      "<accessor attribute='", ACCESSOR_ITEMS, "' mode='write'/>",
      "<accessor attribute='", ACCESSOR_RULES, "' mode='write'/>",
      "<accessor attribute='", ACCESSOR_CASES, "' mode='write'/>",
      "</task>",
      "<task mode='apply'>",
      "<information>", resourceBundle.getString("ASSOCRULE_APPLY_INFO"), "</information>",
      "<accessor attribute='", ACCESSOR_BASKET, "' mode='read'/>",
      "<accessor attribute='", ACCESSOR_PREDICTION, "' mode='write'/>",
      "</task>",
      "<task mode='test'>",
      "<information>", resourceBundle.getString("ASSOCRULE_TEST_INFO"), "</information>",
      "<accessor attribute='", ACCESSOR_BASKET, "' mode='read'/>",
      "<accessor attribute='", ACCESSOR_TEST, "' mode='write'/>",
      "</task>",
      "<task mode='import'>",
      "<information>", resourceBundle.getString("ASSOCRULE_IMPORT_INFO"), "</information>",
      parameters,
      "<accessor attribute='", ACCESSOR_ITEMS, "' mode='write'/>",
      "<accessor attribute='", ACCESSOR_RULES, "' mode='write'/>",
      "<accessor attribute='", ACCESSOR_CASES, "' mode='write'/>",
      "</task>",
      "<task mode='export'>",
      "<information>", resourceBundle.getString("ASSOCRULE_EXPORT_INFO"), "</information>",
      "<accessor attribute='", ACCESSOR_ITEMS, "' mode='read'/>",
      "<accessor attribute='", ACCESSOR_RULES, "' mode='read'/>",
      "<accessor attribute='", ACCESSOR_CASES, "' mode='read'/>",
      "</task>",
      "</algorithm>"
    };

    StringBuffer ret = new StringBuffer(4096);

    for (int ix = 0; ix < assocSignature.length; ix++) {
      ret.append(assocSignature[ix]);
    }

    return ret.toString();
  }

  @Override
  public boolean setParameterValue (String paramName, double dvalue) {
    // An unknown name leaves both thresholds untouched and reports false.
    if (MINIMUM_SUPPORT.equals(paramName))
      m_minSupport = dvalue;
    else if (MINIMUM_CONFIDENCE.equals(paramName))
      m_minConfidence = dvalue;
    else
      return false;
    return true;
  }

  @Override
  public boolean setParameterValue (String paramName, String svalue) {
    // A malformed or null string makes the parse throw a runtime exception, which is reported as
    // false instead.
    try {
      return setParameterValue(paramName, Double.parseDouble(svalue));
    } catch (RuntimeException e) {
      return false;
    }
  }

  @Override
  public boolean setParameterValue(String paramName, int ivalue) {
    // Widens the integer and takes the double route, so the same two names are accepted.
    return setParameterValue(paramName, (double) ivalue);
  }

  @Override
  public boolean setParameterValue(String paramName, boolean bvalue) {
    // Neither parameter is boolean, so every boolean value is refused.
    return false;
  }

  @Override
  public String getParameterValue(String paramName) {
    if (MINIMUM_SUPPORT.equals(paramName))
      return String.valueOf(m_minSupport);
    if (MINIMUM_CONFIDENCE.equals(paramName))
      return String.valueOf(m_minConfidence);
    // Any other name gives null.
    return null;
  }

  /** An item is present when its cell is neither missing nor zero. */
  static boolean present(double v) {
    return !Double.isNaN(v) && v != 0;
  }

  /** Reads one case: which items it holds. */
  static boolean[] readCase(DataAccessor basket, DomainIterator items, int nItems) {
    // One flag per member of the Item domain, in domain order.
    boolean[] held = new boolean[nItems];
    int i = 0;
    // Restarts at the first item for each read; the caller positions the other axes (the case, or
    // the rule and side) beforehand.
    items.reset();
    // The counter bound stops after nItems flags even if the iterator could advance further.
    do {
      held[i++] = present(basket.getNumericalValue());
    } while (i < nItems && items.advance());
    return held;
  }

  /**
   * True when the case holds every listed item; an empty list always holds.
   */
  static boolean holds(boolean[] held, int[] items) {
    for (int i = 0; i < items.length; i++)
      if (!held[items[i]]) return false;
    return true;
  }

  /**
   * The item sets held by at least minSupport of the cases (and by one case at least), found
   * level by level: the candidates of size k+1 join two frequent sets of size k that differ in
   * their last item, and stay candidates only if every subset of size k is frequent.
   */
  static List frequentItemsets(boolean[][] cases, int nItems, double minSupport) {
    // Minimum count, never below one: with 20 cases and minSupport 0.1 this is 2.0, with
    // minSupport 0 it is 1, so a set held by no case is never kept.
    double need = Math.max(1, minSupport * cases.length);
    List result = new ArrayList();
    // Level one is every single item; each loop turn counts one level and builds the next from its
    // frequent sets.
    List level = new ArrayList();
    for (int i = 0; i < nItems; i++)
      level.add(new Itemset(new int[] {i}));
    while (!level.isEmpty()) {
      List frequent = new ArrayList();
      Map keys = new HashMap();
      // Each candidate is counted by a full scan of the cases.
      for (int c = 0; c < level.size(); c++) {
        Itemset s = (Itemset) level.get(c);
        for (int k = 0; k < cases.length; k++)
          if (holds(cases[k], s.items)) s.count++;
        if (s.count >= need) {
          frequent.add(s);
          // Keyed by the printed array so the subset check below can find a set by content.
          keys.put(Arrays.toString(s.items), s);
        }
      }
      result.addAll(frequent);
      // The next level only joins sets of the current one; the loop ends when no candidate
      // survives.
      level = new ArrayList();
      for (int a = 0; a < frequent.size(); a++) {
        for (int b = a + 1; b < frequent.size(); b++) {
          int[] x = ((Itemset) frequent.get(a)).items;
          int[] y = ((Itemset) frequent.get(b)).items;
          int n = x.length;
          // Joins only sets sharing all but their last item; for single items the prefix is empty,
          // so every pair joins.
          if (!Arrays.equals(Arrays.copyOf(x, n - 1), Arrays.copyOf(y, n - 1))) continue;
          int[] z = Arrays.copyOf(x, n + 1);
          z[n] = y[n - 1];
          // Keeps z ascending: x [1,3] and y [1,2] give [1,3,2], swapped to [1,2,3].
          if (z[n] < z[n - 1]) { z[n] = z[n - 1]; z[n - 1] = y[n - 1]; }
          boolean ok = true;
          // Dropping position n-1 or n of z gives back x or y, known frequent, so only the first
          // n-1 positions are checked against keys; for pairs the loop does nothing.
          for (int drop = 0; drop < n - 1 && ok; drop++)
            ok = keys.containsKey(Arrays.toString(without(z, drop)));
          if (ok) level.add(new Itemset(z));
        }
      }
    }
    return result;
  }

  /**
   * Copy of items without the element at position drop, order kept.
   */
  static int[] without(int[] items, int drop) {
    int[] r = new int[items.length - 1];
    for (int i = 0, j = 0; i < items.length; i++)
      if (i != drop) r[j++] = items[i];
    return r;
  }

  /**
   * Every rule A => S\A of a frequent item set S of two items or more (A a non-empty proper
   * subset) whose confidence count(S) / count(A) reaches minConfidence.
   */
  static List rules(List itemsets, int nCases, double minConfidence) {
    // Count of each frequent set by content; every antecedent is a subset of a frequent set and so
    // frequent itself, which the lookup below relies on.
    Map counts = new HashMap();
    for (int i = 0; i < itemsets.size(); i++) {
      Itemset s = (Itemset) itemsets.get(i);
      counts.put(Arrays.toString(s.items), new Integer(s.count));
    }
    List result = new ArrayList();
    for (int i = 0; i < itemsets.size(); i++) {
      Itemset s = (Itemset) itemsets.get(i);
      int n = s.items.length;
      // Each mask from 1 to 2^n-2 picks a non-empty proper subset: bit k set puts s.items[k] in
      // the antecedent, otherwise in the consequent. With n = 2, masks 1 and 2 give {a}=>{b} and
      // {b}=>{a}; single items give no rule.
      for (int mask = 1; n > 1 && mask < (1 << n) - 1; mask++) {
        int[] a = new int[Integer.bitCount(mask)];
        int[] c = new int[n - a.length];
        for (int k = 0, ia = 0, ic = 0; k < n; k++) {
          // Both sides stay ascending because they are filled in the order of s.items.
          if ((mask & (1 << k)) != 0) a[ia++] = s.items[k];
          else c[ic++] = s.items[k];
        }
        // E.g. S={0,1} held by 4 cases and {0} by 8 gives confidence 0.5; the rule's support is
        // then 4 divided by the number of cases.
        double confidence = (double) s.count / ((Integer) counts.get(Arrays.toString(a))).intValue();
        if (confidence >= minConfidence)
          result.add(new Rule(a, c, (double) s.count / nCases, confidence));
      }
    }
    return result;
  }

  /** For each item not held, the confidence of the best rule that fires and predicts it; NaN otherwise. */
  static double[] predict(List rules, boolean[] held) {
    double[] score = new double[held.length];
    // NaN stays for items no firing rule predicts and for items the case already holds.
    Arrays.fill(score, Double.NaN);
    for (int r = 0; r < rules.size(); r++) {
      Rule rule = (Rule) rules.get(r);
      if (!holds(held, rule.antecedent)) continue;
      for (int k = 0; k < rule.consequent.length; k++) {
        int item = rule.consequent[k];
        // The negated comparison is true while the score is still NaN, so the first firing rule
        // sets it; later rules replace it only with a higher confidence.
        if (!held[item] && !(score[item] >= rule.confidence)) score[item] = rule.confidence;
      }
    }
    return score;
  }

  static int[] members(boolean[] flags) {
    // First counts the set flags to size the array, then fills it with their positions, ascending.
    int n = 0;
    for (int i = 0; i < flags.length; i++) if (flags[i]) n++;
    int[] r = new int[n];
    for (int i = 0, j = 0; i < flags.length; i++) if (flags[i]) r[j++] = i;
    return r;
  }

  /** Reads all cases of the Case domain. */
  static boolean[][] readCases(DataProvider provider) {
    // The Case iterator drives the outer loop; readCase walks the Item iterator for each case.
    DataAccessor basket = provider.getDataAccessor(ACCESSOR_BASKET);
    DomainIterator items = provider.getDomainIterator(DOMAIN_ITEM);
    DomainIterator cases = provider.getDomainIterator(DOMAIN_CASE);
    int nItems = items.getSize();
    List list = new ArrayList();
    cases.reset();
    // One row per Case member, in domain order, so the array length is the number of cases.
    do {
      list.add(readCase(basket, items, nItems));
    } while (cases.advance());
    return (boolean[][]) list.toArray(new boolean[list.size()][]);
  }

  /** Reads the rules from the model accessors. */
  static List readRules(DataProvider provider) {
    DomainIterator items = provider.getDomainIterator(DOMAIN_ITEM);
    DomainIterator ruleDomain = provider.getDomainIterator(DOMAIN_RULE);
    DomainIterator sides = provider.getDomainIterator(DOMAIN_SIDE);
    DataAccessor accessorItems = provider.getDataAccessor(ACCESSOR_ITEMS);
    int nItems = items.getSize();
    int nRules = ruleDomain.getSize();
    // Reused for each rule: support then confidence, the order of the Field members written by
    // writeRules.
    double[] figures = new double[2];
    List rules = new ArrayList();
    for (int r = 0; r < nRules; r++) {
      // Positions the Rule axis first so the Rules and Items reads below are taken for rule r.
      ruleDomain.setPosition(r);
      Support.get(provider.getDataAccessor(ACCESSOR_RULES), provider.getDomainIterator(DOMAIN_FIELD), figures);
      sides.reset();
      // Resetting Side selects the Antecedent member; readCase counts any non-zero cell as on that
      // side.
      int[] antecedent = members(readCase(accessorItems, items, nItems));
      // Moves to the Consequent member for the second read.
      sides.advance();
      rules.add(new Rule(antecedent, members(readCase(accessorItems, items, nItems)), figures[0], figures[1]));
    }
    return rules;
  }

  /**
   * Writes the rules and the number of cases into the model accessors. The Side and Field members
   * are named before any value.
   */
  static void writeRules(DataProvider provider, List rules, int nCases) {
    DomainIterator items = provider.getDomainIterator(DOMAIN_ITEM);
    DomainIterator ruleDomain = provider.getDomainIterator(DOMAIN_RULE);
    DomainIterator sides = provider.getDomainIterator(DOMAIN_SIDE);
    DomainIterator fields = provider.getDomainIterator(DOMAIN_FIELD);
    DataAccessor accessorItems = provider.getDataAccessor(ACCESSOR_ITEMS);
    // Names the two Side and two Field members; values below are written by position, so this
    // order fixes which is antecedent and which is support.
    Support.setFields(sides, new String[] {SIDE_ANTECEDENT, SIDE_CONSEQUENT});
    Support.setFields(fields, new String[] {FIELD_SUPPORT, FIELD_CONFIDENCE});
    for (int r = 0; r < rules.size(); r++) {
      Rule rule = (Rule) rules.get(r);
      ruleDomain.setPosition(r);
      // The Field members take support then confidence.
      Support.put(provider.getDataAccessor(ACCESSOR_RULES), fields, new double[] {rule.support, rule.confidence});
      int i = 0;
      items.reset();
      // For each item writes a flag per side, 1 when the item is on that side and 0 otherwise; the
      // side iterator is reset per item so both flags land on the current item.
      do {
        sides.reset();
        // binarySearch needs the ascending sides that rules and importPmml produce.
        accessorItems.setNumericalValue(Arrays.binarySearch(rule.antecedent, i) >= 0 ? 1 : 0);
        sides.advance();
        accessorItems.setNumericalValue(Arrays.binarySearch(rule.consequent, i) >= 0 ? 1 : 0);
        i++;
      } while (items.advance());
    }
    // The Cases domain has one member, so its reset positions the single cell for the case count.
    provider.getDomainIterator(DOMAIN_CASES).reset();
    provider.getDataAccessor(ACCESSOR_CASES).setNumericalValue(nCases);
  }

  @Override
  public boolean build(DataProvider provider) {
    boolean[][] cases = readCases(provider);
    int nItems = provider.getDomainIterator(DOMAIN_ITEM).getSize();
    // Stops at the first case holding any item; when none does there is nothing to mine and the
    // build fails with the localized message.
    boolean any = false;
    for (int k = 0; k < cases.length && !any; k++)
      any = members(cases[k]).length > 0;
    if (!any) {
      ResourceBundle resourceBundle = ResourceBundle.getBundle("algorithms", Locale.getDefault());
      throw new DataMiningException(resourceBundle.getString("ASSOCRULE_NO_VALID_DATA"));
    }
    List itemsets = frequentItemsets(cases, nItems, m_minSupport);
    // The number of cases is stored with the rules and becomes exportPmml's transaction count.
    writeRules(provider, rules(itemsets, cases.length, m_minConfidence), cases.length);
    return true;
  }

  @Override
  public boolean apply(DataProvider provider) {
    List rules = readRules(provider);
    DataAccessor basket = provider.getDataAccessor(ACCESSOR_BASKET);
    DataAccessor prediction = provider.getDataAccessor(ACCESSOR_PREDICTION);
    DomainIterator items = provider.getDomainIterator(DOMAIN_ITEM);
    DomainIterator cases = provider.getDomainIterator(DOMAIN_CASE);
    int nItems = items.getSize();
    // readCase resets the item iterator for reading, and it is reset again before the predictions
    // are written to the same item positions.
    cases.reset();
    do {
      double[] score = predict(rules, readCase(basket, items, nItems));
      int i = 0;
      items.reset();
      do {
        prediction.setNumericalValue(score[i++]);
      } while (i < nItems && items.advance());
    } while (cases.advance());
    return true;
  }

  /**
   * Writes two figures: the share of rules firing on a test case whose consequent the case holds
   * too, and the share of test cases on which at least one rule fires.
   */
  @Override
  public boolean test(DataProvider provider) {
    List rules = readRules(provider);
    boolean[][] cases = readCases(provider);
    // fired counts (case, rule) pairs whose antecedent holds, hits those whose consequent holds
    // too, covered the cases with at least one firing rule.
    int fired = 0, hits = 0, covered = 0;
    for (int k = 0; k < cases.length; k++) {
      boolean any = false;
      for (int r = 0; r < rules.size(); r++) {
        Rule rule = (Rule) rules.get(r);
        if (!holds(cases[k], rule.antecedent)) continue;
        any = true;
        fired++;
        if (holds(cases[k], rule.consequent)) hits++;
      }
      if (any) covered++;
    }
    DataAccessor test = provider.getDataAccessor(ACCESSOR_TEST);
    DomainIterator testDomain = provider.getDomainIterator(DOMAIN_TEST);
    testDomain.reset();
    // With no rule firing the first figure is NaN rather than a division by zero; e.g. 3 hits out
    // of 4 firings give 0.75.
    test.setNumericalValue(fired == 0 ? Double.NaN : (double) hits / fired);
    testDomain.advance();
    // Share of cases covered: 5 out of 10 cases gives 0.5.
    test.setNumericalValue((double) covered / cases.length);
    return true;
  }

  @Override
  public boolean exportPmml(DataProvider provider) {
    List rules = readRules(provider);
    DomainIterator items = provider.getDomainIterator(DOMAIN_ITEM);
    List names = new ArrayList();
    // Item member names in domain order; position plus one becomes the PMML item id.
    items.reset();
    do {
      names.add(items.getField());
    } while (names.size() < items.getSize() && items.advance());
    provider.getDomainIterator(DOMAIN_CASES).reset();
    // Reads the single Cases cell written by writeRules.
    int nCases = (int) provider.getDataAccessor(ACCESSOR_CASES).getNumericalValue();

    // the item sets the rules name, each once, with the support known for it
    Map itemsets = new LinkedHashMap();
    for (int r = 0; r < rules.size(); r++) {
      Rule rule = (Rule) rules.get(r);
      // An antecedent's support is recovered from the rule: support/confidence =
      // (count(S)/n)/(count(S)/count(A)) = count(A)/n, e.g. 0.2/0.5 = 0.4. A repeated put
      // overwrites the value but a LinkedHashMap keeps the first insertion position.
      itemsets.put(Arrays.toString(rule.antecedent), new Object[] {rule.antecedent, new Double(rule.support / rule.confidence)});
      // A consequent set gets no support unless some rule also uses it as an antecedent, in which
      // case the put above fills it.
      if (!itemsets.containsKey(Arrays.toString(rule.consequent)))
        itemsets.put(Arrays.toString(rule.consequent), new Object[] {rule.consequent, null});
    }

    StringBuffer b = new StringBuffer();
    b.append(BRAC + DATA_DICTIONARY + SPACE + NUMBER_OF_FIELDS + EQUOTE + ONE + QUO_KET);
    b.append(BRAC + DATA_FIELD + SPACE + NAME + EQUOTE + DOMAIN_ITEM + QSPACE + OPTYPE + EQUOTE + CATEGORICAL
             + QSPACE + DATA_TYPE + EQUOTE + STRING + QUO_KET);
    for (int i = 0; i < names.size(); i++)
      b.append(BRAC + Value + SPACE + VALUE + EQUOTE + names.get(i) + QUO_SLASH_KET);
    b.append(BRASH + DATA_FIELD + KET + BRASH + DATA_DICTIONARY + KET);
    b.append(BRAC + TRANSFORM_DICTIONARY + SLA_KET);
    // Header: transactions from the Cases cell, the current thresholds, and the counts of items,
    // item sets and rules.
    b.append(BRAC + ASSOCIATION_MODEL + SPACE + FUNCTION_NAME + EQUOTE + ASSOCIATION_RULES + QSPACE
             + NUMBER_TRANSACTIONS + EQUOTE + nCases + QSPACE
             + MINIMUM_SUPPORT + EQUOTE + m_minSupport + QSPACE
             + MINIMUM_CONFIDENCE + EQUOTE + m_minConfidence + QSPACE
             + NUMBER_ITEMS + EQUOTE + names.size() + QSPACE
             + NUMBER_ITEMSETS + EQUOTE + itemsets.size() + QSPACE
             + NUMBER_RULES + EQUOTE + rules.size() + QUO_KET);
    b.append(BRAC + MINING_SCHEMA + KET + BRAC + MINING_FIELD + SPACE + NAME + EQUOTE + DOMAIN_ITEM
             + QUO_SLASH_KET + BRASH + MINING_SCHEMA + KET);
    for (int i = 0; i < names.size(); i++)
      b.append(BRAC + Item + SPACE + ID + EQUOTE + (i + 1) + QSPACE + VALUE + EQUOTE + names.get(i) + QUO_SLASH_KET);
    // Key order fixes the item set ids, position plus one, the same numbering the rule references
    // below get through indexOf.
    List keys = new ArrayList(itemsets.keySet());
    for (int s = 0; s < keys.size(); s++) {
      Object[] set = (Object[]) itemsets.get(keys.get(s));
      int[] members = (int[]) set[0];
      b.append(BRAC + ITEMSET + SPACE + ID + EQUOTE + (s + 1) + QSPACE);
      // Sets with no known support are written without the attribute.
      if (set[1] != null)
        b.append(SUPPORT + EQUOTE + set[1] + QSPACE);
      b.append(NUMBER_ITEMS + EQUOTE + members.length + QUO_KET);
      for (int k = 0; k < members.length; k++)
        b.append(BRAC + Item_Ref + SPACE + item_Ref + EQUOTE + (members[k] + 1) + QUO_SLASH_KET);
      b.append(BRASH + ITEMSET + KET);
    }
    for (int r = 0; r < rules.size(); r++) {
      Rule rule = (Rule) rules.get(r);
      b.append(BRAC + ASSOCIATION_RULE + SPACE + SUPPORT + EQUOTE + rule.support + QSPACE
               + CONFIDENCE + EQUOTE + rule.confidence + QSPACE
               + ANTECEDENT + EQUOTE + (keys.indexOf(Arrays.toString(rule.antecedent)) + 1) + QSPACE
               + CONSEQUENT + EQUOTE + (keys.indexOf(Arrays.toString(rule.consequent)) + 1) + QUO_SLASH_KET);
    }
    b.append(BRASH + ASSOCIATION_MODEL + KET);
    PmmlWriter writer = provider.getPmmlWriter();
    return writer.write(b.toString());
  }

  @Override
  public boolean importPmml(DataProvider provider) {
    // Takes the first AssociationModel element anywhere in the document; without one the import is
    // refused.
    Element model = (Element) XmlSupport.getStringElement(provider.getPmml())
        .getElementsByTagName(ASSOCIATION_MODEL).item(0);
    if (model == null)
      return false;
    // A missing or malformed threshold attribute makes the parse throw.
    m_minSupport = Double.parseDouble(model.getAttribute(MINIMUM_SUPPORT));
    m_minConfidence = Double.parseDouble(model.getAttribute(MINIMUM_CONFIDENCE));

    // items in document order; their ids map to positions
    DomainIterator items = provider.getDomainIterator(DOMAIN_ITEM);
    // Maps each PMML item id to its document position, which becomes its Item position; each
    // setField adds a member name in that order.
    Map itemIds = new HashMap();
    NodeList list = model.getElementsByTagName(Item);
    for (int i = 0; i < list.getLength(); i++) {
      Element item = (Element) list.item(i);
      itemIds.put(item.getAttribute(ID), new Integer(i));
      items.setField(item.getAttribute(VALUE));
    }
    Map itemsets = new HashMap();
    list = model.getElementsByTagName(ITEMSET);
    for (int s = 0; s < list.getLength(); s++) {
      Element set = (Element) list.item(s);
      NodeList refs = set.getElementsByTagName(Item_Ref);
      int[] members = new int[refs.getLength()];
      for (int k = 0; k < members.length; k++)
        members[k] = ((Integer) itemIds.get(((Element) refs.item(k)).getAttribute(item_Ref))).intValue();
      // Sorted so rule sides stay ascending, as writeRules' binary searches need.
      Arrays.sort(members);
      itemsets.put(set.getAttribute(ID), members);
    }
    List rules = new ArrayList();
    DomainIterator ruleDomain = provider.getDomainIterator(DOMAIN_RULE);
    list = model.getElementsByTagName(ASSOCIATION_RULE);
    for (int r = 0; r < list.getLength(); r++) {
      Element rule = (Element) list.item(r);
      // Rules refer to item sets by id; the r-th rule becomes Rule member r+1.
      rules.add(new Rule((int[]) itemsets.get(rule.getAttribute(ANTECEDENT)),
                         (int[]) itemsets.get(rule.getAttribute(CONSEQUENT)),
                         Double.parseDouble(rule.getAttribute(SUPPORT)),
                         Double.parseDouble(rule.getAttribute(CONFIDENCE))));
      // The member name joins DOMAIN_RULE, DOT and the rule number counted from one.
      ruleDomain.setField(DOMAIN_RULE + DOT + (r + 1));
    }
    // Names the single Cases member before writeRules writes the transaction count into it.
    provider.getDomainIterator(DOMAIN_CASES).setField(DOMAIN_CASES);
    writeRules(provider, rules, Integer.parseInt(model.getAttribute(NUMBER_TRANSACTIONS)));
    return true;
  }
}
