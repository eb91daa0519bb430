package com.brinera.essbase.dmf;

import com.brinera.essbase.datamining.Transform;

/**
 * A thin layer above the Accessor class
 * to hook the transformation functions. This is done to
 * avoid reimplementing the optimized Accessor data
 * get/put members.
 * Has-A Transforms
 */
public class DataAccessor implements IDataAccessor, IGlobalConstants
{
  protected IAccessor m_accessor;
  protected ISession m_session;
  protected Transform [] m_transforms;
  protected boolean m_invert;

  /**
   * Constructor
   */
  public DataAccessor (IAccessor accessor, Transform [] transforms,
                       ISession session)
  {
    m_accessor = accessor;
    m_session = session;
    m_transforms = transforms;
    // The returned task mode is not used; the call only fails early when the session is null.
    m_session.getTaskMode ();
    // transforms are inverted when writing
    m_invert = m_accessor.getAccessMode () == IAccessorTypes.MODE_WRITE;
  }

  /**
   * Returns the value type at the current cursor index
   */
  public int getValueType ()
    { checkBreak ();
      return m_accessor.getValueType ();
    }

  /**
   * Returns the value of a variable at the current cursor index
   */
  public double getNumericalValue ()
    { checkBreak ();
      double value = m_accessor.getValue ();
      // NaN marks a missing value and is passed through untransformed in both directions.
      if (Double.isNaN (value))
        return value;
      return transform (value);
    }

  /**
   * Enters a value of the variable at the current member cursor index
   */
  public void setNumericalValue (double v)
   { checkBreak ();
     if (!Double.isNaN (v))
       v = transform (v);
     // A nonzero return from the accessor means the write failed; it is reported to the caller.
     if (m_accessor.setValue (v) != 0)
     {
       if (Miner.DEBUG)
         System.out.println ("Accessor writing failed");
       throw new IllegalStateException ("Accessor writing failed");
     }
   }

  /**
   * Returns the categorical value of the variable at the current
   * cursor location
   */
  public String getCategoricalValue ()
  { checkBreak ();
    return m_accessor.getStringValue ();
  }

  /**
   * Enters a categorical value at the current cursor location
   */
  public void setCategoricalValue (String s)
  { checkBreak ();
    if (m_accessor.setStringValue (s) != 0)
      throw new IllegalStateException ("Accessor writing failed");
  }

  /**
   * Gets the ordinal value of the variable at the current member cursor location
   */
  public int getOrdinalValue ()
  {
    checkBreak ();
    double d = getNumericalValue ();
    // A missing value reads as ordinal 0 and as boolean false, so it cannot be told apart from a
    // real zero.
    if (Double.isNaN (d)) return 0;
    return (int) d;
  }

  /**
   * Enters an ordinal value field at the current member cursor location
   */
  public void setOrdinalValue (int k)
  { checkBreak ();
    setNumericalValue (k);
  }

  /**
   * Gets the boolean value of the variable at the current member cursor location
   */
  public boolean getBooleanValue ()
  { checkBreak ();
    double d = getNumericalValue ();
    if (Double.isNaN (d)) return false;
    return d != 0;
  }

  /**
   * Enters a boolean value of the variable at the current member cursor location
   */
  public void setBooleanValue (boolean v)
  { checkBreak ();
    setNumericalValue (v ? 1 : 0);
  }

  /**
   * Returns a seqential array of values of the current member cursor location
   * Nan is returned for missing vales
   * It constructs an array each time, and is not as fast as passing your own
   * array
   */
  public double [] getArrayValue (com.brinera.essbase.datamining.DomainIterator cursor)
  { checkBreak ();
    if (cursor.isSizeKnown ())
    { int k = 0;
      double [] values = new double [cursor.getSize ()];
      // The loop assumes the cursor yields exactly getSize() positions; more positions overrun the
      // array, fewer leave trailing zeros.
      for (cursor.reset (); ; k++)
      { values [k] = getNumericalValue ();
        if (!cursor.advance ())
          break;
      }
      return values;
    }
    String name = ((IDomainIterator) cursor).getDomain ().getName ();
    throw new NamedObjectException (SESSION_DOMAIN_SIZE_UNKNOWN,
                "Cannot get array value since domain " + name +
                  " size is unknown", name);
  }

  /**
   * Fills an array with the values of the current member cursor location
   */
  public void getArrayValue (com.brinera.essbase.datamining.DomainIterator cursor, double [] values)
  { checkBreak ();
    if (!cursor.isSizeKnown ())
    { String name = ((IDomainIterator) cursor).getDomain ().getName ();
      throw new NamedObjectException (SESSION_DOMAIN_SIZE_UNKNOWN,
                "Cannot get array value since domain " + name +
                  " size is unknown", name);
    }
    int k = 0;
    if (cursor.getSize () != values.length)
     { String name = ((IDomainIterator) cursor).getDomain ().getName ();
       throw new NamedObjectException (SESSION_DOMAIN_ARRAY_SIZE_MISMATCH,
                 "Array size does not match domain " + name + " size",
                 name);
     }
    for (cursor.reset (); ; k++)
    { values [k] = getNumericalValue ();
      if (!cursor.advance ())
        break;
    }
  }

  /**
   * Enters a set of values of the variable at the current member cursor
   * location; nothing is written when the domain size is unknown
   */
  public void setArrayValue (com.brinera.essbase.datamining.DomainIterator cursor, double [] values)
  { checkBreak ();
    // Writing against a domain of unknown size silently does nothing, while the read methods
    // throw.
    if (cursor.isSizeKnown ())
    { if (cursor.getSize () != values.length)
      { String name = ((IDomainIterator) cursor).getDomain ().getName ();
        throw new NamedObjectException (SESSION_DOMAIN_ARRAY_SIZE_MISMATCH,
          "Array size does not match domain " + name + " size",
          name);
      }
      int k = 0;
      for (cursor.reset (); ; k++)
      { setNumericalValue (values [k]);
        if (!cursor.advance ())
          break;
      }
    }
  }

  protected void checkBreak ()
  throws UserBreakException
  {
    // Every accessor call checks first, so an interrupted session stops the task at the next read
    // or write.
    if (m_session.isInterrupted ())
    {
      throw new UserBreakException ();
    }
  }

  /**
   * Transform external values to wareshse domain values
   */
  protected double transform (double v)
  { if (m_transforms == null || m_transforms.length == 0)
      return v;

    int i;
    if (m_invert)
    {
      // Inverse transforms are applied from last to first, so a value that was read and
      // transformed comes back to its stored form.
      for (i = m_transforms.length - 1; i >= 0; i--)
        v = m_transforms [i].getInverse (v);
    }
    else
    {
      for (i = 0; i < m_transforms.length; i++)
        v = m_transforms [i].getValue (v);
    }
    return v;
  }
}
