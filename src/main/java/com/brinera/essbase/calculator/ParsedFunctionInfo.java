/*
 * Maps eleven supported Java value types to integer codes and back, and holds the description of
 * one parsed method. Each code indexes TYPENAME and INTTYPENAME (JVM type descriptors) in
 * parallel, so both arrays must keep the same order as the constants. The instance fields record a
 * method's class, name, signature, parameter types and return type, with the types stored as these
 * codes.
 */
package com.brinera.essbase.calculator;

/**
 * This class is used to return information about a specific 
 * category or function.
 *
 **/
class ParsedFunctionInfo implements Cloneable
{
    static final int JSTRING        = 0;
    static final int JCALCBOOLEAN   = 1;
    static final int JBOOL          = 2;
    static final int JBYTE          = 3;
    static final int JCHAR          = 4;
    static final int JSHORT         = 5; 
    static final int JINT           = 6;
    static final int JLONG          = 7;
    static final int JFLOAT         = 8;
    static final int JDOUBLE        = 9;
    static final int JVOID          = 10;

    static final String [] TYPENAME = 
        { "String", "CalcBoolean", "boolean", "byte", "char", "short", "int", "long", "float", "double", "void" };

    /**
     * Entry i is the JVM descriptor for code i; for example, JINT (6) gives "I" and JSTRING (0)
     * gives "Ljava/lang/String;".
     */
    static final String [] INTTYPENAME = 
        { "Ljava/lang/String;", "Lcom/brinera/essbase/calculator/CalcBoolean;", "Z", "B", "C", "S", "I", "J", "F", "D", "V" };

    /**
     * Returns the index of the first exact, case-sensitive TYPENAME match, so "int" gives 6. Only
     * the two reference types also accept their fully qualified names, and any other text throws.
     */
    static int typeStringToType( String t )
    throws Exception
    {
        for( int i=0; i < TYPENAME.length; i++ )
        {
            if( t.equals( TYPENAME[ i ] ) )
            {
                return i;
            }
        }
        if( t.equals( "java.lang.String" ) )
        {
            return JSTRING;
        }
        else if( t.equals( "com.brinera.essbase.calculator.CalcBoolean" ) )
        {
            return JCALCBOOLEAN;
        }
        throw new Exception( "invalid type: " + t );
    }

    /**
     * There is no range check, so a code outside 0..10 raises ArrayIndexOutOfBoundsException
     * instead of a checked exception.
     */
    static String typeToString( int t )
    {
        return TYPENAME[ t ];
    }

    /**
     * Primitive codes map to the primitive class objects such as int.class, not to their wrapper
     * classes.
     */
    static Class typeToClass( int t )
    throws Exception
    {
        switch( t )
        {
            case JSTRING:       return String.class;
            case JCALCBOOLEAN:  return CalcBoolean.class;
            case JBOOL:         return boolean.class;
            case JBYTE:         return byte.class;
            case JCHAR:         return char.class;
            case JSHORT:        return short.class;
            case JINT:          return int.class;
            case JLONG:         return long.class;
            case JFLOAT:        return float.class;
            case JDOUBLE:       return double.class;
            case JVOID:         return void.class;
            default: 
                throw new Exception( "internal error (invalid type)" );
        }
    }

    /**
     * Inverse of typeToClass; wrapper classes such as Integer throw, like any other class not in
     * the table.
     */
    static int classToType( Class c )
    throws Exception
    {
        if( c == null )
        {
            throw new Exception( "internal error (klass == null)" );
        }

        if( c.equals( String.class ) )       return JSTRING;
        if( c.equals( CalcBoolean.class ) )  return JCALCBOOLEAN;
        if( c.equals( boolean.class ) )         return JBOOL;
        if( c.equals( byte.class ) )         return JBYTE;
        if( c.equals( char.class ) )         return JCHAR;
        if( c.equals( short.class ) )        return JSHORT;
        if( c.equals( int.class ) )          return JINT; 
        if( c.equals( long.class ) )         return JLONG; 
        if( c.equals( float.class ) )        return JFLOAT; 
        if( c.equals( double.class ) )       return JDOUBLE; 
        if( c.equals( void.class ) )         return JVOID; 

        throw new Exception( "can not use type: " + c.getName() );
    }

    /**
     * Indexes INTTYPENAME directly, so an out-of-range code raises ArrayIndexOutOfBoundsException.
     */
    static String typeToInternalStr( int t )
    throws Exception
    {
        return INTTYPENAME[ t ];
    }


    String m_className;
    String m_methodName;
    String m_methodSignature;

    int m_parameterCount;
    /**
     * Indexed by parameter position, as are m_isOutParameter and m_parameterType.
     */
    boolean [] m_isArrayParameter;
    boolean [] m_isOutParameter;

    int [] m_parameterType;

    boolean m_returnsArray;
    int m_returnType;

    /**
     * Object.clone makes a shallow copy, so the clone shares the three parameter arrays with this
     * instance.
     */
    public Object clone()
    throws CloneNotSupportedException
    {
        return super.clone();
    }
}
