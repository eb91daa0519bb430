package com.brinera.essbase.numerics;

// Find a minimum along one line
// Given a starting point, it brackets the minimum along
// the positive x direction. Very simple, but with luck
// it can get fairly close to the min
public class Minimizer1 {

    private static final double GOLD = (Math.sqrt(5) - 1) / 2;
    private static final double CGOLD = 1 - GOLD;
    private static final double XEPS = 1.e-6;


    private Function1 m_function;


    Minimizer1(){
    }


    // Create a minimizer for the given function
    public Minimizer1(Function1 lowest){
        m_function = lowest;
    }


    // Bracket the minimum
    // Given a target function value and an initial test point, find a pair
    // of x values that bound the minimum. Return null on failure.
    private double[] bracket(double target, double init){
        double xlow, xhigh, fxlow, fxhigh;

        // Try and find a pair of points that bracket the minimum
        xhigh = xlow = init;
        fxhigh = fxlow = m_function.value(xhigh);

        if (target < fxlow) {
            // Halve x until the value drops to the target
            do {
                fxhigh = fxlow;
                xhigh = xlow;
                // Halving moves toward zero. If f never drops to the target, this loop does not
                // end, and an init of 0 repeats the same point.
                xlow *= 0.5;
                fxlow = m_function.value(xlow);
            } while (target < fxlow);

        }else if (target > fxlow) {
            // Try the other way: double x while the value keeps falling
            do {
                fxlow = fxhigh;
                xlow = xhigh;
                // Doubling continues while f falls, so the loop ends on the first rise. A function
                // that decreases forever never ends this loop.
                xhigh *= 2.0;
                fxhigh = m_function.value(xhigh);
            } while (fxlow > fxhigh);

        }else{
            // Target equals the initial value (or is NaN): nothing to bracket
            return null;
        }

        // Order is {xlow, xhigh, f(xlow), f(xhigh)}. mini relies on this order.
        return new double[]{xlow, xhigh, fxlow, fxhigh};
    }


    // Find the axial minimum in the positive x direction
    // Given a target function value (taken as the value at x = 0) and an
    // initial test point, do a bracketed successive-parabola-fit minimisation.
    // Return the best set: x,f(x), or null if no bracket was found
    public double[] mini(double target, double init, double epsilon){
        double[] start, v;
        double term, fterm, d1, d2;
        int iter;

        // First off, bracket the minimum
        double[] br = bracket(target, init);
        if (br == null)  return null;

        // The triplet starts at the origin, followed by the bracketing abscissae
        start = new double[]{0.0, br[0], br[1]};
        // The value at the origin is taken to be the target. The caller must supply f(0) as
        // target, or the fit is wrong.
        v = new double[]{target, br[2], br[3]};

        // Limit the number of iterations
        for (iter = 0; iter <= 40; iter++) {
            // Stop once the bracket width falls to init * epsilon. The negated test also exits
            // when the width is NaN. A zero or negative init makes it stop at once.
            if (!(start[2] - start[0] > init * epsilon)) break;
            term = quadraticMinimum(start, v);
            if (Double.isNaN(term)) {
                // Failed to find a good fit, return the best endpoint
                if (v[0] < v[2]) return new double[]{start[0], v[0]};
                return new double[]{start[2], v[2]};
            }

            fterm = m_function.value(term);
            // Have we reached the tolerance?
            if (Math.abs(term - start[1]) < epsilon * init) {
                // Can live with this
                return new double[]{term, fterm};
            }

            // Now work out the new interval
            if (fterm < v[1]) {
                // Best value so far, it becomes the middle point
                if (term < start[1]) {
                    start[2] = start[1];
                    v[2] = v[1];
                }else{
                    start[0] = start[1];
                    v[0] = v[1];
                }
                start[1] = term;
                v[1] = fterm;
            }else{
                // Keep only the interesting bit
                if (term < start[1]) {
                    // Term becomes the new lower bound
                    start[0] = term;
                    v[0] = fterm;
                }else{
                    // Term becomes the new upper bound
                    start[2] = term;
                    v[2] = fterm;
                }
            }

            // Stop once the relative improvement over the lower end is below eps
            d1 = Math.max(Math.abs(v[0]), Math.abs(v[1]));
            // This is positive when the middle point improves on the lower end. The ratio is small
            // when the improvement is small compared with the larger magnitude.
            d2 = v[0] - v[1];
            d1 = d2/d1;
            // A negative d1 (middle worse than the lower end) also ends the search here.
            if (d1 < epsilon)  return new double[]{start[1], v[1]};
        }

        // Accept this as best bet
        return new double[]{start[1], v[1]};
    }


    // Given a bracketed triplet of X values and associated function values,
    // work out the abscissa of the vertex of the parabola through the three
    // points, or NaN if it lies outside the triplet
    private static double quadraticMinimum(double[] abs, double[] ord){
        double den, num, fxmin, fxmax, ax;
        double xj, xk, sum, prod;
        int i;

        den = num = 0.0;
        fxmin = Double.POSITIVE_INFINITY;
        fxmax = Double.NEGATIVE_INFINITY;

        for (i = 0; i < 3; i++) {
            xj = abs[(i + 1) % 3];
            xk = abs[(i + 2) % 3];
            sum = xj + xk;
            // Lagrange form: each point's weight is its ordinate over the product of its distances
            // to the other two. With x = 0, 1, 2 and f = 1, 0, 1, den is 2 and num is 2, so the
            // vertex is 1.
            prod = (abs[i] - xj) * (abs[i] - xk);
            den += 2.0 * ord[i] / prod;
            num += sum * ord[i] / prod;

            // Get the range of abscissae
            fxmin = Math.min(fxmin, abs[i]);
            fxmax = Math.max(fxmax, abs[i]);
        }

        // Result could be out of range
        ax = num / den;
        // Keep the vertex only if it lies within the triplet's x range. A parabola that opens
        // downward, or points in a straight line (den is 0), yield NaN or an out-of-range value
        // here.
        return ax >= fxmin && ax <= fxmax ? ax : Double.NaN;
    }
}
