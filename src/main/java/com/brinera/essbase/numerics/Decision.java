/*
 * Builds, prunes, stores and applies a classification tree over rows made of categorical strings,
 * numeric values and a class label. Rows go in through add as weighted cases. grow then fills
 * missing values, expands nodes depth-first with a stack by taking the split with the highest gain
 * from probe, and prunes bottom-up using Beta-based error estimates. An internal node's m_index
 * selects a categorical column (below m_clen) or a numeric column, and its children are keyed by
 * category or by the lessThan/greaterThan side of m_value. encode flattens a tree into a
 * depth-first listing whose terminal counts let decode rebuild it, and several methods write or
 * print the tree as text.
 */
package com.brinera.essbase.numerics;

import com.brinera.essbase.dmf.IPrivateConstants;
import com.brinera.essbase.util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.Vector;

/**
* A Decision node implementation
*/

public class Decision implements IPrivateConstants {

   /**
    * Tolerance: nodes with entropy below it count as pure, and neighbouring sorted numeric values
    * closer than it are never split apart.
    */
   final static double EPSILON = 1.0E-5;
   /**
    * Exponent used by dumper.
    */
   final static int DUMP = 4;

   final static String DECISION = "decision";
   final static String LESS_THAN = "lessThan";
   final static String GREATER_THAN = "greaterThan";


   // data fields

   int m_id = -1;
   /**
    * Id of the parent node, filled in by encode and decode; 0 otherwise.
    */
   int m_parent = 0;
   /**
    * Counts of categorical and numeric columns; both are -1 until the first row accepted by add
    * fixes them, after which every row must match.
    */
   int m_clen = -1;
   int m_nlen = -1;
   /**
    * Training cases that reached this node; Case has no equals, so identical rows are kept as
    * separate entries.
    */
   Set m_cases;
   /**
    * Total case weight and entropy of this node, both set by default_entropy.
    */
   double m_weight = 0.0;
   double m_entropy = 0.0;
   /**
    * Split column: -1 for a leaf; below m_clen it indexes categoric, otherwise numeric[m_index -
    * m_clen], e.g. with m_clen 3 an index of 4 reads numeric[1].
    */
   int m_index = -1;
   /**
    * Branch label that led here from the parent: a category value, or LESS_THAN / GREATER_THAN for
    * a numeric split.
    */
   String m_attribute = "";
   /**
    * Numeric threshold; stays NaN for categorical splits and leaves.
    */
   double m_value = Double.NaN;
   /**
    * Majority class and its weight, chosen by default_entropy.
    */
   String m_class = "";
   double m_def_weight = 0.0;
   /**
    * Number of stack levels decode pops after this node; encode sets it for leaves.
    */
   int m_terminal = 0;
   /**
    * Column indices still open for splitting this node; siblings share one array, and extend
    * clears it once the node is processed.
    */
   int[] m_go;
   /**
    * Estimated error mass: Beta-based for leaves, the sum over children or the raised-subtree
    * estimate after pruning.
    */
   double m_errors = 0.0;
   Vector m_children;

   /**
    * Class-to-weight table built by default_entropy; probe seeds its numeric sweep from it.
    */
   Entropy m_classes;
   /**
    * Cursor kept by next_case between calls.
    */
   Iterator m_iterator;


   /**
    * Constructor for fast construction from data points
    */
   public Decision() {
      m_cases = new HashSet();
   }


   /**
    * Constructor for constructing/accessing the tree structure
    */
   public Decision(int id,
                   String attribute,
                   int index,
                   double value,
                   String clas,
                   int terminal) {

      // Fields not passed keep their defaults, so m_cases and m_children stay null here.
      m_id = id;
      m_attribute = attribute;
      m_index = index;
      m_value = value;
      m_class = clas;
      m_terminal = terminal;
   }


   Decision(int clen,
            int nlen) {

      // Used by extend for child nodes, which carry the root's column counts.
      m_clen = clen;
      m_nlen = nlen;
      m_cases = new HashSet();
   }


   /**
    * @return node id
    */
   public int id() {

      return m_id;
   }


   /**
    * @return class value
    */
   public String clazz() {

      return m_class;
   }


   /**
    * @return attribute value associated with this node
    */
   public String attribute() {

      return m_attribute;
   }


   /**
    * @return split value of node
    */
   public double value() {

      return m_value;
   }


   /**
    * @return index value of node
    */
   public int index() {

      return m_index;
   }


   /**
    * Sets the index value of node
    */
   public void index(int index) {

      m_index = index;
   }


   /**
    * @return terminal number of node
    */
   public int terminal() {

      return m_terminal;
   }


   /**
    * @return number of categorical variables for this tree
    */
   public int cat_size() {

      return m_clen;
   }


   /**
    * @return children collection of node
    */
   public Vector children() {

      return m_children;
   }









   /**
    * Fast construction method
    */
   public boolean add(String[] categ,
                      double[] numeri,
                      String clas) {

      // Rows without a class, or without any attribute array, are skipped but still reported as
      // accepted (true).
      if (clas == null || clas.equals(""))
         return true;
      if (categ == null && numeri == null)
         return true;

      // The first accepted row fixes the shape: 3 categoricals and null numerics give m_clen 3 and
      // m_nlen 0, and a later row with a numeric array of length 2 is rejected with false.
      if (m_clen < 0 && m_nlen < 0) {  // initialize
         m_clen = categ == null ? 0 : categ.length;
         m_nlen = numeri == null ? 0 : numeri.length;
      }
      else {  // verify consistency
         if (m_clen > 0 && (categ == null || categ.length != m_clen))
            return false;
         if (m_clen == 0 && categ != null && categ.length > 0)
            return false;
         if (m_nlen > 0 && (numeri == null || numeri.length != m_nlen))
            return false;
         if (m_nlen == 0 && numeri != null && numeri.length > 0)
            return false;
      }

      // Each new case starts with weight 1.0 and keeps the arrays as passed, so regularize later
      // writes its fills into the caller's arrays.
      Case c = new Case(categ, numeri, clas, 1.0);

      m_cases.add(c);
      return true;
   }



   /**
    * Fills empty categorical variables (i.e. "") and missing numeric values (i.e. NaNs)
    * with values sampled from valid cases
    */
   public void regularize(long seed) {

      // Each column is handled on its own: a case with an empty category takes the value of a
      // randomly chosen valid case, and its weight is scaled by the valid fraction.
      if (m_cases.size() == 0)
         throw new RuntimeException("Empty cases set");

      Random r = new Random(seed);

      for (int i = 0; i < m_clen; i++) {

         Vector u = new Vector();
         Vector v = new Vector();

         for (Iterator it = m_cases.iterator(); it.hasNext();) {

            Case c = (Case) it.next();

            if (c.categoric[i].equals(""))
               v.add(c);
            else
               u.add(c);
         }

         int ulen = u.size();

         // A column with no valid value has nothing to sample from, so the build is aborted.
         if (ulen == 0)
            throw new RuntimeException("Decision tree: no valid cases");

         // Example: 10 cases with 2 empty in this column give factor 0.8; a case missing in two
         // such columns is scaled twice, to 0.64.
         double factor = (double) ulen / (double) m_cases.size();

         for (int j = 0; j < v.size(); j++) {

            Case c1 = (Case) v.get(j);
            Case c2 = (Case) u.get(r.nextInt(ulen));
            c1.categoric[i] = c2.categoric[i];
            c1.weight *= factor;
         }
      }

      // Numeric columns follow the same scheme, with NaN marking a missing value.
      for (int i = 0; i < m_nlen; i++) {

         Vector u = new Vector();
         Vector v = new Vector();

         for (Iterator it = m_cases.iterator(); it.hasNext();) {

            Case c = (Case) it.next();

            if (Double.isNaN(c.numeric[i]))
               v.add(c);
            else
               u.add(c);
         }

         int ulen = u.size();

         if (ulen == 0)
            throw new RuntimeException("Decision tree: no valid cases");

         double factor = (double) ulen / (double) m_cases.size();

         for (int j = 0; j < v.size(); j++) {

            Case c1 = (Case) v.get(j);
            Case c2 = (Case) u.get(r.nextInt(ulen));
            c1.numeric[i] = c2.numeric[i];
            c1.weight *= factor;
         }
      }

      // Runs after filling so that class masses include the scaled weights; grow relies on it to
      // set m_entropy, m_weight and m_classes before extend reads them.
      default_entropy();
   }




   /**
    * Compute summary entropy-related quantities
    */
   void default_entropy() {

      m_classes = new Entropy();

      // Sums case weights per class.
      for (Iterator it = m_cases.iterator(); it.hasNext();) {

         Case c = (Case) it.next();
         m_classes.add(c.clazz, c.weight);
      }

      double sum = 0.0;

      for (Iterator it = m_classes.table().entrySet().iterator(); it.hasNext();) {

         Map.Entry entry = (Map.Entry) it.next();
         double weight = ((Double) entry.getValue()).doubleValue();

         // The strict comparison keeps the first class met in table order among equal maxima;
         // since m_def_weight starts at 0.0, a class with zero weight never becomes m_class. With
         // masses a=3 and b=5, m_class becomes b and m_def_weight 5.
         if (m_def_weight < weight) {

            m_def_weight = weight;
            m_class = (String) entry.getKey();
         }

         sum += Tools.eta(weight);
      }

      // Entropy is the log of the total mass minus the Tools.eta sum over class masses divided by
      // that total.
      m_weight = m_classes.mass();
      m_entropy = Math.log(m_weight) - sum / m_weight;
   }





   /**
    * Probe node for entropy partition
    */
   double[] probe(int index) {

      // Result is {gain, threshold}; a pure node gets {-1, NaN}, and categorical splits leave the
      // threshold NaN.
      double[] best = {-1.0, Double.NaN};

      if (m_entropy < EPSILON)
         return best;

      Entropy e0 = new Entropy();

      // Categorical column: e1 collects class mass per category and e0 the mass per category, and
      // e0's evaluation is also the divisor of the gain.
      if (index < m_clen) {

         Entropy e1 = new Entropy();

         for (Iterator it = m_cases.iterator(); it.hasNext();) {

            Case c = (Case) it.next();

            String attribute = c.categoric[index];
            e1.add(c.clazz, attribute, c.weight);
            e0.add(attribute, c.weight);
         }

         double factor = e0.evaluate();
         double gain = (m_entropy + factor - e1.evaluate()) / factor;
         best[0] = gain;
      }

      else {

         // Numeric column: cases are sorted ascending on it and swept once, moving each case's
         // weight from the GREATER_THAN side to the LESS_THAN side, so every candidate threshold
         // is scored without recounting.
         Object[] cases = m_cases.toArray();
         Arrays.sort(cases, new Sorter(index - m_clen));

         // All class mass starts on the GREATER_THAN side, copied from the node's class table.
         Entropy e1 = new Entropy(m_classes.table(), GREATER_THAN);
         double mass_l = 0.0;
         double mass_g = m_weight;
         double factor = Math.log(mass_g);
         double value0 = 0.0;
         double value1 = Double.NEGATIVE_INFINITY;
         int n_min = 1;

         for (int i = 0; i < cases.length; i++) {

            Case c = (Case) cases[i];
            value0 = c.numeric[index - m_clen];
            mass_l += c.weight;
            mass_g -= c.weight;
            // factor applies the same log-minus-eta measure as m_entropy to the two side masses,
            // and it divides the gain.
            factor = Math.log(m_weight) - (Tools.eta(mass_l) + Tools.eta(mass_g)) / m_weight;

            e1.add(c.clazz, GREATER_THAN, - c.weight);
            e1.add(c.clazz, LESS_THAN, c.weight);

            // Cases 0..i are now on the LESS_THAN side, the rest on the GREATER_THAN side; n_min
            // keeps at least one case on each side, and the threshold lies between case i and i + 1.
            if (i + 1 < n_min)
               continue;
            if (i >= cases.length - n_min)
               break;
            value1 = ((Case) cases[i + 1]).numeric[index - m_clen];
            // Skips thresholds between values equal within EPSILON, since no split can separate
            // them.
            if (value1 < value0 + EPSILON)
               continue;

            double gain = (m_entropy + factor - e1.evaluate()) / factor;

            if (best[0] < gain) {

               best[0] = gain;
               // The threshold is the midpoint between neighbours, e.g. 2.0 and 3.0 give 2.5, so
               // no training value sits on it; strict < keeps the first best.
               best[1] = (value0 + value1) / 2.;
            }
         }
      }

      return best;
   }






   /**
    * Extend decision stack
    */
   static void extend(Stack stack, double confidence) {

      if (stack.empty())
         return;

      // Ids are handed out in creation order, starting with the root as 1.
      int cnt = 1;
      Decision main_root = (Decision) stack.peek();
      main_root.m_id = cnt++;
      int clen = main_root.m_clen;
      int nlen = main_root.m_nlen;

      // A pure root stays a leaf; it is left on the stack and no error estimate is computed for
      // it.
      if (main_root.m_entropy < EPSILON)
         return;

      // The root may try every column, indices 0 through clen + nlen - 1.
      main_root.m_go = new int[main_root.m_clen + main_root.m_nlen];

      for (int i = 0; i < main_root.m_go.length; i++)
         main_root.m_go[i] = i;

      while (!stack.empty()) {

         Decision root = (Decision) stack.pop();
         double gain = -1.0;
         // A copy, so that dropping the chosen column below does not alter the m_go array shared
         // with this node's siblings.
         int[] parent_go = root.m_go == null ? null : root.m_go.clone();

         if (root.m_entropy > EPSILON && root.m_go != null) {

            // Every remaining column is probed, and negative entries mark removed columns. Strict
            // > keeps the earliest column among equal gains.
            for (int i = 0; i < parent_go.length; i++) {

               if (parent_go[i] < 0)
                  continue;

               double[] argmax = root.probe(parent_go[i]);

               if (argmax[0] > gain) {

                  gain = argmax[0];
                  root.m_value = argmax[1];
                  root.m_index = parent_go[i];
               }
            }
         }

         // No split chosen (pure node or no columns left): the node becomes a leaf whose errors
         // are its weight times the Beta inverse at 1 - confidence, built from misclassified mass
         // + 1 and majority mass; weight 10 with majority 8 uses Beta(3, 8).
         if (root.m_index < 0) {

            double sharp = root.m_def_weight;
            double diffuse = root.m_weight - sharp;
            Beta beta = new Beta(diffuse + 1.0, sharp);
            root.m_errors = root.m_weight * beta.inverse(1 - confidence);
            root.m_go = null;
            continue;
         }

         root.m_go = null;
         int count = 0;

         // A categorical column used here is dropped for the descendants, since each child holds a
         // single value of it; numeric columns stay open for further thresholds.
         for (int i = 0; i < parent_go.length; i++) {

            if (parent_go[i] == root.m_index && root.m_index < root.m_clen)
               parent_go[i] = -1;

            if (parent_go[i] >= 0)
               count++;
         }

         // With no columns left, the children get a null m_go and become leaves when popped.
         int[] go = count == 0 ? null : new int[count];
         count = 0;

         if (go != null) {

            for (int i = 0; i < parent_go.length; i++) {

               if (parent_go[i] >= 0)
                  go[count++] = parent_go[i];
            }
         }

         // TreeMap orders children by key, so for a numeric split greaterThan sorts before
         // lessThan; a value equal to the threshold would fall on the GREATER_THAN side.
         TreeMap map = new TreeMap();

         for (Iterator it = root.m_cases.iterator(); it.hasNext();) {

            Case c = (Case) it.next();
            String attribute = null;

            if (root.m_index < root.m_clen)
               attribute = c.categoric[root.m_index];
            else
               attribute = c.numeric[root.m_index - root.m_clen] < root.m_value ? LESS_THAN : GREATER_THAN;

            Set set = (Set) map.get(attribute);

            if (set == null) {

               set = new HashSet();
               map.put(attribute, set);
            }

            set.add(c);
         }

         root.m_children = new Vector();

         for (Iterator it = map.keySet().iterator(); it.hasNext();) {

            String attribute = (String) it.next();
            Set set = (Set) map.get(attribute);
            // Each child is numbered, given its subset of cases and its branch label, summarised
            // by default_entropy and pushed; the last child pushed is expanded next, which makes
            // the growth depth-first.
            Decision child = new Decision(clen, nlen);
            child.m_id = cnt++;
            child.m_cases = set;
            root.m_children.add(child);
            child.m_attribute = attribute;
            child.m_go = go;
            child.default_entropy();
            stack.push(child);
         }
      }
   }





   /**
    * Adds a node as a child node
    */
   public void adopt(Decision node) {

      // Creates the child list on first use, so a tree can be built node by node from the public
      // constructor.
      if (m_children == null)
         m_children = new Vector();

      m_children.add(node);
   }



   /** 1 - (x^DUMP + (1 - x)^DUMP) **/

   static double dumper(double x) {

      // Example: x = 0.5 gives 1 - (0.0625 + 0.0625) = 0.875, and x = 0 or 1 gives 0.
      return 1 - (Math.pow(x, DUMP) + Math.pow(1 - x, DUMP));
   }




   /**
    * Prune decision stack
    */
   static void prune(Stack stack,
                     double confidence) {

      // Iterative post-order walk: child carries the subtree just finished back up to its parent,
      // or is null while a new node is being entered.
      Decision child = null;

      while (!stack.empty()) {

         Decision parent = (Decision) stack.pop();

         // Only internal children are pushed below, so only a childless root reaches this exit.
         if (parent.m_children == null)
            break;

         int index = -1;
         Decision best_child = null;

         if (child != null) {

            parent.m_errors += child.m_errors;
            index = parent.m_children.indexOf(child);
         }

         while (++index < parent.m_children.size()) {

            child = (Decision) parent.m_children.get(index);
            parent.m_errors += child.m_errors;

            // An internal child must be pruned first, so the parent goes back on the stack under
            // it and the walk descends.
            if (child.m_index >= 0) {

               stack.push(parent);
               stack.push(child);
               break;
            }
         }

         // All children are done: this parent is finished and is handed to its own parent.
         if (index >= parent.m_children.size())
            child = parent;
         else
            child = null;

         if (child != null) {

            // Picks the child with the lowest error rate errors/weight; the first one wins on
            // ties.
            double gain = Double.MAX_VALUE;

            for (int i = 0; i < parent.m_children.size(); i++) {

               Decision candidate = (Decision) parent.m_children.get(i);
               double value = candidate.m_errors / candidate.m_weight;

               if (value < gain) {

                  gain = value;
                  best_child = candidate;
               }
            }

            // low_errors is the weight of this node's cases that would be misclassified if
            // best_child's subtree replaced this node.
            double low_errors = parent.m_weight;

            for (Iterator it = parent.m_cases.iterator(); it.hasNext();) {

               Case c = (Case) it.next();
               String clas = classify(best_child, c.categoric, c.numeric);

               if (clas.equals(c.clazz))
                  low_errors -= c.weight;
            }

            // Pessimistic error of that replacement: weight times the Beta inverse at 1 -
            // confidence.
            Beta beta = new Beta(1 + low_errors, parent.m_weight - low_errors);
            double x = beta.inverse(1 - confidence);
            double fun = parent.m_weight * x;

            // If this is cheaper than the summed child errors, the node takes the best child's id,
            // class, split and children but keeps its own cases, weight and m_attribute, so its
            // parent's branch still matches it.
            if (fun < parent.m_errors) {

               parent.m_id = best_child.m_id;
               parent.m_class = best_child.m_class;
               parent.m_index = best_child.m_index;
               parent.m_value = best_child.m_value;
               parent.m_errors = fun;
               parent.m_children = best_child.m_children;
            }
         }
      }
   }





   /**
    * Prune decision subtree recursively
    */
   static void prune(Decision parent,
                     double confidence) {

      // Recursive form of the same pruning. Errors are reset first so repeated calls do not pile
      // up; leaf children are not recursed into and keep the estimate from extend.
      parent.m_errors = 0.0;

      if (parent.m_children == null)
         return;

      for (int i = 0; i < parent.m_children.size(); i++) {

         Decision child = (Decision) parent.m_children.get(i);

         if (child.m_index >= 0)
            prune(child, confidence);

         parent.m_errors += child.m_errors;
      }

      double gain = Double.MAX_VALUE;
      Decision best_child = null;

      for (int i = 0; i < parent.m_children.size(); i++) {

         Decision child = (Decision) parent.m_children.get(i);
         double value = child.m_errors / child.m_weight;

         if (value < gain) {

            gain = value;
            best_child = child;
         }
      }

      double low_errors = parent.m_weight;

      for (Iterator it = parent.m_cases.iterator(); it.hasNext();) {

         Case c = (Case) it.next();
         String clazz = classify(best_child, c.categoric, c.numeric);

         if (clazz.equals(c.clazz))
            low_errors -= c.weight;
      }

      Beta beta = new Beta(1 + low_errors, parent.m_weight - low_errors);
      double x = beta.inverse(1 - confidence);
      double fun = parent.m_weight * x;

      if (fun < parent.m_errors) {

         parent.m_id = best_child.m_id;
         parent.m_class = best_child.m_class;
         parent.m_index = best_child.m_index;
         parent.m_value = best_child.m_value;
         parent.m_errors = fun;
         parent.m_children = best_child.m_children;
      }
   }



   /**
    * Classifier on decision tree
    */
   public static String classify(Decision root,
                                 String[] categoric,
                                 double[] numeric) {

      // Walks down iteratively. If no child matches, the walk stops and returns the class of the
      // current node.
      for (Decision child = root; ; ) {

         root = child;

         if (root.m_index < 0)
            return root.m_class;

         // Categorical split: follow the child whose label equals the row's value in that column.
         if (root.m_index < root.m_clen) {

            String attribute = categoric[root.m_index];

            for (int i = 0; i < root.m_children.size(); i++) {

               child = (Decision) root.m_children.get(i);

               if (child.m_attribute.equals(attribute))
                  break;
            }

            if (!child.m_attribute.equals(attribute))
               child = null;
         }
         else {

            // Numeric split: reads the first two children and takes the LESS_THAN one below the
            // threshold and the GREATER_THAN one above it.
            double value = numeric[root.m_index - root.m_clen];

            for (int i = 0; i < 2; i++) {

               child = (Decision) root.m_children.get(i);

               if (value < root.m_value && child.m_attribute.equals(LESS_THAN)
                   || value > root.m_value && child.m_attribute.equals(GREATER_THAN))
                  break;
            }
         }

         if (child == null)
            return root.m_class;
      }
   }





   /**
    * Constructs decision tree
    */
   public static void grow(Decision root,
                           double confidence,
                           long seed) {

      // Order matters: regularize sets the root's entropy summary that extend reads.
      root.regularize(seed);

      Stack stack = new Stack();
      stack.push(root);
      extend(stack, confidence);

      // extend may leave the stack empty, so the root is pushed again to start the pruning walk.
      stack.push(root);
      prune(stack, confidence);
   }





   /**
    * @return summary weight of current node
    */
   public double weight() {

      return m_weight;
   }






   public static void traverse(Decision root, int precision) {

      try {

         // Output goes to traverse.txt under the essbase.java.home property's dmf/temp folder; an
         // I/O error is printed, not thrown.
         String data_path =
                 System.getProperties().getProperty("essbase.java.home") + File.separator +
                 "dmf" + File.separator + "temp";

         Writer writer = new FileWriter(data_path + File.separator + "traverse.txt");
         BufferedWriter out = new BufferedWriter(writer);
         traverse_brief(root, out, precision);
         out.close();
      }

      catch (IOException e) {

         System.out.println(e.getMessage());
      }
   }






   static void traverse_brief(Decision node,
                              BufferedWriter out,
                              int precision) throws IOException {

      // One space-separated line per node in pre-order: id, parent, attribute, index, rounded
      // value, class, terminal.
      out.write(node.m_id + " " + node.m_parent + " " + node.m_attribute + " " + node.m_index + " " + Util.round(node.m_value, precision) + " " + node.m_class + " " + node.m_terminal);
      out.newLine();

      if (node.m_children == null)
         return;

      for (int i = 0; i < node.m_children.size(); i++) {

         Decision child = (Decision) node.m_children.get(i);
         traverse_brief(child, out, precision);
      }
   }






   /**
    * Writes the key=value tree dump to data_path; I/O errors are printed.
    */
   public static void traverse(Decision node,
                               String data_path,
                               int precision) {

      try {

         Writer writer = new FileWriter(data_path);
         BufferedWriter out = new BufferedWriter(writer);
         traverse(node, out, precision);
         out.close();
      }

      catch (IOException e) {

         System.out.println(e.getMessage());
      }
   }






   /**
    * Pre-order key=value dump: value appears only for numeric splits and class only for leaves,
    * and a negative precision disables rounding.
    */
   static void traverse(Decision node,
                        BufferedWriter out,
                        int precision) throws IOException {

      // print node information

      out.write("id="+node.m_id);
      out.write(" attribute="+node.m_attribute);

      if (node.m_index >= 0) {

         out.write(" index="+node.m_index);

         if (node.m_index >= node.m_clen) {

            if (precision >= 0) {

               double value = Util.round(node.m_value, precision);
               out.write(" value="+value);
            }
            else
               out.write(" value="+node.m_value);
         }
      }
      else
         out.write(" class="+node.m_class);

      double weight = precision >= 0 ? Util.round(node.m_weight, precision) : node.m_weight;
      double errors = precision >= 0 ? Util.round(node.m_errors, precision) : node.m_errors;
      out.write(" weight="+weight);
      out.write(" errors="+errors);
      out.newLine();

      if (node.m_children == null)
         return;

      // recur on sub-tree

      for (int i = 0; i < node.m_children.size(); i++) {

         Decision child = (Decision) node.m_children.get(i);
         traverse(child, out, precision);
      }
   }





   /**
    * Writes tree summary to a data file
    */
   public static void write(Vector vector,
                            String data_path,
                            int precision) {

      try {

         Writer writer = new FileWriter(data_path);
         BufferedWriter out = new BufferedWriter(writer);

         // Nodes are written in list order, e.g. as produced by encode.
         for (int i = 0; i < vector.size(); i++) {

            Decision node = (Decision) vector.get(i);
            node.write_brief(out, precision);
         }

         out.close();
      }

      catch (IOException e) {

         System.out.println(e.getMessage());
      }
   }





   /**
    * Writes attribute, index, value, class and terminal, the constructor's arguments in order
    * minus id, each preceded by a space; the value is always rounded.
    */
   void write_brief(BufferedWriter out,
                    int precision) throws IOException {

      out.write(" " + m_attribute);
      out.write(" " + m_index);
      double value = Util.round(m_value, precision);
      out.write(" " + value);
      out.write(" " + m_class);
      out.write(" " + m_terminal);

      out.newLine();
   }








   /**
    * Same key=value form as the tree dump, plus terminal, for one node.
    */
   void write(BufferedWriter out,
              int precision) throws IOException {

      out.write("id="+m_id);
      out.write(" attribute="+m_attribute);

      if (m_index >= 0) {

         out.write(" index="+m_index);

         if (m_index >= m_clen) {

            if (precision >= 0) {

               double value = Util.round(m_value, precision);
               out.write(" value="+value);
            }
            else
               out.write(" value="+m_value);
         }
      }
      else
         out.write(" class="+m_class);

      out.write(" terminal="+m_terminal);

      double weight = precision >= 0 ? Util.round(m_weight, precision) : m_weight;
      double errors = precision >= 0 ? Util.round(m_errors, precision) : m_errors;
      out.write(" weight="+weight);
      out.write(" errors="+errors);

      out.newLine();
   }






   /**
    * Sizes of categorical and numerical domain context
    */
   public int[] sizes() {

      int[] array = new int[2];
      array[0] = m_clen;
      array[1] = m_nlen;
      return array;
   }





   /**
    * Encode a tree as depth-first listing of nodes
    * @param vector tree listing
    */
   public void encode(int terminal, Vector vector) {

      // Children are detached before listing, so after encode the nodes form a flat pre-order list
      // that only decode links back together.
      Vector tmp_children = m_children;
      m_children = null;
      vector.add(this);

      // terminal counts the subtrees that close at a node: a leaf closes its own plus the count
      // passed in, and only the last child inherits that count. R with leaf A and child B holding
      // leaves C and D gives A 1, C 1, D 3.
      if (tmp_children == null)
         m_terminal = terminal + 1;

      else {

         int children_size = tmp_children.size();

         for (int i = 0; i < children_size; i++) {

            Decision child = (Decision) tmp_children.get(i);
            child.m_parent = m_id;
            child.encode(i < children_size - 1 ? 0 : terminal + 1, vector);
         }
      }
   }






   /**
    * Decode nodes collection into a tree
    * @return tree origin node
    */
   public static Decision decode(Vector vector) {

      Stack stack = new Stack();
      Decision node = (Decision) vector.get(0);
      // The root is never popped, so its terminal is treated as 0; a negative id becomes the
      // node's list position.
      node.m_terminal = 0;

      if (node.m_id < 0)
         node.m_id = 0;

      stack.push(node);

      for (int i = 1; i < vector.size(); i++) {

         Decision child = (Decision) vector.get(i);
         if (child.m_id < 0)
            child.m_id = i;

         Decision parent = (Decision) stack.peek();
         if (parent.m_children == null)
            parent.m_children = new Vector();

         parent.m_children.add(child);
         stack.push(child);

         int terminal = child.m_terminal;
         child.m_parent = parent.m_id;

         // Pops terminal levels after the push, returning to the node whose next child follows.
         // For R, A(1), B(0), C(1), D(3): A pops back to R, B stays as the parent of C and D, and
         // D empties the stack.
         while (terminal-- > 0)
            stack.pop();
      }

      return node;
   }






   /**
    * Pre-order listing that, unlike encode, leaves the children attached.
    */
   public void traverse(Vector vector) {

      vector.add(this);

      if (m_children == null)
         return;

      for (int i = 0; i < m_children.size(); i++) {

         Decision child = (Decision) m_children.get(i);
         child.traverse(vector);
      }
   }







   /**
    * Prints node summary information on standard output
    */
   void print() {

      System.out.println("id\t\t\t\t" + m_id);
      System.out.println("parent\t\t\t" + m_parent);
      System.out.println("attribute\t\t" + m_attribute);
      System.out.println("index\t\t\t" + m_index);
      System.out.println("value\t\t\t" + m_value);
      System.out.println("class\t\t\t" + m_class);
      System.out.println();
   }








   /**
    * Depth-first browsing
    */
   public void print_tree() {

      print();

      if (m_children == null)
         return;

      for (int i = 0; i < m_children.size(); i++) {

         Decision child = (Decision) m_children.get(i);
         child.print_tree();
      }
   }






   public static void print_vector(Vector vector) {

      for (int i = 0; i < vector.size(); i++) {

         Decision node = (Decision) vector.get(i);
         node.print();
      }
   }






   /**
    * Same fields as print, written to out with a blank line after each node.
    */
   void out(BufferedWriter out) throws IOException {

      out.write("id\t\t\t" + m_id);
      out.newLine();
      out.write("parent\t\t" + m_parent);
      out.newLine();
      out.write("attribute\t\t" + m_attribute);
      out.newLine();
      out.write("index\t\t\t" + m_index);
      out.newLine();
      out.write("value\t\t\t" + m_value);
      out.newLine();
      out.write("class\t\t\t" + m_class);
      out.newLine();
      out.newLine();
   }





   /**
    * Writes out information to data_path data file
    */
   public static void out_tree(Decision node,
                               String data_path) {

      try {

         Writer writer = new FileWriter(data_path);
         BufferedWriter out = new BufferedWriter(writer);
         out_tree(node, out);
         out.close();
      }

      catch (IOException e) {

         // Unlike traverse, I/O failures here are rethrown as RuntimeException.
         throw new RuntimeException(e.getMessage());
      }
   }






   static void out_tree(Decision node,
                        BufferedWriter out) throws IOException {

      node.out(out);

      if (node.m_children == null)
         return;

      for (int i = 0; i < node.m_children.size(); i++) {

         Decision child = (Decision) node.m_children.get(i);
         out_tree(child, out);
      }
   }











   public static void out_vector(Vector vector,
                                 String data_path) {

      try {

         Writer writer = new FileWriter(data_path);
         BufferedWriter out = new BufferedWriter(writer);

         // Each node of the list is written with out, in list order.
         for (int i = 0; i < vector.size(); i++) {

            Decision node = (Decision) vector.get(i);
            node.out(out);
         }

         out.close();
      }

      catch (IOException e) {

         throw new RuntimeException(e.getMessage());
      }
   }






   /**
    * Classifier on node basis
    */
   public String classify(String[] categoric,
                          double[] numeric) {

      // Recursive classifier; a node without children answers with its own class.
      if (m_children == null)
         return m_class;

      // Categorical versus numeric is decided by the row's categoric length, not m_clen.
      int clen = categoric == null ? 0 : categoric.length;

      if (m_index < clen) {  // categoric

         // A missing value (empty string here, NaN below) or an unknown category stops at this
         // node and returns its majority class.
         if (categoric[m_index].equals(""))
            return m_class;

         for (int i = 0; i < m_children.size(); i++) {

            Decision child = (Decision) m_children.get(i);

            if (child.m_attribute.equals(categoric[m_index]))
               return child.classify(categoric, numeric);
         }

         return m_class;
      }

      else {  // numeric

         double value = numeric[m_index - clen];

         if (Double.isNaN(value))
            return m_class;

         // A value equal to the threshold goes to the GREATER_THAN child.
         boolean go_left = value < m_value;

         for (int i = 0; i < 2; i++) {

            Decision child = (Decision) m_children.get(i);

            if (child.m_attribute.equals(LESS_THAN) && go_left ||
                child.m_attribute.equals(GREATER_THAN) && !go_left) {

               return child.classify(categoric, numeric);
            }
         }

         return m_class;
      }
   }





   /**
    * Enumerates over cases
    */
   public Object[] next_case() {

      // Each call returns the next case as {categoric, numeric, class, weight}; at the end it
      // returns null once and resets, so the next call starts over.
      if (m_iterator == null)
         m_iterator = m_cases.iterator();

      if (m_iterator.hasNext()) {

         Case c = (Case) m_iterator.next();
         Object[] result = {c.categoric, c.numeric, c.clazz, new Double(c.weight)};
         return result;
      }
      else {

         m_iterator = null;
         return null;
      }
   }



   // inner classes

   class Case {

      /**
       * Holds the row arrays by reference; with no equals override, the HashSet keeps every added
       * row.
       */
      String[] categoric;
      double[] numeric;
      String clazz;
      double weight;

      Case(String[] categoric,
           double[] numeric,
           String clas,
           double weight) {

         this.categoric = categoric;
         this.numeric = numeric;
         // A null class becomes the empty string.
         this.clazz = clas == null ? "" : clas;
         this.weight = weight;
      }
   }




   class Sorter implements Comparator {

      int m_index;

      Sorter(int index) {

         m_index = index;
      }

      public int compare(
                         Object o1,
                         Object o2) {

         Case c1 = (Case) o1;
         Case c2 = (Case) o2;

         // Ascending order on one numeric column; NaN compares equal to everything, but grow runs
         // regularize, which replaces NaNs, before probe sorts.
         return c1.numeric[m_index] < c2.numeric[m_index] ? -1 :
                  c1.numeric[m_index] > c2.numeric[m_index] ? 1 : 0;
      }
   }
}
