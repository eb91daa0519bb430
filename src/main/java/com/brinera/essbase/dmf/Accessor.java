package com.brinera.essbase.dmf;

import com.brinera.essbase.util.Util;

/**
 * An <code>Accessor</code> is an interface providing access to mining
 * content instance data as well as data and domains ranges.
 *
 */

public class Accessor implements IAccessor, IGlobalConstants, IAccessorTypes
{
	/**
	 * Internal ID of the instance.
	 */
	int m_id;

	/**
	 * Session associated with the accessor.
	 */
	ISession m_session;
	/**
	 * Canonical name of this accessor.
	 */	
	String m_name;

	/**
	 * Current axes positions.
	 */
	int[] m_positions;

	/**
	 * Data axes.
	 */
	IAxis[] m_axes;

	/**
	 * Connection to the corresponding server.
	 */
	IConnection1 m_connection;

	/**
	 * Session identifier for the connection.
	 */
	int m_sessionId;

	/**
	 * Current access mode to the instance (read, write).
	 */	
	int m_mode;
	/**
	 * True when the instance data live in native content; set once in the constructor.
	 */
	boolean m_isNative;

	/**
	 * Accessor type.
	 */
	int m_type;

	/**
	 * Accessor role.
	 */
	int m_role;

	/**
	 * Server for the content.
	 */
	String m_server;
	
	/**
	 * Size of the axes.
	 */
	int[] m_sizes;	
	
	/**
	 * Transform names associated with the axes.
	 */
	String[] m_transNames;

	/**
	 * Relational or other coefficients for forward transform.
	 */
	double[] m_transParams;

	/**
	 *  Constructor.
	 * Creates an accessor from a content with all the connection information and opens it on the connection.
	 * @param accessor structure holding information about the accessor.
	 * @param session context session.
	 * @param connection connection to the back-end data source.
	 * @param isNative indicates if the current instance data reside in a native content.
	 * @exception MiningException a generic exception occurred.
	 */
	Accessor(AccessorStructure accessor, ISession session, IConnection1 connection, boolean isNative) throws MiningException
	{
		m_id = accessor.m_id;
		m_name = accessor.m_accessor;
		m_type = accessor.m_type;
		m_role = accessor.m_role;
		int numAxes = accessor.m_axesDomainIds.length;
		m_positions = new int[numAxes];
		m_sessionId = session.getId( );
		m_session = session;
		m_connection = connection;
		m_server = accessor.m_server;
		m_isNative = isNative;
		m_sizes  = new int[numAxes];
		// Transform this to a number
		m_mode = accessor.m_mode.equals( ACC_MODES[MODE_READ] ) ? MODE_READ:MODE_WRITE;
		// Types other than 0 and 2 are opened as type 1
		int type = m_type!=TYPE_NONE && m_type != TYPE_CATEGORICAL ? TYPE_NUMERICAL:m_type;		
		// The server fills m_sizes during the open; the loop below then overwrites every entry, so
		// those values are not kept.
		if( connection.openAccessor(m_sessionId, m_id, type, m_mode, accessor.m_server, accessor.m_anchor, 
			accessor.m_axesDomainIds, accessor.m_expressions, m_sizes, accessor.m_mapFlags, accessor.m_lenMaps, 
			accessor.m_pairs, accessor.m_mapAccessors, accessor.m_mapAxes, session.getContext() )!=0 )
		{
			throw new ExecutionException( TASK_CREATE_ACCESSOR_FAILED, "Failed to create accessor " + m_name, m_name );
		}	
		// Create axes
		m_axes = new IAxis[numAxes];
		for( int i=0; i<numAxes; i++ )
		{
			int domainId = accessor.m_axesDomainIds[i];
			// -1 is used for axes whose size is not fixed; only array domains (type 3) get their
			// fixed size.
			m_sizes[i] = -1;
			IDomain domain = m_session.getDomain( domainId );
			if( domain.getType() == 3 ) // Special treatment of array domains.
				m_sizes[i] = domain.getFixedSize();
			m_axes[i] = new Axis( this, m_connection, domain, i, m_sizes[i] );
		}
	}

	/**
	 * Gets the type of the accessor.
	 * @return the type of the accessor.
	 */
	public int getType( )
	{		
		return m_type;
	}

	/**
	 * Gets the role (e.g. input, output) of the accessor.
	 * @return the role.
	 */
	public int getRole( )
	{		
		return m_role;
	}

	/**
	 * Gets the name of the accessor.
	 * @return the accessor name.
	 */
	public String getName( )
	{		
		return m_name;
	}

	/**
	 * Gets the ID of the accessor.
	 * @return the accessor ID.
	 */
	public int getId( )
	{		
		return m_id;
	}
		
	/**
	 * Gets the access mode.
	 * @return the access mode for reading or writing.
	 */
	public int getAccessMode( )
	{		
		return m_mode;
	}
	
	/**
	 * Indicates native instance data. 
	 * @return a value indicating is the accessor uses native or local instance data.
	 */
	public boolean hasNativeStorage( )
	{		
		return m_isNative;
	}

	/**
	 * Gets the data type.
	 * @return the data type.
	 */
	public int getValueType( )
	{
		updatePositions( );
		return m_connection.getValueType( m_sessionId, m_id, m_positions, m_session.getContext() );
	}
	
	// Data Management
	/**
	 * Gets the data value of the intrinsic accessor.
	 * @return the data value; the back-end marker for non-numeric data is returned as NaN.
	 */
	public double getValue( )
	{
		updatePositions( );
		double answer = m_connection.getValue( m_sessionId, m_id, m_positions, m_session.getContext() );
		// The back end stores non-numeric cells as the value -2e-15; that exact value is therefore
		// reported as NaN and cannot be read as a real number.
		if( -2e-15 == answer )
			return Double.NaN;
		return answer;
	}

	/**
	 * Sets the data value of the accessor.
	 * @return the connection result code. NaN and infinite values are stored as the non-numeric marker.
	 */
	public int setValue( double value )
	{
		updatePositions( );
		// The reverse mapping of getValue: NaN and both infinities are written as the -2e-15
		// marker, so reading them back gives NaN.
		if( Double.isNaN( value ) || Double.isInfinite( value ) )
			value = -2e-15;
		return m_connection.setValue( m_sessionId, m_id, value, m_positions, m_session.getContext() );
	}

	/**
	 * Gets the data value of the intrinsic accessor as a String.
	 * @return the underlying data as a String.
	 */
	public String getStringValue( )
	{
		updatePositions( );
		return m_connection.getStringValue( m_sessionId, m_id, m_positions, m_session.getContext() );
	}

	/**
	 * Sets the value of the accessor with from a String.
	 * @return the connection result code.
	 */
	public int setStringValue( String value )
	{
		updatePositions( );
		return m_connection.setStringValue( m_sessionId, m_id, value, m_positions, m_session.getContext() );
	}

	/**
	 * Gets the data value of the intrinsic accessor.
	 * @param trackedAxis: the position of the tracked array axis.
	 * @return the array of data values.
	 */
	public double[] getArrayValue( int trackedAxis )
	{
		updatePositions( );
		return m_connection.getArrayValue( m_sessionId, m_id, trackedAxis, m_positions, m_session.getContext() );
	}

	/**
	 * Sets the value of the accessor from an array.
	 * @return the connection result code.
	 */
	public int setArrayValue( int trackedAxis, double[] values )
	{
		updatePositions( );
		return m_connection.setArrayValue( m_sessionId, m_id, trackedAxis, values, m_positions, m_session.getContext() );
	}

	/**
	 * Gets the data value of the intrinsic accessor.
	 * @param trackedAxis the name of the array axis to track.
	 * @return the array of data values, or null for an unknown axis name.
	 */
	public double[] getArrayValue( String trackedAxis )
	{
		int index = getNameIndex( trackedAxis );
		if( index < 0)
			return null; // Invalid axis name
		return getArrayValue( index );
	}

	/**
	 * Sets the value of the accessor from an array.
	 * @return the connection result code, or -1 for an unknown axis name.
	 */
	public int setArrayValue(String trackedAxis, double[] values)
	{
		int index = getNameIndex( trackedAxis );
		if( index < 0)
			return -1; // Invalid axis name
		return setArrayValue( index, values );
	}

	//Internal use
	/**
	 * Gets all axis names sorted by axis position.
	 * @return The array axes names.
	 */
	public String[] getAxesNames( )
	{
		int n = m_axes.length;	
		String[] answer = new String[n];
		for( int i=0; i<n; i++ )
		{
			IDomain domain = m_axes[i].getDomain( );
			answer[i] = domain.getName( );
		}
		return answer;
	}

	/**
	 * Gets axis index matching name.
	 * @param name Name of an axis.
	 * @return the corresponding axis index.
	 */
	protected int getNameIndex( String name )
	{
		String[] tmp = getAxesNames( );
		return Util.stringTableIndex( tmp, name );
	}

	/**
	 * Gets axis index matching domain ID.
	 * @param domainId ID of the domain matching the axis.
	 * @return the corresponding axis index, or -1 if not found.
	 */
	protected int getDomainIdIndex( int domainId )
	{
		int n = m_axes.length;	
		for( int i=0; i<n; i++ )
		{
			IDomain domain = m_axes[i].getDomain( );
			if( domain.getId() == domainId )
				return i;
		}
		return -1; // not found
	}

	/**
	 * Gets axis count.
	 * @return the number of axes.
	 */
	public int getAxesCount( )
	{
		return m_axes.length;
	}
	
	/**
	 * Resets the current position for each axis.
	 * @return true if the position is contained in the domain.
	 */
	public boolean reset( )
	{
		int n = m_axes.length;
		boolean answer = true;
		for( int i=0; i<n; i++ )
		{
			IDomain domain = m_axes[i].getDomain( );
			// Because of short-circuit evaluation, once an axis fails, the axes after it are not
			// moved to their first position.
			answer = answer && domain.first( );
		}
		return answer;
	}

	/**
	 * Gets the current position.
	 * @return the current position in the data block.
	 */
	public int[] getPositions( )
	{
		updatePositions( );
		return m_positions;
	}
	
	/**
	 * Must run before every connection call: it copies each domain's live position into
	 * m_positions, converted through the axis model map when one exists.
	 */
	protected void updatePositions( )
	{
		int n = m_axes.length;	
		for( int i=0; i<n; i++ )
		{
			Axis axis = (Axis)m_axes[i];
			IDomain domain = axis.getDomain( );
			int position = domain.getPosition( );
			if( axis.m_mapModel == null ) // No model transformation.
			{
				m_positions[i] = position;
			}
			else
			{// Mapped position. 
				// The model map is indexed by the domain position and its first column holds the
				// position sent to the server.
				m_positions[i] = axis.m_mapModel[position][0];
			}
		}
	}
	
	/**
	 * Gets the axis matching name.
	 * @param name name of the axis.
	 * @return the corresponding axis.
	 */
	public IAxis getAxis( String name )
	{
		int index = getNameIndex( name );
		if( index < 0 )
			return null;
		return m_axes[index];
	}

	/**
	 * Gets the axis matching domain ID.
	 * @param id ID of the domain matching the axis.
	 * @return the corresponding axis.
	 */
	public IAxis getAxisByDomainId( int id )
	{
		int index = getDomainIdIndex( id );
		if( index < 0 )
			return null;
		return m_axes[index];
	}

	/**
	 * Gets all axes sorted by position.
	 * @return The accessor axes.
	 */
	public IAxis[] getAxes( )
	{
		return m_axes;
	}

	/**
	 * Gets the associated domains.
	 * @return the corresponding domains.
	 */
	public IDomain[] getDomainAssociations( )
	{
		int n = m_axes.length;
		IDomain[] answer = new IDomain[n];
		for( int i=0; i<n; i++ )
		{
			answer[i] = m_axes[i].getDomain( );
		}
		return answer;
	}

	/**
	 * Gets the session associated with the accessor.
	 * @return the session.
	 */
	public ISession getSession( )
	{
		return m_session;
	}

	/**
	 * Gets transform names associated with the axes.
	 */
	public String[] getTransformNames( )
	{
		return m_transNames;
	}

	/**
	 * Gets the transform coefficients associated with the axes.
	 * @return the coefficients.
	 */
	public double[] getTransformCoeffs( )
	{
		return m_transParams;
	}
	
	// Life Cycle
	/**
	* Closes instance.
	*/
	public void close( ) throws MiningException
	{		
	}
	
	/**
	 *  Moves to first position in any axis.
	 */
	public boolean first( )
	{
	    int n = m_axes.length;
		for( int i=0; i<n; i++ )
		{
			IDomain domain = m_axes[i].getDomain( );
			if( !domain.first( ) )			
				return false;
		}
		return true;
	}

	/**
	 *  Moves to next position.
	 */
	public boolean advance( )
	{
		// Scan all
	    int n = m_axes.length;
		for( int i=0; i<n; i++ )
		{
		    IDomain domain = m_axes[i].getDomain( );
			if( domain.next( ))
				return true; // advanced successfully
			else // Reset and try again
			{
				if( !domain.first( ) )
					return false;
			}				
		}
		return false; // reach end of domain
	}

	/**
	 * Deletes an axis from the accessor given an axis name.
	 * @param name: axis name
	 */
	public void deleteAxis( String name )
	{
		// Only the first axis with a matching name is removed. m_positions is reallocated to the
		// new length, and m_transNames and m_transParams are left unchanged. An unknown name
		// changes nothing.
		for( int i=0; i<m_axes.length; i++ )
		{
			if( m_axes[i].getDomain().getName( ).equals( name ))
			{
				int n = m_axes.length;
				IAxis[] axes = new IAxis[n - 1];
				System.arraycopy( m_axes, 0, axes, 0, i );
				System.arraycopy( m_axes, i+1, axes, i, (n-i-1) );
				m_axes = axes;
				int[] sizes = new int[n - 1];
				System.arraycopy( m_sizes, 0, sizes, 0, i );
				System.arraycopy( m_sizes, i+1, sizes, i, (n-i-1) );
				m_sizes = sizes;				
				m_positions = new int[n-1] ;				
				break;
			}
		}
	}
}
