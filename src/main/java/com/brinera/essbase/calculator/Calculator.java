package com.brinera.essbase.calculator;

import java.util.Arrays;

/**
 * Missing-aware arithmetic, comparison and sorting helpers for
 * custom calculation functions in the Essbase calculator.
 */
public final class Calculator implements CalculatorConstants
{
    private Calculator()
    {
    }

    /**
     * Return true if this element holds missing data
     *
     * @param val                element to check for missing
     */
    public static boolean isMissing(double val)
    {
        // Exact comparison with the missing sentinel; a value that merely lies close to it is not
        // missing.
        return val == MISSING;
    }

    public static boolean isMissing(int val)
    {
        return (val == MISSING_INT);
    }

    /**
     * Initializes all of the elements of the <code>array</code>
     * to the <i>missing</i> value. Does nothing if the array is null.
     *
     * @param arr                array to be filled with missing
     */
    public static void fillWithMissing(double[] arr)
    {
        if (arr == null) return;
        // After the fill, every element reports isMissing(double) as true.
        Arrays.fill(arr, MISSG);
    }

    /**
     * Returns result <code>a</code> + <code>b</code>.
     * <br>
     * If one element contains missing data, the other element is
     * returned.  If both are missing, add returns missing.
     *
     * @param i                first element to add
     * @param j                second element to add
     */
    public static double add(double i, double j)
    {
        if (i == MISSING)
            return j;
        if (j == MISSING)
            return i;
        return i + j;
    }

    /**
     * Returns result <code>a</code> - <code>b</code>.
     * <br>
     * A missing element is treated as zero; if both are missing,
     * missing is returned.
     *
     * @param i                first element to subtract from
     * @param j                second element to subtract with
     */
    public static double subtract(double i, double j)
    {
        // A missing subtrahend counts as zero, and a missing minuend gives -j, so
        // subtract(missing, 5) is -5.
        if (j == MISSING)
            return i;
        if (i == MISSING)
            return (j == MISSING) ? MISSING: -j;
        return i - j;
    }

    /**
     * Returns result <code>a</code> * <code>b</code>
     * <br>
     * If either argument contains missing data, then multiply
     * returns missing.
     *
     * @param i                first element to multiply
     * @param j                second element to multiply
     */
    public static double multiply(double i, double j)
    {
        if (i == MISSING || j == MISSING)
            return MISSING;
        return i * j;
    }

    /**
     * Returns result <code>a</code> / <code>b</code>.
     * <br>
     * If either argument contains missing data, or is zero, then divide
     * returns missing. Behaves like Essbase
     *
     * @param i                numerator.
     * @param j                denominator.
     */
    public static double divide(double i, double j)
    {
        // A zero denominator gives missing rather than Infinity or NaN.
        if (i == MISSING || j == MISSING
            || j == 0)
            return MISSING;
        return i / j;
    }

    /**
     * Return result <code>100</code> * <code>a</code> / <code>b<code>.
     * <br>
     * Essbase Calculator's % operator.  If either argument contains
     * missing data, or the divisor is 0, then the returns is missing.
     *
     * @param i numerator
     * @param j denominator
     */
    public static double percent(double i, double j)
    {
        // Example: percent(25, 200) is 100 * 25 / 200 = 12.5.
        if (i == MISSING || j == MISSING || j == 0)
            return MISSING;
        return 100 * i / j;
    }

    /**
     * Returns result <code>a</code> &gt <code>b</code>.
     * <br>
     * This method returns a boolean value dictating whether the
     * first argument is greater than the second argument.
     * <br>
     * If equal, return is false.
     * If both elements contain <I>missing</I> then returned value is
     * false. If only one element contains <i>missing</i>, it is
     * compared as zero.
     *
     * @param i                first element
     * @param j                second element
     */
    public static boolean gt(double i, double j)
    {
        if (i == MISSING && j == MISSING)
        {
            return false;
        }
        else if (i == MISSING)
        {
            return 0 > j;
        }
        else if (j == MISSING)
        {
            return i > 0;
        }
        return i > j ;
    }

    /**
     * Returns result <code>a</code> &ge <code>b</code>.
     * <br>
     * This method returns a boolean value dictating whether the
     * first argument is greater than or equal to the second argument.
     * If equal, then return value is true.
     * <br>
     * If both elements contain <i>missing</i> then the
     * returned value is true. If only one element contains missing,
     * the result is false when the other is zero; otherwise missing
     * is compared as zero.
     *
     * @param i                first element
     * @param j                second element
     */
    public static boolean ge(double i, double j)
    {
        // Missing against zero is false, although gt and lt treat missing as zero; so ge(missing,
        // 0) and ge(missing, missing) disagree.
        if (i == MISSING && j == MISSING)
            return true;
        else if (i == MISSING)
            return j == 0 ? false : 0 >= j;
        else if (j == MISSING)
            return i == 0 ? false : i >= 0;
        return i >= j ;
    }
    /**
     * Returns result <code>a</code> &lt <code>b</code>.
     * <br>
     * This method returns a boolean value dictating whether the
     * first argument is less than the second argument.
     * <br>
     * If equal, then returned value is false.
     * <br>
     * If both elements contain <I>missing</I> then return value is false.
     * If only one element contains missing, it is compared as zero.
     *
     * @param i                first element
     * @param j                second element
     */
    public static boolean lt(double i, double j)
    {
        if (i == MISSING && j == MISSING)
        {
            return false;
        }
        else if (i == MISSING)
        {
            return 0 < j;
        }
        else if (j == MISSING)
        {
            return i < 0;
        }
        return i < j ;
    }

    /**
     * Returns result <code>a</code> &le <code>b</code>.
     * <br>
     * This method returns a boolean value dictating whether the
     * first argument is less than or equal to the second argument.
     * <br>
     * If equal, then return value is true.
     * <br>
     * If both elements contain <i>missing</i> then returned value is
     * true. If only one element contains missing, the result is false
     * when the other is zero; otherwise missing is compared as zero.
     *
     * @param i                first element
     * @param j                second element
     */
    public static boolean le(double i, double j)
    {
        // Matches ge: le(0, missing) is false, while le(missing, missing) is true.
        if (i == MISSING && j == MISSING)
            return true;
        else if (i == MISSING)
            return j == 0 ? false : 0 <= j;
        else if (j == MISSING)
            return i == 0 ? false : i <= 0;
        return i <= j;
    }

    /**
     * Returns <code>val</code> * <code>val</code>, or missing if
     * val contains missing.
     *
     * @param val value to square.
     */
    public static double square(double val)
    {
        if (val == MISSING) return MISSING;
        return val * val;
    }

    /**
     * Square root of parameter <code>val</code>, returns missing if
     * val contains missing, or is less than 0.
     *
     * @param val value to take the sqrt of.
     */
    public static double sqrt(double val)
    {
        // Negative input and missing both give missing, never NaN.
        if (val == MISSING || val < 0)
            return MISSING;

        return Math.sqrt(val);
    }
    /**
     * Natural log of <code>a</code>. Return missing if
     * a is missing or <= 0.
     */
    public static double log(double a)
    {
        if (a == MISSING || a <= 0)
            return MISSING;

        return Math.log(a);
    }

    /**
     * e to the power <code>a</code>. Return missing
     * if a is missing or if the absolute value of a is
     * at least 700.0.
     */
    public static double exp(double a)
    {
        // The same plus or minus 700 bound that Distributions applies before calling Math.exp.
        if (a == MISSING || Math.abs(a) >= 700.0)
            return MISSING;

        return Math.exp(a);
    }

    /**
     * Return <code>a</code> raised to the power of
     * <code>b</code>.  If either parameter is missing, then
     * return is missing. If a is < 0 and b is not an integral
     * value, return missing.
     */
    public static double pow(double a, double b)
    {
        if (a == MISSING || b == MISSING)
        {
            return MISSING;
        }
        else if (a < 0.0 && b != Math.floor(b) )
        {
            return MISSING;
        }
        else
        {
            return Math.pow(a, b);
        }
    }

    /**
     * Sort the portion of the array between <code>fromIndex</code>
     * inclusive and <code>toIndex</code> exclusive in ascending order.
     */
    public static void sort(double[] a, int fromIndex, int toIndex)
    {
        Arrays.sort(a, fromIndex, toIndex);
    }

    /**
     * Sort the array <code>a</code> in acending order.
     */
    public static void sort(double[] a)
    {
        Arrays.sort( a );
    }

    /**
     * Maps a skip option name to its constant.  "SKIPNONE" gives 0,
     * "SKIPZERO" gives 2, "SKIPBOTH" gives 3; null or any other
     * value gives 1 (SKIPMISSG).
     */
    public static int getSkip(String val)
    {
        // Null and unknown names both fall back to SKIPMISSG.
        if (val == null) return SKIPMISSG;

        if (val.equalsIgnoreCase("SKIPNONE"))
            return SKIPNONE;
        else if (val.equalsIgnoreCase("SKIPZERO"))
            return SKIPZERO;
        else if (val.equalsIgnoreCase("SKIPBOTH"))
            return SKIPBOTH;
        else
            return SKIPMISSG;
    }

    /**
     * Quick-sorts the entries index[l..r] so that the values they refer to
     * in values are in ascending order, using the missing-aware comparison.
     */
    static  void indexQuickSort(double[] values, int[] index, int l, int r)
    {
        // l0 and r0 keep the original bounds, so the scans and the recursive calls stay inside [l,
        // r].
        int l0 = l;
        int r0 = r;
        int temp;


        if (r > l)
        {
            // The pivot is copied before any swap, so moving its index cannot change the key.
            double key = values[index[(l+r)/ 2]];
            // Hoare partition: afterwards l0..r holds values no greater than key and l..r0 values
            // no smaller; only index is reordered, never values.
            while ( l <= r)
            {
                while ( l < r0 && lt( values[index[l]], key)) l++;
                while ( l0 < r && lt( key, values[index[r]])) r--;
                if (l<= r)
                {
                    temp = index[l];
                    index[l] =   index[ r];
                    index[r] = temp;
                    l++;
                    r--;
                }
            }
            if (l0 < r) indexQuickSort(values, index, l0, r );
            if (l < r0) indexQuickSort(values, index, l, r0);
        }
    }
}
