package com.brinera.essbase.dmf;

import com.brinera.essbase.util.Util;
import com.brinera.essbase.util.XmlSupport;

import java.util.Locale;
import java.util.ResourceBundle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An <code>AccessorAnchor</code> holds an anchor query expression
 * together with an information string and an import context.
 */
public class AccessorAnchor implements IAccessorAnchor, IPrivateConstants, IGlobalConstants
{

	/**
	 *  Expression.
	 */
	String m_expression;

	/**
	 * Information string.
	 */
	String m_Info;	
	
	/**
	 * Import context.
	 */
	int m_context;
	
	/** 
	 * Creates a default anchor.
	 */
	public AccessorAnchor( )
	{
		setInfo( );
		m_context = CONTEXT_TEMPLATE;
		// Empty rather than null, so toXml writes an empty expression and validate passes outside
		// contexts 1 and 3.
		m_expression = ""; // Default initialization. 
	}
	
	/** Constructor
	 * @param node a node holding the anchor information.
	 * @param context context of the user query.
	 */
	public AccessorAnchor( Element node, int context )
	{
		setInfo( );
		try
		{
			m_expression = XmlSupport.getElementText( node, "expression" ).trim( );
		}
		catch(Exception e)
		{
			// A missing or unreadable expression element leaves null, which validate rejects in
			// every context.
			m_expression = null;
		}
	  m_context = context;
	}
	
	/**
	 * Falls back to an empty string when the "dmf" bundle or the ANCHOR_INFO key cannot be loaded.
	 */
	private void setInfo( )
	{
		try
		{
			m_Info = ResourceBundle.getBundle("dmf", Locale.getDefault()).getString("ANCHOR_INFO");
		}
		catch(Exception e)
		{
			m_Info = "";
		}
	}

  /**
	 * Imports the specification from the task
	 * @param anchor the task containing the information.
	 */
  public void importData( IAccessorAnchor anchor )
	{
		// Throws NullPointerException if the source anchor has a null expression.
		m_expression = anchor.getExpression( ).trim( );
	};

	/**
	 * Exports the anchor definition as a new element of the passed document.
	 * @param target the container.
	 * @return the created node.
	 */
	public Element toXml( Document target )
	{
		Element answer = target.createElement( "anchor" );
		// In context 3 the information element is left out; the expression element is always
		// written, and is empty when the expression is null.
		if( m_context != CONTEXT_SPEC )
		  answer.appendChild( XmlSupport.newElementWithText( target, "information", m_Info ) );
		Element temp = target.createElement( "expression" );
		if( null != m_expression )
		  temp.appendChild( target.createTextNode( m_expression ) );
		answer.appendChild( temp );
		return answer;
	}
	
	/**
	 * Retrieve information string
	 * @returns information string
	 */
	public String getInformation( )
	{
		return m_Info;
	}

	/**
	 * Retrieve filter expression
	 * @returns filter expression
	 */
	public String getExpression( )
	{
		return m_expression;
	}

	/**
	 * Set filter expression to a given value
	 */
	public void setExpression( String expression )
	{
		m_expression = expression;
	}
	
	/**
	 * Set context to a given value
	 */
	public void setContext( int context )
	{
		m_context = context;
	}
	
	/**
	 * Check the anchor specification.
	 */
	public void validate( int operation ) throws InvalidTaskException
	{
		// In contexts 1 and 3 the expression must be non-trivial, as judged by Util.isTrivial; in
		// other contexts only null is rejected, so an empty string passes. The operation argument
		// is not used.
		if( m_context == CONTEXT_TASK || m_context == CONTEXT_SPEC )
		{
			if( Util.isTrivial( m_expression ) )
			{
				throw new InvalidTaskException( TASK_PARAMETER_MISSING, "anchor expression" ); 
			}
		}
		else if( m_expression == null )
		{
			throw new InvalidTaskException( TASK_PARAMETER_MISSING, "anchor expression" );
		}
	}

}
