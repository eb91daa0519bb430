package com.brinera.essbase.numerics;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

// Generate a naive bayes model for the given data
public class Naive {
    int m_rangeCount;
    Vector m_classes, m_categories[];
    double[] m_min, m_max;
    double m_ranges[][];
    double[] m_classProbs;
    double[][][] m_categoricProbs, m_rangeProbs;
    private static final double THRESHOLD = 0.0001;
    private static final String EMPTY = "";
    private static final String NaN = "NaN";

    // Probability threshold
    double m_threshold = THRESHOLD;


    // Allocate space for the various lists
    public Naive(int nCategorical, int nRanges, int rangeCount,
                 double threshold){

        m_rangeCount = rangeCount;
        m_threshold = threshold;
        m_classes = new Vector();

        // Allocate space for the variable values
        if (!(nCategorical <= 0)) {
            m_categories = new Vector[nCategorical];
            for (int i = 0; i < nCategorical; i++) {
                m_categories[i] = new Vector();
            }
            m_categoricProbs = new double[nCategorical][][];
        }

        if (nRanges <= 0)  return;
        m_ranges = new double[nRanges][m_rangeCount];
        m_min = new double[nRanges];
        m_max = new double[nRanges];
        for (int i = 0; i < nRanges; i++) {
            // These start values sit just inside the double range, so any real observed value
            // replaces them. If a column has no non-NaN values, dx becomes a huge negative number.
            m_min[i] = 1.7976931348623156E306;
            m_max[i] = -1.7976931348623156E306;
        }
        m_rangeProbs = new double[nRanges][][];
    }


    // Use the default probability threshold
    public Naive(int nCategorical, int nRanges, int rangeCount){
        this(nCategorical, nRanges, rangeCount, THRESHOLD);
    }


    // Getters and setters
    public String classes(int i){
        // Vector.get throws ArrayIndexOutOfBoundsException for a bad index, so any out-of-range i
        // returns null.
        try {
            return (String) m_classes.get(i);
        }catch (ArrayIndexOutOfBoundsException ex) {
        }
        return null;
    }


    public void classes(String nuCls){
        if (!(m_classes.indexOf(nuCls) < 0)) {
            return;
        }
        m_classes.add(nuCls);
        return;
    }


    public String categories(int m, int n){
        try {
            return (String) m_categories[m].get(n);
        }catch (ArrayIndexOutOfBoundsException ex) {
        }
        return null;
    }


    public void categories(int m, String category){
        // Duplicates are ignored, so each category keeps the first index it was given.
        if (!(m_categories[m].indexOf(category) < 0)) {
            return;
        }
        m_categories[m].add(category);
        return;
    }


    public int rangeCount(){
        return m_ranges[0].length;
    }


    public double ranges(int m, int n){
        return m_ranges[m][n];
    }


    public void ranges(int m, int n, double range){
        m_ranges[m][n] = range;
        return;
    }


    public double classProb(int n){
        return m_classProbs[n];
    }


    public void classProb(int n, double nu){
        // Allocated lazily with the current class count. Classes added later cause out-of-range
        // indices.
        if (m_classProbs == null)  m_classProbs = new double[m_classes.size()];
        m_classProbs[n] = nu;
        return;
    }


    public double categoricProb(int m, int n, int s){
        return m_categoricProbs[m][n][s];
    }


    public void categoricProb(int m, int n, int c, double nu){
        if (m_categoricProbs[m] == null) {
            int N = m_categories[m].size();
            m_categoricProbs[m] = new double[N][m_classes.size()];
        }

        m_categoricProbs[m][n][c] = nu;
        return;
    }


    public double rangeProb(int m, int n, int c){
        return m_rangeProbs[m][n][c];
    }


    public void rangeProb(int m, int n, int c, double nu){
        if (m_rangeProbs[m] == null) {
            m_rangeProbs[m] = new double[m_rangeCount][m_classes.size()];
        }

        m_rangeProbs[m][n][c] = nu;
        return;
    }


    // Gather the known data
    public void pass1(String[] categorical, double[] numeric,
                      String category){
        int i;

        // Classes get their indices in order of first appearance. All the probability arrays are
        // indexed by that order.
        if (m_classes.indexOf(category) < 0)  m_classes.add(category);

        // Remember any new categorical values
        if (m_categories != null) {
            for (i = 0; i < m_categories.length; i++) {
                if (categorical[i].equals(EMPTY) ||
                    categorical[i].equals(NaN) ||
                    m_categories[i].indexOf(categorical[i]) >= 0) {
                    continue;
                }
                m_categories[i].add(categorical[i]);
            }
        }

        if (m_ranges == null)  return;

        // Calculate the column-wise min/max values
        for (i = 0; i < m_ranges.length; i++) {
            if (Double.isNaN(numeric[i])) continue;
            if (numeric[i] < m_min[i])  m_min[i] = numeric[i];
            if (numeric[i] > m_max[i])  m_max[i] = numeric[i];
        }

        return;
    }


    public void recap1(){
        int nClasses = m_classes.size();
        int i, N;
        double dx;

        if (nClasses == 0) {
            ResourceBundle rb = ResourceBundle.getBundle("numerics", Locale.getDefault());
            throw new RuntimeException(rb.getString("NAIVE_BAYES_NO_VALID_DATA"));
        }

        // This reallocation discards any values set through classProb before this call.
        m_classProbs = new double[nClasses];

        // Set up the storage for the probabilities
        if (m_categories != null) {
            N = m_categories.length;
            for (i = 0; i < N; i++) {
                m_categoricProbs[i] = new double[m_categories[i].size()][nClasses];
            }
        }

        // Work out the width of the ranges from the column-wise min/max
        // and define them
        if (m_ranges != null) {
            N = m_ranges.length;
            m_rangeProbs = new double[N][m_rangeCount][nClasses];

            for (i = 0; i < N; i++) {
                // With 4 ranges over min 0 and max 8, dx is 2. The upper limits become 2, 4, 6 and
                // MAX_VALUE.
                dx = (m_max[i] - m_min[i]) / m_rangeCount;

                // Now add the max limits. The last is MAX_VALUE
                double xend = m_min[i] + dx;
                for (int j = 0; j < m_rangeCount - 1; j++) {
                    m_ranges[i][j] = xend;
                    xend += dx;
                }
                // The last range takes every value above the second-last limit, so each non-NaN
                // value lands in some range.
                m_ranges[i][m_rangeCount - 1] = Double.MAX_VALUE;
            }
        }

        return;
    }


    // The event space has been measured, so now count the events
    public void pass2(String[] categorical, double[] numeric,
                      String category){
        int i, idx, pick;

        pick = m_classes.indexOf(category);
        // Count the occurrence of this class
        m_classProbs[pick]++;

        // Count the contribution of the categories
        if (m_categories != null) {
            for (i = 0; i < m_categories.length; i++) {
                if (categorical[i].equals(EMPTY) || categorical[i].equals(NaN)) {
                    continue;
                }
                // Every non-skipped value was added during pass1, so idx is found as long as pass2
                // sees the same data.
                idx = m_categories[i].indexOf(categorical[i]);
                m_categoricProbs[i][idx][pick]++;
            }
        }

        if (m_ranges == null)  return;

        // Count the range each numeric value falls into
        for (i = 0; i < m_ranges.length; i++) {
            if (Double.isNaN(numeric[i]))  continue;

            for (int j = 0; j < m_rangeCount; j++) {
                // Ranges are exclusive of their upper limit, so a value equal to a limit counts in
                // the next range up.
                if (numeric[i] >= m_ranges[i][j]) continue;
                m_rangeProbs[i][j][pick]++;
                break;
            }
        }

        return;
    }


    // The event counts have been taken.
    public void recap2(){
        int i, j, nMembers;
        double dx;

        if (m_categories != null) {

            // Apply statistical smoothing to categoric data
            // Add one to every category count and divide by class + category
            for (i = 0; i < m_categories.length; i++) {
                nMembers = m_categories[i].size();

                for (int k = 0; k < nMembers; k++) {
                    for (j = 0; j < m_classes.size(); j++) {
                        dx = m_categoricProbs[i][k][j];
                        dx++;
                        // Laplace smoothing: (count + 1) / (class count + number of categories). A
                        // class with 3 records and a variable with 2 categories turns a count of 1
                        // into 2/5. This must run before the class counts are normalised below.
                        dx /= m_classProbs[j] + nMembers;
                        m_categoricProbs[i][k][j] = dx;
                    }
                }
            }
        }

        // For each range value add 1 and divide by N + rangeCount
        if (m_ranges != null) {

            for (i = 0; i < m_ranges.length; i++) {
                for (j = 0; j < m_classes.size(); j++) {
                    double dy = m_classProbs[j] + m_rangeCount;

                    for (int k = 0; k < m_rangeCount; k++) {
                        dx = m_rangeProbs[i][k][j];
                        dx++;
                        dx /= dy;
                        m_rangeProbs[i][k][j] = dx;
                    }
                }
            }
        }

        // Normalise the occurrence counts to relative
        // probabilities of occurrence
        dx = 0;

        // After this loop, m_classProbs holds priors that sum to 1, not counts. recap2 must
        // therefore run exactly once.
        for (i = 0; i < m_classProbs.length; i++) dx += m_classProbs[i];
        for (i = 0; i < m_classProbs.length; i++) m_classProbs[i] /= dx;

        return;
    }


    // Score a record
    // Returns the most probable class, EMPTY if there is no usable data,
    // or null if data is given for a kind of variable the model lacks
    public String score(String[] categorical, double[] numeric){
        int idx;
        int picked = 0;
        double[] result = new double[m_classes.size()];

        // Start from the class priors
        for (int i = 0; i < result.length; i++) {
            result[i] = m_classProbs[i];
        }

        // Adapt for the category probabilities
        if (m_categories != null) {
            // Only EMPTY is skipped here, but training also skipped "NaN". An unseen value,
            // including "NaN", multiplies by m_threshold instead of a learned probability.
            for (int i = 0; i < m_categories.length; i++) {
                if (categorical[i].equals(EMPTY))  continue;
                picked++;
                idx = m_categories[i].indexOf(categorical[i]);

                for (int j = 0; j < m_classes.size(); j++) {
                    if (idx < 0) {
                        result[j] *= m_threshold;
                    }else{
                        result[j] *= m_categoricProbs[i][idx][j];
                    }
                }
            }
        }else{
            // Categorical data given but the model has none
            if (categorical != null) return null;
        }

        // Now do the ranges
        if (m_ranges != null) {
            // This loops over numeric.length, not m_ranges.length. The record must have exactly as
            // many numeric columns as the model.
            for (int i = 0; i < numeric.length; i++) {
                if (Double.isNaN(numeric[i]))  continue;
                picked++;

                // A value at or beyond the last limit matches nothing, because that limit is
                // MAX_VALUE. Such a value, or a NaN limit, leaves the scores unchanged even though
                // it is counted as picked.
                for (int j = 0; j < m_ranges[i].length; j++) {
                    if (numeric[i] < m_ranges[i][j]) {

                        for (idx = 0; idx < m_classes.size(); idx++) {
                            result[idx] *= m_rangeProbs[i][j][idx];
                        }
                        break;
                    }
                }
            }
        }else{
            // Numeric data given but the model has no ranges
            if (numeric != null) return null;
        }

        // No usable data at all
        if (picked == 0)  return EMPTY;

        // Max it and return the result
        String ans = EMPTY;
        double dx = 0;

        for (int i = 0; i < m_classes.size(); i++) {
            // Starting from 0 with a strict "<" means the first class wins ties. If every score is
            // 0, EMPTY is returned even though data was used.
            if (dx < result[i]) {
                dx = result[i];
                ans = (String) m_classes.get(i);
            }
        }
        return ans;
    }
}
