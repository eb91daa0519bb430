package com.brinera.essbase.calculator;

public class Distributions {
    private final static double EXP_MIN = -700;
    private final static double EXP_MAX = 700;

    /**
     * The square root of 2, halved, so that x = |z| / sqrt(2) feeds the erfc approximation.
     */
    private final static double SQRT2OVER2 = 0.70710678118655;

    private final static double[] cheb = {
        -1.26551223,
        1.00002368,
        0.37409196,
        0.09678418,
        -0.18628806,
        0.27886807,
        -1.13520398,
        1.48851587,
        -0.82215223,
        0.17087277
    };

    /*
     * These are the 'P' and 'Q' coefficients
     * needed to calculate inverse cumulative probabilities
     */

    private final static double p0 =    -0.322232431088;
    private final static double p1 =    -1.0;
    private final static double p2 =    -0.342242088547;
    private final static double p3 =    -0.0204231210245;
    private final static double p4 =    -0.0000453642210148;

    private final static double q0 =    0.099348462606;
    private final static double q1 =    0.588581570495;
    private final static double q2 =    0.531103462366;
    private final static double q3 =    0.10353775285;
    private final static double q4 =    0.0038560700634;

    public static double standardNormal(double z) {
        double x, t, erfc;

        x = Math.abs(SQRT2OVER2 * z);
        t = 1.0 / (1.0 + 0.5 * x);

        // Chebyshev-fitted approximation to the log of erfc(x) / t, evaluated by Horner's rule on
        // t.
        erfc = -x * x + cheb[0]
                     + t * (cheb[1]
                     + t * (cheb[2]
                     + t * (cheb[3]
                     + t * (cheb[4]
                     + t * (cheb[5]
                     + t * (cheb[6]
                     + t * (cheb[7]
                     + t * (cheb[8]
                     + t * cheb[9]))))))));

        // Clamped to plus or minus 700 so that Math.exp cannot underflow or overflow.
        if (erfc < EXP_MIN)
            erfc = EXP_MIN;

        if (erfc > EXP_MAX)
            erfc = EXP_MAX;

        erfc = t * Math.exp(erfc);

        // erfc(x) lies in [0, 2]; this line keeps the result non-negative.
        erfc = (erfc >= 0.0) ? erfc : 2.0 - erfc;

        // Example: z = 0 gives x = 0 and t = 1, so erfc is about 1 and the result about 0.5.
        if (z >= 0.0)
            return 1.0 - 0.5 * erfc;
        else {
            return 0.5 * erfc;
        }
    }

//     An approximation to the inverse cumulative standard normal function.
//
//     Returns missing for p outside [0, 1], and the exponent limits
//     for p equal to 0 or 1.

    public static double inverseStandardNormal(double p) {
        double sign = -1.0;
        double t;

        if ((p < 0.0) || (p > 1.0))
            return CalculatorConstants.MISSING;

        double pp = p;

        // Returns the clamp bounds -700 and 700 in place of infinities, consistent with
        // standardNormal's exponent limits.
        if (p == 0.0)
            return EXP_MIN;     // -inf

        if (p == 1.0)
            return EXP_MAX;     // +inf

        if ( p == 0.5 )
            return 0.0;

        // Folds the upper tail onto the lower one by symmetry, so log(pp) is taken with pp <= 0.5.
        if (pp > 0.5) {
            sign = 1.0;
            pp = 1.0 - pp;
        }

        t = Math.sqrt( (-2.0 * Math.log(pp)) );

        // calculate r = p(t)
        double r = p0 + t * (p1 + t * (p2 + t * (p3 + t * p4)));

        // calculate s = q(t)
        double s = q0 + t * (q1 + t * (q2 + t * (q3 + t * q4)));

        // Rational approximation in t, where t = sqrt(-2 ln pp).
        return sign * (t + (r / s));
    }
}
