/*
 * Sentinels that mark missing data for each primitive type, plus the skip-mode codes returned by
 * Calculator.getSkip. MISSING, VMISSING and MISSG all alias MISSING_DOUBLE.
 */
package com.brinera.essbase.calculator;

public interface CalculatorConstants
{
    byte MISSING_BYTE = (byte) 0x80;
    char MISSING_CHAR = 0xff;
    short MISSING_SHORT = (short)0x8000;
    int MISSING_INT = 0x80000000;
    long MISSING_LONG = 0x4d495347;
    float MISSING_FLOAT = (float)-0.000000000000002;
    double MISSING_DOUBLE = -0.000000000000002;
    double MISSING = MISSING_DOUBLE;
    double VMISSING = MISSING_DOUBLE;

    // Enum for skip value
    int SKIPNONE = 0;
    int SKIPMISSG = 1;
    int SKIPZERO = 2;
    int SKIPBOTH = 3;

    double MISSG = MISSING_DOUBLE;
}
