/*
 * Splits a calculator text into a flat list of string tokens. parse scans the text left to right
 * and skips whitespace. It dispatches on the current character to one of three readers, and each
 * reader returns the token text plus the index just past it, where the scan resumes. Quoted
 * strings lose their quotes and have their escapes resolved, so f('a b', x) yields f, (, a b, ,,
 * x, ). Any character that cannot start a token stops the scan with a ParseException.
 */
package com.brinera.essbase.calculator;

import java.util.ArrayList;
import java.util.List;

/**
 * A mini tokenizer class.
 *
 **/
class Tokenizer
{    
    private static final String WHITESPACE  = "\t\n\r ";
    /**
     * Each of these characters is a token of its own and also ends any word.
     */
    private static final String DELIMITERS  = "(),[];";
    private static final char   ESCAPE      = '\\';
    private static final char   ESCAPE_TAB  = 't';
    private static final char   ESCAPE_NL   = 'n';

    private Tokenizer() { }

    /**
     * Returns a new list of String tokens; empty or all-whitespace text gives an empty list.
     */
    static final List getTokenList( String text )
    throws ParseException 
    {
        final List tokenList = new ArrayList();
        parse( text, tokenList );
        return tokenList;
    }

    private static final boolean isWhitespace( char c )
    {
        return ( WHITESPACE.indexOf( c ) >= 0 );
    }

    private static final boolean isDelimiter( char c )
    {
        return ( DELIMITERS.indexOf( c ) >= 0 );
    }

    private static final boolean isWordEnd( char c )
    {
        return ( isDelimiter( c ) || isWhitespace( c ) );
    }

    private static final boolean isQuotedStringStart( char c )
    {
        return ( c == '"' || c == '\'' );
    }

    private static final boolean isDelimiterStart( char c )
    {
        return isDelimiter( c );
    }

    private static final boolean isWordStart( char c )
    {
        return 
            ( Character.isLetter( c ) || c == '@' || c == '#' ||
              c == '$'  ||  c == '_'
              )
            ||
            c > '\u0080'
            ;
     }

    /**
     * Reads from the opening quote at oldpos up to the next unescaped quote of the same kind, so
     * "it's" keeps its apostrophe.
     */
    private static final Token getQuotedString( int oldpos, String text )
    throws ParseException 
    {
        StringBuffer buffer = new StringBuffer();
        char q = text.charAt( oldpos );
        int pos = oldpos + 1;
        int len = text.length();
        boolean wasEscape = false;
        boolean done = false;
        for( ; pos < len; pos++ )
        {
            char c = text.charAt( pos );
            // Only \t and \n are translated; any other escaped character, including a quote or a
            // backslash, is kept as it is.
            if( wasEscape )
            {
                switch( c )
                {
                    case ESCAPE_TAB : buffer.append( '\t' ); break;
                    case ESCAPE_NL  : buffer.append( '\n' ); break;
                    default         : buffer.append( c    ); break;
                }
                wasEscape = false;
            }
            else if( c == ESCAPE )
            {
                wasEscape = true;
            }
            else if( c == q )
            {
                done = true;
                break;
            }
            else
            {
                buffer.append( c );
            }
        }
        // Reached when the text ends before a closing quote, including when it ends right after a
        // backslash.
        if( ! done )
        {
            throw new ParseException( "Can not find closing quote" );
        }
        Token t = new Token();
        t.m_value = buffer.toString();
        // The loop stopped on the closing quote, so adding one keeps that quote from being read
        // again.
        t.m_newPos = pos + 1;
        return t;
    }

    private static final Token getDelimiter( int pos, String text )
    {
        Token t = new Token();
        t.m_value = new Character( text.charAt( pos ) ).toString();
        t.m_newPos = pos + 1;
        return t;
    }

    /**
     * Collects characters until whitespace, a delimiter or the end of the text. Quotes, digits and
     * other characters inside a word are kept, so a.b"c is one token.
     */
    private static final Token getWord( int oldpos, String text )
    {
        StringBuffer buffer = new StringBuffer();
        int pos = oldpos;
        int len = text.length();
        for( ; pos < len; pos++ )
        {
            char c = text.charAt( pos );
            if( isWordEnd( c ) )
            {
                break;
            }
            else
            {
                buffer.append( c );
            }
        }
        Token t = new Token();
        t.m_value = buffer.toString();
        // Left on the ending character, which parse then handles as whitespace or as a delimiter.
        t.m_newPos = pos;
        return t;
    }

    private static final void parse( String text, List list )
    throws ParseException 
    {
        int len = text.length();
        int pos = 0;
        Token t;
        for( ; pos < len; )
        {
            char c = text.charAt( pos );
            if( isWhitespace( c ) )
            {
                pos++;
            }
            else if( isQuotedStringStart( c ) )
            {
                t = getQuotedString( pos, text );
                list.add( t.m_value );
                pos = t.m_newPos;
            }
            else if( isDelimiterStart( c ))
            {
                t = getDelimiter( pos, text );
                list.add( t.m_value );
                pos = t.m_newPos;
            }
            else if( isWordStart( c ) )
            {
                t = getWord( pos, text );
                list.add( t.m_value );
                pos = t.m_newPos;
            }
            else if( isWhitespace( c ) )
            {
                pos++;
            }
            else
            {
                // This character is unknown to the parser.
                throw new ParseException( "Unexpected character: [" + c + "]" );
            }
        }
        return;
    }

    /**
     * Carries one token's text and the index where scanning resumes.
     */
    private static class Token
    {
        String m_value;
        int m_newPos;
    }
};
