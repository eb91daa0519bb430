/*
 * Evaluates a cumulative curve on [0, 1] for shape parameters p and q that are fixed at
 * construction. value calls incomplete, which scales a continued fraction from beta_cont_fraction
 * by x^p (1-x)^q / exp(m_logvalue), mirroring through 1 - x on the upper side. inverse brackets a
 * target on a coarse grid and hands the search to Zero.
 */
package com.brinera.essbase.numerics;

public class Beta implements Function1 {
	private static final int MAXIT = 100;
	private static final double EPS = 3.0E-7d;
	private static final double FPMIN = 1.0E-30d;
	private double m_p = Double.NaN;
	private double m_q = Double.NaN;
	private double m_logvalue = Double.NaN;

	public Beta(double x, double y) {
		this.m_p = x;
		this.m_q = y;
		this.m_logvalue = (Gamma.logvalue(x) + Gamma.logvalue(y) - Gamma
				.logvalue(x + y));
	}

	public double logvalue() {
		return this.m_logvalue;
	}

	double incomplete(double x) {
		if ((x < 0.0D) || (x > 1.0D)) {
			return (0.0D / 0.0D);
		}
		// At an endpoint the prefactor is 0 rather than taking log(0), so for positive p and q, x
		// = 0 gives 0 and x = 1 gives 1 through the mirrored branch.
		double bt = (x == 0.0D) || (x == 1.0D) ? 0.0D : Math.exp(this.m_p
				* Math.log(x) + this.m_q * Math.log(1.0D - x) - this.m_logvalue);

		// Below (p+1)/(p+q+2) the fraction is used directly, and above it the result is 1 minus
		// the fraction with p and q swapped. For example, p = 2 and q = 3 give 3/7, so x = 0.3 is
		// direct and x = 0.6 is mirrored.
		if (x < (this.m_p + 1.0D) / (this.m_p + this.m_q + 2.0D)) {
			return bt * beta_cont_fraction(x, this.m_p, this.m_q) / this.m_p;
		}

		return 1.0D - bt
				* beta_cont_fraction(1.0D - x, this.m_q, this.m_p) / this.m_q;
	}

	/**
	 * Returns x^(p-1) (1-x)^(q-1) / exp(m_logvalue), and NaN at or beyond either endpoint.
	 */
	double dincomplete(double x) {
		if ((x <= 0.0D) || (x >= 1.0D))
			return (0.0D / 0.0D);
		return Math.exp((this.m_p - 1.0D) * Math.log(x)
				+ (this.m_q - 1.0D) * Math.log(1.0D - x) - this.m_logvalue);
	}

	public double value(double x) {
		return incomplete(x);
	}

	/**
	 * Modified Lentz evaluation: FPMIN replaces near-zero d and c so no division by zero occurs,
	 * each pass applies one even and one odd term, and NaN means no convergence within MAXIT
	 * passes.
	 */
	static double beta_cont_fraction(double x, double p, double q) {
		double qab = p + q;
		double qap = p + 1.0D;
		double qam = p - 1.0D;
		double c = 1.0D;
		double d = 1.0D - qab * x / qap;

		if (Math.abs(d) < FPMIN)
			d = FPMIN;
		d = 1.0D / d;
		double h = d;
		for (int m = 1; m <= MAXIT; m++) {
			int m2 = m << 1;
			double aa = m * (q - m) * x / ((qam + m2) * (p + m2));

			d = 1.0D + aa * d;
			if (Math.abs(d) < FPMIN)
				d = FPMIN;
			c = 1.0D + aa / c;
			if (Math.abs(c) < FPMIN)
				c = FPMIN;
			d = 1.0D / d;
			h *= d * c;
			aa = -(p + m) * (qab + m) * x / ((p + m2) * (qap + m2));
			d = 1.0D + aa * d;
			if (Math.abs(d) < FPMIN)
				d = FPMIN;
			c = 1.0D + aa / c;
			if (Math.abs(c) < FPMIN)
				c = FPMIN;
			d = 1.0D / d;
			double del = d * c;
			h *= del;
			if (Math.abs(del - 1.0D) < EPS)
				return h;
		}
		return (0.0D / 0.0D);
	}

	public boolean invertible() {
		return true;
	}

	/**
	 * Scans 0.2, 0.4 and so on until value reaches y, keeping the previous point (initially 0 with
	 * value 0) as the lower bracket; if y is never reached, the upper end is the last grid point
	 * tried.
	 */
	public double inverse(double y) {
		if ((y < 0.0D) || (y > 1.0D)) {
			return (0.0D / 0.0D);
		}
		double ylo = 0.0D;
		double yhi = (0.0D / 0.0D);
		double xlo = ylo;
		double xhi = (0.0D / 0.0D);
		for (double v = 0.2D; v <= 1.0D; v += 0.2D) {
			xhi = v;
			yhi = value(v);
			if (yhi >= y)
				break;
			ylo = yhi;
			xlo = v;
		}
		Zero fraw = new Zero(this);
		return fraw.inverse(y, xlo, xhi, ylo, yhi, 1.0E-5D);
	}
}
