package com.brinera.essbase.numerics;

public class PositiveMatrix extends SquareMatrix {
	
	public PositiveMatrix(Matrix matrix) {
		// Forms M·Mᵗ, which is symmetric and positive semidefinite.
		m_data = matrix.multiply( matrix.transpose( ).m_data );
	}
	
	public PositiveMatrix(double[][] data) {
		m_data = new double[data.length][data.length];
		for ( int ii=0; ii<data.length; ii++ ) {
			// Only the lower triangle including the diagonal is read; the upper triangle is
			// mirrored from it.
			System.arraycopy( data[ii], 0, m_data[ii], 0, ii+1 );
		}
		for ( int ii=0; ii<data.length; ii++ ) {
			for ( int jj=ii+1; jj<data.length; jj++ ) {
				m_data[ii][jj] = m_data[jj][ii];
			}
		}
	}

	/**
	 * Calculates Cholesky decomposition of a symmetric, positive-definite matrix.
	 * <b>A</b> = <b>L</b><b>L</b><sup>t</sup> .
	 * After the successfully computed decomposition the lower triangle of the matrix, including the diagonal,
	 * holds the elements of <b>L</b>; the upper triangle is left unchanged.
	 * @param	epsilon	 the tolerance for the check of the positive-definitness of the given matrix <b>A</b>.
	 * @return	0 if Cholesky decomposition was successfully computed; otherwise the number of leading minors causing the inavailibility of the decomposition.
	 */
	public int cholesky(double epsilon) {
		return PositiveMatrix.cholesky(m_data, epsilon);
	}

	/**
	 * Calculates Cholesky decomposition of a symmetric, positive-definite matrix.
	 * The factorization, <b>A</b> = <b>L</b><b>L</b><sup>t</sup> . After the successfully computed decomposition the lower
	 * triangle of the matrix, including the diagonal, holds the elements of <b>L</b>; the upper triangle is left unchanged.
	 * @param a		the input matrix, after the execution these data will be filled with the result of the computation.
	 * @param epsilon 	the tolerance for the check of the positive-definitness of the given matrix a.
	 * @return 0 if Cholesky decomposition was successfully computed; otherwise the number of leading minors causing the inavailibility of the decomposition.
	 */
	public static int cholesky(double[][] a, double epsilon) {
		int n = a.length;
		double summa;

		for ( int ii=0; ii<n; ii++ ) {
			for ( int jj=ii; jj<n; jj++ )
			{
				summa = a[ii][jj] ;
				for ( int kk=0; kk<ii; kk++ )
				{
					// Uses the L entries already stored in the lower triangle, so rows must be
					// processed in order.
					summa -= a[jj][kk] * a[ii][kk] ;
				}

				if ( jj == ii )
				{
					// A pivot at or below epsilon means the leading minor ii+1 is not positive
					// definite; a is left partly overwritten.
					if ( summa <= epsilon )
					{
						return ii + 1 ;
					}
					else
					{
						a[ii][ii] = Math.sqrt( summa ) ;
					}
				}
				else
				{
					// Writes below the diagonal, while the summa seed a[ii][jj] is read from the
					// untouched upper triangle.
					a[jj][ii] = summa / a[ii][ii] ;
				}
			}
		}

		return 0 ;
	}

	/**
	 * Solves the system of linear equations <b>Ax</b> = <b>b</b> .
	 * The matrix should hold the result of the Cholesky decomposition (see cholesky()) in its lower triangle including the diagonal.
	 * The result of the calculations <b>x</b> is returned in the given vector <b>b</b> .
	 * @param b	  on entering this vector contains the right-hand side of the system, after the execution it's filled by the calculated vector <b>x</b>.
	 */
	public void after(double[] b) {
		PositiveMatrix.after(m_data, b);
	}

	/**
	 * Solves the system of linear equations <b>Ax</b> = <b>b</b> .
	 * The matrix should hold the result of the Cholesky decomposition
	 * (see cholesky()) in its lower triangle including the diagonal.
	 * The result of the calculations <b>x</b> is returned in the given vector b.
	 * @param a	the Cholesky factor <b>L</b> of the symmetric, positive-definite matrix <b>A</b>, stored in the lower triangle.
	 * @param b on entering this vector contains the right-hand side of the system, after the execution it's filled by the calculated vector <b>x</b>.
	 **/
	public static void after(double[][] a, double[] b) {
		int n, k;
		double summa;
		n = b.length;

		/* Проверить размерности! */
		for ( int ii=0; ii<n; ii++ ) {
			summa = b[ii];
			// Forward substitution with L gives y in L·y = b.
			for ( k=0; k<ii; k++ ) {
				summa -= a[ii][k] * b[k];
			}
			b[ii] = (summa / a[ii][ii]);
		}

		for ( int ii=n-1; ii>=0; ii-- ) {
			summa = b[ii];
			// Back substitution with Lᵗ, read as a[k][ii] from the lower triangle.
			for ( k=ii+1; k<n; k++ ) {
				summa -= a[k][ii] * b[k];
			}
			b[ii] = (summa / a[ii][ii]);
		}
	}

	public static boolean solve(double[][] a , double[] b) {
		
		double epsilon = 1e-12 ;
		// Cholesky runs on a copy so a stays intact for the eigen fallback.
		double[][] ca = PositiveMatrix.copy( a );
		
		boolean status = true ;
		if ( PositiveMatrix.cholesky( ca, epsilon ) == 0 ) {
			PositiveMatrix.after( ca, b );
			status = true ;
		} else {
			int dim = b.length;
			double[] ev = new double[dim];

			// Fallback pseudo-inverse: overwrites a with eigenvectors and drops eigenvalues at or
			// below epsilon, giving a least-squares style solution for singular or indefinite
			// matrices.
			if (PositiveMatrix.eigensystem( a, ev)) {
				// Makes each eigenvector a row so a[jj] can be scaled and summed.
				PositiveMatrix.transposeSelf( a );
			
				// nb holds the projections of b onto each eigenvector.
				double[] nb = PositiveMatrix.apply( a, b );
				double[] na = new double[dim];

				for (int jj=0; jj<dim; jj++) {
					if (ev[jj] > epsilon) {
						
						PositiveMatrix.multiply(a[jj], nb[jj]/ev[jj]) ;
						PositiveMatrix.add(na, a[jj]) ;
					}
				}	
				System.arraycopy(na, 0, b, 0, dim);
				status = true ;
				
			} else 
				return false ;
		}
		
		return status ;
	}
	
	/**
	 * Calculates all eigenvalues and eigenvectors of a real symmetric matrix.
	 * @param a	on input a symmetric matrix, on output its columns contain the eigenvectors.
	 * @param d	on output contains the eigenvalues of the matrix.
	 * @return	true if the calculation if successful, otherwise false.
	 */
	public static boolean eigensystem(double[][] a, double[] d) {
		int n;

		if( a.length != d.length )
			return false;

		// Only the first row width is checked; a ragged matrix is not detected.
		if ( d.length != a[0].length )
			return false;

		n = d.length;
		double[] b = new double[n];
		PositiveMatrix.band(a, d, b);
		return PositiveMatrix.eigen(d, b, a);
	}

	/**
	 * Householder method to reduce a real symmetric matrix to a symmetric tridiagonal matrix.
	 * @param a	on input the matrix, on output the matrix to which is applied transformation which transforms the matrix to the tridiagonal form.
	 * @param d	on output the diagonal elements of the tridiagonal form.
	 * @param e	on output the off-diagonal elements of the tridiagonal form (e[0] beeing = 0).
	 **/
	private static void band(double[][] a, double[] d, double[] e) {
		int l, k, j, i, n;
		double scale, hh, h, g, f;

		n = a.length;
		for (i=n-1;i>0;i--) {
			l=i-1;
			h=scale=0.0;
			if (l>0) {
				for (k=0;k<=l;k++)
					scale += Math.abs(a[i][k]);
				// A row already zero left of the diagonal needs no reflection for this step.
				if (scale < 1.0e-12) e[i]=a[i][l];
				else {
					for (k=0;k<=l;k++) {
						a[i][k] /= scale;
						h += a[i][k] * a[i][k];
					}
					f=a[i][l];
					// Sign opposite to f avoids cancellation in f - g.
					g = f >= 0 ? -Math.sqrt(h) : Math.sqrt(h);
					e[i]=scale * g;
					h -= f * g;
					a[i][l]=f-g;
					f=0.0;
					for (j=0;j<=l;j++) {
						a[j][i]=a[i][j]/h;
						g=0.0;
						for (k=0;k<=j;k++) g += a[j][k] * a[i][k];
						for (k=j+1;k<=l;k++) g += a[k][j] * a[i][k];
						e[j]=g/h;
						f += e[j]*a[i][j];
					}
					hh=f/(h+h);
					for (j=0;j<=l;j++) {
						f=a[i][j];
						e[j]=g=e[j]-hh*f;
						for (k=0;k<=j;k++)
							a[j][k] -= (f * e[k]) + (g * a[i][k]);
					}
				}
			} else
				e[i]=a[i][l];
			// d temporarily stores h so the accumulation loop below knows which steps applied a
			// transform.
			d[i]=h;
		}
		d[0]=0.0;
		e[0]=0.0;
		for (i=0;i<n;i++) {
			l=i-1;
			if (d[i] != 0.0) {
				for (j=0;j<=l;j++) {
					g=0.0;
					for (k=0;k<=l;k++) g += a[i][k]*a[k][j];
					for (k=0;k<=l;k++) a[k][j] -= g*a[k][i];
				}
			}
			d[i]=a[i][i];
			a[i][i]=1.0;
			for (j=0;j<=l;j++)
				a[j][i] = a[i][j] = 0.0;
		}
	}

	/**
	 * QL algorithm with implicit shifts, to determine the eigenvalues and eigenvectors 
	 * of a real, symmetric, tridiagonal matrix, or of a real, symmetric matrix previously 
	 * reduced by band to tridiagonal form.
	 * @param d	on entry it contains the diagonal elements of the tridiagonal matrix, on exit it contains eigenvalues.
	 * @param e	on entry it contains the subdiagonal elements of the tridiagonal matrix, with e[0] arbitrary.
	 *        on exit its contents are overwritten
	 * @param z on entry the matrix output from band, on exit its k-th column contains the additional orthogonal transformation
	 *        that will diagonalize the original symmetric matrix.
	 * @return true if convergence is successful, otherwise false.
	 */
	private static boolean eigen(double[] d, double[] e, double[][] z) {
		int m, l, iter, i, k;
		double s, r, p, g, f, dd, c, b;
		int n = d.length;

		// Shifts the subdiagonal down so e[i] couples d[i] and d[i+1].
		for (i=1;i<n;i++) e[i-1]=e[i];
		e[n-1]=0.0;
		for (l=0;l<n;l++) {
			iter=0;
			do {
				for (m=l;m<n-1;m++) {
					dd = Math.abs(d[m])+Math.abs(d[m+1]);
					// The off-diagonal is negligible when adding it leaves dd unchanged in
					// floating point.
					if (Math.abs(e[m])+dd == dd) break;
				}
				if (m != l) {
					// Gives up after 44 iterations on one eigenvalue, leaving d and z partly
					// updated.
					if (iter++ == 44) {
						System.out.println("eigen exceeds 44 iterations");
						return false;
					}
					g = (d[l+1]-d[l])/(2.0*e[l]);
					r = Math.sqrt(g * g + 1.0);
					g = d[m] - d[l] + e[l] / ( g + (g >= 0 ? Math.abs(r) : -Math.abs(r)));
					c=s=1.0;
					p = 0.0;
					for (i=m-1;i>=l;i--) {
						f=s*e[i];
						b=c*e[i];
						e[i+1] = (r = Math.sqrt(f*f+g*g));
						// Underflow: subtract the shift already accumulated and split the matrix
						// at m.
						if (r == 0.0) {
							d[i+1] -= p;
							e[m] = 0.0;
							break;
						}
						s=f/r;
						c=g/r;
						g=d[i+1]-p;
						r=(d[i]-g)*s+2.0*c*b;
						p=s*r;
						d[i+1] = g+p;
						g=c*r-b;
						for (k=0;k<n;k++) {
							f=z[k][i+1];
							z[k][i+1] = s*z[k][i]+c*f;
							z[k][  i] = c*z[k][i]-s*f;
						}
					}
					if (r == 0.0 && i >= l) continue;
					d[l] -= p;
					e[l] = g;
					e[m]=0.0;
				}
			} while (m != l);
		}
		return true;
	}
} /* end of class. */
