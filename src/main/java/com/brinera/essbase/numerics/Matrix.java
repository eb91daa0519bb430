/*
 * Dense matrix arithmetic on row-major double[][] arrays, offered as instance methods on the held
 * array m_data and as static helpers on raw arrays. The "Self" methods replace or mutate m_data,
 * while the others allocate new result arrays. Several vector and matrix-vector products skip NaN
 * terms, so a missing entry counts as absent, and they yield NaN or null only when no term was
 * usable. Two singular value decompositions are provided: svdecomp does Householder
 * bidiagonalisation followed by implicit-shift QR sweeps, and SVD forms M^T M with polar, passes
 * it to PositiveMatrix.eigensystem and takes square roots of the results. Few shapes are checked,
 * so most methods assume rectangular arrays of matching sizes.
 */
package com.brinera.essbase.numerics;

/**
 * This is a generic matrix class. It permits addition, multiplication, and multiplication
 * by a scalar. It also provides singular value decomposition, which requires a call
 * to the eigensystem method of PositiveMatrix.
 */

public class Matrix {

  static protected final double EPSILON = 1e-12;
  /**
   * Rows are separate arrays; the no-argument constructor leaves this null until a caller such as
   * transpose() assigns it.
   */
  double[][] m_data;

  Matrix() {
  }

  public Matrix( int rows, int cols ) {
    m_data = new double[rows][cols];
  }

  /**
   * Deep copies each row; the width comes from row 0, so a shorter later row throws and a longer
   * one is truncated.
   */
  public Matrix( double[][] data ) {
    final int cols = data[0].length;
    m_data = new double[data.length][cols];
    for( int i=0; i<data.length; ++i ) {
      System.arraycopy(data[i], 0, m_data[i], 0, cols);
    }
  }

  public Matrix( Matrix m ) {
    // Goes through m.data(), so the new matrix shares no row arrays with m.
    m_data = m.data();
  }

// Sub-level

  static void negate( double[] a ) {
    for( int i=0; i<a.length; ++i ) {
      a[i] = -a[i];
    }
  }

  double[] clone( double[] x ) {
    double[] y = new double[x.length];
    System.arraycopy(x, 0, y, 0, x.length);
    return y;
  }

  /**
   * Yields the largest absolute entry (the max norm), 0.0 for an empty array, and NaN once any
   * entry is NaN, because Math.max propagates NaN.
   */
  static double absnorm( double[] x ) {
    double sum = 0.0;
    for( int i=0; i<x.length; ++i ) {
      sum = Math.max( sum, Math.abs( x[i]) );
    }
    return sum;
  }

  static void multiply( double[] a, double d ) {
    for( int i=0; i<a.length; ++i ) {
      a[i] *= d;
    }
  }
  static void divide( double[] a, double d ) {
    for( int i=0; i<a.length; ++i ) {
      a[i] /= d;
    }
  }
  static void add( double[] a, double[] b ) {
    // Loops over a's length, so b must be at least as long as a.
    for( int i=0; i<a.length; ++i ) {
      a[i] += b[i];
    }
  }
  static void subtract( double[] a, double[] b ) {
    for( int i=0; i<a.length; ++i ) {
      a[i] -= b[i];
    }
  }



// non-static operations.

  public double[][] matrix() {
    // Returns the live backing array, so caller edits change this matrix; data() gives an
    // independent copy.
    return m_data;
  }

  protected double[][] data() {
    final int cols = m_data[0].length;
    double[][] data = new double[m_data.length][cols];
    for( int i=0; i<m_data.length; ++i ) {
      System.arraycopy(m_data[i], 0, data[i], 0, cols);
    }
    return data;
  }

  public void multiplySelf( double scalar ) {
    for( int r=0; r<m_data.length; ++r ) {
     // Every row is assumed to have row 0's width.
     for( int c=0; c<m_data[0].length; ++c ) {
       m_data[r][c] *= scalar;
     }
    }
  }

  public double[][] multiply( double scalar ) {
    double[][] m = new double[m_data.length][m_data[0].length];
    for( int r=0; r<m_data.length; ++r ) {
     for( int c=0; c<m_data[0].length; ++c ) {
       m[r][c] = m_data[r][c] * scalar;
     }
    }
    return m;
  }

// Generic operations.

  public void addSelf( Matrix m ) {
    // Adds m element by element into this matrix; m must be at least this size.
    for( int r=0; r<m_data.length; ++r ) {
     for( int c=0; c<m_data[0].length; ++c ) {
       m_data[r][c] += m.m_data[r][c];
     }
    }
  }

  public double[][] add( double[][] a ) {
    double[][] m = new double[m_data.length][m_data[0].length];
    for( int r=0; r<m_data.length; ++r ) {
     for( int c=0; c<m_data[0].length; ++c ) {
       m[r][c] = m_data[r][c] + a[r][c];
     }
    }
    return m;
  }

  public static double[][] transpose( double[][] a ) {
    // The result is cols x rows; here r walks a's columns, so a 2x3 input gives a 3x2 output.
    final int cols = a[0].length;
    final int rows = a.length;
    double[][] trans = new double[cols][rows];
    for( int r=0; r<cols; ++r ) {
      for( int c=0; c<rows; ++c ) {
        trans[r][c] = a[c][r];
      }
    }
    return trans;
  }

  public Matrix transpose() {
    double[][] trans = new double[m_data[0].length][m_data.length];
    for( int r=0; r<m_data.length; ++r ) {
      // trans.length is the original column count.
      for( int c=0; c<trans.length; ++c ) {
        trans[c][r] = m_data[r][c];
      }
    }
    Matrix copy = new Matrix();
    copy.m_data = trans;
    return copy;
  }

  public void transposeSelf() {
    // The old array is kept so that reads still work after m_data points at the new, reshaped
    // array.
    double[][] old = m_data;
    m_data = new double[old[0].length][old.length]; // transpose rows to columns.
    for( int r=0; r<m_data.length; ++r ) {
      for( int c=0; c<old.length; ++c ) {
        m_data[r][c] = old[c][r];
      }
    }
  }

  public double[] apply( double[] v ) {
    // Returns null if any row's width differs from v, or if every product in every row was NaN; a
    // row whose products are all NaN is otherwise left at 0.0, unlike the static overload, which
    // marks it NaN.
    final int cols = v.length;
    double[] x = new double[m_data.length];
    boolean anyvalid = false;
    for( int r=0; r<m_data.length; ++r ) {
      if( m_data[r].length != cols ) {
        return null;
      }
      for( int c=0; c<cols; ++c ) {
        double buf = m_data[r][c] * v[c];
        if( !Double.isNaN(buf) ) {
          x[r] += buf;
          anyvalid = true;
        }
      }
    }
    return anyvalid ? x : null;
  }

  public static double[] apply( double[][] a, double[] v ) {
    // Null on a width mismatch; a row with no non-NaN product becomes NaN. Example: a={{1,NaN}},
    // v={2,3} gives {2}, because the NaN*3 term is skipped.
    final int cols = v.length;
    if( a[0].length != cols ) {
      return null;
    }
    double[] x = new double[a.length];
    for( int r=0; r<a.length; ++r ) {
      if( a[r].length != cols ) {
        return null;
      }
      boolean anyvalid = false;
      for( int c=0; c<cols; ++c ) {
        double buf = a[r][c] * v[c];
        if( !Double.isNaN(buf) ) {
          x[r] += buf;
          anyvalid = true;
        }
      }
      if( !anyvalid ) {
        x[r] = Double.NaN;
      }
    }
    return x;
  }

  public static void apply( double[][] a, double[] x, double[] y ) { // a is m x n, x is n, y is m
    // Writes into the caller's y without allocating or checking shapes: a row shorter than x
    // throws, and y needs at least a.length entries.
    final int cols = x.length;
    for( int r=0; r<a.length; ++r ) {
      y[r] = 0.0;
      boolean anyvalid = false;
      for( int c=0; c<cols; ++c ) {
        double buf = a[r][c] * x[c];
        if( !Double.isNaN(buf) ) {
          y[r] += buf;
          anyvalid = true;
        }
      }
      if( !anyvalid ) {
        y[r] = Double.NaN;
      }
    }
  }

  public double[][] multiply( double[][] b ) {
    // Lrows is b's row count, which is the inner dimension; this matrix's rows are assumed to be
    // that wide. NaN terms are not skipped here.
    final int Lrows = b.length;
    final int Rcols = b[0].length;
    double[][] m = new double[m_data.length][Rcols];
    for( int r=0; r<m_data.length; ++r ) {
      for( int c=0; c<Rcols; ++c ) {
        for( int t=0; t<Lrows; ++t ) {
          m[r][c] += m_data[r][t] * b[t][c];
        }
      }
    }
    return m;
  }

  public static double[][] multiply( double[][] a, double[][] b ) {

    final int arows = a.length;
    final int bcols = b[0].length;

    // A mismatched inner dimension returns null; for example, 2x3 times 3x4 gives 2x4.
    if( a[0].length != b.length ) {
      return null;
    }

    double[][] prod = new double[arows][bcols];
    for( int r=0; r<arows; ++r ) {
      for( int c=0; c<bcols; ++c ) {
        double sum = 0.0;
        for( int t=0; t<b.length; ++t ) {
          sum += a[r][t] * b[t][c];
        }
        prod[r][c] = sum;
      }
    }

    return prod;
  }

  public Matrix multiply( Matrix m2 ) {
    // The result is wrapped through the copying constructor, so the product array is copied once
    // more.
    final int Lrows = m2.m_data.length;
    final int Rcols = m2.m_data[0].length;
    double[][] m = new double[m_data.length][Rcols];
    for( int r=0; r<m_data.length; ++r ) {
      for( int c=0; c<Rcols; ++c ) {
        for( int t=0; t<Lrows; ++t ) {
          m[r][c] += m_data[r][t] * m2.m_data[t][c];
        }
      }
    }
    return new Matrix(m);
  }

  public void multiplySelf( Matrix m2 ) {
    // The old array is held so the product can accumulate into a fresh, zero-filled m_data; the
    // inner sum runs over the old column count.
    double[][] m = m_data;
    final int cols = m2.m_data[0].length;
    m_data = new double[m.length][cols];
    for( int r=0; r<m.length; ++r ) {
      for( int c=0; c<cols; ++c ) {
        for( int t=0; t<m[0].length; ++t ) {
          m_data[r][c] += m[r][t] * m2.m_data[t][c];
        }
      }
    }
  }

  public static double dot( double[] a, double[] b ) {
    // Only the shorter length is used. Example: {1,NaN} and {2,5} give 2, because the NaN product
    // is skipped; an empty or all-NaN input gives NaN.
    final int length = Math.min( a.length, b.length );
    if( length == 0 ) {
      return Double.NaN;
    }
    double sum = 0.0;
    boolean anyvalid = false;
    for( int i=0; i<length; ++i ) {
      double add = a[i] * b[i];
      if( !Double.isNaN(add) ) {
        anyvalid = true;
        sum += add;
      }
    }
    return anyvalid ? sum : Double.NaN;
  }

  public static double euclid2( double[] a, double[] b ) {
    // Squared Euclidean distance over the shorter length, skipping NaN differences; {0,0} and
    // {3,4} give 25.
    final int length = Math.min( a.length, b.length );
    if( length == 0 ) {
      return Double.NaN;
    }
    double sum = 0.0;
    boolean anyvalid = false;
    for( int i=0; i<length; ++i ) {
      double diff = a[i] - b[i];
      if( !Double.isNaN(diff) ) {
        anyvalid = true;
        sum += diff*diff;
      }
    }
    return anyvalid ? sum : Double.NaN;
  }


///////////////////////////////////////////////////////////////////////////////////////////
//
//          S V D - Singular value decomposition
//
///////////////////////////////////////////////////////////////////////////////////////////

  private static double sign( double a, double b ) {
    // Gives |a| with b's sign; a zero b counts as positive.
    return b>=0.0 ? Math.abs(a) : -Math.abs(a);
  }

  private static double square( double x ) {
    return ((x) == 0.0 ? 0.0 : (x)*(x));
  }

  private static double pythagor( double x, double y ) {
    // Gives sqrt(x*x+y*y) by factoring out the larger magnitude so the squares cannot overflow.
    // For (3,4): 4*sqrt(1+0.5625)=5.
    double acx = Math.abs(x);
    double acy = Math.abs(y);

    return acx>acy
        ? acx * Math.sqrt(1.0 +square(acy/acx))
        : acy==0.0 ? 0.0 : acy * Math.sqrt(1.0 +square(acx/acy));
  }

/*
 * svdecomp - Numerical Recipes style singular value decomposition of an
 * m x n matrix, intended for m >= n.
 *
 * The decomposition is a[i][j] = u[i][k] * w[k] * v[j][k].
 * The first array, a (m x n), is overwritten by the left matrix u of the SVD.
 * The second array, w, receives the n singular values. The third, v (n x n),
 * receives the right matrix of the SVD.
 *
 * Returns false if the iteration does not converge.
 */
  public static boolean svdecomp(double a[][], double w[], double v[][]) {
    int m = a.length;
    int n = a[0].length;

    final int MAXITS=30; // Max number of iterations.

    double g=0.0;
    double scale=0.0;
    double anorm=0.0;
    // rv1 collects the superdiagonal of the bidiagonal form. anorm becomes the largest
    // |w[i]|+|rv1[i]| and is the scale for every "negligible" test below. l and g carry values
    // from one phase to the next.
    int l=-1;
    double[] rv1 = new double[n];

    // Each step reflects column i to zero below the diagonal, then reflects row i to zero past the
    // superdiagonal, leaving the reflector vectors stored in a.
    for( int i=0; i<n; ++i ) {
      l = i+1;
      // Takes the superdiagonal produced by the previous step's row reflection; for i=0, scale and
      // g are still 0, so rv1[0] is 0.
      rv1[i] = scale*g;
      g=0.0;
      scale = 0.0;
      double s=0.0;
      if( i<m ) {
        for( int k=i; k<m; ++k ) {
          scale += Math.abs( a[k][i] ); // changed to give a column fit; NR sums a row.
        }
        // Dividing by the column's absolute sum keeps s from overflowing or underflowing; an
        // all-zero column skips the reflection, and w[i] becomes 0.
        if( scale != 0.0 ) {
          double f=0.0;
          for( int k=i; k<m; ++k ) {
            f = a[k][i]/scale; // changed ordering of a indices; see above (scale).
            a[k][i] = f;
            s += f*f;
          }
          f=a[i][i];
          // g takes the opposite sign of f so that f-g cannot cancel. For f=3 and s=25: g=-5,
          // a[i][i]=8 and h=-40.
          g= -sign(Math.sqrt(s),f);
          double h = f*g-s;
          a[i][i]=f-g;
          for( int j=l; j<n; ++j ) {
            s=0.0;
            for( int k=i; k<m; ++k ) {
             s += a[k][i] * a[k][j];
            }
            f=s/h;
            for( int k=i; k<m; ++k ) {
              a[k][j] += f*a[k][i];
            }
          }
          for( int k=i; k<m; ++k ) {
            a[k][i] *= scale;
          }
        }
      }
      w[i] = scale*g;
      g=scale=s=0.0;
      if( i<m && i != n-1 ) { // skip the last column so that l stays a valid column index.
        for( int k=l; k<n; ++k ) {
          scale += Math.abs( a[i][k] );
        }
        if( scale != 0.0 ) {
          double f=0.0;
          for( int k=l; k<n; ++k ) {
            f = a[i][k]/scale; // changed ordering of a indices; see above (scale).
            a[i][k] = f;
            s += f*f;
          }
          f=a[i][l];
          g=-sign(Math.sqrt(s),f);
          double h=f*g-s;
          a[i][l] = f-g;
          for( int k=l; k<n; ++k ) {
            rv1[k]=a[i][k]/h;
          }
          for( int j=l; j<m; ++j ) {
            s=0.0;
            for( int k=l; k<n; ++k ) {
              s += a[j][k] * a[i][k];
            }
            for( int k=l; k<n; ++k ) {
              a[j][k] += s*rv1[k];
            }
          }
          for( int k=l; k<n; ++k ) {
            a[i][k] *= scale;
          }
        }
      }
      // Running bound on the size of the bidiagonal entries.
      anorm = Math.max( anorm, Math.abs( w[i] ) + Math.abs( rv1[i] ) );
    } // Householder reduction to bidiagonal form.

    // Builds v from the stored row reflectors, last column first. At each step l is the previous
    // i+1 and g is the previous rv1, so the branch uses the reflector of row i.
    for( int i=n-1; i>=0; --i ) {
      if( i<n-1 ) {
        if( g != 0.0 ) {
          for( int j=l; j<n; ++j ) { // double divide by avoiding underflow in g.
            v[j][i]=(a[i][j]/a[i][l])/g; // changed ord. of a inds.
          }
          for( int j=l; j<n; ++j ) {
            double s=0.0;
            for( int k=l; k<n; ++k ) {
              s += a[i][k] * v[k][j];
            }
            for( int k=l; k<n; ++k ) {
              v[k][j] += s * v[k][i];
            }
          }
        }
        for( int j=l; j<n; ++j ) {
          v[j][i] = v[i][j] = 0.0;
        }
      }
      v[i][i]=1.0;
      g=rv1[i];
      l=i;
    }

    for( int i=Math.min(m,n)-1; i>=0; --i ) { // changed to allow non-square array.
      // Turns the stored column reflectors in a into the columns of U in place, last first, so
      // that each one applies to columns already built. A zero w[i] leaves a unit column.
      l = i+1;
      g = w[i];
      for( int j=l; j<n; ++j ) {
        a[i][j] = 0.0;
      }

      if( g != 0.0 ) {
        g=1.0/g;
        for( int j=l; j<n; ++j ) {
          double s=0.0;
          for( int k=l; k<m; ++k ) {
            s += a[k][i] * a[k][j];
          }
          double f=(s/a[i][i])*g;
          for( int k=i; k<m; ++k ) {
            a[k][j] += f*a[k][i];
          }
        }
        for( int j=i; j<m; ++j ) {
          a[j][i] *= g;
        }
      } else {
        for( int j=i; j<m; ++j ) {
          a[j][i] = 0.0;
        }
      }
      ++a[i][i];
    }

    double z;
    int jj=-1;
    // For each k from last to first, runs at most MAXITS shifted QR sweeps until rv1[k] is
    // negligible.
    for( int k=n-1; k>=0; --k ) {
      for( int its=1; its<=MAXITS; ++its ) {
        boolean flag = true;
        int nm = -1;
        // Looks for a split point l. The scan stops at l=0 at the latest, since rv1[0] stays zero,
        // so w[nm] is never read at -1.
        for( l=k; l>=0; --l ) {
          nm=l-1;
          if( Math.abs( rv1[l] ) + anorm == anorm ) {
            flag = false;
            break;
          }
          if( Math.abs( w[nm] ) + anorm == anorm ) { break; }
        }
        // w[l-1] is negligible here, so rv1 from l onward is cancelled with Givens rotations on
        // columns nm and i of a.
        if( flag ) {
          double c=0.0;
          double s=1.0;
          for( int i=l; i<=k; ++i ) {
            double f=s * rv1[i];
            rv1[i] = c * rv1[i];
            if( Math.abs( f ) + anorm == anorm ) break;
            g=w[i];
            double h=pythagor(f,g);
            w[i] = h;
            h=1.0/h;
            c=g*h;
            s = -f*h;
            for( int j=0; j<m; ++j ) {
              double y=a[j][nm]; // changed ord. of a inds.
              double zz=a[j][i]; // changed ord. of a inds.
              a[j][nm] = y*c+zz*s;
              a[j][i] = zz*c-y*s;
            }
          }
        }
        z=w[k];
        // Converged: the singular value is made non-negative by flipping the sign of column k of
        // v.
        if( l == k) {
          if( z < 0.0 ) {
            w[k] = -z;
            for( int j=0; j<n; ++j ) {
              v[j][k] = -v[j][k];
            }
          }
          break;
        }
        if( its == MAXITS ) {
          // a, w and v are left part-way transformed.
          System.out.println("no convergence in "+MAXITS+" svdcmp iterations");
          return false;
        }

        // The shift comes from the trailing 2x2 block (diagonal entries y and z, superdiagonal
        // entries g and h), and x starts the bulge chase from l to k.
        double x=w[l];  // changed.
        jj = k-1;
        double y=w[jj];
        g=rv1[jj];
        double h=rv1[k];
        double f=((y-z)*(y+z)+(g-h)*(g+h))/(2.0*h*y);
        g=pythagor(f,1.0);
        f=((x-z)*(x+z)+h*((y/(f+sign(g,f)))-h))/x;
        double c=1.0;
        double s=1.0;
        double tempy;
        double tempz;
        for( int j=l; j<=jj; ++j ) {
          int i=j+1;
          g=rv1[i];
          y=w[i];
          h=s * g;
          g=c * g;
          z=pythagor( f, h );
          rv1[j] = z;
          c=f/z;
          s=h/z;
          f=x*c+g*s;
          g = -x*s+g*c;
          h=y*s;
          y*=c;
          for( int p=0; p<n; ++p ) {
            tempy=v[p][j];
            tempz=v[p][i];
            v[p][j] = tempy*c+tempz*s;
            v[p][i] = -tempy * s+tempz * c;
          }
          z=pythagor(f,h);
          w[j]=z;
          // With z zero, c and s keep their previous values.
          if( z != 0.0 ) {
            z=1.0/z;
            c=f*z;
            s=h*z;
          }
          f=c*g+s*y;
          x= -s * g+c*y;
          for( int p=0; p<m; ++p ) {
            tempy=a[p][j]; // changed ord. of a inds.
            tempz=a[p][i]; // changed ord. of a inds.
            a[p][j] = tempy*c+tempz*s;
            a[p][i] = -tempy*s+tempz*c;
          }
        }
        // Sets up the bidiagonal entries after the sweep for the convergence test on the next
        // pass.
        rv1[l] = 0.0;
        rv1[k] = f;
        w[k] = x;
      }
    }
    return true;
  }

  public static double[][] copy( double[][] data ) {
    // Deep copy; every row takes row 0's width.
    final int cols = data[0].length;
    double[][] d = new double[data.length][cols];
    for( int i=0; i<data.length; ++i ) {
      System.arraycopy(data[i], 0, d[i], 0, cols);
    }
    return d;
  }

  public static void timesquare( double[][] a, double[][] m ) {

    // in-place multiply a * m; affects a, not m.

    final int cols = m.length;
    // temp holds one output row, so a[r] is overwritten only after all its entries have been read;
    // m must be square and as wide as a.
    double[] temp = new double[cols];
    for( int r=0; r<a.length; ++r ) {
      for( int c=0; c<cols; ++c ) {
        temp[c] = 0.0;
        for( int t=0; t<cols; ++t ) {
          temp[c] += a[r][t] * m[t][c];
        }
      }
      System.arraycopy(temp, 0, a[r], 0, cols);
    }
  }

  public static void squaretimes( double[][] m, double[][] b ) {

    // in-place multiply m * b; affects b, not m.
    // works on the columns of b, one at a time.

    final int cols = m.length;
    // temp holds one result column; bRows is b's column count, and b must have m.length rows.
    double[] temp = new double[cols];
    final int bRows = b[0].length;
    for( int bc=0; bc<bRows; ++bc ) {
      for( int r=0; r<cols; ++r ) {
        temp[r] = 0.0;
        for( int t=0; t<cols; ++t ) {
          temp[r] += m[r][t] * b[t][bc];
        }
      }
      for( int r=0; r<cols; ++r ) {
        b[r][bc] = temp[r];
      }
    }
  }

  public static boolean SVD( double[][] M, double[] w, double[][] v, double EPS ) {

    // m needs to be an m x n array where m gte n
    int n = w.length;

    // A = U.S.V
    // A.trans() = V.trans().S.U.trans() = V.S.U
    // A.trans().A = V.S.U.U.trans.S.V = V.S.S.V = V.S^2.V

    polar(M, v);
    // polar leaves M^T M in v; if eigensystem reports failure, false is returned with M untouched.
    if( !PositiveMatrix.eigensystem(v, w) ) {
      return false;
    }

    timesquare( M, v );  // Now M is U.
    for( int r=0; r<n; ++r ) {
      if( w[r]<0.0 ) { w[r] = 0.0; } // clamp negative eigenvalues.
      w[r] = Math.sqrt(w[r]);
      // The loop takes each w[r] as an eigenvalue of M^T M. Small singular values are zeroed along
      // with their column, so a column is only divided by a value at least EPS. For example, with
      // EPS=1e-8, w=1e-20 gives 1e-10, which is zeroed.
      if( w[r] < EPS ) {
        w[r] = 0.0;
        for( int m=0; m<M.length; ++m ) {
          M[m][r] = 0.0;
        }
      } else {
        for( int m=0; m<M.length; ++m ) {
          M[m][r] /= w[r];
        }
      }
    }
    return true;
  }

  public static double[][] SVD( double[][] M, double EPS ) {

    // m needs to be an m x n array where m gte n
    final int m = M.length;
    final int n = M[0].length;

    // A = U.S.V
    // A.trans() = V.trans().S.U.trans() = V.S.U
    // A.trans().A = V.S.U.U.trans.S.V = V.S.S.V = V.S^2.V

    double[][] v = new double[n][n];
    // M itself is read here but not changed until timesquare near the end.
    polar(M, v);
    double[] w = new double[n];
    if( !PositiveMatrix.eigensystem(v, w) ) {
      return null;
    }
    for( int r=0; r<n; ++r ) {
      if( w[r]<0.0 ) { w[r] = 0.0; } // clamp negative eigenvalues.
      w[r] = Math.sqrt(w[r]);
      // Columns are divided by sigma, so the product formed below is V S^-2 V^T, and near-zero
      // directions drop out.
      if( w[r] < EPS ) {
        w[r] = 0.0;
        for( int k=0; k<n; ++k ) {
          v[k][r] = 0.0;
        }
      } else {
        for( int k=0; k<n; ++k ) {
          v[k][r] /= w[r];
        }
      }
    }

    // v . v.transpose() is the pseudo-inverse of M.trans().M
    double[] tempV = new double[n];
    // Forms v times v^T in place, one row at a time: row r uses rows c>=r, which are not yet
    // overwritten. The stale entries below the diagonal are then replaced by mirroring.
    for( int r=0; r<n; ++r ) {
      for( int c=r; c<n; ++c ) {
        tempV[c] = dot( v[r], v[c] );
      }
      System.arraycopy(tempV, 0, v[r], 0, n);
    }
    for( int r=0; r<n; ++r ) {
      for( int c=0; c<r; ++c ) {
        v[r][c] = v[c][r];
      }
    }

    // Returns null when eigensystem fails; otherwise the result is n x m.
    timesquare( M, v );  // the transpose of M is now the pseudo-inverse of M.
    return transpose( M );
  }

  private static void polar( double[][] M, double[][] Mtrans ) {
    // Fills Mtrans with the lower triangle of M^T M and mirrors it; n comes from Mtrans, so only
    // M's first n columns are used.
    int n = Mtrans.length;
    for( int r=0; r<n; ++r ) {
      for( int c=0; c<=r; ++c ) {
        double sum = 0.0;
        for( int i=0; i<M.length; ++i ) {
          sum += M[i][r] * M[i][c];
        }
        Mtrans[r][c] = sum;
        if( c<r ) {
          Mtrans[c][r] = sum;
        }
      }
    }
  }

}
