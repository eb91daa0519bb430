/*
 * Fits a logistic model of default probability from flat, row-major obligor samples, where each
 * row holds a default flag followed by attribute values, and turns that model into grade
 * cut-points and grades. logitBars drives the fit: logitModel bins every attribute into BIN_COUNT
 * equal-width bins via histogram, logit regresses the log odds of non-default per occupied cell on
 * the bin means, and regress solves the normal equations through PositiveMatrix. proBars then cuts
 * the fitted rates at cumulative Padraic frequencies. logitProb, grade and gradeObligors apply
 * coefficients and cuts to rows, rankAttributes scores each attribute on its own, and
 * generateLogitData draws synthetic rows from given coefficients.
 */
package com.brinera.essbase.basel2;

import com.brinera.essbase.calculator.Calculator;
import com.brinera.essbase.numerics.PositiveMatrix;
import com.brinera.essbase.numerics.Tools;
import com.brinera.essbase.util.UComparator;

import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;

/**
* Logit-based probability-of-default modelling and grading for basel-2
*/
public class Pod {

    /**
     * Relative grade frequencies; only the first seven are used as bars, and their running total
     * reaches 0.99, which keeps proBars below its limit of 1.
     */
    private static final double[] PADRAIC_NUMBERS = { 0.05, 0.15, 0.18, 0.25, 0.18, 0.13, 0.05, 0.01 };
    private static final int BIN_COUNT = 2; // number of equal-size bins used
    private static final long SEED =     -1L;
    /**
     * Unseeded, so generateLogitData gives different rows on every run.
     */
    private static Random m_random = new Random();
    /**
     * Large finite sentinel; its negation marks coefficients that could not be fitted.
     */
    private static double INFINITY = 1e100;
    /**
     * Seven, which is the length bars must have in logitBars.
     */
    public static int   getBarCount() { return PADRAIC_NUMBERS.length-1; }
    private static double[] getPadraicFrequencies() {
        double[] frequencies = new double[PADRAIC_NUMBERS.length-1];
        System.arraycopy(PADRAIC_NUMBERS,0,frequencies,0,frequencies.length);
        return frequencies;
    }
    /**
     * Counts, for each column, how many rows fall in each of count equal-width bins between the
     * column's widened min and max; the result is indexed [bin][column]. Columns whose bin width
     * is at most 1e-6 keep zero counts.
     */
    private static int[][] quantize(int count, double[][] data) {
        double[][] ranges = vars(data);
        double[] deltas = new double[ranges.length];
        for (int icell = 0; icell < ranges.length; ++icell) {
            if (Double.isNaN(ranges[icell][0])) continue;
            deltas[icell] =
                    (ranges[icell][1] - ranges[icell][0]) / count;
        }
        int[][] rv = new int[count][ranges.length];
        for (int irow = 0; irow < data.length; ++irow)
            for (int icell = 0; icell < ranges.length; ++icell) {
                // The widening in vars keeps the column maximum strictly below the top bound, so
                // the floor index stays under count.
                if (deltas[icell] > 1e-6) { // variable varies on this subset
                    ++rv[(int) Math.floor((data[irow][icell] -
                                    ranges[icell][0]) / deltas[icell])][icell];
                }
            }
        return rv;
    }

    /**
     * Returns per-column [min, max] pairs. A NaN start value is replaced by the next row's value.
     * After that, every row pushes min down and max up by another 1e-6, so the margin grows with
     * the row count.
     */
    private static double[][] vars(double[][] data) {
        int count = data[0].length;
        double[][] rv = new double[count][2];
        for (int icell = 0; icell < count; ++icell)
            rv[icell][0] = rv[icell][1] = data[0][icell];
        for (int irow = 1; irow < data.length; ++irow)
            for (int icell = 0; icell < count; ++icell) {
                if (Double.isNaN(rv[icell][0])) {
                    rv[icell][0] = rv[icell][1] = data[irow][icell];
                    continue;
                }
                rv[icell][0] = Math.min(rv[icell][0], data[irow][icell]) - 1e-6;
                rv[icell][1] = Math.max(rv[icell][1], data[irow][icell]) + 1e-6;
            }
        return rv;
    }

    /**
     * Rewrites missing markers in samples to NaN in place, scores each attribute by
     * Tools.selectivity between its defaulted and non-defaulted values, and writes 1-based ranks
     * by score. Attributes whose truncated score is zero or negative get rank -1.
     */
    public static void rankAttributes(     // ranks attributes for discriminatory power
            double[] samples,            //[nrows*(1+nintu)] observed obligors w/defaults
            int[] squareSelectivities,                         //[nintu], measure of discriminatory power
            int[] ranks)                //[nintu], 1-based ranks of attributes
    {
        for (int isamp = 0; isamp < samples.length; ++isamp)
            if (Calculator.isMissing(samples[isamp])) samples[isamp] = Double.NaN;
//
//          discriminatory power of attributes is judged by the selectivity between
//          values of defaulted and non-defaulted obligors.
//
        int nint = squareSelectivities.length;
        if (ranks.length != nint) throw new RuntimeException("Scores and ranks sizes mismatch");
        // Row width is the flag plus nint attributes.
        int nobl = samples.length / (nint+1);
        // If samples is not a whole number of rows, the method returns silently and leaves both
        // outputs unchanged.
        if (nobl * (nint+1) != samples.length) return;
//
        boolean[] isDef = new boolean[nobl];
        for (int iobld = 0; iobld < nobl; ++iobld) {
            double default_ = samples[iobld*(nint+1)];
            // A row counts as defaulted when its flag is neither NaN nor zero.
            if (Double.isNaN(default_) || default_ == 0) continue;
            isDef[iobld] = true;
        }
//
        double[] sample1 = new double[nobl];
        double[] sample2 = new double[nobl];
        for (int iattr = 0; iattr < nint; ++iattr) {
//
//                  Split the attribute values into defaulted and non-defaulted obligors,
//                  skipping missing values.
//
            int icount1 = 0, icount2 = 0;
            for (int irow = 0; irow < nobl; ++irow) {
                // The attribute sits one place past the flag in its row.
                double value = samples[(iattr+1) + irow*(nint+1)];
                if (Double.isNaN(value)) continue;
                if (isDef[irow]) sample1[icount1++] = value;
                else sample2[icount2++] = value;
            }
            // Trimmed copies make selectivity see only the filled part of the reused buffers.
            double[] ones = new double[icount1];
            double[] zeros = new double[icount2];
            System.arraycopy(sample1,0,ones,0,icount1);
            System.arraycopy(sample2,0,zeros,0,icount2);
            double predictive = Tools.selectivity(ones,zeros)[1];
            // The score is the second selectivity value times 100, truncated: 0.4237 becomes 42.
            squareSelectivities[iattr] = (int) (predictive * 100);
        }
        // Each entry holds score, rank slot and original attribute index, so ranks can be
        // scattered back after sorting.
        int[][] index = new int[nint][3];
        for (int iattr = 0; iattr < nint; ++iattr) {
            index[iattr][0] = squareSelectivities[iattr];
            index[iattr][2] = iattr;
        }
        Arrays.sort(index, new UComparator(0,false));
        for (int iattr = 0; iattr < nint; ++iattr) {
            // The position after the UComparator(0,false) sort becomes the rank.
            if (index[iattr][0] > 0) index[iattr][1] = iattr+1;
            else                     index[iattr][1] = -1;
        }
        for (int iattr = 0; iattr < nint; ++iattr)
            ranks[index[iattr][2]] = index[iattr][1];
    }

    /**
     * Fits coefficients on samples, computes each row's fitted probability and stores cut-points
     * at cumulative Padraic frequencies in bars. coefs.length sets the row width (flag plus
     * coefs.length-1 attributes), and bars must have getBarCount() entries or proBars throws.
     * samples is changed in place: missing markers become NaN.
     */
    public static void logitBars(
            double[] samples,              //[nrows*(1+nattr)] observed obligors w/defaults, default is in pos 0
            double[] coefs,              //[nattr+1] receives the logit coefficients
            double[] bars)         //[nbars] pro-padraic numbers
    {
        for (int isamp = 0; isamp < samples.length; ++isamp)
            if (Calculator.isMissing(samples[isamp])) samples[isamp] = Double.NaN;
        int nattr = coefs.length;
        int nobli = samples.length / nattr;
//
        logitModel(samples,coefs);
//
        double[] rates = new double[nobli];
        double[] datum = new double[nattr - 1];
        for (int iobl = 0; iobl < nobli; ++iobl) {
            obligor(samples, iobl, datum);
            rates[iobl] = logitProb(coefs, datum);
        }
//
//          To make PROs more robust to grade-to-grade migration, Padraic numbers
//      are stored instead of actual PROs. We construct 7 bars and no tails.
//
        proBars(rates,getPadraicFrequencies(),bars);
    }

    /**
     * Least squares with an intercept: accumulates the normal equations X'X p = X'y, with column 0
     * as the constant term, and hands them to PositiveMatrix.solve; logit then returns p as the
     * solution. p is added to, so it must arrive zeroed.
     */
    private static boolean regress( double[][] x,  // predictors data
                                      double[] y,  // responses
                                      double[] p)  // [nattr]
    {
        int ncoef = p.length;
        double[][] beta  = new double[ncoef][ncoef];
        for (int iobl = 0; iobl < x.length; ++iobl) {
            p[0]       += y[iobl];
            beta[0][0] += 1;
            for (int iattli = 1; iattli < ncoef; ++iattli) {
                p[iattli]          += x[iobl][iattli-1] * y[iobl];
                beta[iattli][0] += x[iobl][iattli-1];
                // Only the lower triangle is summed; the loop below mirrors it.
                for (int iattlj = 1; iattlj <= iattli; ++iattlj)
                    beta[iattli][iattlj] += x[iobl][iattli-1] * x[iobl][iattlj-1];
            }
        }
        for (int icoef = 0; icoef < ncoef; ++icoef)
            for (int jcoef = icoef+1; jcoef < ncoef; ++jcoef)
                beta[icoef][jcoef] = beta[jcoef][icoef];
        return PositiveMatrix.solve(beta,p);
    }

    /**
     * Same system with each row weighted by w, giving X'WX p = X'Wy; w needs one entry per row of
     * x.
     */
    private static boolean regress( double[][] x,  // predictors data
                                      double[] y,  // responses
                                      double[] w,  // weights
                                      double[] p)  // [nattr]
    {
        int ncoef        = p.length;
        double[][] beta  = new double[ncoef][ncoef];
        for (int iobl = 0; iobl < x.length; ++iobl) {
            p[0]       += y[iobl] * w[iobl];
            beta[0][0] += w[iobl];
            for (int iattli = 1; iattli < ncoef; ++iattli) {
                p[iattli]          += x[iobl][iattli-1] * y[iobl] * w[iobl];
                beta[iattli][0] += x[iobl][iattli-1] * w[iobl];
                for (int iattlj = 1; iattlj <= iattli; ++iattlj)
                    beta[iattli][iattlj] += x[iobl][iattli-1] * x[iobl][iattlj-1] * w[iobl];
            }
        }
        for (int icoef = 0; icoef < ncoef; ++icoef)
            for (int jcoef = icoef+1; jcoef < ncoef; ++jcoef)
                beta[icoef][jcoef] = beta[jcoef][icoef];
        return PositiveMatrix.solve(beta,p);
    }

    /**
     * Bins samples into BIN_COUNT bins per attribute and fits the logit on the occupied cells.
     */
    private static void logitModel( // calcs coeffs. of logit regression
            double[] samples,                //
            double[] coefs)            //[nattr = 1+nintu] non-finite coefficients are replaced by -inf
    {
        Object[] z = histogram(samples,coefs.length-1,BIN_COUNT);
        double[] rv = logit((Map)z[0],(double[][])z[1]);
        // A fit that could not be solved leaves every coefficient non-finite.
        if (rv == null) {
            Arrays.fill(coefs, -INFINITY);
            return;
        }
        // Non-finite values, for instance from a cell whose obligors all defaulted (log of zero in
        // logit), become -1e100 one by one.
        for (int iattr = 0; iattr < rv.length; ++iattr) {
            if (Double.isInfinite(rv[iattr]) ||
                            Double.isNaN(rv[iattr]))
                rv[iattr] = -INFINITY;}
        // rv has coefs.length entries, because histogram makes coefs.length-1 bin-mean columns and
        // logit adds the intercept.
        System.arraycopy(rv,0,coefs,0,coefs.length);
    }

    /**
     * Each map entry is one occupied cell: its key gives a bin index per attribute and its value
     * holds [rows, defaults]. The predictors are the bin means from c for those indices, and the
     * response is log(rows/defaults - 1), the log odds of non-default. logitProb's 1/(1+exp(fit))
     * therefore recovers the default rate: 10 rows with 2 defaults give log 4, and back 0.2.
     */
    private static double[] logit(
            Map map,  // sparse observation set
            double[][] c)           // [nintu][nbins]
  // returns coeffs on success, null otherwise
    {
        int ncols = c.length;
        Object[] list = map.entrySet().toArray();
        double[][] data = new double[list.length][ncols];
        double[] byprop = new double[list.length];
//
        for (int icell = 0; icell < list.length; ++icell) {
            Map.Entry  entry = (Map.Entry) list[icell];
            int[] key = (int []) entry.getKey();
            int[] value = (int[]) entry.getValue();
            for (int icol = 0; icol < ncols; ++icol)
                data[icell][icol] = c[icol][key[icol]];
            // The divisor is defaults, which histogram keeps positive by removing default-free
            // cells.
            byprop[icell] = Math.log((double)value[0]/value[1]-1);
        }
        double[] p = new double[1+ncols];
        return regress(data,byprop,p) ? p : null;
    }

    /**
     * Equal-width binning of a table with one array per row and the default flag in column 0;
     * returns {cell map, per-attribute bin means}.
     */
    private static Object[] histogram(
            double[][] data,                //[*][1+ndim] default is in lead position
            int count)
    {
        int ndim = data[0].length-1;
        double[] mins = new double[ndim];
        double[] maxes = new double[ndim];
        for (int icol = 0; icol < ndim; ++icol) {
            mins[icol] = Double.POSITIVE_INFINITY;
            maxes[icol] = Double.NEGATIVE_INFINITY;
        }
        for (int irow = 0; irow < data.length; ++irow)
            for (int icol = 1; icol <= ndim; ++icol) {
                mins[icol-1] = Math.min(data[irow][icol],mins[icol-1]);
                maxes[icol-1] = Math.max(data[irow][icol],maxes[icol-1]);
            }
        double[] widths = new double[ndim];
        for (int icol = 0; icol < ndim; ++icol)
            widths[icol] = (1e-5+maxes[icol]-mins[icol])/count;
        double[][] c = new double[ndim][count];
        int [][] d = new int[ndim][count];
        // Keys are fresh arrays on each row, so cells match through UComparator ordering rather
        // than array identity.
        Map sparse = new TreeMap(new UComparator());
        for (int irow = 0; irow < data.length; ++irow) {
            int[] key = new int[ndim];
            for (int icol = 1; icol <= ndim; ++icol)
                key[icol-1] = (int) Math.floor((data[irow][icol]
                        - mins[icol-1])/widths[icol-1]);
            int[] value = (int[]) sparse.get(key);
            if (value == null) value = new int[]{1,0};
            else ++value[0];
            // A flag above 0.5 counts as a default.
            if (data[irow][0] > 0.5) ++value[1];
            sparse.put(key,value);
            for (int icol = 1; icol <= ndim; ++icol) {
                c[icol-1][key[icol-1]] += data[irow][icol];
                ++d[icol-1][key[icol-1]];
            }
        }
        // Removal walks a copied key array, so the map is not changed while its own key set is
        // being iterated.
        Object[] cells = sparse.keySet().toArray();
        for (int icell = 0; icell < cells.length; ++icell) {
            int[] key = (int[])cells[icell];
            int[] value = (int[])sparse.get(key);
            if (value[1] == 0) sparse.remove(key);
        }
        // Bin means include rows from removed cells; empty bins become NaN.
        for (int icol = 0; icol < ndim; ++icol)
            for (int ibin = 0; ibin < count; ++ibin)
                if (d[icol][ibin] > 0) c[icol][ibin] /= d[icol][ibin];
                else c[icol][ibin] = Double.NaN;
        return new Object[]{sparse,c};
    }

    /**
     * Copies the attributes of row datum into args, skipping the leading flag; the row width is
     * args.length+1.
     */
    public static void obligor(     // copy an "obligor" to the provided storage
            double[] samples,
            int datum,
            double[] args)
    {
        int arity = args.length;
        System.arraycopy(samples,1+datum*(arity+1),args,0,arity);
    }

    /**
     * Copies a whole row, flag included, using args.length as the row width.
     */
    private static void datum(     // copy a "datum" to the provided storage
            double[] samples,
            int datum,
            double[] args)
    {
        int arity = args.length;
        System.arraycopy(samples,datum*arity,args,0,arity);
    }

    /**
     * Flat-array form used by logitModel. NaN attributes are left out of min and max, go to bin 0,
     * and add 0 to that bin's sum while still counting toward its mean.
     */
    private static Object[] histogram(
            double[] data,
            int ndim,
            int count)
    {
        int nrows = data.length / (ndim+1);
        double[] mins = new double[ndim];
        double[] maxes = new double[ndim];
        for (int icol = 0; icol < ndim; ++icol) {
            mins[icol] =  Double.POSITIVE_INFINITY;
            maxes[icol] = Double.NEGATIVE_INFINITY;
        }
        double[] rowdata = new double[ndim+1];
        for (int irow = 0; irow < nrows; ++irow) {
            datum(data,irow,rowdata);
            for (int icol = 1; icol <= ndim; ++icol) {
                if (Double.isNaN(rowdata[icol])) continue;
                mins[icol-1]  = Math.min(rowdata[icol],mins[icol-1]);
                maxes[icol-1] = Math.max(rowdata[icol],maxes[icol-1]);
            }
        }
        double[] widths = new double[ndim];
        for (int icol = 0; icol < ndim; ++icol)
            widths[icol] = (1e-5+maxes[icol]-mins[icol])/count;
        double[][] c = new double[ndim][count];
        int [][] d = new int[ndim][count];
        Map sparse = new TreeMap(new UComparator());
        for (int irow = 0; irow < nrows; ++irow) {
            datum(data,irow,rowdata);
            int[] key = new int[ndim];
            for (int icol = 1; icol <= ndim; ++icol) {
                double currentValue = (rowdata[icol] - mins[icol-1])/widths[icol-1];
                // NaN also arises for a column with no values at all, where min and max stay
                // infinite; every row then lands in bin 0.
                if (Double.isNaN(currentValue)) currentValue = 0;
                key[icol-1] = (int) Math.floor(currentValue);
            }
            int[] value = (int[]) sparse.get(key);
            if (value == null) value = new int[]{1,0};
            else ++value[0];
            if (rowdata[0] > 0.5) ++value[1];
            sparse.put(key,value);
            for (int icol = 1; icol <= ndim; ++icol) {
                double currentValue = rowdata[icol];
                c[icol-1][key[icol-1]] += (Double.isNaN(currentValue)) ? 0 : currentValue;
                ++d[icol-1][key[icol-1]];
            }
        }
        Object[] cells = sparse.keySet().toArray();
        for (int icell = 0; icell < cells.length; ++icell) {
            int[] key = (int[])cells[icell];
            int[] value = (int[])sparse.get(key);
            if (value[1] == 0) sparse.remove(key);
        }
        for (int icol = 0; icol < ndim; ++icol)
            for (int ibin = 0; ibin < count; ++ibin)
                if (d[icol][ibin] > 0) c[icol][ibin] /= d[icol][ibin];
                else                   c[icol][ibin] = Double.NaN;
        return new Object[]{sparse,c};
    }

    /**
     * Builds the same cell map and bin means as histogram, but places bins by binary search in the
     * cut-points from Tools.quantile, which must therefore be in ascending order.
     */
    private static Object[] quantileHistogram(
            double[][] data,
            int count)         //number of histogram bins
    {
        int ndim = data[0].length-1;
        double[][] quantiles = new double[ndim][];
        for (int icol = 1; icol <= ndim; ++icol)
            quantiles[icol-1] = Tools.quantile(data,icol,count);
//
        double[][] c = new double[ndim][count];
        int [][] d = new int[ndim][count];
        Map sparse = new TreeMap(new UComparator());
        for (int irow = 0; irow < data.length; ++irow) {
            int[] key = new int[ndim];
            for (int icol = 1; icol <= ndim; ++icol) {
                key[icol-1] = Arrays.binarySearch(quantiles[icol-1],data[irow][icol]);
                // When the value is not found, -(k+1) turns binarySearch's encoded result into the
                // insertion point, so a value between cuts i-1 and i goes to bin i.
                if (key[icol-1] < 0) key[icol-1] = -(key[icol-1]+1);
            }
            int[] value = (int[]) sparse.get(key);
            if (value == null) value = new int[]{1,0};
            else ++value[0];
            if (data[irow][0] > 0.5) ++value[1];
            sparse.put(key,value);
            for (int icol = 1; icol <= ndim; ++icol) {
                c[icol-1][key[icol-1]] += data[irow][icol];
                ++d[icol-1][key[icol-1]];
            }
        }
        Object[] cells = sparse.keySet().toArray();
        for (int icell = 0; icell < cells.length; ++icell) {
            int[] key = (int[])cells[icell];
            int[] value = (int[])sparse.get(key);
            if (value[1] == 0) sparse.remove(key);
        }
        // An empty bin divides 0.0 by 0 and becomes NaN, as in the other overloads.
        for (int icol = 0; icol < ndim; ++icol)
            for (int ibin = 0; ibin < count; ++ibin)
                c[icol][ibin] /= d[icol][ibin];
        return new Object[]{sparse,c};
    }

    private static double[] quantile(
            double[][] obls,int iatt,int nbins)
    {
        Vector marked = new Vector();
        for (int irow = 0; irow < obls.length; ++irow)
            if (obls[irow][0] > 0.5)
                if (marked.size() < nbins)
                    throw new RuntimeException("Not enough marks");
        double[][] marks = new double[marked.size()][];
        for (int icount = 0; icount < marked.size(); ++icount)
            marks[icount] = obls[((Integer)marked.get(icount)).intValue()];
        // Column 0 is the default flag, so attribute indices start at 1.
        if (iatt <= 0) throw new RuntimeException("Wrong index (<= 0)");
        int nobl = marks.length;
        Arrays.sort(marks,new UComparator(iatt));
        double[] rv = new double[nbins-1];
        for (int ibin = 1; ibin < nbins; ++ibin) {
            int iroundx = ibin*(nobl-1)/nbins;
            double percentile = obls[iroundx][iatt];
            if ((nobl-1)%nbins == 0) rv[ibin-1] = percentile;
            else {
                double psi = (double)ibin/nbins;
                rv[ibin-1] = percentile*(1-psi) + obls[iroundx+1][iatt]*psi;
            }
        }
        return rv;
    }

    /**
     * Sums the intercept and the coefficient-weighted attributes, with NaN attributes contributing
     * nothing. The probability falls as the sum grows and is 0.5 when the sum is zero.
     */
    public static double logitProb(double[] coefs, double[] datum) {
        double linCombi = coefs[0];
        for (int iatt = 1; iatt < coefs.length; ++iatt) {
            linCombi += Double.isNaN(datum[iatt-1]) ? 0.0 : (datum[iatt-1] * coefs[iatt]);
        }
        return 1.0/(1.0+Math.exp(linCombi));
    }

    /**
     * Sorts inncs in place, then for each cumulative frequency t takes k = floor(m*t) and stores
     * the midpoint of sorted values k and k+1, or value k at the top. With 100 rates, the first
     * frequency 0.05 gives k = 5, the mean of the 6th and 7th smallest. The cumulative sum must
     * stay below 1, and at least one rate is needed for inncs[k] to exist.
     */
    private static void proBars(double[] inncs, double[] fs, double[] bars) {
        if (fs.length != bars.length) throw new RuntimeException("Frequencies size mismatch");
        //fs are just the relative (not cumulative) frequencies.
        int m = inncs.length;
        Arrays.sort(inncs);
        double total = 0.0;
        for (int kbar = 0; kbar < fs.length; ++kbar) {
            total += fs[kbar];
            if (total >= 1) throw new RuntimeException("Excessive sum of frequencies");
            int k = (int)(m * total);
            if (k < m-1) bars[kbar] =.5*(inncs[k]+inncs[k+1]);
            else         bars[kbar] =    inncs[k];
        }
        // Bars come out non-decreasing, so checking neighbours finds any repeat; a repeat zeroes
        // every bar.
        boolean unique = true;
        for (int kbar = 1; kbar < bars.length; ++kbar) {
            if (bars[kbar-1] == bars[kbar]) unique = false;
        }
        if (!unique) for (int kbar = 0; kbar < bars.length; ++kbar) bars[kbar] = 0;
    }

    /**
     * Returns a 1-based grade from ascending cuts. A value equal to cuts[i] gets i+1, a value
     * strictly between cuts[i-1] and cuts[i] gets i+1 through the insertion point, and a value
     * above all cuts gets cuts.length+1. With cuts {0.01, 0.05}, 0.03 and 0.05 both give 2, and
     * 0.2 gives 3.
     */
    public static int grade(double[] cuts, double x) {
        int limits = Arrays.binarySearch(cuts,x);
        return (limits >= 0)? limits + 1: -limits;
    }

    /**
     * Writes the probability to gradePod[0] and its grade, as a double, to gradePod[1].
     */
    public static void logitGrade(
            double[] coefs,
            double[] cuts,
            double[] datum,
            double[] gradePod) {

        gradePod[0] = logitProb(coefs,datum);
        gradePod[1] = grade(cuts,gradePod[0]);
    }

    /**
     * Rows have coefs.length values with the flag first, and the flag is not read. Missing markers
     * are not rewritten here, so logitProb skips only attributes that are already NaN.
     */
    public static void gradeObligors(
            double[] samples,
            double[] coefs,
            double[] cuts,
            double[] pods,
            int[] grades) {

        int nobl = pods.length;
        if (grades.length != nobl) throw new RuntimeException("Pods, grades sizes mismatch");
        if (coefs.length*nobl != samples.length) throw new RuntimeException("Attribute size mismatch");
        double[] datum = new double[coefs.length-1];
        for (int iobl = 0; iobl < pods.length; ++iobl) {
            obligor(samples,iobl,datum);
            pods[iobl] = logitProb(coefs, datum);
            grades[iobl] = grade(cuts,pods[iobl]);
        }
    }

    /**
     * Draws nobl rows of coefs.length values: attributes uniform in [0,1) and a flag set to 1 with
     * probability 1/(1+exp(fit)). That is the same formula logitProb uses, so the rows follow the
     * given coefficients.
     */
    public static double[] generateLogitData( // generates random data
            int nobl,
            double[] coefs)
    {
        int nattr = coefs.length;
        double[] observed = new double[nobl*nattr];
        // One buffer is reused for all rows; each row is copied out before the next overwrites it.
        double[] obligor = new double[nattr];
        for (int iobl = 0; iobl < nobl; ++iobl) {
            double linCombi = coefs[0];
            for (int iatt = 1; iatt < coefs.length; ++iatt) {
                obligor[iatt] = m_random.nextDouble();
                linCombi += coefs[iatt] * obligor[iatt];
            }
            double expLin = Math.exp(linCombi);
            double pRO = 1.0/(1.0+expLin);
            obligor[0] = m_random.nextDouble() < pRO ? 1 : 0;
            System.arraycopy(obligor,0,observed,iobl*nattr,nattr);
        }
        return observed;
    }
}
