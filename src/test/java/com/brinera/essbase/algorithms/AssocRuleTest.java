package com.brinera.essbase.algorithms;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class AssocRuleTest {
  // items 0..3; item 3 is held by one case only
  static final boolean[][] CASES = {
    {true, true, true, false},
    {true, true, false, false},
    {true, false, true, false},
    {false, true, true, true},
  };

  /**
   * Renders each itemset as its items followed by its count, e.g. "[0, 1]2".
   */
  static List names(List sets) {
    List r = new ArrayList();
    for (int i = 0; i < sets.size(); i++) {
      AssocRule.Itemset s = (AssocRule.Itemset) sets.get(i);
      r.add(Arrays.toString(s.items) + s.count);
    }
    return r;
  }

  @Test
  void frequentItemsetsLevelByLevel() {
    // support 0.5 = 2 cases: {3} is out, every pair of 0..2 is in (2 cases each), the triple only 1
    assertEquals(Arrays.asList("[0]3", "[1]3", "[2]3", "[0, 1]2", "[0, 2]2", "[1, 2]2"),
        names(AssocRule.frequentItemsets(CASES, 4, 0.5)));
    // support 0.25 = 1 case: the triple and {1,2,3} join in; {0,3} never held, so {0,1,3} is pruned
    List all = names(AssocRule.frequentItemsets(CASES, 4, 0.25));
    assertTrue(all.contains("[0, 1, 2]1") && all.contains("[1, 2, 3]1"));
    // "[0, 3]0" checks that an itemset with count zero is never kept.
    assertFalse(all.contains("[0, 3]0") || all.toString().contains("[0, 1, 3]"));
  }

  @Test
  void rulesAboveConfidence() {
    // Support 0.25 is 1 of 4 cases, and confidence 1.0 keeps only rules that hold on every case
    // holding the antecedent.
    List rules = AssocRule.rules(AssocRule.frequentItemsets(CASES, 4, 0.25), CASES.length, 1.0);
    // {3} => {1}, {3} => {2}, {3} => {1,2}, {1,3} => {2}, {2,3} => {1}: each holds on the one case with 3
    assertEquals(5, rules.size());
    for (int r = 0; r < rules.size(); r++) {
      AssocRule.Rule rule = (AssocRule.Rule) rules.get(r);
      assertTrue(Arrays.binarySearch(rule.antecedent, 3) >= 0);
      assertEquals(0.25, rule.support, 1e-12);
    }
    AssocRule.Rule pair = (AssocRule.Rule) AssocRule.rules(AssocRule.frequentItemsets(CASES, 4, 0.5), 4, 0.6).get(0);
    // Item 0 is held by 3 cases and 0 with 1 by 2, so support is 2/4 = 0.5 and confidence 2/3.
    assertEquals("[0]=>[1] 0.5 0.6666666666666666",
        Arrays.toString(pair.antecedent) + "=>" + Arrays.toString(pair.consequent) + " " + pair.support + " " + pair.confidence);
  }

  @Test
  void presenceAndPrediction() {
    // NaN and 0 mean absent; any other value, negative included, means present.
    assertFalse(AssocRule.present(Double.NaN) || AssocRule.present(0));
    assertTrue(AssocRule.present(-3));
    List rules = AssocRule.rules(AssocRule.frequentItemsets(CASES, 4, 0.5), 4, 0.6);
    // a case holding item 0 only: 1 and 2 are predicted at 2/3, 0 is held, 3 is not predicted
    double[] score = AssocRule.predict(rules, new boolean[] {true, false, false, false});
    assertTrue(Double.isNaN(score[0]) && Double.isNaN(score[3]));
    // 2/3 is the confidence of {0} => {1}.
    assertEquals(2.0 / 3, score[1], 1e-12);
  }

  @Test
  void unknownParameterRefused() {
    AssocRule a = new AssocRule();
    // An unknown name returns false. A value given as a string is taken and read back as that
    // string.
    assertFalse(a.setParameterValue("maximumSupport", 0.5));
    assertTrue(a.setParameterValue("minimumSupport", "0.3"));
    assertEquals("0.3", a.getParameterValue("minimumSupport"));
  }
}
