/*
 * Computes descriptive statistics over arrays of doubles in which an entry equal to VMISSING marks
 * an absent value that most methods skip. Every method is static and shares no state; each reads
 * only the arrays passed in. Where a second array is given, it is read at the same index as the
 * first, and the loop runs to the first array's length. Most moments take two passes: the first
 * finds a mean, and the second sums powered deviations from that mean. Running sums start at
 * VMISSING and grow through Calculator.add, so a sum that nothing reached is still VMISSING and is
 * caught before any division. Order-based methods copy the non-missing entries into a fresh array
 * and sort only that copy.
 */
package com.brinera.essbase.calculator;

/**
 * This class provides methods for performing statistical operations on arrays
 * of numbers.  Methods that have no version with a parameter to specify both
 * the array of values and the array of counting base values can be thought of
 * as having an assumed value of 1 for all of the base values.
**/



public final class Statistics implements CalculatorConstants {



  /**
   * Returns the smallest non-missing entry, or VMISSING for an empty array. values[0] seeds the
   * result; if that seed is VMISSING, the first flag makes the next non-missing entry replace it
   * instead of being compared with it. If every entry is VMISSING, the seed comes back unchanged.
   * Example: {VMISSING, 7, 3, 9} seeds VMISSING, takes 7, then 3, and returns 3.
   */
  public static double min (double [] values)
  {
    final int NVALUES = values.length;
    if (NVALUES == 0)
    {
      return VMISSING;
    }
    else
    {
      double result = values [0];
      boolean first = result == VMISSING;
      
      for (int i = 1; i < NVALUES; i++)
      {
        double value = values [i];
      
        if (value != VMISSING)
        {
          if (first)
          {
            result = value;
            first = false;
          }
          else if (value < result)
          {
            result = value;
          }
        }
      }
      return result;
    }
  }
  
  
  /**
   * Mirror of min with the comparison reversed. Example: {5, VMISSING, 8, 2} keeps the seed 5
   * until 8 replaces it, skips the VMISSING and the 2, and returns 8.
   */
  public static double max (double [] values)
  {
    final int NVALUES = values.length;
    if (NVALUES == 0)
    {
      return VMISSING;
    }
    else
    {
      double result = values [0];
      boolean first = result == VMISSING;
      
      for (int i = 1; i < NVALUES; i++)
      {
        double value = values [i];
        
        if (value != VMISSING)
        {
          if (first)
          {
            result = value;
            first = false;
          }
          else if (value > result)
          {
            result = value;
          }
        }
      }
      return result;
    }
  }



  /**
   * Adds each non-missing entry to the running result through Calculator.add. An empty array, or
   * one holding only VMISSING entries, never calls add and returns the starting VMISSING.
   */
  public static double sum (double [] values)
  {
    double result = VMISSING;
  
    for (double value : values)
    {
      if (value != VMISSING)
      {
        result = Calculator.add (result, value);
      }
    }
  
    return result;
  }
  
  
  /**
   * Weighted sum of value times base over the indices where neither is VMISSING. baseValues must
   * be at least as long as values, or indexing it throws ArrayIndexOutOfBoundsException. Example:
   * values {2, 3, VMISSING} with bases {4, 1, 5} gives 8 + 3 = 11; the third pair is skipped.
   */
  public static double sum (double [] values, double [] baseValues)
  {
    final int NVALUES = values.length;
    double result = VMISSING;
    
    for (int i = 0; i < NVALUES; i++)
    {
      double value = values [i];
      double baseValue = baseValues [i];
      
      if ((value != VMISSING) && (baseValue != VMISSING))
      {
        result = Calculator.add (result, value * baseValue);
      }
    }
    
    return result;
  }

  
  /**
   * Multiplies the non-missing entries into a result that starts at 1. foundValue tells a real
   * product from that untouched seed, so an array of only VMISSING entries returns VMISSING rather
   * than 1. Example: {2, VMISSING, 5} returns 10.
   */
  public static double product (double [] values)
  {
    final int NVALUES = values.length;
    if (NVALUES == 0)
    {
      return VMISSING;
    }
    else
    {
      double result = 1;
      boolean foundValue = false;
      
      for (int i = 0; i < NVALUES; i++)
      {
        double value = values [i];
        
        if (value != VMISSING)
        {
          foundValue = true;
          result *= value;
        }
      }
      
      if (foundValue)
      {
        return result;
      }
      else
      {
        return VMISSING;
      }
    }
  }
  
  
  /**
   * Weighted product: each kept value is raised to its base through Calculator.pow and multiplied
   * in. A term that Calculator.pow returns as VMISSING is skipped and does not set foundValue.
   * Example: values {2, 3} with bases {3, 2} gives 8 * 9 = 72.
   */
  public static double product (double [] values, double [] baseValues)
  {
    final int NVALUES = values.length;
    if (NVALUES == 0)
    {
      return VMISSING;
    }
    else
    {
      double result = 1;
      boolean foundValue = false;
      
      for (int i = 0; i < NVALUES; i++)
      {
        double value = values [i];
        double baseValue = baseValues [i];
        
        if ((value != VMISSING) && (baseValue != VMISSING))
        {
          double term = Calculator.pow (value, baseValue);
          if (term != VMISSING)
          {
	          foundValue = true;
	          result *= term;
	      }
        }
      }
      
      if (foundValue)
      {
        return result;
      }
      else
      {
        return VMISSING;
      }
    }
  }
  
  
  /**
   * Counts the entries that are not VMISSING; an empty or all-missing array gives 0, not VMISSING.
   */
  public static int count (double [] values)
  {
    int result = 0;

    for (double value : values)
    {
      if (value != VMISSING)
      {
        result++;
      }
    }

    return result;
  }


  /**
   * Counting under an exclusion mode. SKIPNONE returns the array length without a scan, and
   * SKIPMISSG delegates to count(values). The local codes 2 and 3 drop zeroes, or zeroes and
   * missing values. Any other mode leaves both flags false, so every entry is counted.
   */
  public static int count (int excludeMode, double [] values)
  {
    final int NVALUES = values.length;
    
    if (excludeMode == SKIPNONE)          // exclude nothing
    {
      return NVALUES;
    }
    else if (excludeMode == SKIPMISSG)     // exclude missing values
    {
      return count (values);
    }
    else
    {
      final int EXCLUDE_ZEROES = 2;
      final int EXCLUDE_ZEROES_AND_MISSINGS = 3;
      
      boolean excludeZeroes = false;     
      if ((excludeMode == EXCLUDE_ZEROES) ||
          (excludeMode == EXCLUDE_ZEROES_AND_MISSINGS))
      {
        excludeZeroes = true;
      }
      
      boolean excludeMissings = false;
      if (excludeMode == EXCLUDE_ZEROES_AND_MISSINGS)
      {
        excludeMissings = true;
      }
      
      int result = 0;
      for (int i = 0; i < NVALUES; i++)
      {
        double value = values [i];
        
        // An entry is counted unless a set flag rejects it. Example: {0, VMISSING, 4} counts only
        // the 4 under mode 3, while {0, 4, 5} counts 2 under mode 2.
        if ((!excludeMissings || (value != VMISSING)) &&
            (!excludeZeroes || (value != 0D)))
        {
          result++;
        }
      }
      
      return result;
    }
  }


  /**
   * Mean of the non-missing entries: their Calculator.add sum divided by how many were added. With
   * no such entry the count stays 0, and VMISSING is returned before any division. Example: {2,
   * VMISSING, 4} gives 6 / 2 = 3.
   */
  public static double avg (double [] values)
  {
    double sum = VMISSING;
    int count = 0;
  
    for (double value : values)
    {
      if (value != VMISSING)
      {
      	sum = Calculator.add (sum, value);
        count++;
      }
    }
  
    if (count == 0)
    {
      return VMISSING;
    }
    else
    {
      return sum / count;
    }
  }


  /**
   * Mean under an exclusion mode; SKIPMISSG delegates to avg(values). Codes 2 and 3 drop zeroes,
   * or zeroes and missing values. Under any mode other than 3, a VMISSING entry is not rejected
   * for being missing, so it goes to Calculator.add and is counted in the divisor.
   */
  public static double avg (int excludeMode, double [] values)
  {
    final int NVALUES = values.length;
    
    if (excludeMode == SKIPMISSG)     // exclude missing values
    {
      return avg (values);
    }
    else
    {
      final int EXCLUDE_ZEROES = 2;
      final int EXCLUDE_ZEROES_AND_MISSINGS = 3;

      boolean excludeZeroes = false;     
      if ((excludeMode == EXCLUDE_ZEROES) ||
          (excludeMode == EXCLUDE_ZEROES_AND_MISSINGS))
      {
        excludeZeroes = true;
      }

      boolean excludeMissings = false;
      if (excludeMode == EXCLUDE_ZEROES_AND_MISSINGS)
      {
        excludeMissings = true;
      }
      
      double sum = VMISSING;
      int count = 0;
      
      for (int i = 0; i < NVALUES; i++)
      {
        double value = values [i];
        
        if ((!excludeMissings || (value != VMISSING)) &&
            (!excludeZeroes || (value != 0D)))
        {
		      sum = Calculator.add (sum, value);
		      count++;
        }
      }
      
      // A count of 0 means the array was empty or every entry was rejected, so VMISSING is
      // returned instead of dividing by zero.
      if (count == 0)
      {
        return VMISSING;
      }
      else
      {
        return sum / count;
      }
    }
  }
  
  
  /**
   * Weighted mean: the sum of value times base divided by the sum of the bases, over indices where
   * neither is VMISSING. VMISSING is returned when nothing was added or when the bases sum to 0.
   * Example: values {10, 20} with bases {1, 3} gives 70 / 4 = 17.5.
   */
  public static double avg (double [] values, double [] baseValues)
  {
    final int NVALUES = values.length;
    double sumTerms = VMISSING;
    double sumWeights = VMISSING;
    
    for (int i = 0; i < NVALUES; i++)
    {
      double value = values [i];
      double baseValue = baseValues [i];
      
      if ((value != VMISSING) && (baseValue != VMISSING))
      {
	      sumTerms = Calculator.add (sumTerms, value * baseValue);
	      sumWeights = Calculator.add (sumWeights, baseValue);
      }
    }
    
    if ((sumTerms == VMISSING) ||
        (sumWeights == VMISSING) ||
        (sumWeights == 0))
    {
      return VMISSING;
    }
    else
    {
      return sumTerms / sumWeights;
    }
  }
  
  
  /**
   * Weighted mean under an exclusion mode. SKIPMISSG delegates to avg(values, baseValues), and
   * codes 2 and 3 set the same flags as in the unweighted form.
   */
  public static double avg (int excludeMode, double [] values, double [] baseValues)
  {
    final int NVALUES = values.length;

    if (excludeMode == SKIPMISSG)     // exclude missing values
    {
      return avg (values, baseValues);
    }
    else
    {    
      final int EXCLUDE_ZEROES = 2;
      final int EXCLUDE_ZEROES_AND_MISSINGS = 3;

      boolean excludeZeroes = false;     
      if ((excludeMode == EXCLUDE_ZEROES) ||
          (excludeMode == EXCLUDE_ZEROES_AND_MISSINGS))
      {
        excludeZeroes = true;
      }

      boolean excludeMissings = false;
      if (excludeMode == EXCLUDE_ZEROES_AND_MISSINGS)
      {
        excludeMissings = true;
      }
      
      double sumTerms = VMISSING;
      double sumWeights = VMISSING;
      
      for (int i = 0; i < NVALUES; i++)
      {
        double value = values [i];
        double baseValue = baseValues [i];
        
        if ((!excludeMissings || (value != VMISSING)) &&
            (!excludeZeroes || (value != 0D)))
        {
          // An admitted entry with a missing value or base adds no term to the numerator, but its
          // base still goes to Calculator.add for sumWeights. Example with both flags off: values
          // {10, VMISSING} with bases {1, 1} give 10 / 2 = 5, where avg(values, baseValues) would
          // give 10.
          if ((value != VMISSING) && (baseValue != VMISSING))
          {
		      sumTerms = Calculator.add (sumTerms, value * baseValue);
          }
          sumWeights = Calculator.add (sumWeights, baseValue);
        }
      }
      
      if ((sumTerms == VMISSING) ||
          (sumWeights == VMISSING) ||
          (sumWeights == 0))
      {
        return VMISSING;
      }
      else
      {
        return sumTerms / sumWeights;
      }
    }
  }


  /**
   * Geometric mean: the non-missing entries are multiplied together, and Math.pow takes the
   * count-th root. Example: {2, VMISSING, 8} gives 16^(1/2) = 4. A negative product under a
   * fractional exponent makes Math.pow return NaN.
   */
  public static double geomean (double [] values)
  {
    final int NVALUES = values.length;
    if (NVALUES == 0)
    {
      return VMISSING;
    }
    else
    {
      double result = 1;
      int count = 0;
      
      for (int i = 0; i < NVALUES; i++)
      {
        double value = values [i];
        
        if (value != VMISSING)
        {
          count++;
          result *= value;
        }
      }
      
      if (count == 0)
      {
        return VMISSING;
      }
      else
      {
        return Math.pow (result, 1.0D / count);
      }
    }
  }
  
  
  /**
   * Weighted geometric mean: the product of value^base is raised to 1 over the summed bases.
   * Example: values {2, 8} with bases {1, 2} give 2 * 64 = 128, and 128^(1/3) is about 5.04. A
   * base sum that is missing or 0 returns VMISSING, so 1 / sumBaseValue is never formed from it.
   */
  public static double geomean (double [] values, double [] baseValues)
  {
    final int NVALUES = values.length;
    double result = 1;
    double sumBaseValue = VMISSING;
    
    for (int i = 0; i < NVALUES; i++)
    {
      double value = values [i];
      double baseValue = baseValues [i];
      
      if ((value != VMISSING) && (baseValue != VMISSING))
      {
        result *= Math.pow (value, baseValue);
        sumBaseValue = Calculator.add (sumBaseValue, baseValue);
      }
    }
    
    if ((sumBaseValue == VMISSING) || (sumBaseValue == 0))
    {
      return VMISSING;
    }
    else
    {
      return Math.pow (result, 1.0D / sumBaseValue);
    }
  }
  
  
  /**
   * A zero value returns VMISSING at once, since its reciprocal is undefined.
   */
  public static double harmean (double [] values)
  {
    // Harmonic mean, count divided by the sum of reciprocals. Example: {2, 4} gives 0.5 + 0.25 =
    // 0.75 and 2 / 0.75 ≈ 2.67. The result == 0 test also catches reciprocals that cancel, as in
    // {2, -2}, before the division.
    final int NVALUES = values.length;
    if (NVALUES == 0)
    {
      return VMISSING;
    }
    else
    {
      double result = 0;
      int count = 0;
      
      for (int i = 0; i < NVALUES; i++)
      {
        double value = values [i];
        
        if (value != VMISSING)
        {
          if (value == 0)
          {
            return VMISSING;
          }
          
          count++;
          result += 1 / value;
        }
      }
      
      if ((count == 0) || (result == 0))
      {
        return VMISSING;
      }
      else
      {
        return (double) count / result;
      }
    }
  }
  
  
  /**
   * Weighted harmonic mean: the sum of bases divided by the sum of base / value. A zero value
   * returns VMISSING at once. Example: values {2, 4} with bases {1, 3} give 0.5 + 0.75 = 1.25, and
   * 4 / 1.25 = 3.2.
   */
  public static double harmean (double [] values, double [] baseValues)
  {
    final int NVALUES = values.length;
    double result = VMISSING;
    double sumBaseValue = VMISSING;
    
    for (int i = 0; i < NVALUES; i++)
    {
      double value = values [i];
      double baseValue = baseValues [i];
      
      if ((value != VMISSING) && (baseValue != VMISSING))
      {
        if (value == 0)
        {
          return VMISSING;
        }
        
        result = Calculator.add (result, baseValue / value);
        sumBaseValue = Calculator.add (sumBaseValue, baseValue);
      }
    }
    
    if ((result == VMISSING) ||
        (result == 0) ||
        (sumBaseValue == VMISSING))
    {
      return VMISSING;
    }
    else
    {
      return sumBaseValue / result;
    }
  }


  /**
   * Sample variance. One pass finds the mean of the non-missing entries, a second sums their
   * squared deviations, and the total is divided by count - 1. Fewer than two values return
   * VMISSING, since that divisor would be 0. Example: {2, 4, 6} has mean 4, squared deviations 4 +
   * 0 + 4 = 8, and returns 8 / 2 = 4.
   */
  public static double var (double [] values)
  {
  // Find mean and modify count to be the number of non-VMISSING's in value
  
    final int NVALUES = values.length;
    double sum = VMISSING;
    int count = 0;
    
    for (int i = 0; i < NVALUES; i++)
    {
      double value = values [i];
      
      if (value != VMISSING)
      {
        sum = Calculator.add (sum, value);
        count++;
      }
    }
    
    if (count < 2)
    {
      return VMISSING;
    }
    
    double mean = sum / count;
    
  // Calculate variance, but first set sum to be the sum-of-squares of diffs.
    
    sum = 0;
    
    for (int i = 0; i < NVALUES; i++)
    {
      double value = values [i];
      
      if (value != VMISSING)
      {
        value -= mean;
        sum += value * value;
      }
    }
    
    return sum / (count - 1);
  }


  /**
   * Square root of the sample variance through Calculator.sqrt. The VMISSING that var returns for
   * fewer than two values is passed on to Calculator.sqrt as is.
   */
  public static double stdev (double [] values)
  {
    return Calculator.sqrt (var (values));
  }


  /**
   * Sample variance under an exclusion mode; SKIPMISSG delegates to var(values). Both passes apply
   * the same admission test, so count matches the entries whose deviations are squared.
   */
  public static double var (int excludeMode, double [] values)
  {
    final int NVALUES = values.length;
    
    if (excludeMode == SKIPMISSG)     // exclude missing values
    {
      return var (values);
    }
    else
    {
      final int EXCLUDE_ZEROES = 2;
      final int EXCLUDE_ZEROES_AND_MISSINGS = 3;

      boolean excludeZeroes = false;     
      if ((excludeMode == EXCLUDE_ZEROES) ||
          (excludeMode == EXCLUDE_ZEROES_AND_MISSINGS))
      {
        excludeZeroes = true;
      }

      boolean excludeMissings = false;
      if (excludeMode == EXCLUDE_ZEROES_AND_MISSINGS)
      {
        excludeMissings = true;
      }
      
      double sum = VMISSING;
      int count = 0;
      
      for (int i = 0; i < NVALUES; i++)
      {
        double value = values [i];
        
        if ((!excludeMissings || (value != VMISSING)) &&
            (!excludeZeroes || (value != 0D)))
        {
		      sum = Calculator.add (sum, value);
		      count++;
        }
      }
      
      if (count < 2)
      {
        return VMISSING;
      }
      
      double mean = sum / count;
      
      sum = 0;
      
      for (int i = 0; i < NVALUES; i++)
      {
        double value = values [i];
        
        if ((!excludeMissings || (value != VMISSING)) &&
            (!excludeZeroes || (value != 0D)))
        {
          // A VMISSING entry kept by the mode gets deviation -mean, the same deviation a value of
          // 0 would have.
          if (value == VMISSING)
          {
            value = -mean;
          }
          else
          {
            value -= mean;
          }
          sum += value * value;
        }
      }
      
      return sum / (count - 1);
    }
  }


  /**
   * Square root, through Calculator.sqrt, of the mode-aware sample variance.
   */
  public static double stdev (int excludeMode, double [] values)
  {
    return Calculator.sqrt (var (excludeMode, values));
  }


  /**
   * Weighted sample variance with bases read as frequencies. The weighted mean comes first; then
   * base-weighted squared deviations are divided by sumWeights - 1. A base sum of 1 is rejected
   * along with 0 because it would zero that divisor. Example: values {1, 3} with bases {2, 2} give
   * mean 2 and 2*1 + 2*1 = 4, so 4 / 3 ≈ 1.33.
   */
  public static double var (double [] values, double [] baseValues)
  {
    final int NVALUES = values.length;
    double sumTerms = VMISSING;
    double sumWeights = VMISSING;
    
    for (int i = 0; i < NVALUES; i++)
    {
      double value = values [i];
      double baseValue = baseValues [i];
      
      if ((value != VMISSING) && (baseValue != VMISSING))
      {
	      sumTerms = Calculator.add (sumTerms, value * baseValue);
	      sumWeights = Calculator.add (sumWeights, baseValue);
      }
    }
    
    if ((sumTerms == VMISSING) ||
        (sumWeights == VMISSING) ||
        (sumWeights == 0) ||
        (sumWeights == 1))
    {
      return VMISSING;
    }
    
    double mean = sumTerms / sumWeights;
    
    sumTerms = 0;
      
    for (int i = 0; i < NVALUES; i++)
    {
      double value = values [i];
      double baseValue = baseValues [i];
      
      if ((value != VMISSING) && (baseValue != VMISSING))
      {
        value -= mean;
        sumTerms += value * value * baseValue;
      }
    }
    
    return sumTerms / (sumWeights - 1.0D);
  }
  
  
  /**
   * Square root, through Calculator.sqrt, of the weighted sample variance.
   */
  public static double stdev (double [] values, double [] baseValues)
  {
    return Calculator.sqrt (var (values, baseValues));
  }
  
  
  /**
   * Weighted sample variance under an exclusion mode; SKIPMISSG delegates to var(values,
   * baseValues). As in the mode-aware weighted avg, an admitted entry with a missing value or base
   * adds no term to the mean's numerator, while its base still goes to Calculator.add for
   * sumWeights.
   */
  public static double var (int excludeMode, double [] values, double [] baseValues)
  {
    final int NVALUES = values.length;
    
    if (excludeMode == SKIPMISSG)     // exclude missing values
    {
      return var (values, baseValues);
    }
    else
    {
      final int EXCLUDE_ZEROES = 2;
      final int EXCLUDE_ZEROES_AND_MISSINGS = 3;

      boolean excludeZeroes = false;     
      if ((excludeMode == EXCLUDE_ZEROES) ||
          (excludeMode == EXCLUDE_ZEROES_AND_MISSINGS))
      {
        excludeZeroes = true;
      }

      boolean excludeMissings = false;
      if (excludeMode == EXCLUDE_ZEROES_AND_MISSINGS)
      {
        excludeMissings = true;
      }
      
      double sumTerms = VMISSING;
      double sumWeights = VMISSING;
      
      for (int i = 0; i < NVALUES; i++)
      {
        double value = values [i];
        double baseValue = baseValues [i];

        if ((!excludeMissings || (value != VMISSING)) &&
            (!excludeZeroes || (value != 0D)))
        {
		      if ((value != VMISSING) && (baseValue != VMISSING))
		      {
			      sumTerms = Calculator.add (sumTerms, value * baseValue);
		      }
		      sumWeights = Calculator.add (sumWeights, baseValue);
		    }
      }
      
      if ((sumTerms == VMISSING) ||
          (sumWeights == VMISSING) ||
          (sumWeights == 0) ||
          (sumWeights == 1))
      {
        return VMISSING;
      }
      
      double mean = sumTerms / sumWeights;
      
      sumTerms = 0;
      
      for (int i = 0; i < NVALUES; i++)
      {
        double value = values [i];
        double baseValue = baseValues [i];

        if ((!excludeMissings || (value != VMISSING)) &&
            (!excludeZeroes || (value != 0D)))
        {
		      // In the deviation pass only a missing base skips an admitted entry. A missing value
		      // kept by the mode is squared as -mean and scaled by its base, as a value of 0 would
		      // be.
		      if (baseValue != VMISSING)
		      {
			      if (value == VMISSING)
			      {
			        value = -mean;
			      }
			      else
			      {
			        value -= mean;
			      }
			      sumTerms += value * value * baseValue;
		      }
        }
      }
      
      return sumTerms / (sumWeights - 1D);
    }
  }
  
  
  /**
   * Square root, through Calculator.sqrt, of the mode-aware weighted sample variance.
   */
  public static double stdev (int excludeMode, double [] values, double [] baseValues)
  {
    return Calculator.sqrt (var (excludeMode, values, baseValues));
  }


  /**
   * Population variance: the same two passes as var, but divided by count, so a single value is
   * enough and yields 0. Example: {2, 4, 6} gives 8 / 3 ≈ 2.67. Only an empty or all-missing array
   * returns VMISSING.
   */
  public static double varp (double [] values)
  {
  // Find mean and modify count to be the number of non-VMISSING's in value
  
    final int NVALUES = values.length;
    double sum = VMISSING;
    int count = 0;
    
    for (int i = 0; i < NVALUES; i++)
    {
      double value = values [i];
      
      if (value != VMISSING)
      {
        sum = Calculator.add (sum, value);
        count++;
      }
    }
    
    if (count == 0)
    {
      return VMISSING;
    }
    
    double mean = sum / count;
    
  // Calculate variance, but first set sum to be the sum-of-squares of diffs.
    
    sum = 0;
    
    for (int i = 0; i < NVALUES; i++)
    {
      double value = values [i];
      
      if (value != VMISSING)
      {
        value -= mean;
        sum += value * value;
      }
    }
    
    return sum / count;
  }


  /**
   * Square root, through Calculator.sqrt, of the population variance.
   */
  public static double stdevp (double [] values)
  {
    return Calculator.sqrt (varp (values));
  }


  /**
   * Population form of var(excludeMode, values). It uses the same admission test and the same
   * zero-valued deviation for a kept VMISSING, divided by count instead of count - 1.
   */
  public static double varp (int excludeMode, double [] values)
  {
    final int NVALUES = values.length;
    
    if (excludeMode == SKIPMISSG)     // exclude missing values
    {
      return varp (values);
    }
    else
    {
      final int EXCLUDE_ZEROES = 2;
      final int EXCLUDE_ZEROES_AND_MISSINGS = 3;

      boolean excludeZeroes = false;     
      if ((excludeMode == EXCLUDE_ZEROES) ||
          (excludeMode == EXCLUDE_ZEROES_AND_MISSINGS))
      {
        excludeZeroes = true;
      }

      boolean excludeMissings = false;
      if (excludeMode == EXCLUDE_ZEROES_AND_MISSINGS)
      {
        excludeMissings = true;
      }
      
      double sum = VMISSING;
      int count = 0;
      
      for (int i = 0; i < NVALUES; i++)
      {
        double value = values [i];
        
        if ((!excludeMissings || (value != VMISSING)) &&
            (!excludeZeroes || (value != 0D)))
        {
		      sum = Calculator.add (sum, value);
		      count++;
        }
      }
      
      if (count == 0)
      {
        return VMISSING;
      }
      
      double mean = sum / count;
      
      sum = 0;
      
      for (int i = 0; i < NVALUES; i++)
      {
        double value = values [i];
        
        if ((!excludeMissings || (value != VMISSING)) &&
            (!excludeZeroes || (value != 0D)))
        {
          if (value == VMISSING)
          {
            value = -mean;
          }
          else
          {
            value -= mean;
          }
          sum += value * value;
        }
      }
      
      return sum / count;
    }
  }


  /**
   * Square root, through Calculator.sqrt, of the mode-aware population variance.
   */
  public static double stdevp (int excludeMode, double [] values)
  {
    return Calculator.sqrt (varp (excludeMode, values));
  }


  /**
   * Weighted population variance: base-weighted squared deviations divided by the base sum itself.
   * A base sum of 1 is therefore allowed here. Example: values {1, 3} with bases {2, 2} give 4 / 4
   * = 1.
   */
  public static double varp (double [] values, double [] baseValues)
  {
    final int NVALUES = values.length;
    double sumTerms = VMISSING;
    double sumWeights = VMISSING;
    
    for (int i = 0; i < NVALUES; i++)
    {
      double value = values [i];
      double baseValue = baseValues [i];
      
      if ((value != VMISSING) && (baseValue != VMISSING))
      {
	      sumTerms = Calculator.add (sumTerms, value * baseValue);
	      sumWeights = Calculator.add (sumWeights, baseValue);
      }
    }
    
    if ((sumTerms == VMISSING) ||
        (sumWeights == VMISSING) ||
        (sumWeights == 0))
    {
      return VMISSING;
    }
    
    double mean = sumTerms / sumWeights;
    
    sumTerms = 0;
      
    for (int i = 0; i < NVALUES; i++)
    {
      double value = values [i];
      double baseValue = baseValues [i];
      
      if ((value != VMISSING) && (baseValue != VMISSING))
      {
        value -= mean;
        sumTerms += value * value * baseValue;
      }
    }
    
    return sumTerms / sumWeights;
  }
  
  
  /**
   * Square root, through Calculator.sqrt, of the weighted population variance.
   */
  public static double stdevp (double [] values, double [] baseValues)
  {
    return Calculator.sqrt (varp (values, baseValues));
  }
  
  
  /**
   * Mode-aware weighted population variance. It admits and accumulates entries exactly as
   * var(excludeMode, values, baseValues) does, but divides by sumWeights instead of sumWeights -
   * 1.
   */
  public static double varp (int excludeMode, double [] values, double [] baseValues)
  {
    final int NVALUES = values.length;
    
    if (excludeMode == SKIPMISSG)     // exclude missing values
    {
      return varp (values, baseValues);
    }
    else
    {
      final int EXCLUDE_ZEROES = 2;
      final int EXCLUDE_ZEROES_AND_MISSINGS = 3;

      boolean excludeZeroes = false;     
      if ((excludeMode == EXCLUDE_ZEROES) ||
          (excludeMode == EXCLUDE_ZEROES_AND_MISSINGS))
      {
        excludeZeroes = true;
      }

      boolean excludeMissings = false;
      if (excludeMode == EXCLUDE_ZEROES_AND_MISSINGS)
      {
        excludeMissings = true;
      }

      double sumTerms = VMISSING;
      double sumWeights = VMISSING;
      
      for (int i = 0; i < NVALUES; i++)
      {
        double value = values [i];
        double baseValue = baseValues [i];
        
        if ((!excludeMissings || (value != VMISSING)) &&
            (!excludeZeroes || (value != 0D)))
        {
	        if ((value != VMISSING) && (baseValue != VMISSING))
	        {
		        sumTerms = Calculator.add (sumTerms, value * baseValue);
	        }
	        sumWeights = Calculator.add (sumWeights, baseValue);
	      }
      }
      
      if ((sumTerms == VMISSING) ||
          (sumWeights == VMISSING) ||
          (sumWeights == 0))
      {
        return VMISSING;
      }
      
      double mean = sumTerms / sumWeights;
      
      sumTerms = 0;
      
      for (int i = 0; i < NVALUES; i++)
      {
        double value = values [i];
        double baseValue = baseValues [i];
        if ((!excludeMissings || (value != VMISSING)) &&
            (!excludeZeroes || (value != 0D)))
        {
	      
		      if (baseValue != VMISSING)
		      {
			      if (value == VMISSING)
			      {
			        value = -mean;
			      }
			      else
			      {
			        value -= mean;
			      }
			      sumTerms += value * value * baseValue;
		      }
        }
      }
      
      return sumTerms / sumWeights;
    }
  }
  
  
  /**
   * Square root, through Calculator.sqrt, of the mode-aware weighted population variance.
   */
  public static double stdevp (int excludeMode, double [] values, double [] baseValues)
  {
    return Calculator.sqrt (varp (excludeMode, values, baseValues));
  }
  
  
  /**
   * Population covariance over the index pairs where both x and y are present. Means come from the
   * first pass; the summed products of deviations are then divided by count. valuesY must be at
   * least as long as valuesX. Example: x {1, 2, 3} with y {2, 4, 6} give means 2 and 4, products 2
   * + 0 + 2 = 4, and 4 / 3 ≈ 1.33.
   */
  public static double covariance (double [] valuesX, double [] valuesY)
  {
    final int NVALUES = valuesX.length;
    if (NVALUES == 0)
    {
      return VMISSING;
    }
    
    double sumX = VMISSING;
    double sumY = VMISSING;
    int count = 0;
    
    for (int i = 0; i < NVALUES; i++)
    {
      double valueX = valuesX [i];
      double valueY = valuesY [i];
      
      if ((valueX != VMISSING) && (valueY != VMISSING))
      {
        count++;
        sumX = Calculator.add (sumX, valueX);
        sumY = Calculator.add (sumY, valueY);
      }
    }
    
    // count < 1 catches arrays in which every pair has a missing side; a single pair is accepted
    // and yields 0.
    if (count < 1)
    {
      return VMISSING;
    }
    
    double avgX = sumX / count;
    double avgY = sumY / count;
    double sumProduct = 0D;
    
    for (int i = 0; i < NVALUES; i++)
    {
      double valueX = valuesX [i];
      double valueY = valuesY [i];
      
      if ((valueX != VMISSING) && (valueY != VMISSING))
      {
        sumProduct += (valueX - avgX) * (valueY - avgY);
      }
    }

    return sumProduct / count;
  }
  
  
  /**
   * Weighted population covariance. A pair is used only when x, y and base are all present; both
   * the means and the final sum are base-weighted and divided by the base sum. Example: x {1, 3},
   * y {2, 6}, bases {1, 1} give means 2 and 4, products 2 + 2 = 4, and 4 / 2 = 2.
   */
  public static double covariance (double [] valuesX, double [] valuesY, double [] bases)
  {
    final int NVALUES = valuesX.length;
    if (NVALUES == 0)
    {
      return VMISSING;
    }
    
    double sumX = VMISSING;
    double sumY = VMISSING;
    double sumBases = VMISSING;
    
    for (int i = 0; i < NVALUES; i++)
    {
      double valueX = valuesX [i];
      double valueY = valuesY [i];
      double base = bases [i];
      
      if ((valueX != VMISSING) && (valueY != VMISSING) && (base != VMISSING))
      {
        sumX = Calculator.add (sumX, valueX * base);
        sumY = Calculator.add (sumY, valueY * base);
        sumBases = Calculator.add (sumBases, base);
      }
    }
    
    if ((sumX == VMISSING) || (sumBases == VMISSING) || (sumBases == 0))
    {
      return VMISSING;
    }
    
    double avgX = sumX / sumBases;
    double avgY = sumY / sumBases;
    double sumProduct = 0D;
    
    for (int i = 0; i < NVALUES; i++)
    {
      double valueX = valuesX [i];
      double valueY = valuesY [i];
      double base = bases [i];
      
      if ((valueX != VMISSING) && (valueY != VMISSING) && (base != VMISSING))
      {
        sumProduct += base * (valueX - avgX) * (valueY - avgY);
      }
    }

    return sumProduct / sumBases;
  }
  
  
  /**
   * Pearson correlation of the pairs where both sides are present. The three sums are each divided
   * by count - 1, and those factors cancel to sumXY / sqrt(sumXX * sumYY). Example: x {1, 2, 3}
   * with y {2, 4, 6} give 4 / sqrt(2 * 8) = 1. If every kept x or every kept y is equal, the
   * denominator is 0 and the result is NaN or infinity.
   */
  public static double correlation (double [] valuesX, double [] valuesY)
  {
    final int NVALUES = valuesX.length;
    if (NVALUES == 0)
    {
      return VMISSING;
    }
    
    double sumX = VMISSING;
    double sumY = VMISSING;
    int count = 0;
    
    for (int i = 0; i < NVALUES; i++)
    {
      double valueX = valuesX [i];
      double valueY = valuesY [i];
      
      if ((valueX != VMISSING) && (valueY != VMISSING))
      {
        count++;
        sumX = Calculator.add (sumX, valueX);
        sumY = Calculator.add (sumY, valueY);
      }
    }
    
    // At least two pairs are needed, because count - 1 divides each sum below.
    if (count < 2)
    {
      return VMISSING;
    }
    
    double avgX = sumX / count;
    double avgY = sumY / count;
    double sumXX = 0D;
    double sumYY = 0D;
    double sumXY = 0D;
    
    for (int i = 0; i < NVALUES; i++)
    {
      double valueX = valuesX [i];
      double valueY = valuesY [i];
      
      if ((valueX != VMISSING) && (valueY != VMISSING))
      {
        valueX -= avgX;
        valueY -= avgY;
        sumXY += valueX * valueY;
        sumXX += valueX * valueX;
        sumYY += valueY * valueY;
      }
    }

    return sumXY / (count - 1) /
           (Math.sqrt (sumXX / (count - 1)) *
            Math.sqrt (sumYY / (count - 1)));
  }
  
  
  /**
   * Weighted analogue. Zero spread in x or y makes the denominator
   * 0, giving NaN or infinity rather than VMISSING.
   */
  public static double correlation (double [] valuesX, double [] valuesY, double [] bases)
  {
    final int NVALUES = valuesX.length;
    if (NVALUES == 0)
    {
      return VMISSING;
    }
    
    double sumX = VMISSING;
    double sumY = VMISSING;
    double sumBases = VMISSING;
    
    for (int i = 0; i < NVALUES; i++)
    {
      double valueX = valuesX [i];
      double valueY = valuesY [i];
      double base = bases [i];
      
      if ((valueX != VMISSING) && (valueY != VMISSING) && (base != VMISSING))
      {
        sumX = Calculator.add (sumX, valueX * base);
        sumY = Calculator.add (sumY, valueY * base);
        sumBases = Calculator.add (sumBases, base);
      }
    }
    
    // Base sums of 0 and 1 are rejected because the means divide by sumBases and each spread
    // divides by sumBases - 1.
    if ((sumX == VMISSING) || (sumBases == VMISSING) || (sumBases == 0) || (sumBases == 1))
    {
      return VMISSING;
    }
          
    double avgX = sumX / sumBases;
    double avgY = sumY / sumBases;
    double sumProduct = 0D;
    double sumXX = 0D;
    double sumYY = 0D;
    
    for (int i = 0; i < NVALUES; i++)
    {
      double valueX = valuesX [i];
      double valueY = valuesY [i];
      double base = bases [i];
      
      if ((valueX != VMISSING) && (valueY != VMISSING) && (base != VMISSING))
      {
        valueX -= avgX;
        valueY -= avgY;
        sumProduct += base * valueX * valueY;
        sumXX += base * valueX * valueX;
        sumYY += base * valueY * valueY;
      }
    }
    // The sumBases - 1 factors cancel as in the unweighted form, leaving sumProduct / sqrt(sumXX *
    // sumYY).
    return sumProduct / (sumBases - 1.0) /
           (Math.sqrt (sumXX / (sumBases - 1.0)) *
            Math.sqrt (sumYY / (sumBases - 1.0)));
  }
  
  
  /**
   * Sample skewness: n / ((n - 1)(n - 2)) times the sum of cubed standardized deviations, with the
   * standard deviation taken over n - 1. Three values are the minimum because n - 2 divides, and a
   * zero standard deviation returns VMISSING before it is used as a divisor. Example: {1, 2, 6}
   * has mean 3 and stdev sqrt(14 / 2) ≈ 2.646, giving 18 / 18.52 * 3 / 2 ≈ 1.46.
   */
  public static double skew (double [] values)
  {
    final int NVALUES = values.length;
    if (NVALUES == 0)
    {
      return VMISSING;
    }
    else
    {
      // Find mean and modify count to be the number of non-VMISSING's in value
      
      double sum = VMISSING;
      int count = 0;
      
      for (int i = 0; i < NVALUES; i++)
      {
        double value = values [i];
        
        if (value != VMISSING)
        {
          sum = Calculator.add (sum, value);
          count++;
        }
      }
      
      if (count < 3)
      {
        return VMISSING;
      }
      
      double mean = sum / count;
      
      sum = 0;
      
      for (int i = 0; i < NVALUES; i++)
      {
        double value = values [i];
        
        if (value != VMISSING)
        {
	        value -= mean;
	        sum += value * value;
	      }
      }
      
      double stdev = Math.sqrt (sum / (count - 1));
      if (stdev == 0)
      {
        return VMISSING;
      }
      else
      {
        sum = 0;
        
        for (int i = 0; i < NVALUES; i++)
        {
          double value = values [i];
          
          if (value != VMISSING)
          {
	          value = (value - mean) / stdev;
	          sum += value * value * value;
	        }
        }
      
        // count - 1.0 makes the denominator floating point, so (count - 1) * (count - 2) cannot
        // overflow int.
        return sum * count / ((count - 1.0) * (count - 2));
      }
    }
  }
  
  
  /**
   * Weighted form of skew, with the base sum standing in for n in every divisor. Base sums of 0, 1
   * and 2 are rejected because sumBases, sumBases - 1 and sumBases - 2 each divide below.
   */
  public static double skew (double [] values, double [] bases)
  {
    final int NVALUES = values.length;
    if (NVALUES == 0)
    {
      return VMISSING;
    }
    else
    {
      // Find mean and sum of weights
      
      double sumTerms = VMISSING;
      double sumBases = VMISSING;
      
      for (int i = 0; i < NVALUES; i++)
      {
        double value = values [i];
        double base = bases [i];
        
        if ((value != VMISSING) && (base != VMISSING))
        {
          sumTerms = Calculator.add (sumTerms, base * value);
          sumBases = Calculator.add (sumBases, base);
        }
      }
            
      if ((sumTerms == VMISSING) ||
          (sumBases == VMISSING) ||
          (sumBases == 0) ||
          (sumBases == 1) ||
          (sumBases == 2))
      {
        return VMISSING;
      }
      
      double mean = sumTerms / sumBases;
      
      sumTerms = 0;
      
      for (int i = 0; i < NVALUES; i++)
      {
        double value = values [i];
        double base = bases [i];
        
        if ((value != VMISSING) && (base != VMISSING))
        {
	        value -= mean;
	        sumTerms += base * value * value;
	      }
      }
      
      double stdev = Math.sqrt (sumTerms / (sumBases - 1.0));
      if (stdev == 0)
      {
        return VMISSING;
      }
      else
      {
        sumTerms = 0;
        
        for (int i = 0; i < NVALUES; i++)
        {
          double value = values [i];
          double base = bases [i];
          
          if ((value != VMISSING) && (base != VMISSING))
          {
	          value = (value - mean) / stdev;
	          sumTerms += base * value * value * value;
	        }
        }
      
        return sumTerms * sumBases / ((sumBases - 1.0) * (sumBases - 2.0));
      }
    }
  }
  
  
  /**
   * Sample excess kurtosis: n(n + 1) / (n - 1) times the sum of fourth powers of standardized
   * deviations, minus 3(n - 1)^2, all divided by (n - 2)(n - 3). Four values are the minimum
   * because n - 3 divides, and zero spread returns VMISSING. Example: {1, 2, 3, 4} has a
   * fourth-power sum of 3.69, so (3.69 * 20 / 3 - 27) / 2 = -1.2.
   */
  public static double kurt (double [] values)
  {
    final int NVALUES = values.length;
    if (NVALUES == 0)
    {
      return VMISSING;
    }
    else
    {
      // Find mean and modify count to be the number of non-VMISSING's in value
      
      double sum = VMISSING;
      int count = 0;
      
      for (int i = 0; i < NVALUES; i++)
      {
        double value = values [i];
        
        if (value != VMISSING)
        {
          sum = Calculator.add (sum, value);
          count++;
        }
      }
      
      if (count < 4)
      {
        return VMISSING;
      }
      
      double mean = sum / count;
      
      sum = 0;
      
      for (int i = 0; i < NVALUES; i++)
      {
        double value = values [i];
        
        if (value != VMISSING)
        {
		      value -= mean;
		      sum += value * value;
		    }
      }
      
      double stdev = Math.sqrt (sum / (count - 1));
      if (stdev == 0)
      {
        return VMISSING;
      }
      else
      {
        sum = 0;
        
        for (int i = 0; i < NVALUES; i++)
        {
          double value = values [i];
          
          if (value != VMISSING)
          {
	          value = (value - mean) / stdev;
	          sum += value * value * value * value;
	        }
        }
      
        return (sum * count * (count + 1) / (count - 1) -
                3.0 * (count - 1) * (count - 1)) / ((count - 2.0) * (count - 3));
      }
    }
  }
  
  
  /**
   * Weighted form of kurt, with the base sum in place of n. Base sums of 0, 1, 2 and 3 are
   * rejected because sumBases and sumBases - 1 through sumBases - 3 appear as divisors.
   */
  public static double kurt (double [] values, double [] bases)
  {
    final int NVALUES = values.length;
    if (NVALUES == 0)
    {
      return VMISSING;
    }
    else
    {      
      double sumTerms = VMISSING;
      double sumBases = VMISSING;
      
      for (int i = 0; i < NVALUES; i++)
      {
        double value = values [i];
        double base = bases [i];

        if ((value != VMISSING) && (base != VMISSING))
        {
	        sumTerms = Calculator.add (sumTerms, base * value);
	        sumBases = Calculator.add (sumBases, base);
	      }
      }
            
      if ((sumTerms == VMISSING) ||
          (sumBases == VMISSING) ||
          (sumBases == 0) ||
          (sumBases == 1) ||
          (sumBases == 2) ||
          (sumBases == 3))
      {
        return VMISSING;
      }
      
      // Find mean, and sum of weights
      
      double mean = sumTerms / sumBases;
      
      sumTerms = 0;
      
      for (int i = 0; i < NVALUES; i++)
      {
        double value = values [i];
        double base = bases [i];
        
        if ((value != VMISSING) && (base != VMISSING))
        {
	        value -= mean;
	        sumTerms += base * value * value;
	      }
      }
      
      double stdev = Math.sqrt (sumTerms / (sumBases - 1));
      if (stdev == 0)
      {
        return VMISSING;
      }
      else
      {
        sumTerms = 0;
        
        for (int i = 0; i < NVALUES; i++)
        {
          double value = values [i];
          double base = bases [i];
          
          if ((value != VMISSING) && (base != VMISSING))
          {
	          value = (value - mean) / stdev;
	          sumTerms += base * value * value * value * value;
	        }
        }
      
        return (sumTerms * sumBases * (sumBases + 1) / (sumBases - 1) -
                3.0 * (sumBases - 1) * (sumBases - 1)) /
               ((sumBases - 2.0) * (sumBases - 3.0));
      }
    }
  }


  /**
   * Rank of target among the non-missing values: 1 plus the number of values greater than target.
   * A VMISSING target, or an array with no non-missing entry, returns VMISSING. The caller's array
   * is only read; a fresh copy holds the non-missing entries, and that copy is sorted over its
   * first nvalues slots.
   */
  public static double rank (double target, double [] values)
  {
    int nvalues = 0;
    int nvaluesc = values.length;

    if (target == VMISSING)
      return VMISSING;

    double [] valuesc = new double [nvaluesc];

  // Create a copy of values containing only the non-missing values:

    for (int i = 0; i < values.length; i++)
    {
      double value = values [i];

      if (value != VMISSING)
        valuesc [nvalues ++] = value;
    }

    if (nvalues == 0)
      return VMISSING;

    // One value needs no sort: the rank is 2 if that value exceeds target, otherwise 1.
    if (nvalues == 1)
      if (valuesc [0] > target)
        return 2.0;
      else
        return 1.0;

  // Sort values:

    Calculator.sort (valuesc, 0, nvalues);

  // Search backward through sorted values:

    int rank = 1;
    // Steps backward from the last sorted slot while values exceed target. If the sort leaves {1,
    // 3, 5, 7} and target is 4, the loop passes 7 and 5 and stops at 3, returning 3. The break
    // stops rank at nvalues + 1 before the index would reach -1; a target of 0 there returns 5.
    while (valuesc [nvalues - rank] > target)
    {
      rank ++;
      if (rank > nvalues)
        break;
    }

  // Return rank:

    return rank;
  }


  /**
   * Most frequent non-missing value, found by sorting a copy and measuring runs of equal
   * neighbors. Example: if the sort leaves {2, 2, 5, 5, 5, 9}, the run of 2 scores 2, the run of 5
   * scores 3 and replaces it, and 5 is returned. An empty or all-missing array returns VMISSING,
   * and a single value is returned as is.
   */
  public static double mode (double [] values)
  {
    int n = values.length;
    double mode = VMISSING;
    int maxFrequency = 0;
    double [] ordered = new double [n];
    int frequency;

    int j = 0;
    for (int i = 0; i < values.length; i ++)
      if (values [i] != VMISSING)
        ordered [j ++] = values [i];
    n = j;

    if (n == 0)
      return VMISSING;

    if (n == 1)
      return ordered [0];

    Calculator.sort (ordered, 0, n);

    // maxFrequency starts at 0, so the first run always replaces the seed. Later runs win only
    // with a strictly higher frequency, so ties keep the run that comes first in sorted order. The
    // loop condition j < n - 1 leaves out a run starting at the last slot, which would have
    // frequency 1 and could not win.
    for (j = 0, mode = ordered [0]; j < n - 1; )
    {
      frequency = 1;
      double value = ordered [j ++];

      // Count the run of equal values that starts with value
      for ( ; ; j ++)
        if ((j >= n) || (ordered [j] != value))
          break;
        else
          frequency ++;

      if (frequency > maxFrequency)
      {
        maxFrequency = frequency;
        mode = value;
      }
    }

    return mode;
  }


  /**
   * Linearly interpolated quantile of the non-missing values, at position probability * (n - 1) in
   * the sorted copy. A probability outside [0, 1] or an all-missing array returns VMISSING.
   * Example: five values sorted as {10, 20, 30, 40, 50} at probability 0.3 give position 1.2, so
   * 20 + 0.2 * (30 - 20) = 22.
   */
  public static double quantile
    (double probability, double [] values)
  {
    int n1, n = values.length;
    double interp;
    double [] ordered = new double [n];

    if ((probability < 0.0) || (probability > 1.0))
      return VMISSING;

    n1 = 0;
    for (int i = 0; i < values.length; i ++)
      if (values [i] != VMISSING)
        ordered [n1 ++] = values [i];
    n = n1;

    if (n == 0)
      return VMISSING;

    Calculator.sort (ordered, 0, n);

    if (probability == 0.0)
      return ordered [0];

    if (probability == 1.0)
      return ordered [n - 1];

    // n1 is the integer part of the position. An exact integer position returns that slot
    // directly. Otherwise probability < 1 keeps the position below n - 1, so n1 + 1 stays in
    // range.
    n1 = (int) Math.floor (probability * (n - 1));
    if (((double) n1) == (probability * (n - 1)))
      return ordered [n1];

    interp = probability * (n - 1) - n1;

    return ordered [n1] +
           interp * (ordered [n1 + 1] - ordered [n1]);
  }


  /**
   * Median of the non-missing values from a sorted copy. An odd n returns the middle slot, as slot
   * 2 of 5. An even n averages the two middle slots, so for n = 4 it averages slots 1 and 2. An
   * all-missing array returns VMISSING.
   */
  public static double median (double [] values)
  {
    int n = 0;
    int half;
    double [] ordered = new double [values.length];

    for (int i = 0; i < values.length; i ++)
      if (values [i] != VMISSING)
        ordered [n ++] = values [i];

    if (n == 0)
      return VMISSING;

    Calculator.sort (ordered, 0, n);
    half = n / 2;

    if ((n % 2) == 0)
      return (ordered [half] + ordered [half - 1]) / 2.0;

    return ordered [half];
  }


  /**
   * Scales the integer percent to a probability, so 50 becomes quantile(0.5, values). A percent
   * outside 0 to 100 gives a probability outside [0, 1], which quantile answers with VMISSING.
   */
  public static double percentile (int percentile,
                                   double [] values)
  {
    return quantile ((double) percentile / 100.0, values);
  }


  /**
   * Same interpolation as quantile, but over only the first rangeSize entries, or all of them if
   * fewer, and with interp reused as the weight of the lower neighbor. Example: percentile 30 over
   * {10, 20, 30, 40, 50} gives position 1.2, n1 = 1, weight 0.8, and 20 * 0.8 + 30 * 0.2 = 22.
   */
  public static double percentile (int percentile, int rangeSize,
                                   double [] values)
  {
    int n = 0;
    int n1, nc = values.length;
    double interp;

    if (nc > rangeSize)
      nc = rangeSize;

    double [] ordered = new double [nc];

    // Entries past rangeSize are not copied, even when they are non-missing.
    for (int i = 0; i < nc; i ++)
      if (values [i] != VMISSING)
        ordered [n ++] = values [i];

    if (n == 0)
      return VMISSING;

    if (n == 0)
      return VMISSING;

    Calculator.sort (ordered, 0, n);

    interp = (double) percentile / 100.0;

    if (interp == 0.0)
      return ordered [0];

    if (interp == 1.0)
      return ordered [n - 1];

    n1 = (int) Math.floor (interp * (n - 1));
    if (((double) n1) == (interp * (n - 1)))
      return ordered [n1];

    // interp becomes 1 minus the fractional part of the position, which is the share that goes to
    // the lower slot ordered[n1].
    interp = 1.0 - interp * (n - 1) + n1;

    return ordered [n1] * interp +
           ordered [n1 + 1] * (1.0 - interp);
  }


  /**
   * Quartile 0 maps to min and 4 to max, 1 and 3 to the 0.25 and 0.75 quantiles, and 2 to median.
   * Every other number returns VMISSING. Each of these routes skips VMISSING entries.
   */
  public static double quartile (int quartileNumber,
                                 double [] values)
  {
    switch (quartileNumber)
    {
      case 0:
        return min (values);
      case 1:
        return quantile (0.25, values);
      case 2:
        return median (values);
      case 3:
        return quantile (0.75, values);
      case 4:
        return max (values);
      default:
        return VMISSING;
    }
  }
}
