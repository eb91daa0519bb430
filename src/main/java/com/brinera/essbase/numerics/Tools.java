/*
 * Static numeric helpers over int and double arrays: counting values into bins set by cut points,
 * run-length histograms, interpolated quantiles, ROC curves and their area summaries, and entropy
 * measures (entropy, conditional entropy, mutual information, divergence, ambiguity). Many methods
 * sort their array arguments in place, often by one column with UComparator, so callers get their
 * arrays back reordered. discretize chains unique and histogram on class column 0, re-sorts by the
 * chosen column, then recurses through discrete and split to pick cut rows by entropy gain. Int
 * tables consistently treat column 0 as a class label.
 */
package com.brinera.essbase.numerics;

import com.brinera.essbase.util.UComparator;
import com.brinera.essbase.util.Util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

public class Tools {

  /**Counts a sorted copy of cuts against data, which must be non-decreasing.<BR>
   * Returns int[data.length+1]; count[i] is the number of cuts in (data[i-1], data[i]],<BR>
   * the last entry counts the cuts above data[data.length-1].<BR>
   **/
  public static int[] bin(double[] data, double[] cuts){
    int[] count = new int[data.length+1];
    double[] copyOfCuts = cuts.clone();
    Arrays.sort(copyOfCuts);
    int i=0;
    for (int k=0; k<copyOfCuts.length; k++){
      // i only moves forward because the cuts are sorted; a cut equal to data[i] stops here and
      // lands in bin i. Example: data {1,3}, cuts {5,0,2} give count {1,1,1}.
      for (;(i<data.length && data[i]<copyOfCuts[k]); i++) ;
      ++count[i];
    }
    return count;
  }

  /**Sorts table by tableColumn and counts its values against data, which must be non-decreasing.<BR>
   * Returns int[data.length+1]; count[i] is the number of rows whose value is in (data[i-1], data[i]],<BR>
   * the last entry counts the rows above data[data.length-1].<BR>
   **/
  public static int[] bin(int[] data, int[][] table, int tableColumn){
    // Reorders the caller's table in place so its column can be scanned in one forward pass like
    // the cuts above.
    java.util.Arrays.sort(table, new UComparator(tableColumn));
    int[] count = new int[data.length+1];
    int i=0;
    for (int k=0; k<table.length; k++){
      for (;(i<data.length && data[i]<table[k][tableColumn]); i++) ;
      ++count[i];
    }
    return count;
  }

  /*
   * @param data  data[k][j] contains data, kth unit, jth variable
   * @param variables  indices of variables to be binned
   * @param numBin number of bins
   * @return int[i][j] - number of units in ith bin of jth variable
   */
  public static int[][] bin(int[][] data, int[] variables, int numBin){
    // r[j] holds {min,max} of variables[j]; numBin must be at least 1 for the cut array to have a
    // valid size.
    int[][] r = Tools.extents(data, variables);
    int[] cut = new int[numBin-1];
    int[][] binCount = new int[numBin][variables.length];
    for (int j=0; j<variables.length; j++) {
      r[j][1] -= r[j][0];
      // Integer division: min 10, max 30, numBin 4 gives width 20, delta 5 and cuts 15,20,25. A
      // width below numBin gives delta 0, so every cut sits at the minimum.
      int delta = r[j][1]/numBin;
      for (int i=1; i<numBin; i++) cut[i-1] = r[j][0]+i*delta;
      // The cuts act as the bin edges and data as the table, so data is re-sorted by each variable
      // in turn.
      int[] count = Tools.bin(cut, data, variables[j]);
      for (int i=0; i<numBin; i++) binCount[i][j] = count[i];
    }
    return binCount;
  }

  /**
   * Returns each index j whose column-c value differs from row j-1, i.e. the start of every run
   * after the first.
   */
  private static int[] findJumps(int[][] v, int c){
    return (findJumps(v, c, 0, v.length));
  }

  private static int[] findJumps(int[][] v, int c, int i, int f){
    java.util.Vector vec=new java.util.Vector();
    for (int j=i+1; j<f; j++) if (v[j-1][c]!=v[j][c]) vec.add(new Integer(j));
    return Util.intArray(vec);
  }

  /**
   * Same run-start search on a plain array; the Integer indices are converted by Util.intArray.
   */
  private static int[] findJumps(int[] v){
    java.util.Vector vec = new java.util.Vector();
    for (int j=1; j<v.length; j++) if (v[j-1]!=v[j]) vec.add(new Integer(j));
    return Util.intArray(vec);
  }


  public static int[] histogram(int[][] v, int c){
    // Sorting first makes equal values contiguous, so run lengths are differences of jump indices.
    // Example: {2,2,5,7,7,7} has jumps {2,3} and gives {2,1,3}.
    java.util.Arrays.sort(v, new UComparator(c));
    int[] i = findJumps(v, c);
    if (i.length==0) return new int[]{v.length};
    int[] h = new int[i.length+1];
    // With all values equal there are no jumps and the whole column is a single bin. The loop
    // leaves entries 1..h.length-2 as jump differences.
    h[0] = i[0];
    for (int j=1; j<h.length-1; j++) h[j] = i[j]-i[j-1];
    // Last run spans from the final jump to the end.
    h[h.length-1] = v.length-i[i.length-1];
    return h;
  }

  /**
   * Same run-length histogram for a plain array, sorted in place; an empty array yields {0}.
   */
  static int[] histogram(int[] v){
    java.util.Arrays.sort(v);
    int[] i = findJumps(v);
    if (i.length==0) return new int[]{v.length};
    int[] h = new int[i.length+1];
    h[0] = i[0];
    for (int j=1; j<h.length-1; j++) h[j] = i[j]-i[j-1];
    h[h.length-1] = v.length-i[i.length-1];
    return h;
  }


  /**Finds the row in [first,last) of v (sorted by column c) that best reduces the entropy
   * of the class column 0; returns -1 if no split passes the threshold test.
   **/
  private static int split(int [][] v, int[] L, int c, int first, int last, int[] n){
    // n holds the class counts of rows [first,last), indexed like the sorted label list L.
    int size=last-first;
    if (size==0) return -1;
    double entropy=Tools.entropy(n);
    // m[0] counts classes of rows before i and m[1] those from i on; the loop moves one row at a
    // time from m[1] to m[0].
    int[][] m=new int[2][L.length];
    System.arraycopy(n, 0, m[1], 0, m[1].length);
    double maxEntropy=0.0;
    int t=-1;
    int[] rightCount=new int[m[0].length];
    for (int i=first; i<last; ++i){
      // A boundary is tried only where the class label changes and the column strictly increases,
      // so equal column values are never split apart.
      if (i>first && v[i-1][0]!=v[i][0] && v[i-1][c]<v[i][c]){
        // Gain = parent entropy minus the size-weighted entropies of the two sides.
        double s= entropy -( (i-first)*entropy(m[0])+(last-i)*entropy(m[1]) )/size;
        if (s>maxEntropy) {
          t=i;
          maxEntropy=s;
          // Keeps the counts of rows [first,t), the part before the best boundary.
          System.arraycopy(m[0], 0, rightCount, 0, rightCount.length);
        }
      }
      // L must be sorted ascending and contain every label, as unique(v,0) supplies.
      int k = Arrays.binarySearch(L, v[i][0]);
      ++m[0][k];
      --m[1][k];
    }
    if (maxEntropy==0.0) return -1;
    int S=0;
    int dofL=0, dofR=0;
    // m[0] and m[1] become the class counts before and from t; dofL, dofR and S count the nonempty
    // classes on each side and overall.
    System.arraycopy(rightCount, 0, m[0], 0, rightCount.length);
    for (int i=0; i<m[0].length; i++) {
      m[1][i]=n[i]-rightCount[i];
      if (m[0][i]>0) ++dofL;
      if (m[1][i]>0) ++dofR;
      if (n[i]>0) ++S;
    }
    double entropyL=entropy(m[0]);
    double entropyR=entropy(m[1]);
    double etotal=entropy(n);
    // Accepts the split only if the gain exceeds 0.15 times (log2(size-1) + log2(3^S-2) - (S*H -
    // dofL*HL - dofR*HR)) / size, so small or weakly separating splits are rejected.
    double threshold = 0.15*(((Math.log(size-1) + Math.log(Math.pow(3.,S)-2.0) )/Math.log(2.)-(S*etotal -(dofL*entropyL + dofR*entropyR)))/size);
    if (maxEntropy>threshold) {
      // Overwrites n with the counts before t; discrete depends on this to derive the right side's
      // counts.
      System.arraycopy(rightCount, 0, n, 0, rightCount.length);
      return t;
    }
    else return -1;
  }

  private static int[] discrete(int[][] v, int[] L, int c, int first, int last, int[] n){
    // Saves the full-range counts because split overwrites n on success.
    int[] copy = new int[n.length];
    System.arraycopy(n, 0, copy, 0, n.length);
    int s=split(v, L, c, first, last, n);
    if (s<0) return null;
    for (int i=0; i<copy.length; i++) copy[i]-=n[i];
    // n now holds the counts of [first,s), matching the left recursion.
    int[] left=discrete(v, L, c, first, s, n);
    // copy now holds the class counts of the right part [s,last) only.
    int[] right=discrete(v, L, c, s, last, copy);
    int leftLength = left==null ? 0 : left.length;
    int rightLength = right==null ? 0 : right.length;
    // Left cuts all precede s and right cuts follow it, so the result is ascending; null means no
    // cut at any level.
    int[] all=new int[leftLength+1+rightLength];
    if (leftLength!=0) System.arraycopy(left, 0, all, 0, leftLength);
    all[leftLength]=s;
    if (rightLength!=0) System.arraycopy(right, 0, all, leftLength+1, rightLength);
    return all;
  }

  /**
   * unique and histogram both sort by column 0, so L ascends and n lines up with it. The returned
   * row indices refer to v as re-sorted by column vr.
   */
  public static int[] discretize(int[][] v, int vr){
    int[] L = Tools.unique(v, 0);
    int[] n = Tools.histogram(v, 0);
    java.util.Arrays.sort(v, new UComparator(vr));
    return (discrete(v, L, vr, 0, v.length, n));
  }

  /**
   * Draws n values by passing Math.random() values, uniform in [0,1), through f.inverse.
   */
  public static double[] sample(Cumulative f, int n) {
    double[] value = new double[n];
    for (int i=0; i<n; ++i) value[i]=f.inverse(Math.random());
    return (value);
  }

  public static double sum(double[] r){
    double sum=0;
    for (int i=0; i<r.length; i++) sum+=r[i];
    return sum;
  }

  public static int[] sumRows(int[][] v) {
    // result[j] totals position j over all rows; its width comes from the first row, so v must be
    // non-empty.
    int[] result = new int[v[0].length];
    for (int i=0; i<v.length; i++)
      for (int j=0; j<result.length; j++)
        result[j]+=v[i][j];
    return result;
  }

  public static int[] sumColumns(int[][] v) {
    // result[i] totals row i over the first row's width.
    int[] result = new int[v.length];
    for (int i=0; i<v.length; i++)
      for (int j=0; j<v[0].length; j++)
        result[i]+=v[i][j];
    return result;
  }


  public static double mean(double[] r){
    double mean=0.0;
    for (int i=0; i<r.length; i++) mean+=r[i];
    // An empty array gives 0/0, which is NaN.
    return mean/r.length;
  }


  public static double median(java.util.Vector r){
    if (r.size()==0) return Double.NaN;
    // Elements must be Double for the copy into a Double array.
    Double[] d=new Double[r.size()];
    r.toArray(d);
    java.util.Arrays.sort(d);
    double median=d[d.length/2];
    // Even sizes average the two middle values: {1,2,3,4} gives (3+2)/2 = 2.5.
    if (d.length%2 == 1) return median;
    else return ((median+d[d.length/2-1])/2);
  }


  public static double[] quantile(double[] r, int q){
    int m=r.length;
    // Returns null unless 2 <= q <= number of values; r is sorted in place.
    if (q<=1 || m<q) return null;
    java.util.Arrays.sort(r);
    double[] Q=new double[q-1];
    for (int i=1; i<q; ++i){
      // Quantile i sits at position i*(m-1)/q; k is its floor and f the fraction. m=4, q=2:
      // position 1.5, so Q = (r[1]+r[2])/2. m=5, q=2: exact position 2, Q = r[2].
      int k=i*(m-1)/q;
      double rk=r[k];
      if ((m-1)%q==0) Q[i-1]=rk;
      else { double f=i*(m-1)/(double)q-k; Q[i-1]=rk*(1.0-f)+r[k+1]*f; }
    }
    return Q;
  }

  /**
   * sorts v by column c and returns the q-1 interpolated quantiles
   * r[q(1/q)], ..., r[q[(q-1)/q] of that column
   **/

  public static double[] quantile(double[][] v, int c, int q){
    int m=v.length;
    if (q<=1 || m<q) return null;
    java.util.Arrays.sort(v, new UComparator(c));
    double[] Q=new double[q-1];
    for (int i=1; i<q; ++i){
      int k=i*(m-1)/q;
      double rk=v[k][c];
      if ((m-1)%q==0) Q[i-1]=rk;
      else { double f=i*(m-1)/(double)q-k; Q[i-1]=rk*(1.0 - f) + v[k+1][c]*f; }
    }
    return Q;
  }

  /**
   * Builds the ROC curve of the two samples and returns {2*area-1, 2*deviation}.
   */
  public static double[] selectivity(double[] a, double[] b){
    return selectivity(roc(a, b));
  }


  public static double[][] roc(int[] a, int[] b){
    if (a==null || b==null) return null;
    double[] x = new double[a.length];
    for (int i=0; i<a.length; i++) x[i]=a[i];
    double[] y=new double[b.length];
    for (int i=0; i<b.length; i++) y[i]=b[i];
    return roc(x, y);
  }


  /**
   * Both arrays are sorted in place. A merge walk steps y (column 1) for each a value and x
   * (column 0) for each b value; a tie steps y then x. Row 0 is (0,0) and all a.length+b.length+1
   * rows are filled.
   */
  public static double[][] roc(double[] a, double[] b){
    if (a==null || b==null || a.length==0 || b.length==0) return null;
    double[][] r=new double[a.length+b.length+1][2];
    int j=0;
    int k=0;
    int p=1;
    Arrays.sort(a);
    Arrays.sort(b);
    while (j<a.length && k<b.length){
      if (a[j]<b[k]){
        r[p][0]=r[p-1][0];
        r[p][1]=r[p-1][1]+1.;
        ++p;
        ++j;
      }
      else if (a[j]>b[k]){
        r[p][0]=r[p-1][0]+1.0;
        r[p][1]=r[p-1][1];
        ++p;
        ++k;
      }
      else{
        r[p][0]=r[p-1][0];
        r[p][1]=r[p-1][1]+1.;
        ++p;
        r[p][0]=r[p-1][0]+1.0;
        r[p][1]=r[p-1][1];
        ++p;
        ++j;
        ++k;
      }
    }
    while (j<a.length) {
      r[p][0]=r[p-1][0];
      r[p][1]=r[p-1][1]+1.;
      ++p;
      ++j;
    }
    while (k<b.length) {
      r[p][0]=r[p-1][0]+1.0;
      r[p][1]=r[p-1][1];
      ++p;
      ++k;
    }
    // Normalizing by the sample sizes makes the curve end at (1,1). Example: a {1}, b {2} give
    // (0,0),(0,1),(1,1).
    for (int i=0; i<r.length; i++){
      r[i][0] /= (double)b.length;
      r[i][1] /= (double)a.length;
    }
    return r;
  }

  /**
   * Rows with column 0 above zero step x and all others step y, in order of column n; both groups
   * need at least one row for the normalization to be finite.
   */
  public static double[][] roc(double[][] v, int n){
    double[][] r=new double[v.length+1][2];
    Arrays.sort(v, new UComparator(n));
    int i=0; int j=0;
    for (int k=0; k<v.length; k++){
      if (v[k][0]>0.0) {r[k+1][0]=++i; r[k+1][1]=j;}
      else {r[k+1][0]=i; r[k+1][1]=++j;}
    }
    for (int k=0; k<v.length+1; k++) {
      r[k][0] /= (double)i;
      r[k][1] /= (double)j;
    }
    return r;
  }

  /**
   * Trapezoid area under the curve and area between the curve and the diagonal. For
   * (0,0),(0,1),(1,1): area 1, deviation 0.5, giving {1,1}; null or empty gives {0,0}.
   */
  private static double[] selectivity(double[][] roc){
    if (roc==null || roc.length==0){
      return new double[2];
    }
    double area=0.0;
    double dev=0.0;
    for (int i=1; i<roc.length; i++){
      double dx=(roc[i][0]-roc[i-1][0]);
      double x=0.5*(roc[i][0]+roc[i-1][0]);
      double y=0.5*(roc[i][1]+roc[i-1][1]);
      area+=y*dx;
      dev+=Math.abs(y-x)*dx;
    }
    double a=2.0*area-1.0;
    double b=2.0*dev;
    double[] s={a,b};
    return s;
  }

  /**
   * x ln x, taken as 0 for x <= 0, its limit at 0.
   */
  static double eta(double x){
    double h=0.0;
    if (x > 0.0) h += x*Math.log(x);
    return h;
  }

  /**
   * Each sample is sorted in place and counted into the intervals between ascending cuts; the last
   * interval holds values at or above the last cut.
   */
  public static double[] regularBins(double[][] data, double[] cut){
    int b=cut.length;
    boolean[] good = new boolean[b];
    for (int j=0; j<b; j++) good[j]=true;
    for (int i=0; i<data.length; i++){
      Arrays.sort(data[i]);
      int[] count = new int[cut.length+1];
      int k=0;
      for (int j=0; j<cut.length; j++) for (; ((k<data[i].length) && (data[i][k]<cut[j])); k++) ++count[j];
      count[cut.length] += (data[i].length-k);
      // bin counts nonempty intervals since the last kept cut. A cut survives a sample only when
      // bin reaches 2; any sample that drops a cut drops it for good. Counts {3,0,2} drop cut 0
      // and keep cut 1.
      int bin=(count[0]==0) ? 0 : 1;
      for (int j=1; j<=cut.length; j++) {
        bin+=(count[j]==0) ? 0 : 1;
        if (bin<2) {
          if (good[j-1]){
            good[j-1]=false;
            --b;
          }
        }
        else bin=1;
      }
    }
    // b counts the surviving cuts, copied out in their original order.
    double cutReg[]=new double[b];
    int k=0;
    for (int i=0; i<cut.length; i++){
      if (good[i]) {
        cutReg[k++]=cut[i];
      }
    }
    return cutReg;
  }

  private static double kullback(double[] h0, double[] h1){
    double h=0.0;
    double n0=0.0;
    double n1=0.0;
    for (int i=0; i<h0.length; i++){
      n0+=h0[i];
      n1+=h1[i];
      h+=h0[i]*Math.log(h0[i]/h1[i]);
    }
    // Normalizing both tables turns the sum into the Kullback-Leibler divergence of h0 from h1 in
    // bits; entries must be positive for the logarithms to be finite.
    h=(h+n0*Math.log(n1/n0))/(n0*Math.log(2.0));
    return h;
  }

  /**entropy from a non-normalized frequency table**/

  public static double entropy(double[] h){
    double n=0.0;
    double eta=0.0;
    for (int i=0; i<h.length; i++){
      // Negative entries add nothing to n, and eta gives them 0. Example: {2,2} gives ln 4 -
      // 4ln2/4 = ln 2, i.e. 1 bit.
      n += (h[i] < 0.0) ? 0.0 : h[i];
      eta += eta(h[i]);
    }
    return ((Math.log(n)-eta/n)/Math.log(2.0));
  }

  public static double[] condEntropy(double[][] h){
    double n=0.0;
    double eta=0.0;
    double etaLeft=0.0;
    for (int i=0; i<h.length; i++){
      double nLeft=0.0;
      for (int j=0; j<h[0].length; j++) {
        if (h[i][j]>0.0){
          nLeft+=h[i][j];
          eta+=h[i][j]*Math.log(h[i][j]);
        }
      }
      n+=nLeft;
      etaLeft+=nLeft*Math.log(nLeft);
    }
    // hLeft is the entropy of the row totals and hRight the joint entropy minus it, the entropy of
    // columns given rows; each row needs a positive total.
    double hLeft=(Math.log(n)-etaLeft/n)/Math.log(2.0);
    double hRight=(Math.log(n)-eta/n)/Math.log(2.0)-hLeft;
    double[] hh={hLeft, hRight};
    return hh;
  }

  public static double[] entropy(double[][] h){
    double n=0.0;
    double eta=0.0;
    double etaLeft=0.0;
    // left collects the column totals.
    double[] left = new double[h[0].length];
    for (int i=0; i<h.length; i++){
      double nLeft=0.0;
      for (int j=0; j<h[0].length; j++) {
        if (h[i][j]>0.0){
          nLeft+=h[i][j];
          left[j]+=h[i][j];
        }
        eta+=eta(h[i][j]);
      }
      n+=nLeft;
      etaLeft+=eta(nLeft);
    }
    double hLeft=(Math.log(n)-etaLeft/n)/Math.log(2.0);
    double hRight=entropy(left);
    double hTotal=(Math.log(n)-eta/n)/Math.log(2.0);
    // Row entropy, column entropy and joint entropy, all in bits.
    double[] hh={hLeft, hRight, hTotal};
    return hh;
  }

  public static double[] binding(double[][] p){
    double[] h = entropy(p);
    // b is mutual information; t scales it by the mean of the two marginal entropies, giving 0 for
    // independence.
    double b = h[0]+h[1]-h[2];
    double t = 2.0*b/(h[0]+h[1]);
    double[] bb={b,t};
    return bb;
  }

  public static double divergence(double[] h0, double[] h1){
    // Sum of both directions, so the result is symmetric in h0 and h1.
    return (kullback(h0, h1) + kullback(h1, h0));
  }


  public static double ambiguity(double[][] data, double[] cut){
    int b=cut.length;
    double[][] table = new double[data.length][b+1];  // matrix of bin sums
    int totalNumberOfUnits=0;
    for (int i=0; i<data.length; i++){
      totalNumberOfUnits+=data[i].length;
      Arrays.sort(data[i]);
      int k=0;
      for (int j=0; j<cut.length; j++) for (; ((k<data[i].length) && (data[i][k]<cut[j])); k++) ++table[i][j];
      table[i][cut.length] += (double)(data[i].length-k);
    }
    double ambiguity=0.0;
    double[] sum=new double[b+1];
    for (int j=0; j<=b; j++) {
      for (int i=0; i<data.length; i++) sum[j]+=table[i][j];
      // Each interval's counts become the shares of each sample within it; sum[j] becomes the
      // fraction of all units in interval j.
      for (int i=0; i<data.length; i++) if (sum[j]>0.) table[i][j] /= sum[j];
      sum[j] /= (double)totalNumberOfUnits;
    }
    for (int i=0; i<data.length; i++) {
      for (int j=0; j<=b; j++) {
        ambiguity-=sum[j]*eta(table[i][j]);
      }
    }
    // Weighted entropy over samples divided by ln(number of samples): 0 when each interval holds
    // one sample, 1 when every interval has equal shares.
    ambiguity=(ambiguity/Math.log(data.length));
    return ambiguity;
  }

  public static int[] extents(int[] v) {
    int[] range=null;
    // Returns null for null or empty input, otherwise {min, max}.
    if (v==null || v.length==0) return range;
    range = new int[]{Integer.MAX_VALUE,Integer.MIN_VALUE};
    for (int k=0; k<v.length; k++) {
      range[0]=Math.min(v[k], range[0]);
      range[1]=Math.max(v[k], range[1]);
    }
    return range;
  }

  public static int[] extents(int[][] v, int c) {
    return Tools.extents(v, new int[]{c})[0];
  }

  public static int[][] extents(int[][] v, int[] c) {
    // Starts at MAX/MIN sentinels, which remain if v is empty.
    int[][] range = new int[c.length][2];
    for (int j=0; j<c.length; j++) {
      range[j][0]=Integer.MAX_VALUE;
      range[j][1]=Integer.MIN_VALUE;
    }
    for (int i=0; i<v.length; i++) {
      for (int j=0; j<c.length; j++) {
        int k=c[j];
        range[j][0]=Math.min(v[i][k], range[j][0]);
        range[j][1]=Math.max(v[i][k], range[j][1]);
      }
    }
    return range;
  }

  public static int[][] extents(int[][] v) {
    // Uses every column of the first row.
    int[] c = new int[v[0].length];
    for (int j=0; j<c.length; j++) c[j]=j;
    return extents(v, c);
  }

  public static int[] unique(int[][] v, int column){
    java.util.Arrays.sort(v, new UComparator(column));
    java.util.Vector values=new java.util.Vector();
    int currentValue=Integer.MIN_VALUE;
    // Rows sorted ascending by column, so only strictly larger values are appended, one per
    // distinct value.
    for (int i=0; i<v.length; i++) if (currentValue<v[i][column]) values.add(new Integer(currentValue = v[i][column]));
    int[] unique=new int[values.size()];
    for (int i=0; i<values.size(); i++) unique[i]=((Integer)values.get(i)).intValue();
    return unique;
  }

  static int[][] unique(int[][] v, int[] columns){
    if (columns==null) {
      // A null column list means every column except the class column 0.
      columns = new int[v[0].length-1];
      for (int j=0; j<columns.length; j++) columns[j]=j+1;
    }
    Comparator comp = new UComparator(columns);
    Arrays.sort(v, comp);
    Vector c = new Vector();
    c.add(v[0]);
    // Keeps the first row of each distinct key; v must be non-empty. The kept rows are the rows of
    // v themselves.
    for (int i=1; i<v.length; i++) if (comp.compare(v[i-1],v[i])<0) c.add(v[i]);
    return (int[][])c.toArray(new int[0][0]);
  }


  static int[][] contingency(int[][] v, int column){
    return contingency(v, new int[]{column});
  }

  static int[][] contingency(int[][] v, int[] columns){
    int[] unique0 = Tools.unique(v, 0);
    int [][] uniqueX= Tools.unique(v, columns);
    // Rows are distinct feature combinations and columns class labels; v ends sorted by columns.
    int[][] table = new int[uniqueX.length][unique0.length];//   discretization x target
    UComparator comp = new UComparator(columns);
    for (int i = 0; i<v.length; ++i){
      int k = Arrays.binarySearch(unique0, v[i][0]);
      // binarySearch with the same comparator works because uniqueX is sorted by it.
      table[Arrays.binarySearch(uniqueX, v[i], comp)][k]++;
    }
    return table;
  }

  static double entropy(int[] h) {
    double eta=0.0;
    double n=0.0;
    for (int k=0; k<h.length; k++) {
      // Zero counts are skipped; they add nothing to entropy.
      if (h[k]>0) {
        n+=h[k];
        eta+=eta(h[k]);
      }
    }
    return ((Math.log(n)-eta/n)/Math.log(2.0));
  }


  static double entropy(int[][] h) {
    double eta=0.0;
    double n=0.0;
    for (int i=0; i<h.length; i++) {
      for (int j=0; j<h[i].length; j++) {
        if (h[i][j]>0) {
          n+=h[i][j];
          eta+=eta(h[i][j]);
        }
      }
    }
    return ((Math.log(n)-eta/n)/Math.log(2.0));
  }


  static double mutualInformation(int[][] table){
    // sumRows yields column totals and sumColumns row totals, so this is
    // H(columns)+H(rows)-H(joint).
    return (Tools.entropy(Tools.sumRows(table)) +
        Tools.entropy(Tools.sumColumns(table)) -
        Tools.entropy(table));
  }
}
