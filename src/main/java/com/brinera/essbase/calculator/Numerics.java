package com.brinera.essbase.calculator;

import com.brinera.essbase.numerics.Function;

/**
 * The Numerics class contains numerical methods such as linear surface
 * fitting and Amoeba (simplex) optimization, including solve1.
 */
public class Numerics {
  /**
   * Tolerance shared by the Cholesky pivot test and by both amoeba stopping tests (spread of
   * objective values, and total constraint violation).
   */
  private static final double EPSILON = 1e-7; // in regression & nonlinear solution
  /**
   * Step codes exchanged between the ess* drivers and the step methods, carried as doubles. SNAG
   * means a missing value stopped the step; STOP means convergence; HAS_LEGS means the three trial
   * points are formed and evaluated; NO_LEGS means the trial points still have to be built.
   */
  static final int SNAG = 0;
  static final int STOP = 1;
  static final int HAS_LEGS = 2;
  static final int NO_LEGS = 3;
  static final int OK = 4;
  /**
   * Penalty value that pushes a vertex or trial point to the worst end of a minimization.
   */
  static final double HUGE = 1e44;

  /**
   * Linear model computes the coefficients
   * for the model P(x, y) = b0 + b1x + b2y.
   * @param x ordinate for each point
   * @param y abcissa for each point
   * @param z = P(i, j)
   * @param rx is the target of the prediction for the ordinate.
   * @param ry is the target of the prediction for the abcissa.
   * @param p is the surface corresponding to the target.
   */
  public static void regression2d1( double x[], double y[], double z[],
                                    double rx[], double ry[], double p[]) {
    regression2d( x, y, z, rx, ry, p, null);
  }

  /**
   * Fits the linear model P(x, y) = b0 + b1x + b2y to gridded data,
   * where z holds one value for each pair (x[i], y[j]) at j + i * y.length.
   * @param x ordinate for each point
   * @param y abcissa for each point
   * @param z = P(i, j)
   * @param rx is the target of the prediction for the ordinate.
   * @param ry is the target of the prediction for the abcissa.
   * @param p is the surface corresponding to the target.
   * @param resid gets the squared residuals.  if resid = null, calculation is skipped.
   */
  public static void regression2d( double x[], double y[], double z[],
                                   double rx[], double ry[], double p[],
                                   double resid[]) {
    int i, j, k;


    // coefficients of the fitted model, solved by the Cholesky method
    double coef0, coef1, coef2;
    // A null result means the normal-equation matrix was not positive definite. The method then
    // returns with p and resid unchanged.
    double[] coef = bivariate( x, y, z);
    if (coef == null)
      return;
    coef0 = coef[0];
    coef1 = coef[1];
    coef2 = coef[2];

    if (resid != null) {
      for (i = 0; i < x.length; i++) {
        if (Calculator.isMissing(x[i]))
          continue;
        for (j = 0; j < y.length; j++) {
          if (Calculator.isMissing(y[j]))
            continue;
          // z is laid out row by row, one row per x. For example, with y.length = 3, the pair
          // (x[1], y[2]) is at k = 2 + 1 * 3 = 5.
          k = j + i * y.length;
          if (Calculator.isMissing(z[k]))   // don't count missing Z values
            continue;
          double r = z[k] - (coef0 + coef1 * x[i] + coef2 * y[j]);
          resid[k] = r * r;
        }
      }
    }

    for ( i = 0; i < rx.length; i++) {
      for ( j = 0; j < ry.length; j++ ) {
        // p uses the same row layout as z, but sized by the target arrays, so p needs rx.length *
        // ry.length entries.
        k = j + i * ry.length;
        if (Calculator.isMissing( rx[i]) || Calculator.isMissing( ry[j]))
          p[k] = CalculatorConstants.MISSING;
        else
          p[k] = coef0 + coef1 * rx[i] + coef2 * ry[j];
      }
    }
  } // end of regression2d

  /**
   * Builds and solves the 3x3 least-squares normal equations over every grid cell whose x, y and z
   * are all present. Returns {b0, b1, b2}, or null when the system is singular. For example, a
   * singular system results when fewer than three usable points exist or all usable points share
   * one x.
   */
  private static double[] bivariate( double x[], double y[], double z[]) {
    int i, j, k;

    double n = 0;
    double sumX = 0;      // X
    double sumY = 0;      // Y
    double sumXX = 0;     // X2
    double sumYY = 0;     // Y2
    double sumXY = 0;     // XY
    double sumXZ = 0;     // XZ
    double sumYZ = 0;     // YZ
    double sumZ = 0;      // Z

    for (i = 0; i < x.length; i++) {
      if (Calculator.isMissing(x[i]))
        continue;
      for (j = 0; j < y.length; j++) {
        if (Calculator.isMissing(y[j]))
          continue;
        k = j + i * y.length;
        if (Calculator.isMissing(z[k]))   // don't count missing Z values
          continue;
        n++;                  // N = N + 1;
        sumX += x[i];         // X  = X  + x[i];
        sumXX += x[i] * x[i]; // X2 = X2 + x[i]*x[i];
        sumY += y[j];
        sumYY += y[j] * y[j];
        sumXY += x[i] * y[j];
        sumZ += z[k];
        sumXZ += x[i] * z[k];
        sumYZ += y[j] * z[k];
      }
    }

    double[][] a = new double[3][3];
    a[0][0] = n;
    a[1][0] = sumX;
    a[1][1] = sumXX;
    a[2][0] = sumY;
    a[2][1] = sumXY;
    a[2][2] = sumYY;
    // Mirror the lower triangle so that a is symmetric, as solve3 expects.
    for (i = 0; i < 3; i++)
      for (j = i + 1; j < 3; j++)
        a[i][j] = a[j][i];
    double[] ab = { sumZ, sumXZ, sumYZ }; //The solution of [A][coef] = [b].

    if (solve3( a, ab) != 0)         //Get the solution for ab by the Cholesky method and check for a solution
      return null;

    return ab;
  }

  /**
   * Solves a 3x3 system of linear equations by the Cholesky Method.
   * @param a 3x3 symmetric matrix; overwritten by its Cholesky factor.
   * @param indep 3-array of independent parts and return value for the solution for a.
   * @return 0 for success, otherwise the 1-based row at which a is not positive definite.
   */
  private static int solve3( double[][] a, double[] indep) {
    // Factor A = L L', storing L in the lower triangle of a.
    int j, i, k;
    final int n = 3;
    double sum;

    for ( i = 0; i < n; i++) {
      for ( j = i; j < n; j++) {
        sum = a[i][j];
        for ( k = 0; k < i; k++)                      // Form the Cholesky matrix.
          sum -= a[j][k] * a[i][k];
        if (j == i) {
          // A pivot at or below EPSILON is treated as singular, not only an exact zero, so nearly
          // collinear data is also rejected.
          if (sum <= EPSILON)
            return i + 1;                             // Stop because a is not positive definite.
          a[i][i] = Math.sqrt(sum);
        }
        else {
          // L is stored below the diagonal while a[i][j] for j > i is still being read, so the
          // upper triangle keeps the original values.
          a[j][i] = sum / a[i][i];
        }
      } // end for j
    } // end for i

    // Solve L Y = b for Y (forward substitution).
    for (i = 0; i < n; i++) {
      sum = indep[i];
      for ( j = 0; j < i; j++)
        sum -= a[i][j] * indep[j];
      indep[i] = sum / a[i][i];
    }

    // Solve L' x = Y for x (backward substitution).
    for (i = n-1; i >= 0; i--) {
      sum = indep[i];
      for ( j = i + 1; j < n; j++)
        sum -= a[j][i] * indep[j];
      indep[i] = sum / a[i][i];
    }
    return 0;
  } // end solve3

  /** Short form of regr2d without residuals.
   * @param x ordinate for each point
   * @param y abcissa for each point
   * @param z = P(i, j)
   * @param rx is the target of the prediction for the ordinate.
   * @param ry is the target of the prediction for the abcissa.
   * @param p is the surface corresponding to the target.
   */
  public static void regr2d1( double x[], double y[], double z[],
                               double rx[], double ry[], double p[]) {
    regr2d( x, y, z, rx, ry, p, null);
  }

  /**
   * Computes the regression coefficients for the model
   * P(x,y) = b0 + b1 x + b2 y (fits a linear model to the data).
   * This is for replicated data: x, y and z are parallel arrays of the same length.
   * The model is evaluated at {rx[i], ry[i]} only when rx and ry
   * have the same length as p.
   * @param x x[i]: values in the x dimension
   * @param y y[i]: values in the y dimension
   * @param z z[i]: values in the z dimension (at given x[i] and y[i])
   * @param rx resultant x for the model
   * @param ry resultant y for the model
   * @param p The evaluation of the model at {rx, ry}
   * @param resid gets the residuals.  if resid = null, calculation is skipped.
   */
  public static void regr2d( double x[], double y[], double z[],
                             double rx[], double ry[], double p[],
                             double resid[]) {
    int i;

    // Least Squares
    // P_hat(x,y) = b0 + b1 x + b2 y (fitted linear model)
    double b0, b1, b2;
    double b[] = regr2( x, y, z);
    if (b == null)
      return; // error singular matrix in Cholesky calculation

    b0 = b[0];
    b1 = b[1];
    b2 = b[2];

    if (resid != null) {
      for (i = 0; i < x.length; i++) {
        // Unlike regression2d, resid here holds the signed residual, not its square, and missing
        // points receive the missing marker.
        if (Calculator.isMissing(x[i]) || Calculator.isMissing(y[i]) || Calculator.isMissing(z[i]))
          resid[i] = CalculatorConstants.MISSING;
        else {
          double P_hat = b0 + b1 * x[i] + b2 * y[i];
          resid[i] = z[i] - P_hat;   // The residual = the actual value - the fitted value
        }
      }
    }

    // If either target array differs in length from p, no predictions are written and p is left as
    // it was.
    if (rx.length == p.length && ry.length == p.length) {
      for (i = 0; i < p.length; i++) {
        if (Calculator.isMissing(rx[i]) || Calculator.isMissing(ry[i])) {
          p[i] = CalculatorConstants.MISSING;
          continue;
        }

        p[i] = b0 + b1 * rx[i] + b2 * ry[i];
      }
    }
  } // end of regr2d

  private static double[] regr2( double x[], double y[], double z[]) {
    // n, X, X2, Y, Y2, XY, Z, XZ, YZ sums
    double n = 0;
    double X = 0;      // X
    double Y = 0;      // Y
    double X2 = 0;     // X2
    double Y2 = 0;     // Y2
    double XY = 0;     // XY
    double XZ = 0;
    double YZ = 0;
    double Z = 0;

    // x, y and z must be parallel arrays.
    if (x.length != z.length  ||  y.length != z.length)
      return null;

       // Obtain sums
    for (int i = 0; i < z.length; i++) {
      if (Calculator.isMissing(x[i]) || Calculator.isMissing(y[i]) || Calculator.isMissing(z[i]))
        continue;
      n++;                    // N = N + 1;
      X += x[i];              // X  = X  + x[i];
      X2 += x[i] * x[i];      // X2 = X2 + x[i]*x[i];
      Y += y[i];
      Y2 += y[i] * y[i];
      XY += x[i] * y[i];
      Z += z[i];
      XZ += x[i] * z[i];
      YZ += y[i] * z[i];
    }

    double[][] a = new double[3][3];
    a[0][0] = n; a[1][0] = X;  a[1][1] = X2;
    a[2][0] = Y; a[2][1] = XY; a[2][2] = Y2;
    for (int i = 0; i < 3; i++)
      for (int j = i + 1; j < 3; j++)
        a[i][j] = a[j][i];
    double[] ab = { Z, XZ, YZ}; //The solution of [A][b] = [ab].

     //Get the solution for ab by the Cholesky method and check for a solution
    if (solve3( a, ab) != 0)
      return null;
    return ab;
  } // end of regr2

  /**
   * Amoeba to find the maximum of the objective function subject to given
   * constraints. The input is assumed to be valid.
   * The simplex is the concatenation of n+1 vectors of length n,
   * followed by three trial points.
   */
  public static boolean essMaxAmoeba( double[] params, double sz, Function objF, Function[] constraints) {
    final int n = params.length;
    final int k = constraints == null ? 0 : constraints.length;
    // Layout: vertices 0..n occupy n*(n+1) slots, then the three trial points follow. For n = 2
    // that is 6 + 6 = 12 doubles, which initSimplegs turns back into dims = sqrt(12 + 4) - 2 = 2.
    double[] simplex = new double[ n * ( n + 1) + 3 * n];
    // Objective values: slots 0..n are the vertices and slots n+1..n+3 are the trial points.
    double[] results = new double[ n + 1 + 3];

    // Constraint values at the three trial points, k per trial point.
    final double[] constraintsL = new double[ k * 3];

    // Initial guess
    System.arraycopy( params, 0, simplex, 0, n);
    initSimplegs( simplex, sz);

    double[] point = new double[ n];
    for (int i = 0; i <= n; i++) {
      System.arraycopy( simplex, i * n, point, 0, n);
      results[i] = objF.value( point);
    }

    // Starting at NO_LEGS makes the first step only build the trial points; nothing is replaced
    // yet.
    double result = NO_LEGS;
    int iter = 0;
    do {
      iter++;
      result = amoebaMaxStep( result, simplex, results, constraintsL);
      if (result == STOP)
        break;

      // re-Evaluate
      for (int i = 0; i < n + 4; i++) {
        System.arraycopy( simplex, i * n, point, 0, n);
        results[i] = objF.value( point);
      }
      for (int j = 0; j < 3; j++) {
        System.arraycopy( simplex, n * ( n + 1) + j * n, point, 0, n);
        for (int i = 0; i < k; i++)
          constraintsL[ j * k + i] = constraints[i].value( point);
      }
    } while (iter < 6000);

    // After 6000 iterations without convergence, false is returned and params is left as given.
    if (result != STOP)
      return false;

    // Result going out.   Get the centroid.
    getSums( simplex, params);
    for (int i = 0; i < n; i++)
      params[i] /= (1 + n);
    return true;
  } // end essMaxAmoeba

  /**
   * Amoeba to find the minimum of the objective function subject to given
   * constraints. The input is assumed to be valid.
   * The simplex is the concatenation of n+1 vectors of length n,
   * followed by three trial points.
   */
  public static boolean essMinAmoeba( double[] params, double sz, Function objF, Function[] constraints) {
    final int n = params.length;
    final int k = constraints == null ? 0 : constraints.length;
    double[] simplex = new double[n * (n + 1) + 3 * n];
    double[] results = new double[n + 1 + 3];

    // Constraint values at the three trial points, k per trial point.
    final double[] constraintsL = new double[k * 3];

    // Initial guess
    System.arraycopy( params, 0, simplex, 0, n);
    initSimplegs( simplex, sz);

    double[] point = new double[ n];
    for (int i = 0; i <= n; i++) {
      System.arraycopy( simplex, i * n, point, 0, n);
      results[i] = objF.value( point);
    }

    double result = NO_LEGS;
    int iter = 0;
    do {
      iter++;
      result = amoebaMinStep( result, simplex, results, constraintsL);
      if (result == STOP)
        break;

      // re-Evaluate
      for (int i = 0; i < n + 4; i++) {
        System.arraycopy( simplex, i * n, point, 0, n);
        results[i] = objF.value( point);
      }
      for (int j = 0; j < 3; j++) {
        System.arraycopy( simplex, n * ( n + 1) + j * n, point, 0, n);
        for (int i = 0; i < k; i++)
          constraintsL[ j * k + i] = constraints[i].value( point);
      }
    } while (iter < 6000);

    if (result != STOP)
      return false;

    // Result going out.   Get the centroid.
    getSums( simplex, params);
    for (int i = 0; i < n; i++)
      params[i] /= (1 + n);
    return true;
  } // end essMinAmoeba

  /**
   * Amoeba to find a set of input parameters satisfying all given
   * constraints (each constraint value must be non-negative).
   * The simplex is the concatenation of n+1 vectors of length n,
   * followed by three trial points.
   */
  public static boolean essFeasible( double[] params, double sz, Function[] constraints) {
    final int n = params.length;
    final int k = constraints == null ? 0 : constraints.length;

    // With no constraints every point is feasible, and params is returned unchanged.
    if (k == 0)
      return true;

    double[] simplex = new double[ n * ( n + 4)];
    // k constraint values per point, with points in simplex order, which is the layout
    // feasibleStep reads.
    double[] results = new double[ k * ( n + 4)];

    // Initial guess
    System.arraycopy( params, 0, simplex, 0, n);
    initSimplegs( simplex, sz);

    double[] point = new double[ n];
    for (int i = 0; i <= n; i++) {
      System.arraycopy( simplex, i * n, point, 0, n);
      for (int j = 0; j < k; j++)
        results[ i * k + j] = constraints[j].value( point);
    }

    double result = NO_LEGS;
    int iter = 0;
    do {
      iter++;
      result = feasibleStep( result, simplex, results);
      if (result == STOP)
        break;

      // re-Evaluate
      for (int i = 0; i < n + 4; i++) {
        System.arraycopy( simplex, i * n, point, 0, n);
        for (int j = 0; j < k; j++)
          results[ i * k + j] = constraints[j].value( point);
      }
    } while (iter < 6000);

    if (result != STOP)
      return false;
    // On STOP, feasibleStep has copied the least-violating vertex into slot 0.
    System.arraycopy( simplex, 0, params, 0, n);
    return true;
  } // end essFeasible

  /**
   * Amoeba to find a zero of the objective function subject to given
   * constraints. The input is assumed to be valid.
   * The simplex is the concatenation of n+1 vectors of length n,
   * followed by three trial points.
   */
  public static boolean essSolve1( double[] params, double sz, Function objF, Function[] constraints) {
    final int n = params.length;
    final int k = constraints == null ? 0 : constraints.length;
    // Same layout as essMinAmoeba: n+1 vertices followed by three trial points.
    double[] simplex = new double[ (n + 1) * n + 3 * n];
    double[] objFT = new double[ n + 1 + 3];
    double[] constraintsL = new double[ 3 * k];

    // Initial guess
    System.arraycopy( params, 0, simplex, 0, n);
    initSimplegs( simplex, sz);

    for (int i = 0; i <= n; i++) {          // Compute evalations
      double[] point = new double[ n];
      System.arraycopy( simplex, i * n, point, 0, n);
      objFT[i] = objF.value( point);
    }

    // Each step decides whether to minimize or maximize.
    double result = NO_LEGS;
    int iter = 0;
    do {
      iter++;
      result = solve1Step( result, simplex, objFT, constraintsL);

      if (result == STOP)
        break;

      // re-Evaluate
      for (int i = 0; i < n + 4; i++) {
        double[] point = new double[ n];
        System.arraycopy( simplex, i * n, point, 0, n);
        objFT[i] = objF.value( point);
      }
      for (int j = 0; j < 3; j++) {
        double[] point = new double[ n];
        System.arraycopy( simplex, n * ( n + 1) + j * n, point, 0, n);
        for (int i = 0; i < k; i++)
          constraintsL[ j * k + i] = constraints[i].value( point);
      }
    } while (iter < 6000);

    if (result != STOP)
      return false;

    // Result going out.   Get the centroid.
    getSums( simplex, params);
    for (int i = 0; i < n; i++)
      params[i] /= (1 + n);
    return true;
  } // end essSolve1

  /**
   * Maximizing is done by negating the values and minimizing. A missing value aborts with SNAG
   * before anything is negated.
   */
  public static double amoebaMaxStep( double nextStep, double[] simplex, double[] results, double[] legs) {
    // Maximizing is minimizing the negated objective.
    int i;
    for ( i = 0; i < results.length; i++) {
      if (Calculator.isMissing( results[i]))
        return SNAG;
      results[i] = -results[i]; // flip the sign
    }
    return amoebaMinStep( nextStep, simplex, results, legs);
  }

  /**
   * Only vertices are counted (the last three slots are trial points). The sign held by the
   * majority decides whether the step minimizes or maximizes toward zero.
   */
  public static double solve1Step( double nextStep, double[] simplex, double[] results, double[] legs) {
    // Looks for a vertex where the objective is zero; otherwise steps
    // toward zero from the side holding most of the vertices.
    int i;
    int npos = 0, nneg = 0;
    for (i = 0; i < results.length - 3; i++) {
      if (results[i] == 0) {
        // Short circuit can return right away
        int dims = results.length - 4;
        for (int k = 0; k <= dims; k++)
          if (k != i)
            System.arraycopy( simplex, i * dims, simplex, k * dims, dims);
        return STOP;
      }
      if (results[i] > 0) npos++;
      else nneg++;
    }

    // At least as many positive vertices: negative values become HUGE, so minimizing drives the
    // positive values down toward zero without crossing it.
    if (npos >= nneg) {
      // all negative entries should be pushed to HUGE so we use min calc
      for (i = 0; i < results.length; i++) {
        if (results[i] < 0)
          results[i] = HUGE;
      }
      return amoebaMinStep( nextStep, simplex, results, legs);
    }
    else if (nneg > npos) {
      for (i = 0; i < results.length; i++) {
        if (results[i] > 0)
          results[i] = -HUGE;
      }
      return amoebaMaxStep( nextStep, simplex, results, legs);
    }
    // An equal count of positive and negative vertices, which is possible when n+1 is even, is
    // handled by the minimizing branch above.
    throw new RuntimeException( "Quandary");
  }

  // Initialize the simplex
  public static void initSimplegs( double[] simplex, double sz) {
    int i, j;

    // Recovers n from a length of n*(n+4), since n*(n+4) + 4 = (n+2)^2. For example, a length of
    // 21 (n = 3) gives sqrt(25) - 2 = 3. The +.5 rounds away floating-point error in the square
    // root.
    int dims = (int) (Math.sqrt( 4 + simplex.length) +.5) - 2;
    // Vertex 0 must already hold the initial guess; vertices 1..dims are copies of it, each
    // shifted along one axis.
    for ( i = 1; i <= dims; i++) {
      for ( j = 0; j < dims; j++)
        if (j == i - 1)
          simplex[ i * dims + j] = simplex[j] + sz; // vertex i is offset by sz along axis i - 1
        else
          simplex[ i * dims + j] = simplex[j];
    }
  }

  public static double isFeasible( int n, double[] results) {
    for (int i = 0; i < results.length; i++) {
      if (Calculator.isMissing( results[i]))
        return SNAG;
      if (results[i] < 0)
        return SNAG;
    }
    return OK;
  }

  public static double amoebaMinStep( double nextStep, double[] simplex, double[] results, double[] legs) {
    // results holds the objective at the n+1 vertices and at the three trial points.
    // legs holds the constraint values at the three trial points.
    double fr;
    int ilo, inhi, ihi;

    // results has n+1 vertex slots plus three trial slots.
    final int n = results.length - 4;
    for (int i = 0; i < results.length; i++) {
      if (Calculator.isMissing( results[i])) {
        results[i] = Double.NaN;
        // A missing value is replaced by NaN and the step returns SNAG without moving the simplex.
        nextStep = SNAG;
      }
    }
    if (nextStep == SNAG)
      return SNAG;

    ilo = 0;
    // Determine which point is the highest, second highest and lowest
    ihi = results[0] > results[1] ? 0 : 1;
    inhi = 1 - ihi;

    for (int i = 0; i <= n; i++) {
      if (results[i] < results[ilo]) ilo = i;
      if (results[i] > results[ihi]) {
        inhi = ihi;
        ihi = i;
      }
      else if (results[i] > results[inhi])
        if (i != ihi) inhi = i;
    }

    // Relative spread between best and worst vertex. The 1e-10 keeps the division finite when both
    // values are zero.
    double rtol = 2 * Math.abs( results[ihi] - results[ilo]) / (Math.abs( results[ihi]) + Math.abs( results[ilo]) + 1e-10);
    if (rtol < EPSILON)
      return STOP;

    double trial[] = new double[ n];
    double sums[] = new double[ n];
    double highVertex[] = new double[ n];
    int iaxis = -1;

    // Trial points exist only when the previous call built them. Otherwise this call just builds
    // them and reports HAS_LEGS.
    if (nextStep == HAS_LEGS) {
      // Penalize on any missing or violated constraint.
      int dims = legs.length / 3;
      for (int k = 0; k < 3; k++)
        for (int pc = 0; pc < dims; pc++)
          if (Double.isNaN( legs[k * dims + pc]) || legs[k * dims + pc] < 0) {
            results[ n + 1 + k] = HUGE;
            break;
          }

      // Pick one of the trial points to replace the highest vertex, or shrink.
      fr = results[ n + 1];
      // Slots n+1, n+2 and n+3 hold the reflected, expanded and contracted points. The better of
      // reflection and expansion wins when reflection beats the best vertex.
      if (fr <= results[ ilo]) {
        if (results[ n + 2] < fr) {
          results[ ihi] = results[ n + 2];
          iaxis = 1;
        } else {
          results[ ihi] = fr;
          iaxis = 0;
        }
      } else {
        if (fr >= results[ inhi]) {
          // If the contraction is still no better than the worst vertex, all vertices except the
          // lowest are halved toward it. No trial point is taken, and the next call rebuilds the
          // trial points.
          if (results[ n + 3] >= results[ ihi]) {
            // Shrink the simplex toward the lowest vertex
            for ( int k = 0; k <= n; k++) {
              if (k != ilo) {
                for ( int j = 0; j < n; j++) {
                  simplex[ k * n + j] = 0.5 * (simplex[ k * n + j] + simplex[ ilo * n + j]);
                }
              }
            }
            nextStep = NO_LEGS;
          }
          else {
            results[ ihi] = results[ n + 3];
            iaxis = 2;
          }
        }
        else {
          results[ ihi] = fr;
          iaxis = 0;
        }
      }
      // iaxis picks the trial point (0, 1 or 2) whose coordinates replace the worst vertex.
      if (nextStep == HAS_LEGS)
        System.arraycopy( simplex, n * ( n + 1) + iaxis * n, simplex, ihi * n, n);
    }
    else
      nextStep = HAS_LEGS;

    // Get a clean updated hi lo
    ilo = 0;
    // Determine which point is the highest, second highest and lowest
    ihi = results[0] > results[1] ? 0 : 1;
    inhi = 1 - ihi;

    for (int i = 0; i <= n; i++) {
      if (results[i] < results[ilo]) ilo = i;
      if (results[i] > results[ihi]) {
        inhi = ihi;
        ihi = i;
      }
      else if (results[i] > results[inhi])
        if (i != ihi) inhi = i;
    }

    // moveToLeg writes into the simplex, so the worst vertex is saved and restored once the trial
    // points are built.
    System.arraycopy( simplex, ihi * n, highVertex, 0, n); // Save the highest vertex.

    // Form the three trial points from the highest vertex and the vertex sums.
    getSums( simplex, sums);
    // lambda -1 reflects the worst vertex through the centroid of the others.
    moveToLeg( simplex, sums, ihi, -1.0, trial);
    System.arraycopy( trial, 0, simplex, n * (n + 1), n); // * Move to leg 1

    getSums( simplex, sums);
    // This call runs after the reflection has been written into slot ihi, so lambda 2 extends the
    // reflected point further out (expansion).
    moveToLeg( simplex, sums, ihi, 2.0, trial);
    System.arraycopy( trial, 0, simplex, n * (n + 1) + 1 * n, n); // * Move to leg 2

    // The reflected point is put back in slot ihi so that lambda 0.5 gives the point halfway
    // between it and the centroid.
    System.arraycopy( simplex, n * (n + 1), simplex, ihi * n, n);
    getSums( simplex, sums);
    moveToLeg( simplex, sums, ihi, 0.5, trial);
    System.arraycopy( trial, 0, simplex, n * (n + 1) + 2 * n, n); // * Move to leg 3

    System.arraycopy( highVertex, 0, simplex, ihi * n, n); // Restore the highest vertex.

    return nextStep;
  }

  /**
   * Minimizes the total constraint shortfall per point; non-negative values count as zero. Stops
   * once any vertex has a total below EPSILON.
   */
  public static double feasibleStep( double nextStep, double[] simplex, double[] results) {
    // results holds the constraint values for each vertex and trial point,
    // cols values per point. The simplex minimizes the total violation.
    int ilo, inhi, ihi;

    int dims = (int)(Math.sqrt( 4 + simplex.length) +.5) - 2;
    // The number of constraints, k, as laid out by essFeasible.
    int cols = results.length / (dims + 4);

    final double deltaS[] = new double[ dims + 4];
    for (int i = 0; i < dims + 4; i++) {
      double sumViol = 0;
      for (int k = 0; k < cols; k++) {
        double dV = results[i * cols + k];
        if (dV < 0) {
          sumViol -= dV;
        }
      }
      deltaS[i] = sumViol;
    }

    ilo = 0;
    // Determine which point is the highest, second highest and lowest
    ihi = deltaS[0] > deltaS[1] ? 0 : 1;
    inhi = 1 - ihi;
    for (int i = 0; i <= dims; i++) {
      if (deltaS[i] < deltaS[ilo]) ilo = i;
      if (deltaS[i] > deltaS[ihi]) {
        inhi = ihi;
        ihi = i;
      }
      else if (deltaS[i] > deltaS[inhi])
        if (i != ihi) inhi = i;
    }

    // Only vertices 0..dims are checked here, never the trial points.
    if (deltaS[ilo] < EPSILON) {
      // short circuit we have a feasible set return the feasible parameters
      System.arraycopy( simplex, ilo * dims, simplex, 0, dims);
      return STOP;
    }

    double trial[] = new double[ dims];
    double sums[] = new double[ dims];
    double highVertex[] = new double[ dims];
    int iaxis = -1;

    if (nextStep == HAS_LEGS) {
      // Pick one of the trial points to replace the highest vertex, or shrink.
      double fr = deltaS[ dims + 1];
      if (fr <= deltaS[ ilo]) {
        if (deltaS[ dims + 2] < fr) {
          deltaS[ ihi] = deltaS[ dims + 2];
          iaxis = 1;
        } else {
          deltaS[ ihi] = fr;
          iaxis = 0;
        }
      } else {
        if (fr >= deltaS[ inhi]) {
          if (deltaS[ dims + 3] >= deltaS[ ihi]) {
            // Shrink the simplex toward the lowest vertex
            for ( int k = 0; k <= dims; k++) {
              if (k != ilo) {
                for ( int j = 0; j < dims; j++) {
                  simplex[ k * dims + j] = 0.5 * (simplex[ k * dims + j] + simplex[ ilo * dims + j]);
                }
              }
            }
            nextStep = NO_LEGS;
          }
          else {
            deltaS[ ihi] = deltaS[ dims + 3];
            iaxis = 2;
          }
        }
        else {
          deltaS[ ihi] = fr;
          iaxis = 0;
        }
      }
      if (nextStep == HAS_LEGS)
        System.arraycopy( simplex, dims * (dims + 1) + iaxis * dims, simplex, ihi * dims, dims);
    }
    else
      nextStep = HAS_LEGS;

    ilo = 0;
    // Determine which point is the highest, second highest and lowest
    ihi = deltaS[0] > deltaS[1] ? 0 : 1;
    inhi = 1 - ihi;
    for (int i = 0; i <= dims; i++) {
      if (deltaS[i] < deltaS[ilo]) ilo = i;
      if (deltaS[i] > deltaS[ihi]) {
        inhi = ihi;
        ihi = i;
      }
      else if (deltaS[i] > deltaS[inhi])
        if (i != ihi) inhi = i;
    }

    System.arraycopy( simplex, ihi * dims, highVertex, 0, dims); // Save the highest vertex.

    // Form the three trial points from the highest vertex and the vertex sums.
    getSums( simplex, sums);
    moveToLeg( simplex, sums, ihi, -1.0, trial);
    System.arraycopy( trial, 0, simplex, dims * (dims + 1), dims); // * Move to leg 1

    getSums( simplex, sums);
    moveToLeg( simplex, sums, ihi, 2.0, trial);
    System.arraycopy( trial, 0, simplex, dims * (dims + 1) + 1 * dims, dims); // * Move to leg 2

    System.arraycopy( simplex, dims * (dims + 1), simplex, ihi * dims, dims);
    getSums( simplex, sums);
    moveToLeg( simplex, sums, ihi, 0.5, trial);
    System.arraycopy( trial, 0, simplex, dims * (dims + 1) + 2 * dims, dims); // * Move to leg 3

    System.arraycopy( highVertex, 0, simplex, ihi * dims, dims); // Restore the highest vertex.

    return nextStep;
  }

   // Sums of each coordinate over the vertices of the simplex
  private static void getSums( double[] simplex, double[] sums) {
    int dims = sums.length;
    for (int i = 0; i < dims; i++) {
      double sum = 0;
      // Note (k <= dims )
      for (int k = 0; k <= dims; k++)
        sum += simplex[ k * dims + i];
      sums[i] = sum;
    }
  }

  /**
   * The new point is (1 - lambda) * centroid of the other vertices + lambda * vertex. Because sums
   * includes the vertex itself, alamda = (1 - lambda) / dims and beta = alamda - lambda. For
   * example, with dims = 2 and lambda = -1: alamda = 1 and beta = 2, so the new point is sums - 2
   * * vertex = the other two vertices minus the vertex, which is the reflection.
   */
  private static void moveToLeg( double[] simplex, double[] sums, int ihi, double lambda, double[] trial) {
    // Moves vertex ihi to sums * alamda - vertex * beta; the new point
    // is written both to the simplex and to trial.

    int dims = trial.length;
    double fnew;
    double alamda = (1 - lambda) / (dims);
    double beta = alamda - lambda;

    System.arraycopy( simplex, ihi * dims, trial, 0, dims);
    for (int k = 0; k < dims; k++) {
      fnew = sums[k] * alamda - trial[k] * beta;
      trial[k] = fnew;
      simplex[ ihi * dims + k] = fnew;
    }
  }

} // end class Numerics
