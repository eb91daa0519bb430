package com.brinera.essbase.numerics;

/**
 * Solves f(x) = y for a function of one variable on a bracket [xlo, xhi] whose values ylo, yhi lie
 * on either side of y.
 */
public class Zero {
	private static final int MAXIT = 100;
	private Function1 m_function;

	public Zero(Function1 function) {
		this.m_function = function;
	}

	public Function1 function() {
		return this.m_function;
	}

	/**
	 * Returns x with f(x) = y within tol, an end of the bracket where y equals its value, and NaN
	 * where the bracket does not hold y.
	 */
	public double inverse(double y, double xlo, double xhi, double ylo, double yhi, double tol) {
		// An exact end match returns that end without evaluating f.
		if (y == ylo)
			return xlo;
		if (y == yhi)
			return xhi;
		return ridder(y, xlo, xhi, ylo, yhi, tol);
	}

	/**
	 * Ridders' method on g(x) = f(x) - y; NaN where g does not change sign on the bracket.
	 */
	public double ridder(double y, double xlo, double xhi, double ylo, double yhi, double tol) {
		double fl = ylo - y;
		double fh = yhi - y;
		if (fl == 0.0D)
			return xlo;
		if (fh == 0.0D)
			return xhi;
		// Both ends on the same side of y means there is no bracket.
		if ((fl > 0.0D) == (fh > 0.0D))
			return Double.NaN;
		double ans = Double.NaN;
		for (int j = 0; j < MAXIT; j++) {
			double xm = 0.5D * (xlo + xhi);
			double fm = this.m_function.value(xm) - y;
			// fl and fh have opposite signs here, so -fl*fh > 0 and the square root has a positive
			// argument.
			double s = Math.sqrt(fm * fm - fl * fh);
			if (s == 0.0D)
				return xm;
			// Ridders' step, which moves from the midpoint toward the lower of the two end values.
			double xnew = xm + (xm - xlo) * ((fl >= fh) ? 1.0D : -1.0D) * fm / s;
			// Stops when two successive estimates lie within tol. On the first pass ans is NaN, so
			// the test fails.
			if (Math.abs(xnew - ans) <= tol)
				return xnew;
			ans = xnew;
			double fnew = this.m_function.value(ans) - y;
			if (fnew == 0.0D)
				return ans;
			// Keeps a sign change inside the new bracket, preferring the tight [xm, xnew] when fm
			// and fnew differ in sign.
			if ((fm > 0.0D) != (fnew > 0.0D)) {
				xlo = xm;
				fl = fm;
				xhi = ans;
				fh = fnew;
			} else if ((fl > 0.0D) != (fnew > 0.0D)) {
				xhi = ans;
				fh = fnew;
			} else {
				xlo = ans;
				fl = fnew;
			}
			if (Math.abs(xhi - xlo) <= tol)
				return ans;
		}
		// After MAXIT = 100 steps the last estimate is returned unconverged, not NaN.
		return ans;
	}
}
