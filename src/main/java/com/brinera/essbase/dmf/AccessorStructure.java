package com.brinera.essbase.dmf;

/**
 * A structure holding accessor information (content binding and relative model input).
 *
 */
class AccessorStructure 
{
   /** the accessor name */
   String m_accessor;
   /** the axes domain ids */
   int[] m_axesDomainIds;
   /** the axes expressions */
   String[] m_expressions;
	/** the accessor mode */   
   String m_mode;      
   /** the expression anchor */
   String m_anchor;     
	/** the accessor server */   
   String m_server; 
	/** the accessor type */
  int m_type;
	/** the accessor role (input, output, ...)*/
  int m_role;
	/** indicates intrinsic data (physical or calculated) */
  boolean m_isInternal;
	/** indicates input mapping accessor for model */
  boolean m_isModel;

	/** indicates axes with transform*/
  boolean[] m_mapFlags;
	/** map lengths*/
  int[] m_lenMaps;
	/** pairs (internal & user) accessor defs*/
  String[] m_pairs;
	/** map accessor ids*/
  int[] m_mapAccessors;
	/** map axes id*/
  int m_mapAxes[];
	/** accessor id*/
	int m_id;
	
	/** construct the structure */
	AccessorStructure(int axesCount, String accessor)
	{
		// All per-axis arrays are sized to axesCount, so index i refers to the same axis in each
		// of them.
		m_accessor = accessor;
		m_axesDomainIds = new int[axesCount];
		m_expressions = new String[axesCount];
		m_isInternal = false; // assume external
		m_isModel = false; // assume user content access
		m_type = IAccessorTypes.TYPE_NONE;
		// -1 means the role is unknown until it is set.
		m_role = IAccessorTypes.ROLE_NONE; // unknown role
		m_mapFlags = new boolean[axesCount];
		m_lenMaps = new int[axesCount];
		m_pairs = new String[axesCount];
		m_mapAccessors = new int[axesCount];
		m_mapAxes = new int[axesCount];
		// -1 marks axes with no map accessor and no map axis.
		for(int j=0; j< axesCount; j++)
			m_mapAccessors[j] = m_mapAxes[j] = -1;
	}
}
