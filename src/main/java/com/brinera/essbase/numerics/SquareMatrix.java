package com.brinera.essbase.numerics;

/**
 *  A square matrix.  This is an experiment in providing matrix processing
 *  functionality.  An alternative would be to make everything static,
 *  thus avoiding the need to allocate the objects.  Futhermore, it may
 *  be more semantically intuitive to have a method like
 *  <code>yourMatrix.multiply(yourVector)</code> instead of
 *  <code>multiply(yourMatrix, yourVector)</code>.
 */
public class SquareMatrix extends Matrix
{  
    /**
     * Creates a new <code>SquareMatrix</code> instance.
     */
    SquareMatrix(){  }

    /**
     * Creates a new square matrix of the specified size.
     * The entries in the matrix are initialized
     * to zero.
     * @param size the number of rows (= the number of columns) in the 
     * matrix.
     */
    public SquareMatrix(int size){super(size, size);        }

    /**
     * Creates a new instance with the matrix initialized to the
     * specified two dimensional array of doubles.
     * @param data A rectangular two dimensional array of doubles 
     * containing the matrix data.
     */ 
    public SquareMatrix(double[][] data){super(data);        }

    /**
     * Multiplies a vector by this matrix.
     * 
     * @param vector The vector to be transformed.  The 
     * result is returned in this vector.
     *
     */   
    public void
    multiply(double[] vector)
    {
	// The product is written back into the vector it reads from, so the input is copied first;
	// otherwise later rows would use entries already overwritten.
	int sz = vector.length;
	double tmp[] = new double[sz];
	System.arraycopy(vector, 0, tmp, 0, sz);

	for(int i = 0; i < sz; i++){
	    vector[i] = 0.;
	    for(int j = 0; j < sz; j++) vector[i] += m_data[i][j]*tmp[j];
	}
    }
    
	public static void transposeSelf(double[][] m)
	{
		for(int i = 0; i < m.length; i++){
			// Only the entries below the diagonal are visited, so each pair is swapped exactly
			// once; visiting both halves would swap twice and undo the transpose.
			for(int j = 0; j < i; j++){
				double t = m[i][j];
				m[i][j] = m[j][i];
				m[j][i] = t;
			}
		}
	}
    
 /**
  * Does the LU decomposition of this matrix.
  * @param perm is filled with the permutations used.
  * @param eps is the value below which a pivot is considered to be zero.
  */
      boolean luSelf(int[] perm, double eps)	
      {
	  int sz = m_data[0].length;
	  if(m_data.length != sz) {
	      return false;
	  }
	  for(int i = 0; i < sz; i++) perm[i] = -1;
 	  for(int i = 0; i < sz; i++) { // For each column...
	      // Upper part of column i is divided by the diagonal, so the upper factor has an implied
	      // unit diagonal and the lower factor keeps the pivots.
	      for(int j = 0; j < i; j++) { // Upper triangular portion...
		  double tprod = m_data[j][i];
		  for(int k = 0; k < j; k++) tprod -= m_data[j][k]*m_data[k][i];
		  m_data[j][i] = tprod/m_data[j][j];
	      }

	      double maxval = 0.;
	      int index = -1;
	      for(int j = i; j < sz; j++) {
		  double tprod = m_data[j][i];
		  for(int k = 0; k < i; k++) tprod -= m_data[j][k]*m_data[k][i];
		  m_data[j][i] = tprod;
		  if(Math.abs(tprod) > maxval) {
		      maxval = Math.abs(tprod);
		      index = j;
		  }
	      }
	    // An all-zero column leaves index at -1, but then maxval is 0 and this returns first when
	    // eps is positive.
	    if(maxval < eps){ 
		return false;
	    }
	    // perm[i] is the row swapped into row i at step i. Whole rows are swapped, including
	    // lower-factor columns already finished.
	    perm[i] = index;	    
	    if(index > i) {
		for(int j = 0; j < sz; j++) {
		    double sv = m_data[index][j];
		    m_data[index][j] = m_data[i][j];
		    m_data[i][j] = sv;
		}
	    }
	  
	      
 	  }
	  
	  return true;
      }
      
      
      /**
       * Does forward and backward substitutions on the
       * LU decomposed matrix.
       */
      void solve(int[] perm, double v[])
      {
	  int sz = m_data.length;
	  // Forward substitution applies the row swaps as it goes, swapping v[i] and v[perm[i]], and
	  // divides by the pivots kept on the lower diagonal.
	  for(int i = 0; i < sz; i ++) {
	      int p = perm[i];
	      double tprod = v[p];
	      v[p] = v[i];
	      for(int j = 0; j < i; j++) tprod -= m_data[i][j]*v[j];
	      v[i] = tprod/m_data[i][i];
	  }
	  
	  // Back substitution starts at sz-2 because the upper factor has a unit diagonal, so the last
	  // entry is already final.
	  for(int i = sz - 2; i >= 0; i--) {
	      double tprod = v[i];
	      for(int j = i + 1; j < sz; j++) tprod -= m_data[i][j]*v[j];
	      v[i] = tprod;
	  }
      }
      
      
	double determinant(double tolerance)
	{
	    // This decomposes the matrix in place, so its contents are lost. Each row swap flips the
	    // sign. For [[0,1],[1,0]] the step-0 swap gives pivots 1 and 1, so the result is -1. A
	    // failed decomposition gives 0.
	    int sz = this.m_data.length;
	    int[] perm = new int[sz];
	    double d = 1.;
	    
	    if(this.luSelf(perm, tolerance)){
		for(int i = 0; i < sz; i++) {
		    d *= m_data[i][i];
		    if(i < perm[i]) d = -d;
		}			    
	    }
	    else d = 0.;

	    return d;
	}

  
  SquareMatrix invert(double eps)
  {
      SquareMatrix m = new SquareMatrix(m_data);
      
      if(m.invertSelf(eps)){
	  return m;
      }
      else return null;
  }
  
  
   /**
    * Rows and columns must match. The work is done on a separate copy, so a false return leaves
    * this matrix unchanged.
    */
   boolean invertSelf(double eps)
   {


    int sz = m_data[0].length;
    if(m_data.length != sz) return false;
   
    
    SquareMatrix lu = new SquareMatrix(m_data); // The lu decomposition
    int[] perm = new int[sz];

    if(lu.luSelf(perm, eps)){
	double[] v = new double[sz];
	// Solving against unit vector e_row gives column row of the inverse.
	for(int row = 0; row < sz; row++) {
	    for(int j = 0; j < sz; j++) v[j] = 0.;
	    v[row] = 1.;
	    lu.solve(perm, v);
	    for(int j = 0; j < sz; j++) m_data[j][row] = v[j];
	}
	
	return true;
      
	
    } 
    else return false;

   }
   
   
   public static boolean lu(double[][] m, int[] perm, double eps)
   {
	int sz = m[0].length;
	if(m.length != sz) {
	    return false;
	}
	for(int i = 0; i < sz; i++) perm[i] = -1;
  	for(int i = 0; i < sz; i++) { // For each column...
	    for(int j = 0; j < i; j++) { // Upper triangular portion...
		double tprod = m[j][i];
		for(int k = 0; k < j; k++) tprod -= m[j][k]*m[k][i];
		m[j][i] = tprod/m[j][j];
	    }
	    
	    double maxval = 0.;
	    int index = -1;
	    for(int j = i; j < sz; j++) {
		double tprod = m[j][i];
		for(int k = 0; k < i; k++) tprod -= m[j][k]*m[k][i];
		m[j][i] = tprod;
		if(Math.abs(tprod) > maxval) {
		    maxval = Math.abs(tprod);
		    index = j;
		}
	    }
	    if(maxval < eps){ 
		return false;
	    }
	    perm[i] = index;	    
	    if(index > i) { // Re-arrange if necessary...
		for(int j = 0; j < sz; j++) {
		    double sv = m[index][j];
		    m[index][j] = m[i][j];
		    m[i][j] = sv;
		}
	    } // Ready for next row
	} // Ready for next column...
	return true;
   }
   
   public static void solve(double[][] lu, int[] perm, double v[])
   {
	  int sz = lu.length;
	  for(int i = 0; i < sz; i ++) {
	      int p = perm[i];
	      double tprod = v[p];
	      v[p] = v[i];
	      for(int j = 0; j < i; j++) tprod -= lu[i][j]*v[j];
	      v[i] = tprod/lu[i][i];
	  }
	  
	  for(int i = sz - 2; i >= 0; i--) {
	      double tprod = v[i];
	      for(int j = i + 1; j < sz; j++) tprod -= lu[i][j]*v[j];
	      v[i] = tprod;
	  }
      }
   
   /**
    * Does a matrix inversion using LU decomposition.
    * The original matrix is replace by its inverse.
    * eps should be set to the value below which a pivot
    * is considered to be zero.  Typical values are 1.E-06 or so.
    * Alternatively, values on the order of the random error
    * works well.  Note that since the numbers here are doubles, zero
    * is at about DBL_MIN.
    */
   public static boolean invert(double[][] m, double eps)
   {

    int sz = m[0].length;
    if(m.length != sz) return false;
   
    
    double[][] lu = copy(m); // Receives the inverse
    int[] perm = new int[sz];

    // m itself receives the decomposition. lu only collects the inverse columns until they are
    // copied back into m.
    if(lu(m, perm, eps)){
	double[] v = new double[sz];
	for(int row = 0; row < sz; row++) {
	    for(int j = 0; j < sz; j++) v[j] = 0.;
	    v[row] = 1.;
	    solve(m, perm, v);
	    for(int j = 0; j < sz; j++) lu[j][row] = v[j];
	}
	// Now replace m with the contents of lu...
	for(int j = 0; j < sz; j++) {
	    System.arraycopy(lu[j], 0, m[j], 0, sz);
	}
	
	return true;
    } 
    else return false;      
   }

   
   /**
    * Solves a collection of simultaneous linear equations
    * in the form A.x = b, where the matrix arrangement is
    * A is a square matrix of coefficients
    * x is the array of unknowns
    * b is the array of results.
    * Currently uses LU decomposition, and falls back 
    * to SVD if the LU decomposition fails.  The SVD
    * result is such that the vector labeled b has the
    * same magnitude and direction as would be obtained
    * if b is projected onto the solution space.
    *
    * The solutions are returned in b.
    *
    */
    public static boolean solve(double[][] A, double[] b)
    {
	// b fixes the size, and A must be nc by nc. Only A[0] is checked for the column count.
	int nc = b.length;
	if(A.length != nc || A[0].length != nc) {
	    System.out.println("Dimensions mismatch in SquareMatrix.solve()");
	    return false;
	}

	int[] perm = new int[nc];
	// A is overwritten by the decomposition, so this untouched copy is kept for the fallback.
	double[][] lu = copy(A);

	// A fixed pivot threshold of 1.E-12 is used here.
	if(lu(A, perm, 1.E-12)) {
	    solve(A, perm, b);
	    return true;
	}
	else {	    
	// Fallback method.
	// Solve A.x = b by using singular value decomposition
	    
	    double[] w = new double[nc];
	    double[][] v = new double[nc][nc];
	    
	    if(svdecomp(lu, w, v)){
		double[][] m1 = new double[nc][nc];
		for(int i = 0; i < nc; i++) m1[i][i] = w[i];
		m1 = multiply(lu, m1);
		multiply(m1, v);
		double[] result = apply(transpose(lu), b);
		// Components whose singular value is at or below 1.E-12 are set to zero instead of
		// divided, so near-singular directions add nothing to the solution.
		for(int i = 0; i < nc; i++) {
		    if(w[i] > 1.E-12) result[i] /= w[i];
		    else result[i] = 0.;
		}		       
		// The solution is copied into b, replacing the right-hand side.
		System.arraycopy(apply(v, result), 0, b, 0, nc);
		return true;
	    } else return false;
	   
	}

    }    
}
