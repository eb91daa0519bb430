package com.brinera.essbase.calculator;

/**
 * Financial functions library
 *
 */
public class Finance {
	/**
	 * GOLD and CGOLD sum to 1, so a point built from them always lies between the two bracket
	 * ends, 62% of the way toward one of them.
	 */
	static final double GOLD = 0.62;
	static final double CGOLD = 0.38;
	static final double EPSILON = 1.0e-8;
	static final int COUNT = 30;
	static final int COUNT_MAX = 300;
	static final double YTOLERANCE = 1.0e-4;
	static final double YTOLERANCE_MIN = 1.0e-8;
	static final int YEAR_TERM = 365;

	protected Finance() {
	}

	// Returns { first, last, sign change parity, sign repeat parity, minimum terms }
	// for the non-zero cash flows, or only { first, last } if there is at most one.
	private static int[] getAuxData(final double[] values) {
		int i;
        double lastCf, maxCf;
		int signChanges, signRepeats, signTarget, sign, last, first, minTerms;
		last = values.length;
		first = -1;

		// find first cash-flow
		for (i = 0; i < last; i++) {
			if (!Calculator.isMissing(values[i])) {
				if (Math.abs(values[i]) > EPSILON) {
					break;
				}
			}
		}

		if (i >= last) { // everything missing
			// Both entries are -1 when no flow exceeds EPSILON, and callers treat equal entries as
			// failure.
			return new int[] { first, first };
		}
		first = i;
		last = first;

		for (i = values.length - 1; i > first; i--) {
			if (!Calculator.isMissing(values[i])) {
				if (Math.abs(values[i]) > EPSILON) {
					last = i;
					break;
				}
			}
		}
		// A single non-zero flow has no rate, so callers treat first == last as failure.
		if (last == first)
			return new int[] { first, last };

		signChanges = 0;
		signRepeats = 0;
		signTarget = 0;

		// Missing and near-zero entries inside [first, last] become 0.0 in the caller's array,
		// because npv reads them as plain numbers. This mutates the input array.
		for (i = first; i <= last; i++) {
			if (Calculator.isMissing(values[i])) {
				values[i] = 0.0;
			} else if (Math.abs(values[i]) < EPSILON) {
				values[i] = 0.0;
			}
		}

        maxCf = 0.0;
		sign = 0;

		for (i = first; i < last; i++) {

			if (values[i] != 0.0) {
				maxCf = Math.max(maxCf, Math.abs(values[i]));

				sign = sign(values[i]);

				// With signTarget 0, the first non-zero flow counts as neither a change nor a
				// repeat, so counts start from the second flow.
				if (sign == -signTarget) {
					signChanges++;
				}

				if (sign == signTarget) {
					signRepeats++;
				}

				signTarget = sign;
			}
		}

		// For last CF

		sign = sign(values[last]);

		if (sign == -signTarget) {
			signChanges++;
		}

		if (sign == signTarget) {
			signRepeats++;
		}

        lastCf = Math.abs(values[last]);

		// minTerms is 1 + ceil(largest |CF| before last / |last CF|). With max 50 and last 20 this
		// gives 1 + 3 = 4. sweep uses it as the bound on |r|.
		maxCf = Math.ceil(maxCf / lastCf);

		minTerms = 1 +  (int)maxCf;

		// Only the parity of the counts is kept. irr reads 1 as a hint that several roots may
		// exist and that a wider sweep is needed.
		signChanges = signChanges % 2;

		return new int[] { first, last, signChanges, signRepeats % 2, minTerms };
	}

	private static double npv(double guess, double[] values, int[] payment,
			int[] auxData) {
		int i, n, p;
		double sum;

		// A null payment selects the even-period Horner form. Otherwise payment holds day offsets,
		// and values[0] must be the cash flow at offset 0.
		if (payment == null) {
			n = auxData[1];
			p = auxData[0];
			sum = values[n];

			// This is Horner evaluation of the sum of values[i] * guess^(i - first) over
			// first..last. For zero entries the multiply-only branch gives the same result as the
			// general line.
			for (i = n - 1; i >= p; i--) {
				if (values[i] == 0.0)
					sum = guess * sum;
				else {
					sum = values[i] + guess * sum;
				}
			}
		} else {
			sum = values[0];

			for (i = 1; i < payment.length; i++) {
				sum = sum + values[i] * Math.pow(guess, payment[i]);
			}
		}
		return sum;
	}

	private static double bisection(double rlow, double fblow, double rhi,
			double fbhi) {
		double rx;
		if (Math.abs(fblow) < Math.abs(fbhi)) {
			rx = GOLD * rlow + CGOLD * rhi;
		} else {
			rx = CGOLD * rlow + GOLD * rhi;
		}
		return rx;
	}

	private static double falspos(double[] values, int[] payment, int[] auxData,
			double rlow, double fblow, double rhi, double fbhi, int count,
			double tolerance) {
		double ratio, rx, prevResidual, residual, flow, fhi, checkC, ff;

		flow = fblow;
		fhi = fbhi;
		checkC = 1;
		prevResidual = Double.NaN;

		// The ends must bracket a sign change, with zero counted on the non-positive side.
		// Otherwise no root is guaranteed and NaN is returned.
		if (fblow > 0.0) {
			if (fbhi > 0.0) {
				return Double.NaN;
			}
		} else {
			if (fbhi < 0.0) {
				return Double.NaN;
			}
		}

		for (int i = 0; i < count; i++) {

			if (checkC != 0) {
				// This is the regula falsi step. checkC drops to 0, and the next step falls back
				// to the golden bisection, when the residual shrank by no more than half. On the
				// first pass prevResidual is NaN, so the comparison is false and the bisection is used
				// next.
				rx = rlow + (rhi - rlow) * flow / (flow - fhi);
			} else {
				if (Math.abs(flow) < Math.abs(fhi)) {
					rx = GOLD * rlow + CGOLD * rhi;
				} else {
					rx = CGOLD * rlow + GOLD * rhi;
				}
			}

			ff = npv(rx, values, payment, auxData);
			if (Math.abs(ff) < tolerance) {
				return rx;
			}
			residual = Math.abs(ff);

			ratio = prevResidual / residual;

			checkC = (ratio > 2.0) ? 1 : 0;

			if (flow > 0.0) {
				if (ff <= 0.0) {
					rhi = rx;
					fhi = ff;
					prevResidual = residual;
				} else {
					rlow = rx;
					flow = ff;
					prevResidual = residual;
				}
			} else {
				if (ff > 0.0) {
					rhi = rx;
					fhi = ff;
					prevResidual = residual;
				} else {
					rlow = rx;
					flow = ff;
					prevResidual = residual;
				}
			}
		}
		// NaN means no convergence within count steps. Callers map it to CalculatorConstants.MISSING.
		return Double.NaN;
	}

	private static int sign(double x) {
		if (x > 0) {
			return 1;
		} else if (x < 0) {
			return -1;
		} else {
			return 0;
		}
	}

	// Steps away from rlow with growing increments until the sign of the npv
	// changes, then refines the bracketed root with falspos.
	private static double sweep(double[] values, int[] payment, int[] auxData,
			double rlow, double fblow, double delta, boolean bUp,
			int nIterations, double tolerance) {
		// Each step grows by 1.5x, starting at 1.5 * delta. For delta 0.01 the probes land at
		// +0.015, +0.0375, +0.07125 and so on.
		double ddelta = delta * 1.5;

		double flow = fblow;
		double rx = rlow;
		double minTerms = auxData[4];

		if (bUp) {
			rx = rlow + ddelta;

			// The upward sweep stops when |r| reaches minTerms, then makes one last probe exactly
			// at minTerms.
			while (Math.abs(rx) < minTerms) {

				double ff = npv(rx, values, payment, auxData);

				if (flow > 0.0) {
					if (ff <= 0.0) {
						return falspos(values, payment, auxData, rlow, flow,
								rx, ff, nIterations, tolerance);
					}
				} else {
					if (ff > 0.0) {
						return falspos(values, payment, auxData, rlow, flow,
								rx, ff, nIterations, tolerance);
					}
				}

				rlow = rx;
				flow = ff;
				ddelta *= 1.5;
				rx = rx + ddelta;
			}

			double ff = npv(minTerms, values, payment, auxData);

			if (flow > 0.0) {
				if (ff <= 0.0) {
					return falspos(values, payment, auxData, rlow, flow,
							minTerms, ff, nIterations, tolerance);
				}
			} else {
				if (ff > 0.0) {
					return falspos(values, payment, auxData, rlow, flow,
							minTerms, ff, nIterations, tolerance);
				}
			}
			return Double.NaN;

		} else {
			boolean bresult = true;

			rx = rlow + ddelta;

			while (bresult) {
				// The downward sweep never crosses r = 0. The step that would pass zero is clamped
				// to 0.0 and is the last one probed.
				bresult = !((rlow > 0.0) ? rx <= 0.0 : rx > 0.0);

				if (!bresult)
					rx = 0.0;

				double ff = npv(rx, values, payment, auxData);

				if (flow >= 0.0) {
					if (ff < 0.0) {
						return falspos(values, payment, auxData, rlow, flow,
								rx, ff, nIterations, tolerance);
					}
				} else {
					if (ff >= 0.0) {
						return falspos(values, payment, auxData, rlow, flow,
								rx, ff, nIterations, tolerance);
					}
				}

				rlow = rx;
				flow = ff;
				ddelta *= 1.5;
				rx = rx + ddelta;
			}
			return Double.NaN;
		}
	}

	public static double irr(final double[] values, final double guess, final double spread,
			final int maxIter, double tolerance) {
		int nIterations = maxIter;
		double spread1;
		if (values.length == 0) {
			// CalculatorConstants.MISSING is the failure value returned by every public IRR entry here.
			return CalculatorConstants.MISSING;
		}

		int[] auxData = getAuxData(values);

		if (auxData[1] == auxData[0])
			return CalculatorConstants.MISSING;

		spread1 = Math.abs(spread);

		// Zero or missing uses COUNT. Other counts are made positive and capped at COUNT_MAX, 300.
		if (nIterations == 0 || Calculator.isMissing(nIterations)) {
			nIterations = COUNT;
		} else {
			if (nIterations < 0)
				nIterations = Math.abs(nIterations);
			if (nIterations > COUNT_MAX)
				nIterations = COUNT_MAX;
		}

		if (tolerance == 0 || Calculator.isMissing(tolerance)) {
			tolerance = YTOLERANCE;
		} else {
			if (tolerance < 0)
				tolerance = Math.abs(tolerance);
			// Tolerance is clamped to at least 1e-8, and 0 or missing means 1e-4.
			if (tolerance < YTOLERANCE_MIN)
				tolerance = YTOLERANCE_MIN;
		}


		// Roots are sought in the discount factor r = 1 / (1 + rate), not in the rate itself. A
		// guess of 0.1 gives rlow = 1 / 1.1 ≈ 0.909, and a root r maps back through 1 / r - 1.
		double rlow = 1.0 / (1.0 + guess);

		double fblow = npv(rlow, values, null, auxData);

		if (Math.abs(fblow) < tolerance) {
			return guess;
		}

		// A rate step of spread is turned into a step in r by the derivative of 1 / (1 + x). With
		// spread 0.01 and guess 0.1 this is 0.01 / 1.21 ≈ 0.00826.
		double deltax = spread1 / ((1.0 + guess) * (1.0 + guess));

		double rhi = rlow + deltax;
		double fbhi = npv(rhi, values, null, auxData);

		boolean bOrder = (fblow > 0.0) ? fbhi <= 0.0 : fbhi > 0.0;
		if (bOrder) {
			double irr_val = falspos(values, null, auxData, rlow, fblow, rhi,
					fbhi, nIterations, tolerance);
			// r = 0 cannot be mapped back, since 1 / r is undefined, so it is reported as failure.
			if (irr_val == 0.0 || Double.isNaN(irr_val))
				return CalculatorConstants.MISSING;
			return (1.0 / irr_val) - 1.0;
		}

		boolean bUp = auxData[2] == 1; // Flags if adding small deltas may be
										// necessary
		boolean bDown = auxData[3] == 1;

		if (!(bUp || bDown)) {
			// When neither parity flag is set, the first step is rescanned in eighths to catch a
			// sign change a two-point check would miss.
			double rstep = 0.125 * deltax;

			double radd = rlow + rstep;
			double rmax = rhi - rstep * .5;

			while (radd < rmax) {
				double fbadd = npv(radd, values, null, auxData);

				if (fblow > 0.0) {
					if (fbadd <= 0.0) {

						double irr_val = falspos(values, null, auxData, rlow,
								fblow, radd, fbadd, nIterations, tolerance);
						if (irr_val == 0.0 || Double.isNaN(irr_val))
							return CalculatorConstants.MISSING;
						return (1.0 / irr_val) - 1.0;
					}
				} else {
					if (fbadd > 0.0) {
						double irr_val = falspos(values, null, auxData, rlow,
								fblow, radd, fbadd, nIterations, tolerance);
						if (irr_val == 0.0 || Double.isNaN(irr_val))
							return CalculatorConstants.MISSING;
						return (1.0 / irr_val) - 1.0;
					}
				}

				rlow = radd;
				fblow = fbadd;
				radd += rstep;
			}

			return CalculatorConstants.MISSING;
		} else {
			double result = Double.NaN;
			// Sweep direction depends on which side of zero r is, and which parity flag is set.
			// The second sweep runs only if the first finds nothing.
			if (rlow > 0.0) {
				if (bUp) {
					result = sweep(values, null, auxData, rlow, fblow, -deltax,
							false, nIterations, tolerance);
					if (Double.isNaN(result)) {
						result = sweep(values, null, auxData, rlow, fblow,
								deltax, true, nIterations, tolerance);
					}
				} else {
					result = sweep(values, null, auxData, rlow, fblow, -deltax,
							true, nIterations, tolerance);
				}
			} else {
				if (bDown) {
					result = sweep(values, null, auxData, rlow, fblow, deltax,
							false, nIterations, tolerance);
					if (Double.isNaN(result)) {
						result = sweep(values, null, auxData, rlow, fblow,
								-deltax, true, nIterations, tolerance);
					}
				} else {
					result = sweep(values, null, auxData, rlow, fblow, deltax,
							true, nIterations, tolerance);
				}
			}
			if (Double.isNaN(result))
				return CalculatorConstants.MISSING;
			return (1.0 / result) - 1.0;
		}
	}

	/**
	 * Returns the incremental internal rate of return for a series of cash
	 * flows: element i of the output holds the internal rate of return of the
	 * first i + 1 cash flows.
	 * 
	 * @param values
	 *            array of cash flows
	 * @param guess
	 *            guess of irr value (initial value)
	 * @param spread
	 *            precision level
	 * @param maxIter
	 *            maximum number of iterations
	 * @param irrs
	 *            output array
	 * @param tolerance
	 *            tolerance
	 */
	public static void incrementalIrr(final double[] values, final double guess, double spread,
			final int maxIter, double[] irrs, double tolerance) {
		// values = array of cashflows
		// guess = guess of irr value
		// spread = precision level
		// maxIter = maximum number of iterations
		// irrs = output arrays
		// tolerance = tolerance level
		int i, j, nvals;

		nvals = values.length;
		// The output must match the input length, otherwise it is filled with missing values.
		if (irrs.length != nvals) {
			Calculator.fillWithMissing(irrs);
			return;
		}

		// A single cash flow never has a rate.
		if (nvals > 0)
			irrs[0] = CalculatorConstants.MISSING;
		for (i = 1; i < nvals; i++) {
			// Each prefix is copied because irr may zero entries in the array it is given.
			double[] tvalues = new double[i + 1];
			for (j = 0; j <= i; j++)
				tvalues[j] = values[j];
			irrs[i] = irr(tvalues, guess, spread, maxIter, tolerance);
		}
	}

	public static double xirr(final double[] values, final int[] dates,
			final double guess, final double spread, final int maxIter, double tolerance) {
		return xirrTerm(values, dates, YEAR_TERM, guess, spread, maxIter,
				tolerance);
	}

	public static double xirrTerm(final double[] pmtin, final int[] datin, int nterm,
			double guess, double spread, int maxIter, double tolerance) {
		int maxsize, npts, i, ifirst, ilast, imax, imin, dmax, dmin;
		int[] dates = null;
		double[] values = null;
		int[] auxData;
		double rlow, rhi, fblow, fbhi, deltax, spread1, tmp_irr;
		int nIterations = maxIter;

		if (pmtin.length == 0) {
			return CalculatorConstants.MISSING;
		}

		if (datin == null || datin.length != pmtin.length) {
			return CalculatorConstants.MISSING;
		}

		dmax = Integer.MIN_VALUE;
		dmin = Integer.MAX_VALUE;
		imax = -1;
		imin = -1;

		maxsize = pmtin.length;

		values = new double[maxsize];
		dates = new int[maxsize];

		npts = 0;

		// remove both missing values and missing dates

		for (i = 0; i < pmtin.length; i++) {
			// A pair is dropped if either its value or its date is missing, so values and dates
			// stay aligned.
			if (!(Calculator.isMissing(pmtin[i]) || Calculator
					.isMissing(datin[i]))) {

				values[npts] = pmtin[i];
				dates[npts] = datin[i];

				if (datin[i] < dmin) {
					dmin = datin[i];
					imin = npts;
				}

				if (datin[i] > dmax) {
					dmax = datin[i];
					imax = npts;
				}

				npts++;
			}
		}

		if (npts == 0) {
			return CalculatorConstants.MISSING;
		}

		if (npts != maxsize) {
			double[] new_values = new double[npts];
			int[] new_dates = new int[npts];

			System.arraycopy(values, 0, new_values, 0, npts);
			System.arraycopy(dates, 0, new_dates, 0, npts);

			values = new_values;
			dates = new_dates;
		}

		// move the earliest date entry to the front and the latest to the end

		if (imin != 0) {
			double swapValue;
			int swapDate;

			swapValue = values[0];
			values[0] = values[imin];
			values[imin] = swapValue;
			swapDate = dates[0];
			dates[0] = dmin;
			dates[imin] = swapDate;

			if (imax == 0)
				imax = imin;
		}

		if (imax != npts - 1) {
			double swapValue;
			int swapDate;

			swapValue = values[npts - 1];
			values[npts - 1] = values[imax];
			values[imax] = swapValue;
			swapDate = dates[npts - 1];
			dates[npts - 1] = dmax;
			dates[imax] = swapDate;
		}

		// make dates relative to the first date entry

		for (i = 1; i < npts; i++) {
			// Offsets are days from the earliest date. For example, dates 100, 130 and 465 become
			// 0, 30 and 365.
			dates[i] -= dmin;
		}
		dates[0] = 0;

		auxData = getAuxData(values);
		ifirst = auxData[0];
		ilast = auxData[1];

		if (ilast == ifirst)
			return CalculatorConstants.MISSING;

		spread1 = Math.abs(spread);

		if (nIterations == 0 || Calculator.isMissing(nIterations)) {
			nIterations = COUNT;
		} else {
			if (nIterations < 0)
				nIterations = Math.abs(nIterations);
			if (nIterations > COUNT_MAX)
				nIterations = COUNT_MAX;
		}

		if (tolerance == 0 || Calculator.isMissing(tolerance)) {
			tolerance = YTOLERANCE;
		} else {
			if (tolerance < 0)
				tolerance = Math.abs(tolerance);
			if (tolerance < YTOLERANCE_MIN)
				tolerance = YTOLERANCE_MIN;
		}

		// Days per year default to YEAR_TERM, 365, when nterm is non-positive or missing.
		if (nterm <= 0 || Calculator.isMissing(nterm)) {
			nterm = YEAR_TERM;
		}

		// Here r is a per-day factor, (1 + guess)^(-1/nterm), so a root maps back through
		// r^(-nterm) - 1.
		rlow = 1 / Math.pow((1.0 + guess), 1.0 / nterm);
		fblow = npv(rlow, values, dates, auxData);

		if (Math.abs(fblow) < tolerance) {
			return guess;
		}

		// This is the derivative of (1 + x)^(-1/nterm) scaled by spread, written in terms of rlow.
		deltax = spread1 * rlow * rlow / nterm;
		rhi = rlow + deltax;
		fbhi = npv(rhi, values, dates, auxData);

		boolean bUp, bDown, bOrder;
		bOrder = (fblow > 0.0) ? fbhi <= 0.0 : fbhi > 0.0;

		if (bOrder) {

			tmp_irr = falspos(values, dates, auxData, rlow, fblow, rhi, fbhi,
					nIterations, tolerance);

			if (tmp_irr == 0.0 || Double.isNaN(tmp_irr))
				return CalculatorConstants.MISSING;

			return (1.0 / Math.pow(tmp_irr, nterm)) - 1.0;
		}

		bUp = auxData[2] == 1; // Flags if adding small deltas may be necessary
		bDown = auxData[3] == 1; // for multiple roots.

		if (!(bUp || bDown)) {
			// could have multiple roots, try a sweep with small increments in
			// between

			double rstep = 0.125 * deltax;

			double radd = rlow + rstep;
			double rmax = rhi - rstep * .5;

			while (radd < rmax) {
				double fbadd = npv(radd, values, dates, auxData);

				if (fblow > 0.0) {
					if (fbadd <= 0.0) {
						tmp_irr = falspos(values, dates, auxData, rlow, fblow,
								radd, fbadd, nIterations, tolerance);
						if (tmp_irr == 0.0 || Double.isNaN(tmp_irr))
							return CalculatorConstants.MISSING;
						return (1.0 / Math.pow(tmp_irr, nterm)) - 1.0;
					}
				} else {
					if (fbadd > 0.0) {
						tmp_irr = falspos(values, dates, auxData, rlow, fblow,
								radd, fbadd, nIterations, tolerance);
						if (tmp_irr == 0.0 || Double.isNaN(tmp_irr))
							return CalculatorConstants.MISSING;
						return (1.0 / Math.pow(tmp_irr, nterm)) - 1.0;
					}
				}

				rlow = radd;
				fblow = fbadd;
				radd += rstep;
			}

			return CalculatorConstants.MISSING;
		} else {
			double result = Double.NaN;
			if (rlow > 0.0) {
				if (bUp) {
					result = sweep(values, dates, auxData, rlow, fblow, -deltax,
							false, nIterations, tolerance);
					if (Double.isNaN(result)) {
						result = sweep(values, dates, auxData, rlow, fblow,
								deltax, true, nIterations, tolerance);
					}
				} else {
					result = sweep(values, dates, auxData, rlow, fblow, -deltax,
							true, nIterations, tolerance);
				}
			} else {
				if (bDown) {
					result = sweep(values, dates, auxData, rlow, fblow, deltax,
							false, nIterations, tolerance);
					if (Double.isNaN(result)) {
						result = sweep(values, dates, auxData, rlow, fblow,
								-deltax, true, nIterations, tolerance);
					}
				} else {
					result = sweep(values, dates, auxData, rlow, fblow, deltax,
							true, nIterations, tolerance);
				}
			}
			if (Double.isNaN(result))
				return CalculatorConstants.MISSING;
			return (1.0 / Math.pow(result, nterm)) - 1.0;
		}
	}

	public static void incrementalXirr(final double[] values, final int[] dates,
			final double[] irrs, final double guess, final double spread, final int maxIter, double tolerance) {
		incrementalXirrTerm(values, dates, irrs, YEAR_TERM, guess, spread,
				maxIter, tolerance);
	}

	/**
	 * Returns the internal rate of return for a series of cash flows occurring
	 * on particular dates: element i of the output holds the internal rate of
	 * return of the first i + 1 cash flows.
	 * 
	 * @param values
	 *            array of cash flows
	 * @param dates
	 *            dates of cash flows
	 * @param irrs
	 *            output array
	 * @param nTerm
	 *            year term
	 * @param guess
	 *            guess of irr value (initial value)
	 * @param spread
	 *            precision level
	 * @param maxIter
	 *            maximum number of iterations
	 * @param tolerance
	 *            tolerance
	 */
	public static void incrementalXirrTerm(double[] values, int[] dates,
			double[] irrs, int nTerm, double guess, double spread, int maxIter,
			double tolerance) {

		int nvals = irrs.length;

		if (irrs.length != values.length) {
			Calculator.fillWithMissing(irrs);
			return;
		}
		if (nvals > 0)
			irrs[0] = CalculatorConstants.MISSING;

		for (int i = 1; i < nvals; i++) {
			// Prefixes are copied because xirrTerm reorders and compacts its own working arrays,
			// not the caller's.
			double[] tvalues = new double[i + 1];
			int[] tdates = new int[i + 1];

			System.arraycopy(values, 0, tvalues, 0, i + 1);
			System.arraycopy(dates, 0, tdates, 0, i + 1);

			irrs[i] = xirrTerm(tvalues, tdates, nTerm, guess, spread, maxIter,
					tolerance);
		}
	}
}
