/*
 * Minimizes a multivariate DFunction through one-dimensional searches along a Ray, a line through
 * a pin point that Minimizer1 treats as a function of t. antipodeMini re-aims the ray at the
 * negative gradient after each search, while conjMini lets Ray.conjugate build each next direction
 * from the gradients before and after a search. Both methods write their result into the caller's
 * x.
 */
package com.brinera.essbase.numerics;

public class DMinimizer
{
	private static final int MAXIT = 41;
	static final double XEPS = 1.0E-6D;
	DFunction m_function;

	double m_extent;

	public DMinimizer(DFunction dfunction)
	{
		this.m_function = dfunction;
		this.m_extent = 0.0D;
	}

	public DMinimizer(DFunction dfunction, double extent) {
		this.m_function = dfunction;
		this.m_extent = extent;
	}

	public void setExtent(double extent) {
		this.m_extent = extent;
	}

	static double dot(double[] x, double[] y)
	{
		int dim = x.length;
		if (dim != y.length) {
			return (0.0D / 0.0D);
		}
		double dotprod = 0.0D;
		for (int i = 0; i < dim; i++) {
			dotprod += x[i] * y[i];
		}
		return dotprod;
	}

	static void negate(double[] x) {
		for (int i = 0; i < x.length; i++)
			x[i] = (-x[i]);
	}

	double[] clone(double[] v) {
		double[] c = new double[v.length];
		System.arraycopy(v, 0, c, 0, v.length);
		return c;
	}

	void set(double[] a, double[] b) {
		if ((this.m_function != null) && ((this.m_function instanceof Ray)))
			((Ray)this.m_function).set(a, b);
	}

	/**
	 * Runs at most 40 steepest-descent line searches, writing each minimum into x. Returns false
	 * when a search fails, the value rises or the loop runs out, and true once no coordinate moves
	 * more than epsStart * 1e-6 in one step.
	 */
	public boolean antipodeMini(double[] x, double epsStart) {
		int dim = this.m_function.dim();
		Ray ray = new Ray(dim);
		Minimizer1 mini = new Minimizer1(ray);
		Zero zero = new Zero(ray);
		double[] erg = (double[])null;
		double[] xmin = new double[dim];
		double[] xop = new double[dim];

		double eps = epsStart * 1.0E-6D;

		double fmin = this.m_function.value(x);

		System.arraycopy(x, 0, xop, 0, dim);
		for (int i = 0; i < 40; i++) {
			double[] g = this.m_function.gradient(x);
			negate(g);

			ray.set(x, g);
			double fop = ray.value(0.0D);
			// The initial step -0.5 f'(0)/|f(0)| goes downhill; at f(0) = 0 it is -0.5 f'(0).
			erg = mini.mini(fop, -0.5D * ray.derivative(0.0D) / (fop == 0.0D ? 1.0D : Math.abs(fop)), 1.0E-6D);

			if (erg == null) {
				return false;
			}
			// erg[0] is the step along the ray and erg[1] is the value reached there.
			fop = erg[1];
			if (fmin < fop) {
				return false;
			}
			ray.point(erg[0], x);
			fmin = fop;

			double delx = 0.0D;
			for (int k = 0; k < dim; k++) {
				delx = Math.max(delx, Math.abs(xop[k] - x[k]));
			}
			if (delx < eps) {
				return true;
			}
			System.arraycopy(x, 0, xop, 0, dim);
		}
		return false;
	}

	/**
	 * Halves x while its value stays above y, then doubles xhi (which starts at the original x)
	 * while its value is below y. Each loop also stops once x is no longer above a millionth of
	 * xhi, and the bracket then goes to zero.ridder with tolerance 0.01 * x.
	 */
	private static double antipode(Zero zero, double y, double x, double ylo) {
		Function1 function = zero.function();
		double xhi = x;
		double yhi = ylo;

		while ((ylo > y) && (x > 1.0E-6D * xhi)) {
			x *= 0.5D;
			ylo = function.value(x);
		}

		while ((yhi < y) && (x > 1.0E-6D * xhi)) {
			xhi *= 2.0D;
			yhi = function.value(xhi);
		}

		return zero.ridder(y, x, xhi, ylo, yhi, 0.01D * x);
	}

	/**
	 * Repeats conjugate line searches until the value reaches fmin or the returned gamma falls to
	 * 1e-10, and a failed search returns NaN. x receives the final pin, and conj is reused as the
	 * output array of gradient(x, conj).
	 */
	public double conjMini(double[] x, double fmin, double gamma, double maxGamma)
	{
		double fop = this.m_function.value(x);
		double[] conj = this.m_function.gradient(x);
		negate(conj);

		Ray ray = new Ray(this.m_function.dim());
		ray.set(x, conj);

		int it = 0;
		do
		{
			it++;
			double[] erg = ray.conjugate(fop, gamma, maxGamma);
			if (erg == null) {
				return (0.0D / 0.0D);
			}
			fop = erg[0];
			gamma = erg[1];
		}

		while ((fop > fmin) && (gamma > 1.0E-10D));

		ray.point(0.0D, x);
		this.m_function.value(x);
		return this.m_function.gradient(x, conj);
	}

	/**
	 * Presents pin + t * ray as a function of t; every value and derivative call overwrites the
	 * shared m_point.
	 */
	private class Ray
			implements DFunction1
	{
		private double[] m_pin;
		private double[] m_ray;
		private double m_norm;
		private double[] m_point;

		private Ray(int dim)
		{
			this.m_pin = new double[dim];
			this.m_ray = new double[dim];
			this.m_norm = (0.0D / 0.0D);
			this.m_point = new double[dim];
		}

		/**
		 * Copies both arrays, so passing m_point here is allowed; m_norm is the direction's
		 * Euclidean length.
		 */
		private void set(double[] pin, double[] ray) {
			int dim = DMinimizer.this.m_function.dim();
			System.arraycopy(pin, 0, this.m_pin, 0, dim);
			System.arraycopy(ray, 0, this.m_ray, 0, dim);
			this.m_norm = Math.sqrt(DMinimizer.dot(ray, ray));
		}

		double[] pin() {
			return this.m_pin;
		}

		double[] direction() {
			return this.m_ray;
		}

		private void setPoint(double t) {
			int dim = DMinimizer.this.m_function.dim();
			for (int i = 0; i < dim; i++)
				this.m_point[i] = (this.m_pin[i] + t * this.m_ray[i]);
		}

		void point(double t, double[] p)
		{
			int dim = DMinimizer.this.m_function.dim();
			for (int i = 0; i < dim; i++)
				p[i] = (this.m_pin[i] + t * this.m_ray[i]);
		}

		double[] point(double t) {
			double[] point = new double[DMinimizer.this.m_function.dim()];
			for (int i = 0; i < point.length; i++) {
				point[i] = (this.m_pin[i] + t * this.m_ray[i]);
			}
			return point;
		}

		public double value(double t) {
			setPoint(t);
			return DMinimizer.this.m_function.value(this.m_point);
		}

		/**
		 * The second entry is the gradient dotted with the direction and divided by m_norm, which
		 * is the slope per unit distance rather than per unit of t.
		 */
		public double[] dvalue(double t) {
			setPoint(t);
			double[] fandprime = new double[2];
			fandprime[0] = DMinimizer.this.m_function.value(this.m_point);
			fandprime[1] = (DMinimizer.dot(
					DMinimizer.this.m_function.gradient(this.m_point),
					this.m_ray) / this.m_norm);
			return fandprime;
		}

		public void value(double t, double[] fandprime) {
			setPoint(t);
			fandprime[0] = DMinimizer.this.m_function.value(this.m_point);
			fandprime[1] = (DMinimizer.dot(
					DMinimizer.this.m_function.gradient(this.m_point),
					this.m_ray) / this.m_norm);
		}

		public double derivative(double t) {
			setPoint(t);
			return DMinimizer.dot(
					DMinimizer.this.m_function.gradient(this.m_point), this.m_ray)
					/ this.m_norm;
		}

		private double norm()
		{
			return this.m_norm;
		}

		public boolean invertible()
		{
			return false;
		}

		public double inverse(double y)
		{
			return (0.0D / 0.0D);
		}

		/**
		 * After the line search, gam is formed from the negated gradients at the old pin and at
		 * the minimum.
		 */
		private double[] conjugate(double y0, double y00, double xhi) {
			Minimizer1 mini = new Minimizer1(this);
			double[] erg = mini.mini(y0, y00, xhi);
			if (erg == null)
				return (double[])null;
			double[] y0_pin;
			y0_pin = DMinimizer.this.m_function.gradient(this.m_pin);
			DMinimizer.negate(y0_pin);
			setPoint(erg[0]);
			double[] y0_point;
			y0_point = DMinimizer.this.m_function.gradient(this.m_point);
			DMinimizer.negate(y0_point);
			double gam;
			// The squared length of the pin gradient is taken before Matrix.subtract changes
			// y0_pin.
			gam = DMinimizer.dot(y0_pin, y0_pin);

			Matrix.subtract(y0_pin, y0_point);
			gam = -DMinimizer.dot(y0_pin, y0_point) / gam;
			double fhi = erg[1];

			// A non-positive gam restarts along the plain descent direction at the minimum. The
			// returned -gam is nonnegative, and at gam = 0 it ends the loop in conjMini.
			if (gam <= 0.0D) {
				set(this.m_point, y0_point);
				return new double[] { fhi, -gam };
			}
			// Otherwise the old direction, scaled by gam, is combined with y0_point, and the ray
			// is re-anchored at the minimum.
			Matrix.multiply(this.m_ray, gam);
			Matrix.add(y0_point, this.m_ray);
			set(this.m_point, y0_point);
			return new double[] { fhi, gam };
		}
	}
}
