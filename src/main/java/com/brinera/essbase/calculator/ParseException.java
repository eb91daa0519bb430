/*
 * Checked exception carrying only a message, thrown by the tokenizer when the input text cannot be
 * split into tokens.
 */
package com.brinera.essbase.calculator;

class ParseException extends Exception
{
    public ParseException( String s )
    {
        super( s );
    }
}
