package com.brinera.essbase.numerics;

public class Optimator {
	/**
	 * Keeps the rtol denominator nonzero when both values are zero, and marks a rejected trial
	 * point as slightly worse than the current high.
	 */
	final static double TINY = 1.0e-10; 
	/**
	 * Caps function plus constraint evaluations counted by amoeba.
	 */
	final static int NMAX = 6000; 
	
	Function m_funk;
	Function[] m_constr;
	double[][] m_simplex;

	public Optimator(Function funk) {	
		m_funk = funk;
	}
	
	public Optimator(Function funk, Function[] constr) {	
		m_funk = funk;
		m_constr = constr;
	}
	
	// Sums each coordinate over all m+1 vertices of the simplex.
	private static void get_sum(double[][] p, double[] sum) {
			int	m = sum.length;
			double sm;

			for (int j=0;j<m;j++) {
				sm = 0.0;
				for (int i=0;i<=m;i++)
					sm += p[i][j];
				sum[j] = sm;
			}
	}
	
	/**
	 * Function minimizing by the downhill simplex method.
	 * 
	 * @param	param[]		On input the initial point.
	 *					On output the centroid of the final simplex.
	 * @param	e		Function value below which the search stops
	 * @param	ftol	The fractional convergence tolerance of the function value
	 * @param	sdev	   	The standard deviation specifying the spread for the simplex.
	 * 
	 * @return	The function value at the returned point.
	 */

	public double minimum(double param[], double e, double ftol, double sdev) {
		int np = param.length+1;			// Number of param point.
		// Row 0 is the start point; row i+1 shifts coordinate i by sdev, e.g. param {1,2}, sdev
		// 0.5 gives (1,2),(1.5,2),(1,2.5).
		double[][] p = new double[np][np-1];
	
		for ( int i=0; i<=param.length; i++ ) {
			for ( int j=0; j<param.length; j++ ) {
				p[i][j]      = ( i-1 == j )? (param[j] + sdev) : param[j];
			} // end for j
		} // end for i
	
		amoeba(m_funk, m_constr, p, e, ftol);
		
		// Overwrites param with the centroid of all vertices, not the best vertex in p[0].
		get_sum(p, param);
		for ( int j=0; j<param.length; j++ ) {
			param[j] /= np;
		} // end for

		return m_funk.value( param );

	}

/**
 * Function minimizing by the downhill simplex method.
 * 
 * @param	param[]		On input the initial point.
 *					On output the centroid of the final simplex.
 * @param	e		Function value below which the search stops
 * @param	ftol	The fractional convergence tolerance of the function value
 * @param	sdev	   	The standard deviation specifying the spread for the simplex.
 * 
 * @return	The function value at the returned point.
 */

public static double minimum(Function funk, Function funks[], double param[], double e, double ftol, double sdev) {
	// Static copy of the instance method with explicit objective and constraints.
	int np = param.length+1;			// Number of param point.
	double[][] p = new double[np][np-1];

	for ( int i=0; i<=param.length; i++ ) {
		for ( int j=0; j<param.length; j++ ) {
			p[i][j]      = ( i-1 == j )? (param[j] + sdev) : param[j];
		} // end for j
	} // end for i

	amoeba(funk, funks, p, e, ftol);
	
	get_sum(p, param);
	for ( int j=0; j<param.length; j++ ) {
		param[j] /= np;
	} // end for

	return funk.value( param );

}
	/**
	 * Moves the highest point of the simplex through the opposite face by the factor fac
	 * and replaces it if the trial point has a lower function value.
	 * A trial point violating a constraint is rejected.
	 */
	private static double pseudopod(double[][] p, double[] y, double[] psum, Function funk, Function[] constr, int ihi,
									double fac)
	{
		int ndim = psum.length;
		double tmp[] = new double[ndim];	

		// Trial point = centroid of the other vertices extrapolated through by fac: -1 reflects, 2
		// expands, 0.5 contracts.
		double fac1 = ((1.0 - fac) / ndim);
		double fac2 = (fac1 - fac);

		for (int j=0;j<ndim;j++)
			tmp[j] = psum[j] * fac1 - p[ihi][j] * fac2;

		if(constr != null)
			for(int i=0; i < constr.length; i++) {
				double constraint = constr[i].value(tmp);
				if(Double.isNaN(constraint) || constraint < 0)
					return y[ihi] + Optimator.TINY;
		}
		
		double result = funk.value(tmp);

		if (result < y[ihi]) {
			y[ihi] = result;
			for (int j=0;j<ndim;j++) {
				// Keeps psum equal to the vertex sum without recomputing it.
				psum[j] += tmp[j] - p[ihi][j];
				p[ihi][j] = tmp[j];
			}
		}
		return result;
	}

	/**
	 * Multidimensional minimization of the function funk by the downhill simplex method of Nelder and Mead.  
	 * The matrix p[ndim + 1][ndim] is input.  Its ndim + 1 rows are ndim – dimensional vectors which are the vertices of the starting simplex.
	 * Vertices violating a constraint (negative or NaN value) get the value Double.MAX_VALUE.
	 * On output p holds the final simplex with the best vertex in p[0].
	 * 
	 * @param	p	the vertices of the simplex
	 * @param	e		Function value below which the search stops
	 * @param	ftol	The fractional convergence tolerance of the function value
	 * @return	the number of function evaluations counted
	 */
	public static int amoeba(Function funk, Function[] constr, double[][] p, double e, double ftol)
	{
		int IHI,ILO,INHI	;

		int ndim = p.length - 1;		// number of dimensions
		double[] y	= new double[p.length];			// function values at the vertices of the simplex
		double[] psum 	= new double[ndim];			// ndim - vector used internally to amoeba

		double y_try, y_save, rtol;
		int nfunk, i;

		for (i=0;i<p.length;i++) {
			y[i] = funk.value(p[i]);
			if (constr != null) {
				for(int k=0; k < constr.length; k++) {
					double constraint = constr[k].value(p[i]);
					if (Double.isNaN(constraint) || (constraint < 0))
						y[i] = Double.MAX_VALUE;
				}
			}
		}

		nfunk = (ndim+1) * (constr == null ? 1 : 1 + constr.length)   ; //Keep track of function evaluations

		get_sum(p, psum);

		while (nfunk < Optimator.NMAX) {

			ILO=0;

	//		First we must determine which point is the highest (worst), next-highest, and lowest (best), by looping over the points in the simplex
		
			if  ( y[ILO] > y[1]) {
				IHI	= 0	;
				INHI = 1	;
			} else {
				IHI	= 1	;
				INHI = 0	;
			}

	        	for (i=0;i<ndim+1;i++) {
				if (y[i] < y[ILO]) ILO=i;
				if (y[i] > y[IHI]) {
					INHI = IHI	;
					IHI = i		;
				} else if (y[i] > y[INHI]) {
					if (i != IHI) INHI=i	;
				}
			}

	        	// Relative spread between worst and best values, e.g. 1.1 and 1.0 give 2*0.1/2.1 ≈
	        	// 0.095.
	        	rtol=2.0 * Math.abs( y[IHI] - y[ILO] ) / ( Math.abs( y[IHI] ) + Math.abs( y[ILO] ) + Optimator.TINY );
		
		        if ( ( y[ILO] < e ) || (rtol < ftol) )
	        	{
	           		// Swaps the best vertex into row 0 so callers can read it there.
	           		double tp = y[0]; y[0] = y[ILO]; y[ILO] = tp;
				double[] ap = p[0] ; p[0] = p[ILO]; p[ILO] = ap;
				return nfunk;
		        }

			y_try = pseudopod( p, y, psum, funk, constr, IHI, -1.0);
	        	nfunk += constr == null ? 1 : constr.length + 1;
	
			if(y_try <= y[ILO]) {
				y_try = pseudopod( p, y, psum, funk, constr, IHI, 2.0);
				nfunk += constr == null ? 1 : constr.length + 1;
			}
			else if(y_try >= y[INHI]) {
				y_save = y[IHI];  			//  TRY contracting the simplex in one dimension
				y_try = pseudopod( p, y, psum, funk, constr, IHI, 0.5 );
				nfunk += constr == null ? 1 : constr.length + 1;
				if (y_try >= y_save) {				//  CANNOT GET RID OF THE HIGH POINT by simply contracting the simplex along one dimension
					for (int ii=0; ii<ndim+1; ++ii) 	// So contract the simplex around the lowest point
						if ( ii != ILO) {
							
							for (int jj=0; jj<ndim; ++jj) 
								p[ii][jj] = 0.5 * (p[ii][jj] + p[ILO][jj]);
							// Shrunken vertices violating a constraint get the value Double.MAX_VALUE.
							y[ii] = funk.value( p[ii] );
							if (constr != null) {
								for (int k=0; k < constr.length; k++) {
									double constraint = constr[k].value(p[ii]);
									if (Double.isNaN(constraint) || (constraint < 0))
										y[ii] = Double.MAX_VALUE;
								}
							}
		 				}
	
					get_sum(p, psum);
			
					// Counts only ndim objective calls, ignoring constraints.
					nfunk+= ndim		;
				}
			}
		}

		return nfunk;
	} // END amoeba ;
	
	public int amoeba(double p[][], double e, double ftol) {
		return amoeba(m_funk, m_constr, p, e, ftol);		
	}

} // end of class
