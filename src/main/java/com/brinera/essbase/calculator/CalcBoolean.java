/*
 * Models a three-valued boolean for Essbase custom functions: true, false and missing. Every
 * factory and operator returns one of the three shared constants, because the private constructor
 * runs only for them. Each operator unwraps the stored bytes, combines them with the protected
 * byte helpers, and maps the result back to a constant through the private byte factory.
 */
package com.brinera.essbase.calculator;

/**
 * A boolean type for use in custom function implementations on Essbase.
 * <br><br>
 * In addition to the usual boolean operations, it contains a "missing"
 * or #MISSING value equivalent.
 */
public final class CalcBoolean
{
    /**
     * This is the double sentinel for missing. getCalcBoolean(double) and doubleValue convert to
     * and from it by exact equality.
     */
    private static final double MISSG =  -0.000000000000002;
    private static final byte MISSING_BYTE = (byte) 0x80;

    /**
     * Always 0, 1 or MISSING_BYTE, because the constructor turns any other value into 1.
     */
    private byte m_value;

    public final static CalcBoolean TRUE = new CalcBoolean( (byte) 1 );

    public final static CalcBoolean FALSE = new CalcBoolean( (byte) 0 );

    public final static CalcBoolean MISSING =  new CalcBoolean ( MISSING_BYTE ) ;

    /**
     * The match ignores case. Null, or any text other than true or false, gives MISSING rather
     * than FALSE.
     */
    public static CalcBoolean getCalcBoolean( String val )
    {
        if ( val == null )
            return MISSING;
        else if ( val.equalsIgnoreCase( "true" ) )
            return TRUE;
        else if ( val.equalsIgnoreCase( "false" ) )
            return FALSE;
        else
            return MISSING;
    }

    public static CalcBoolean getCalcBoolean( boolean val )
    {
        return ( val ? TRUE : FALSE );
    }

    public static CalcBoolean getCalcBoolean( double val )
    {
        // Only the exact sentinel maps to MISSING. Any other nonzero value, NaN included, gives
        // TRUE, and both 0.0 and -0.0 give FALSE.
        if ( val == MISSG )
            return MISSING;
        else
            return ( (val == 0) ? FALSE : TRUE );
    }

    private static CalcBoolean getCalcBoolean( byte val )
    {
        if ( val == MISSING_BYTE )
            return MISSING;
        else
            return ( val != 0 ? TRUE : FALSE );
    }

    private CalcBoolean( byte val )
    {
        if ( val == MISSING_BYTE || val == 0 )
            m_value = val;
        else
            m_value = 1;
    }

    public static CalcBoolean and( CalcBoolean a, CalcBoolean b )
    {
        return getCalcBoolean( and( a.m_value, b.m_value ) );
    }

    public static CalcBoolean or( CalcBoolean a, CalcBoolean b )
    {
        return getCalcBoolean( or( a.m_value, b.m_value ) );
    }

    public static CalcBoolean not( CalcBoolean a )
    {
        return getCalcBoolean( not( a.m_value ) );
    }

    public boolean booleanValue( )
    {
        return booleanValue( m_value );
    }

    public double doubleValue( )
    {
        return (m_value == 0 ? 0 : m_value == MISSING_BYTE ? MISSG : 1);
    }


    public String toString( )
    {
        return ( m_value == 0 ? "false" : (m_value == MISSING_BYTE ? "missing" : "true") );
    }

    public boolean equals(Object obj)
    {
        if ( obj == null ) return false;
        if ( !(obj instanceof CalcBoolean) ) return false;

        return (m_value == ((CalcBoolean)obj).m_value);
    }

    /**
     * Missing spreads unless the other operand is false: MISSING and FALSE gives 0, while MISSING
     * and TRUE gives MISSING_BYTE. The missing checks come first because MISSING_BYTE is nonzero
     * and would otherwise count as true.
     */
    protected static byte and( byte a, byte b )
    {
        if ( a == MISSING_BYTE )
        {
            return (b == 0) ? (byte)0 : MISSING_BYTE;
        }
        else if ( b == MISSING_BYTE )
        {
            return (a == 0) ? (byte)0 : MISSING_BYTE;
        }
        else
        {
            return ( a != 0 && b != 0 ) ?  (byte)1  : (byte)0 ;
        }
    }

    /**
     * This mirrors and: a true operand wins over missing. MISSING or TRUE gives 1, while MISSING
     * or FALSE stays missing.
     */
    protected static byte or( byte a, byte b )
    {
        if ( a == MISSING_BYTE )
        {
            return ( b != 0 ? (byte)1 : MISSING_BYTE );
        }
        else if ( b == MISSING_BYTE )
        {
            return ( a != 0 ) ? (byte)1 : MISSING_BYTE;
        }
        else
        {
            return ( a == 0 && b == 0 ) ? (byte)0 : (byte)1;
        }
    }

    protected static byte not( byte a )
    {
        if ( a == MISSING_BYTE )
        {
            return MISSING_BYTE ;
        }
        else
        {
            return ( a == 0 ) ? (byte)1 : (byte)0;
        }
    }

    protected static boolean booleanValue( byte a )
    {
        // MISSING_BYTE is nonzero, so it has to be excluded by name here; missing reads as false.
        return ( a != 0 && a != MISSING_BYTE );
    }
}
