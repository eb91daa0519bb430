/*
 * Models a mining task: its mode, algorithm, model and cube names, parameters, two settings and a
 * list of accessors with their domains, and converts it to and from a task XML element. A task is
 * built in one of two ways. Either fromRoot parses a spec string or element, or the fields are
 * copied from an algorithm signature, sometimes taking values from another task. Whenever a
 * parsing constructor uses CONTEXT_TASK it then calls setModel, which merges in the signature and,
 * for modes other than build and import, the stored model file. Several paths end by dropping
 * accessors whose controlling parameter has type 3 and the value false. The context field decides
 * what toXml writes and what validate checks, and both push it down to every child.
 */
package com.brinera.essbase.dmf;

import com.brinera.essbase.util.Util;
import com.brinera.essbase.util.XmlSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Unqualified constants such as MODES, ROLES and the MODE_, CONTEXT_ and SESSION_STATUS_ values
 * come from the implemented interfaces.
 */
public class Task implements ITask, IPrivateConstants, IGlobalConstants,
			IMissingTypes, ILanguageTypes, IAccessorTypes
{
    /**
     * These three arrays start empty, so getParameter, getAccessor and the loops over them work
     * before any parsing. Adding or removing an entry always allocates a new array.
     */
    ITaskParameter[] m_parameters = new ITaskParameter [0];
    ITaskSetting []  m_settings = new ITaskSetting [0];
    ITaskAccessor[]  m_accessors = new ITaskAccessor [0];
    /**
     * A value of -1 means no mode has been chosen. fromRoot reads the mode attribute only while
     * this is still negative, so a constructor that sets the mode first keeps its own.
     */
    int				 m_mode = -1;
    String			 m_algorithmName;
	String			 m_algorithmClass;
    String			 m_info;
    /**
     * fromRoot reads the model attribute only when this is null or empty, so a name passed to a
     * constructor takes precedence over the spec.
     */
    String			 m_modelName;
    String			 m_modelInfo;
    String			 m_output;
    String			 m_cubeName;
    String			 m_time;
    String			 m_owner;
    /**
     * Holds the text of the first CDATA under the task element. toXml writes it back as a CDATA
     * section only when it is non-empty.
     */
    String			 m_pmml;
    String			 m_creationTime;
    /**
     * A value of 0 means unset, and toXml then leaves out the start attribute.
     */
    long             m_start;
    int              m_status;
    /**
     * Filled only when parsing in abstract context. Other paths either set the empty message list
     * or leave it null, and toXml skips it when null.
     */
    String           m_messages[];
	/**
	 * Stays -1 when unknown. toXml writes the session attribute only for ids above 0, while
	 * validate uses the id as the error label from 0 upward, so id 0 labels errors but is never
	 * written.
	 */
	int				 m_sessionId = -1;
	/**
	 * Decides which attributes are read and written. It is pushed down to parameters, settings and
	 * accessors before they serialize or validate.
	 */
	int				 m_context;

	static String getModeName (int mode)
	{
		// Out-of-range ids, including the initial -1, return unknown instead of throwing.
		if (mode >= 0 && mode < MODES.length)
			return MODES [mode];
		else
			return "unknown";
	}

	static int getModeId (String modeName) throws InvalidTaskException
	{
		// The name is lowercased before the table lookup. A negative index means no match and
		// raises TASK_MODE_INVALID with the name as given. An absent attribute reaches here as an
		// empty string, because DOM getAttribute returns that rather than null.
		int index = Util.stringTableIndex (MODES, modeName.toLowerCase());
		if (index < 0)
			throw new InvalidTaskException (TASK_MODE_INVALID, modeName);
		return index;
	}

	/**
	 * The order matters here. Transforms get their class first, then the scalar attributes are
	 * read, then the parameters, which the accessor filter at the end looks up through
	 * getParameter, then the settings, and last the accessors.
	 */
	protected void fromRoot (Element root, int context)
						throws InvalidTaskException
	{
		XmlSupport.purgeWhites (root);
		
		/*
		 * Add Java class name to transform elements.
		 */
		if (context == CONTEXT_TASK)
		{
			// getElementsByTagName searches every descendant, so transform elements nested at any
			// depth get a class attribute resolved from their name, and it is written into the DOM
			// itself.
			NodeList transformList = root.getElementsByTagName ("transform");
			if (transformList != null)
			{
				int nItems = transformList.getLength ();
				for (int i = 0; i < nItems; i++)
				{
					Element transformElement = (Element) transformList.item (i);
					String name = transformElement.getAttribute ("name");
					String className = Dispatcher.getTransformClass (name);
					transformElement.setAttribute ("class", className);
				}
			}
		}
		
		// Set before any parameter, setting or accessor is created, since each of them receives
		// m_context.
		m_context = context;
		// For example, Task(modelName, modeName, spec) sets the mode first, so any mode attribute
		// in the spec is ignored.
		if (m_mode < 0)
			m_mode = getModeId (root.getAttribute ("mode"));
		m_algorithmName = root.getAttribute ("algorithm");
		m_algorithmClass = root.getAttribute ("class");

		if (m_modelName == null || m_modelName.equals (""))
			m_modelName = root.getAttribute ("model");
		m_output = root.getAttribute ("output");
		m_cubeName = root.getAttribute ("source");
		m_time = root.getAttribute ("time");
		m_owner = root.getAttribute ("owner");

		// Only the first CDATA string is kept. When there is none the PMML becomes an empty
		// string, not null.
		String[] strings = XmlSupport.getCDATA ("task", root);
		if (strings.length == 0)
			m_pmml = "";
		else
			m_pmml = strings [0];

        m_creationTime = root.getAttribute ("created");

        // Run-time fields are read only in abstract context. An unparsable value falls back:
        // start="" gives 0, and status="x" gives SESSION_STATUS_UNKNOWN.
        if (context == CONTEXT_ABSTRACT)
        {
            String stime = root.getAttribute ("start");
            try
            {
                m_start = Long.parseLong (stime);
            }
            catch (Exception e)
            {
                m_start = 0;
            }
            String status = root.getAttribute ("status");
            try
            {
                m_status = Integer.parseInt (status);
            }
            catch (Exception e)
            {
                m_status = SESSION_STATUS_UNKNOWN;
            }
            // Collects message elements at any depth in document order, and the array gets exactly
            // that many slots. Zero messages give an empty array, not null.
            NodeList messages = root.getElementsByTagName ("message");
            int length = messages.getLength ();
            m_messages = new String [length];
            for (int i = 0; i < length; i++)
            {
                Element message = (Element) messages.item (i);
                m_messages [i] = message.getAttribute ("text");
            }
        }
			
		// A missing or non-numeric session attribute throws inside the try, and the exception is
		// swallowed, leaving m_sessionId at its previous value, normally -1.
		if (context == CONTEXT_SPEC || context == CONTEXT_ABSTRACT)
		{
			String session = root.getAttribute ("session");
			try
			{
				m_sessionId = Integer.parseInt (session);
			}
			catch (Exception e)
			{
			}
		}

		// An absent information or modelInfo element becomes an empty string, so these two fields
		// are never null after parsing.
		m_info = XmlSupport.getElementText (root, "information");
		if (m_info == null)
			m_info = "";

		m_modelInfo = XmlSupport.getElementText (root, "modelInfo");
		if (m_modelInfo == null)
			m_modelInfo = "";

		// Parameter elements are matched at any depth, so those inside a transform element are
		// filtered out by the parent's node name. Counting them first lets the array be sized
		// exactly.
		NodeList parameterList = root.getElementsByTagName ("parameter");
		int nItems = parameterList.getLength ();

		// Find the number of parameters that do not belong to a transform.
		int np = 0;
		for (int i = 0; i < nItems; i++)
		{
			Element parameterElement = (Element) parameterList.item (i);
			if (! parameterElement.getParentNode ().getNodeName ().equals ("transform"))
				np++;
		}
		
		m_parameters = new ITaskParameter [np];
		
		// j advances only for kept parameters, so the array has no gaps. For example, three
		// parameter elements with the second inside a transform give np = 2 and fill slots 0 and
		// 1.
		for (int i = 0, j = 0; i < nItems; i++)
		{
			Element parameterElement = (Element) parameterList.item (i);
			
			if (! parameterElement.getParentNode ().getNodeName ().equals ("transform"))
			{
				ITaskParameter taskParameter = null;
				String type = parameterElement.getAttribute ("type");
				
				// A type of enum selects the enum class. Every other type, including an absent
				// attribute read as an empty string, uses TaskParameter.
				if (type.equals ("enum"))
					taskParameter = new TaskEnumParameter (parameterElement);
				else
					taskParameter = new TaskParameter (parameterElement);
					
				taskParameter.setContext (m_context);
				m_parameters [j++] = taskParameter;
			}
		}

		// There are three cases. A non-import mode outside abstract context needs exactly two
		// setting elements. A non-import abstract task may have none, and then gets defaults.
		// Import mode always gets the default pair and ignores any setting elements.
		if (m_mode != MODE_IMPORT && m_context != CONTEXT_ABSTRACT)
		{
			/*
			 * Both settings are required, either missing treatment followed
			 * by language, or language followed by missing treatment.
			 */
			NodeList settingList = root.getElementsByTagName ("setting");
			// Any count other than two fails here, before readSettings indexes items 0 and 1.
			Util.verifyAssertion (settingList.getLength () == 2);
			readSettings (settingList);
		}
		else if (m_mode != MODE_IMPORT && m_context == CONTEXT_ABSTRACT)
		{
			/*
			 * When executing, the settings may be absent, in which case the
			 * standard ones (with no values) are used. If present, both are
			 * required, in either order.
			 */
			NodeList settingList = root.getElementsByTagName ("setting");
			int itemCount = settingList.getLength ();
		    if (itemCount > 0)
		    {
			    // A count of one or three still fails; only zero or two are accepted in abstract
			    // context.
			    Util.verifyAssertion (itemCount == 2);
			    readSettings (settingList);
		    }
		    else
		    {
	        	// Slot 0 holds missing treatment and slot 1 language, the same layout readSettings
	        	// and getSetting rely on.
	        	m_settings = new ITaskSetting [2];
        		m_settings [0] = new MissingSetting ();
        		m_settings [1] = new LanguageSetting ();		    	
		    }
		}
		else
		{
		   	m_settings = new ITaskSetting [2];
    		m_settings [0] = new MissingSetting ();
    		m_settings [1] = new LanguageSetting ();
		}
		
		// Build the accessor list of ITaskAccessors. 
		NodeList accessorList = root.getElementsByTagName ("accessor");
		nItems = accessorList.getLength ();
		// In export mode an accessor is kept only when its role attribute exactly equals ROLES[0],
		// ROLES[1] or ROLES[2]. Every other mode keeps all accessor elements found at any depth.
		if (m_mode == MODE_EXPORT)
		{
			// Keep only accessors having one of the first three roles.
			Vector tempList = new Vector ();

			for (int i = 0; i < nItems; i++)
			{
				Element accessorElement = (Element) accessorList.item (i);
				String role = accessorElement.getAttribute ("role");
				
				if (role.equals (ROLES [1]) || role.equals (ROLES [0]) ||
				    role.equals (ROLES [2]))
				{
					tempList.add (accessorElement);
				}
			}

			// nItems is reused as the count of accessors kept, so the array holds only those.
			nItems = tempList.size ();
			m_accessors = new ITaskAccessor [nItems];
			for (int i = 0; i < nItems; i++)
			{
				Element accessorElement = (Element)tempList.get (i);
				
				m_accessors [i] = new TaskAccessor (accessorElement, m_context);
			}
		}
		else
		{
			m_accessors = new ITaskAccessor [nItems];
			for (int i = 0; i < nItems; i++)
			{
				Element accessorElement = (Element) accessorList.item (i);
				m_accessors [i] = new TaskAccessor (accessorElement, m_context);
			}
		}		

		// Drop accessors switched off by a boolean parameter set to false.
		ArrayList goodAccessors = new ArrayList ();
		for (int i = 0; i < m_accessors.length; i++)
		{
			ITaskAccessor accessor = m_accessors [i];
			String parameterName = accessor.getParameter ();
			boolean good = true;
			if (parameterName != null)
			{
				ITaskParameter parameter = getParameter (parameterName);
				if (parameter != null)
				{
					// Only a parameter of type 3 whose value is exactly false switches the
					// accessor off. Values such as False or an empty string keep it.
					if (parameter.getType () == 3)
					{
						String value = parameter.getValue ();
						if (value.equals ("false"))
							good = false;
					}
				}
			}
			// In task context a kept read-mode accessor stays only if at least one domain has a
			// non-trivial expression. An accessor with no domains is therefore dropped too, since
			// fall stays true.
			if (good && accessor.getModeEnum () == MODE_READ && m_context == CONTEXT_TASK)
			{
				// Accessors of mode 0 whose domains all lack an expression are dropped.
				ITaskDomain[] domains = accessor.getDomains ();
				boolean fall = true;
				for (int j = 0; j < domains.length; j++)
				{
					if (! Util.isTrivial (domains [j].getExpression ()))
						fall = false;
				}
				if (!fall)
					goodAccessors.add (m_accessors [i]);
			}
			else if (good)
			{
				goodAccessors.add (m_accessors [i]);
			}			
		}
		// The filtered list replaces m_accessors and keeps the original order.
		m_accessors = new ITaskAccessor [goodAccessors.size ()];
		goodAccessors.toArray (m_accessors);		
	}

	/**
	 * Reads the two settings, missing treatment and language in either order, into slot 0 and
	 * slot 1 of m_settings.
	 */
	private void readSettings (NodeList settingList) throws InvalidTaskException
	{
		// Records which setting came first, so the second can be checked to be the other kind. Two
		// settings with the same name, or an unknown name, raise TASK_PARAMETER_INVALID.
		boolean missingFirst = false;
		m_settings = new ITaskSetting[2];
		Element settingElement = (Element)settingList.item (0);
		String settingType = settingElement.getAttribute ("name");
		// When language comes first, the second setting must be missingTreatment.
		if (settingType.equals ("missingTreatment"))
		{
			missingFirst = true;
			ITaskSetting taskSetting;
			taskSetting = new MissingSetting (settingElement);
			// Each setting object gets the task context before it is stored in its fixed slot.
			taskSetting.setContext (m_context);
			m_settings [0] = taskSetting;
		}
		else if (settingType.equals ("language"))
		{
			ITaskSetting taskSetting;
			taskSetting = new LanguageSetting (settingElement);
			taskSetting.setContext (m_context);
			m_settings [1] = taskSetting;
		}
		else
			throw new InvalidTaskException (TASK_PARAMETER_INVALID, "setting");
		settingElement = (Element)settingList.item (1);
		settingType = settingElement.getAttribute ("name");
		if (missingFirst)
		{
			if (! settingType.equals ("language"))
				throw new InvalidTaskException (TASK_PARAMETER_INVALID, "setting");
			ITaskSetting taskSetting;
			taskSetting = new LanguageSetting (settingElement);
			taskSetting.setContext (m_context);
			m_settings [1] = taskSetting;
		}
		else
		{
			if (! settingType.equals ("missingTreatment"))
				throw new InvalidTaskException (TASK_PARAMETER_INVALID, "setting");
			ITaskSetting taskSetting;
			taskSetting = new MissingSetting (settingElement);
			taskSetting.setContext (m_context);
			m_settings [0] = taskSetting;
		}
	}

	/**
	public Task (String taskSpec)
	
	Creates a task from a task spec string, in context 1. The mode is
	included in the spec.
	*/
	public Task (String taskSpec) throws InvalidTaskException
	{
		this (taskSpec, 1);
	}
	
	/**
	 * A null root from getStringElement becomes TASK_INVALID_SPEC_FORMAT. setModel runs only in
	 * task context, so tasks parsed in spec, abstract or template context keep their accessors as
	 * read, without the signature merge.
	 */
	public Task (String taskSpec, int context) throws InvalidTaskException
	{
		m_context = context;
		Element root = XmlSupport.getStringElement (taskSpec);
		if (root == null)
			throw new InvalidTaskException 
		(TASK_INVALID_SPEC_FORMAT, "Invalid or missing task specification");

		fromRoot (root, context);	

		if (context == CONTEXT_TASK)
			setModel ();
	}

	/**
	public Task (String algorithmName, String taskSpec)
	
	Creates a mode 0 task for the given algorithm from a task spec, and
	adds an accessor holding each attribute domain once.
	*/
	public Task (String algorithmName, String taskSpec) throws InvalidTaskException
	{
		// Mode and algorithm are set before parsing. fromRoot keeps the preset mode because it is
		// non-negative, but it assigns m_algorithmName from the algorithm attribute without a
		// check, and an absent attribute gives an empty string.
		this.m_mode = MODE_BUILD;
		this.m_algorithmName = algorithmName;
		Element root = XmlSupport.getStringElement (taskSpec);
		if (root == null)
			throw new InvalidTaskException
				(TASK_INVALID_SPEC_FORMAT, "Invalid or missing task specification");

		fromRoot (root, CONTEXT_TASK);
		
		// setModel runs before the attribute accessor is appended, so its boolean-parameter filter
		// never sees _ATTRIBUTES.
		setModel ();

		/*
		 * Add the attribute accessor, whether or not it has domains.
		 */
		ArrayList updatedDomains = new ArrayList ();
		ArrayList includedNames = new ArrayList ();
		int nAccessors = m_accessors.length;
		for (int i = 0; i < nAccessors; i++)
		{
			ITaskDomain[] domains = m_accessors [i].getDomains ();
			int nDomains = domains.length;
			for (int j = 0; j < nDomains; j++)
			{
				if (domains [j].isAttribute ())
				{
					String domainName = domains [j].getName ();
					if (! includedNames.contains (domainName))
					{					
						updatedDomains.add (domains [j]);
						includedNames.add (domainName);
					}
				}
			}
		}
		ITaskDomain[] domains = new ITaskDomain [updatedDomains.size ()];
		updatedDomains.toArray (domains);
		TaskAccessor attributeAccessor = new TaskAccessor ("_ATTRIBUTES",
		                                                   domains);
		// The array is copied into a new one that is one slot longer, so the attribute accessor is
		// always the last element.
		ITaskAccessor[] newAccessors = new ITaskAccessor [nAccessors + 1];
		System.arraycopy (m_accessors, 0, newAccessors, 0, nAccessors);
		newAccessors [nAccessors] = attributeAccessor;
		m_accessors = newAccessors;
	}

	/**
	public Task (String modelName, String modeName, String taskSpec)

	Creates a task for the named model in the named mode.
	*/
	public Task (String modelName, String modeName, String taskSpec)
			throws InvalidTaskException
	{
		m_modelName = modelName;
		m_mode = getModeId (modeName);
		Element root = XmlSupport.getStringElement (taskSpec);
		if (root == null)
			throw new InvalidTaskException 
		(TASK_INVALID_SPEC_FORMAT, "Invalid or missing task specification");

		fromRoot (root, CONTEXT_TASK);

		setModel ();
	}


	/**
	Task (ISignature signature)
	
	Generates the mode 3 task of a signature. The task has no model name.
	*/
	Task (ISignature signature)
	{
		m_mode = MODE_IMPORT;
		ISignatureTask sigTask = signature.getTask (MODE_IMPORT);
		ISignatureParameter[] sigParams = sigTask.getParameters ();
		
		// Transfer signature parameters to task.
		m_parameters = new ITaskParameter [sigParams.length];
		for (int i = 0; i < sigParams.length; i++)
			m_parameters [i] = new TaskParameter (sigParams [i]);
			
		// Transfer signature accessors to task. m_settings stay empty.
		ISignatureAccessor[] sigAccessors = sigTask.getAccessors ();
		
		// Only the role 2 accessors are taken.
		ArrayList properAccessors = new ArrayList ();
		// Only accessors with role 2 are copied. One extra slot is reserved for the attribute
		// accessor, so the array has nProper + 1 entries even when nProper is 0.
		for (int i = 0; i < sigAccessors.length; i++)
		{
			int domainType = sigAccessors [i].getRole ();
			if (domainType == 2)
				properAccessors.add (sigAccessors [i]);			
		}
		int nProper = properAccessors.size ();
		m_accessors = new ITaskAccessor [nProper + 1];
		for (int i = 0; i < nProper; i++)
		{
			ISignatureAccessor accessor = (ISignatureAccessor)properAccessors.get (i);
			m_accessors [i] = new TaskAccessor (accessor, MODE_IMPORT);
		}
		
		// Add an accessor holding each attribute domain once.
		ArrayList attributeDomains = new ArrayList ();
		ArrayList attributeNames = new ArrayList ();
		// Same deduplication as the build constructor: the first attribute domain of each name, in
		// accessor order.
		for (int i = 0; i < nProper; i++)
		{
			ITaskDomain[] domains = m_accessors [i].getDomains ();
			int nDomains = domains.length;
			for (int j = 0; j < nDomains; j++)
			{
				if (domains [j].isAttribute ())
				{
					String domainName = domains [j].getName ();
					if (! attributeNames.contains (domainName))
					{					
						attributeDomains.add (domains [j]);
						attributeNames.add (domainName);
					}
				}
			}
		}
		ITaskDomain[] domains = new ITaskDomain [attributeDomains.size ()];
		attributeDomains.toArray (domains);
		// The attribute accessor fills the reserved last slot.
		m_accessors [nProper] = new TaskAccessor ("_ATTRIBUTES", domains);		

		m_info = sigTask.getInformation ();

		m_modelName = "";
		m_modelInfo = "";
		m_output = "";
		m_cubeName = "";
		m_time = "";
		m_owner = "";
		m_pmml = "";
		m_context = CONTEXT_TASK;
        m_status = SESSION_STATUS_UNKNOWN;
        m_messages = MiningMessages.getEmptyMessages ();
        m_start = 0;
        m_creationTime = "";
	}



	/**
	public Task (String algorithmName, ISignature signature, int mode)
	throws InvalidTaskException
	
	Public constructor for task from signature. Legality not yet known.
	*/
	public Task (String algorithmName, ISignature signature, int mode)
			throws InvalidTaskException
	{
		m_mode = mode;
		ISignatureTask sigTask = signature.getTask (mode);
		ISignatureParameter[] sigParams = sigTask.getParameters ();
		
		// Transfer signature parameters to task.
		m_parameters = new ITaskParameter [sigParams.length];
		for (int i = 0; i < sigParams.length; i++)
		{
		    if (sigParams [i] instanceof ISignatureEnumParameter)
		    	m_parameters [i] = new TaskEnumParameter ((ISignatureEnumParameter) sigParams [i]);
		    else
		        m_parameters [i] = new TaskParameter (sigParams [i]);
		}
		
		// Default settings.
		m_settings = new ITaskSetting [2];
		m_settings [0] = new MissingSetting ();
		m_settings [1] = new LanguageSetting ();
			
		// Transfer signature accessors to task.
		ISignatureAccessor[] sigAccessors = sigTask.getAccessors ();
		
		// Role 2 accessors are skipped.
		ArrayList properAccessors = new ArrayList ();
		for (int i = 0; i < sigAccessors.length; i++)
		{
			int domainType = sigAccessors [i].getRole ();
			// The empty statement skips role 2. Every other role is kept in signature order.
			if (domainType == 2)
				;
			else
				properAccessors.add (sigAccessors [i]);			
		}
		int nProper = properAccessors.size ();
		m_accessors = new ITaskAccessor [nProper];
		for (int i = 0; i < nProper; i++)
		{
			ISignatureAccessor accessor = (ISignatureAccessor)properAccessors.get (i);
			m_accessors [i] = new TaskAccessor (accessor, mode);
		}

		// The values for all the above, and a few more.
		m_algorithmName = algorithmName;
		try
		{
			// The algorithm class is resolved by name. A MiningException from the lookup becomes
			// ALGORITHM_NAME_INVALID carrying the algorithm name.
			m_algorithmClass = Dispatcher.getAlgorithmClass (algorithmName);
		}
		catch (MiningException e)
		{
			throw new InvalidTaskException
						(ALGORITHM_NAME_INVALID, m_algorithmName);
		}

		m_info = sigTask.getInformation ();

		m_modelName = "";
		m_modelInfo = "";
		m_output = "";
		m_cubeName = "";
		m_time = "";
		m_owner = "";
		m_pmml = "";
		m_context = CONTEXT_TEMPLATE;
        m_status = SESSION_STATUS_UNKNOWN;
        m_messages = MiningMessages.getEmptyMessages ();
        m_start = 0;
        m_creationTime = "";
	}


	
	/**
	public Task (String algorithmName, ISignature signature, ITask inputTask, int mode)
	
	Converts a task into the given mode. Parameter values and accessor
	data of the input task are carried over by name.
	*/	
	public Task (String algorithmName, ISignature signature, 
	             ITask inputTask, int mode)
	{
		m_mode = mode;
		// Every score mode reads the apply task of the signature; other modes read their own.
		ISignatureTask signatureTask = signature.getTask (isScore (mode) ? MODE_APPLY : mode);

		// First prepare the parameters, taking values from the input task.
		ISignatureParameter[] sigParams = signatureTask.getParameters ();
		int nParams = sigParams.length;
		m_parameters = new ITaskParameter [nParams];
		for (int i = 0; i < nParams; i++)
		{
		    if (sigParams [i] instanceof ISignatureEnumParameter)
		    	m_parameters [i] = new TaskEnumParameter ((ISignatureEnumParameter) sigParams [i]);
		    else
		        m_parameters [i] = new TaskParameter (sigParams [i]);

		    // The equality is by name.
		    ITaskParameter inputParameter = inputTask.getParameter (m_parameters [i].getName ());
		    if (inputParameter != null)
		    {
		    	String value = inputParameter.getValue ();
		    	m_parameters [i].setValue (value);
		    }
		}
		
		// Default settings.
		m_settings = new ITaskSetting [2];
		m_settings [0] = new MissingSetting ();
		m_settings [1] = new LanguageSetting ();

			
		// Transfer signature accessors to task.
		ISignatureAccessor[] sigAccessors = signatureTask.getAccessors ();
		
		// Role 2 accessors are skipped.
		ArrayList properAccessors = new ArrayList ();
		for (int i = 0; i < sigAccessors.length; i++)
		{
			int domainType = sigAccessors [i].getRole ();
			if (domainType == 2)
				;
			else if (m_mode == MODE_SCORE_DEPLOY_CUBE && m_mode == MODE_SCORE_DEPLOY_DATA
					&& domainType == 1)
				;
			else
				properAccessors.add (sigAccessors [i]);			
		}
		int nProper = properAccessors.size ();
		m_accessors = new ITaskAccessor [nProper];
		
		// Each kept signature accessor is created fresh, then imports data from the first input
		// accessor with the same name, thanks to the break. An accessor with no namesake gets no
		// imported data.
		ITaskAccessor [] sourceAccessors = inputTask.getAccessors ();
		int nSource = sourceAccessors.length;
		for (int i = 0; i < nProper; i++)
		{
			ISignatureAccessor signatureAccessor = 
									(ISignatureAccessor)properAccessors.get (i);

			// Import the data of the input accessor with the same name.
			m_accessors [i] = new TaskAccessor (signatureAccessor, m_mode);
			String accessorName = m_accessors [i].getName ();
			for (int j = 0; j < nSource; j++)
			{
				if (sourceAccessors [j].getName ().equals (accessorName))
				{
					m_accessors [i].importData (sourceAccessors [j]);
					break;
				}
			}
			
			// A domain with blank expression picks up the first domain of the
			// same name in any input accessor.
			ITaskDomain[] domains = m_accessors [i].getDomains ();
			for (int j = 0; j < domains.length; j++)
			{
				ITaskDomain currentDomain = domains [j];
				String currentExpression = currentDomain.getExpression ();
				// Only an exactly empty expression triggers the search, so whitespace counts as
				// set. The first input accessor, in order, that has a domain of that name supplies
				// the domain object itself, which is placed in the array slot.
				if (currentExpression.equals (""))
				{
					String currentName = currentDomain.getName ();
					for (int k = 0; k < nSource; k++)
					{
						ITaskDomain sourceDomain = sourceAccessors [k].getDomain (currentName);
						if (sourceDomain != null)
						{
							domains [j] = sourceDomain;
							break;
						}
					}
				}
			}
		}

		// Drop accessors switched off by a boolean parameter set to false.
		ArrayList goodAccessors = new ArrayList ();
		// This is the same boolean-parameter filter as in setModel. Unlike fromRoot, it has no
		// rule about read-mode expressions.
		for (int i = 0; i < m_accessors.length; i++)
		{
			String parameterName = m_accessors [i].getParameter ();
			ITaskParameter parameter = null;
			boolean good = true;
			
			if (parameterName == null)
				good = true;
			else
			{
				parameter = getParameter (parameterName);
				if (parameter != null && parameter.getType () == 3)
				{
					String value = parameter.getValue ();
					if (value.equals ("false"))
						good = false;
				}
			}
			if (good)
				goodAccessors.add (m_accessors [i]);
		}
		m_accessors = new ITaskAccessor [goodAccessors.size ()];
		goodAccessors.toArray (m_accessors);

		this.m_algorithmName = algorithmName;	
		// The algorithm class is left empty here, whereas the three-argument signature constructor
		// resolves it. The cube name is carried over from the input task.
		m_algorithmClass = "";

		m_info = signatureTask.getInformation ();

		m_modelName = "";
		m_modelInfo = "";
		m_output = "";
		m_cubeName = inputTask.getCubeName ();
		m_time = "";
		m_owner = "";
		m_pmml = "";
		m_context = CONTEXT_TEMPLATE;
        m_status = SESSION_STATUS_UNKNOWN;
        m_messages = MiningMessages.getEmptyMessages ();
        m_start = 0;
        m_creationTime = "";
	}


		
	/**
	public Task (ISignature signature, ITask inputTask, int mode)
	throws InvalidTaskException
	
	Generates a mode 8 or 9 task from an input task. Attribute and external
	domains take their axes from the model's .acs files in the dmf folder
	of the cube; other domains come from the input accessors.
	*/
	public Task (ISignature signature, ITask inputTask, int mode)
			throws InvalidTaskException
	{
		// Only the two deploy score modes are accepted. Anything else fails with TASK_MODE_INVALID
		// before any field is set.
		if (mode != MODE_SCORE_DEPLOY_CUBE && mode != MODE_SCORE_DEPLOY_DATA)
			throw new InvalidTaskException (TASK_MODE_INVALID);

		m_mode = mode;
	    m_modelName = inputTask.getModelName ();
	    m_cubeName = inputTask.getCubeName ();
	    
		// Locate the DMF folder of the cube.
	    String javaHome = Util.urlPathToPath
	      (System.getProperties().getProperty ("essbase.java.home"));
		// The dmf folder is found by stripping the last element of the home path, then appending
		// app, the part of the cube name before the first dot, the rest, and dmf. For example,
		// home /opt/x/java and cube App.Db give /opt/x/app/App/Db/dmf/. The cube name must contain
		// a dot.
		String extendedHome = javaHome.substring (0, javaHome.lastIndexOf (java.io.File.separator));
		int firstDot = m_cubeName.indexOf ('.');
		String appName = m_cubeName.substring (0, firstDot);
	  	String cubeAndMembers = m_cubeName.substring (firstDot + 1);
		String dmfFolder = extendedHome +
	    	 java.io.File.separator + "app" +
	         java.io.File.separator + appName +
	         java.io.File.separator + cubeAndMembers +
	         java.io.File.separator + "dmf" +
	         java.io.File.separator;
		// Each model accessor's file name is this prefix plus the accessor name plus .acs; for
		// example, model M and accessor A give dmf/M.A.acs.
		String prefix = dmfFolder + m_modelName + ".";
		ISignatureTask sigTask = signature.getTask (MODE_APPLY);
		
		// Transfer signature parameters to task.
		ISignatureParameter[] sigParams = sigTask.getParameters ();
		int nParams = sigParams.length;
		m_parameters = new ITaskParameter [nParams];
		// Unlike the other signature constructors, every parameter here becomes a plain
		// TaskParameter, including enum ones.
		for (int i = 0; i < nParams; i++)
			m_parameters [i] = new TaskParameter (sigParams [i]);
			
		// Default settings.
		m_settings = new ITaskSetting [2];
		m_settings [0] = new MissingSetting ();
		m_settings [1] = new LanguageSetting ();
			
		// Transfer signature accessors to task.
		ISignatureAccessor[] sigAccessors = sigTask.getAccessors ();
		
		// Only role 0 and role 1 accessors are taken.
		ArrayList properAccessors = new ArrayList ();
		int nProper = 0;
		for (int i = 0; i < sigAccessors.length; i++)
		{
			int domainType = sigAccessors [i].getRole ();
			if (domainType == 0 || domainType == 1)
				properAccessors.add (sigAccessors [i]);			
		}
		nProper = properAccessors.size ();
		m_accessors = new ITaskAccessor [nProper];
		
		ITaskAccessor [] sourceAccessors = inputTask.getAccessors ();
		// Table of axis and axis info text by domain name.
		Map externalDomains = new HashMap ();
		int nSource = sourceAccessors.length;
		for (int i = 0; i < nSource; i++)
		{
			if (! sourceAccessors [i].isModel ())
				continue;
			String accessorName = sourceAccessors [i].getName ();
			
			/*
			 * The axes of attribute and external domains are read from the
			 * accessor's ACS file.
			 */
			String acsPath = prefix + accessorName + ".acs";
			// A model or accessor name whose canonical file path falls outside the dmf folder is
			// reported as MODEL_NAME_NOT_FOUND, the same error as a missing model.
			if (! isInsideFolder (dmfFolder, acsPath))
				throw new InvalidTaskException (MODEL_NAME_NOT_FOUND,
					"Operation failed: model name " + m_modelName +
					" not found.  Operation requires a built model", m_modelName);
			Element root = XmlSupport.getFileElement (acsPath);				

			ITaskDomain[] domains = sourceAccessors [i].getDomains ();
			for (int j = 0; j < domains.length; j++)
				if (domains [j].isAttribute () || domains [j].isExternal ())
				{
					String axisName = domains [j].getName ();
					// The first model accessor to supply an axis for a name wins. If the Axis
					// element serializes to null the name stays unmapped, and that domain later
					// falls back to the input accessors.
					if (! externalDomains.containsKey (axisName))
					{
						Element axisInfoElement = XmlSupport.getElement (root, 
								"AxisInfo", "name", axisName);
						String axisInfoText = XmlSupport.outNode (axisInfoElement);

						Element axisElement = XmlSupport.getElement (root, "Axis", "name", 
																		axisName);
						String axisText = XmlSupport.outNode (axisElement);
						
						if (axisText != null)
						{
							externalDomains.put (axisName, axisText);
							externalDomains.put (axisName + ".INFO", axisInfoText);
						}
					}
				}
		}

		for (int i = 0; i < nProper; i++)
		{
			ISignatureAccessor signatureAccessor = (ISignatureAccessor)properAccessors.get (i);
			
			m_accessors [i] = new TaskAccessor (signatureAccessor, m_mode);
			
			ITaskDomain[] domains = m_accessors [i].getDomains ();
			for (int j = 0; j < domains.length; j++)
			{
				ITaskDomain currentDomain = domains [j];
				String currentName = currentDomain.getName ();
				
				// Sequence domains are left as they are in mode 9.
				if (m_mode == MODE_SCORE_DEPLOY_DATA && currentDomain.isSequence ())
					continue;
				
				// With no stored axis, the domain is replaced by the first same-named domain of
				// any input accessor, or left as the signature built it if none has one.
				String axis = (String)externalDomains.get (currentName);

				if (axis == null)
				{
					for (int k = 0; k < nSource; k++)
					{
						ITaskDomain sourceDomain = 
							sourceAccessors [k].getDomain (currentName);
						if (sourceDomain != null)
						{
							domains [j] = sourceDomain;
							break;
						}
					}
				}
				else
				{
					// With a stored axis, the signature domain itself receives the axis pair, info
					// first and axis second, plus an expression converted from the axis text.
					String axisInfo = (String)externalDomains.get (currentName + ".INFO");
					currentDomain.setAxis (new String [] {axisInfo, axis});
					String table = TaskDomain.axisToTable (axis);
					// An external domain keeps the table only through its first closing
					// parenthesis and then gets a closing brace. For example, x(1),y(2)} becomes
					// x(1)}, and a table with no ) becomes just }.
					if (currentDomain.isExternal ())
					{
					    int lastPar = table.indexOf (')');
					    table = table.substring (0, lastPar + 1) + "}";
					}
					currentDomain.setExpression (table);
				}
			}
			
			/*
			 * Carry over the anchor (mode 8) and the transforms of the input
			 * accessor with the same name.
			 */
			ITaskAccessor inputAccessor = 
				inputTask.getAccessor (m_accessors [i].getName ());
			if (inputAccessor != null)
			{
				if (m_mode == MODE_SCORE_DEPLOY_CUBE)
				{
					IAccessorAnchor anchor = inputAccessor.getAnchor ();
					TaskAccessor taskAccessor = (TaskAccessor)m_accessors [i];
					taskAccessor.m_anchor = anchor;
				}
				
				ITaskTransform[] transforms = inputAccessor.getTransforms ();
				m_accessors [i].setTransforms (transforms);
			}
		}

		// The values for all the above, and a few more.
		m_algorithmName = inputTask.getAlgorithmName ();	
		m_algorithmClass = "";

		m_info = sigTask.getInformation ();

		m_modelInfo = "";
		m_output = "";
		m_time = "";
		m_owner = "";
		m_pmml = "";
		m_context = CONTEXT_TEMPLATE;
        m_status = SESSION_STATUS_UNKNOWN;
        m_messages = MiningMessages.getEmptyMessages ();
        m_start = 0;
        m_creationTime = "";
	}



	/**
	Creates a task in context 1 from a task element.
	*/
	Task (Element e) throws InvalidTaskException
	{
		String modeString = e.getAttribute ("mode");
		// Unlike getModeId, the mode string is not lowercased, and the table index is mapped
		// through MODE_IDS. Because m_mode is then non-negative, fromRoot does not read the mode
		// attribute again.
		int modeIndex = Util.stringTableIndex (MODES, modeString);

		m_mode = MODE_IDS [modeIndex];

		fromRoot (e, CONTEXT_TASK);
		m_context = CONTEXT_TASK;
		setModel ();
	}

	/**
	 * Changes only the task's own field. Parameters, settings and accessors receive the new
	 * context the next time toXml or validate runs.
	 */
	public void setContext (int context)
	{
		m_context = context;
	}


	/**
	public String toXml ()
	
	Returns the task as an XML string.
	*/
	public String toXml ()
	{
		return XmlSupport.outNode (toXml (XmlSupport.newDocument ()));
	}

	/**
	 * The mode is written as MODES[m_mode], so m_mode must be a valid index. Spec context writes
	 * only the fixed attributes, plus information, modelInfo and created in export mode. Template
	 * context adds information and modelInfo. Every other context also writes time, start,
	 * created, status and messages.
	 */
	public Element toXml (Document document)
	{
		Element taskElement = document.createElement ("task");
		taskElement.setAttribute ("mode", MODES [m_mode]);
		taskElement.setAttribute ("algorithm", m_algorithmName);
		taskElement.setAttribute ("class", m_algorithmClass);
		// Only ids above 0 are written, so both the initial -1 and 0 are omitted.
		if (m_sessionId > 0)
			taskElement.setAttribute ("session", Integer.toString (m_sessionId));
		taskElement.setAttribute ("model", m_modelName);
		taskElement.setAttribute ("output", m_output);
		taskElement.setAttribute ("source", m_cubeName);
		taskElement.setAttribute ("owner", m_owner);

		if (m_context != CONTEXT_SPEC)
		{
			if (m_context != CONTEXT_TEMPLATE)
			{
				// In these contexts m_time must be non-null, because its length is read without a
				// check.
				if (m_time.length () != 0)
				    taskElement.setAttribute ("time", m_time);
				if (m_start != 0)
				    taskElement.setAttribute ("start", "" + m_start);
				if (m_creationTime != null && m_creationTime.length () > 0)
				    taskElement.setAttribute ("created", m_creationTime);
		        // Status is always written here, including SESSION_STATUS_UNKNOWN.
		        taskElement.setAttribute ("status", "" + m_status);
                if (m_messages != null)
                {
                	Element messagesNode = XmlSupport.packMessages (document, m_messages);
                    taskElement.appendChild (messagesNode);
                }
			}
			taskElement.appendChild (XmlSupport.newElementWithText
							(document, "information", m_info));
			taskElement.appendChild (XmlSupport.newElementWithText
							(document, "modelInfo", m_modelInfo));
		}
		else if (m_mode == MODE_EXPORT)
		{
			taskElement.appendChild (XmlSupport.newElementWithText
							(document, "information", m_info));
			taskElement.appendChild (XmlSupport.newElementWithText
							(document, "modelInfo", m_modelInfo));
			if (m_creationTime != null && m_creationTime.length () > 0)
			    taskElement.setAttribute ("created", m_creationTime);
		}

		if (m_pmml != null && ! m_pmml.equals (""))
		{
			CDATASection cdata = document.createCDATASection (m_pmml);
			taskElement.appendChild (cdata);
		}

		if (m_parameters != null)
		{
			// Each child receives m_context right before its own toXml. The children are appended
			// in a fixed order: parameters, then settings, then accessors.
			for (int i = 0; i < m_parameters.length; i++)
			{
				m_parameters [i].setContext (m_context);
				taskElement.appendChild (m_parameters [i].toXml (document));
			}
		}
		if (m_settings != null)
		{
			for (int i = 0; i < m_settings.length; i++)
			{
				m_settings [i].setContext (m_context);
				taskElement.appendChild (m_settings [i].toXml (document));
			}
		}
		for (int i = 0; i < m_accessors.length; i++)
		{
			m_accessors [i].setContext (m_context);
			taskElement.appendChild (m_accessors [i].toXml (document));
		}
		return taskElement;
	}



	/**
	public void taskToSpec (int level)
	
	Turns a context 1 task into context 3, with time "unknown", and
	validates it at the given level.
	*/
	public void taskToSpec (int level) throws InvalidTaskException
	{
		// Requires task context. Switching to spec context before validate turns on the spec-only
		// checks for model name, algorithm class and cube name.
		Util.verifyAssertion (m_context == CONTEXT_TASK);
		m_context = CONTEXT_SPEC;
		m_time = "unknown";
		validate (level);	
	}


	public int getMode ()
	{
		return m_mode;
	}
	
	public boolean isScore ()
	{
		return isScore (m_mode);
	}
	
	public void setScore ()
	{
		// Maps each deploy score mode to its plain counterpart and leaves every other mode
		// unchanged.
		if (m_mode == MODE_SCORE_DEPLOY_CUBE)
			m_mode = MODE_SCORE_CUBE;
		if (m_mode == MODE_SCORE_DEPLOY_DATA)
			m_mode = MODE_SCORE_DATA;
	}

	public static boolean isScore (int mode)
	{
		// Four modes count as scoring: the two deploy variants and the two plain ones.
		return mode == MODE_SCORE_DEPLOY_CUBE || mode == MODE_SCORE_DEPLOY_DATA || 
		       mode == MODE_SCORE_CUBE || mode == MODE_SCORE_DATA;
	}


	public String getAlgorithmName ()
	{
		return m_algorithmName;
	}
	
	
    public void setAlgorithmName (String algorithmName)
    {
            this.m_algorithmName = algorithmName;
    }
	
	public String getInformation ()
	{
		return m_info;
	}
	

	public ITaskParameter [] getParameters ()
	{
		// Returns the field itself, so changes to the returned array's elements change this task.
		return m_parameters;
	}


	public ITaskAccessor [] getAccessors ()
	{
		return m_accessors;
	}

	/**
	Replaces the accessor with the same name, or appends the accessor.
	*/
	public void setAccessor (ITaskAccessor accessor)
	{
	    // Matching uses the new accessor's name, and only the first match is replaced. Without a
	    // match the array grows by one with the accessor last; for example, three accessors become
	    // four.
	    String name = accessor.getName ();
	    
		int length = m_accessors.length;
		for (int i = 0; i < length; i++)
		{
			if (name.equals (m_accessors [i].getName ()))
			{
				m_accessors [i] = accessor;
				return;
			}
		}
		ITaskAccessor[] newAccessors = new ITaskAccessor [length + 1];
		System.arraycopy (m_accessors, 0, newAccessors, 0, length);
		newAccessors [length] = accessor;
		m_accessors = newAccessors;
	}

	public void deleteAccessor (ITaskAccessor accessor)
	{
		// Matches by identity, not by name, and removes only the first occurrence. For example,
		// removing index 1 of four copies index 0 to slot 0 and indices 2 and 3 to slots 1 and 2.
		// An accessor not in the array changes nothing.
		int length = m_accessors.length;
		int m = -1;
		for (int i = 0; i < length; i++)
			if (m_accessors [i] == accessor)
			{
				m = i;
				break;
			}
		if (m < 0)
			return;
		ITaskAccessor[] newAccessors = new ITaskAccessor [length - 1];
		System.arraycopy (m_accessors, 0, newAccessors, 0, m);
		System.arraycopy (m_accessors, m + 1, newAccessors, m, length - 1 - m);
		m_accessors = newAccessors;
	}

	/**
	Replaces the parameter with the same name, or appends the parameter.
	*/
	public void setParameter (ITaskParameter parameter)
	{
		// Same merge rule as setAccessor: replace the first parameter with the same name, or
		// append.
		String name = parameter.getName ();
		
		int length = m_parameters.length;
		for (int i = 0; i < length; i++)
		{
			if (name.equals (m_parameters [i].getName ()))
			{
				m_parameters [i] = parameter;
				return;
			}
		}
		ITaskParameter[] newParameters = new ITaskParameter [length + 1];
		System.arraycopy (m_parameters, 0, newParameters, 0, length);
		newParameters [length] = parameter;
		m_parameters = newParameters;
	}


	protected void copyTransforms (ITaskAccessor sourceAccessor)
	{
		ITaskTransform[] transforms = sourceAccessor.getTransforms ();
		// A source with no transforms returns early, so existing transforms are not cleared.
		// Otherwise the source's array goes to the first accessor with the same name, and a name
		// with no match is ignored.
		if (transforms == null || transforms.length == 0)
		    return;
		    
		String name = sourceAccessor.getName ();
		int length = m_accessors.length;
		for (int i = 0; i < length; i++)
		{
			ITaskAccessor accessor = m_accessors [i];
			if (name.equals (accessor.getName ()))
			{
				accessor.setTransforms (transforms);
				break;
			}
		}
	}


	public ITaskSetting []   getSettings ()
	{
		return m_settings;
	}


	public String getTime ()
	{
		return m_time;
	}

	public String getModelName ()
	{
		return m_modelName;
	}
    public void setModelName (String modelName)
    {
    		m_modelName = modelName;
    }


	public String getModelInfo ()
	{
		return m_modelInfo;
	}
    public void setModelInfo (String modelInfo)
    {
    		m_modelInfo = modelInfo;
    }


	public String getOutput ()
	{
		return m_output;
	}
    public void setOutput (String output)
    {
    		m_output = output;
    }


	/**
	public String getCubeName ()
	
	The source of the incoming data.
	*/
	public String getCubeName ()
	{
		return m_cubeName;
	}
    public void setCubeName (String cubeName)
    {
    		m_cubeName = cubeName;
    }


	public String getOwner ()
	{
		return m_owner;
	}
    public void setOwner (String owner)
    {
    		m_owner = owner;
    }


	public String getPmml ()
	{
		return m_pmml;
	}
    public void setPmml (String pmml)
    {
    		m_pmml = pmml;
    }

	public String getCreationTime ()
	{
		return m_creationTime;
	}
    public void setCreationTime (String creationTime)
    {
    		m_creationTime = creationTime;
    }

    /**
     * We keep the start time of execution of the task in each task.
     */
	public long getStart ()
	{
		return m_start;
	}
	public void setStart (long currentTimeMillis)
	{
		m_start = currentTimeMillis;
	}


    /**
     * We keep the status of each task. 
     */
	public int getStatus ()
	{
		return m_status;
	}
	public void setStatus (int status)
	{
		m_status = status;
	}


	/**
     * We keep the messages of each task.
     */
	public String[] getMessages ()
	{
		return m_messages;
	}
	public void setMessages (String[] messages)
	{
		m_messages = messages;
	}

	/**
	public void setExpressionForDomainsWithName (String name, String expression) 

	Sets the expression of every domain with the given name whose
	expression is trivial.
	*/
	public void setExpressionForDomainsWithName (String name, String expression)
	{
		int nAccessors = m_accessors.length;
		for (int i = 0; i < nAccessors; i++)
		{
			ITaskDomain[] domains = m_accessors [i].getDomains ();
			int nDomains = domains.length;
			for (int j = 0; j < nDomains; j++)
			{
				if (domains [j].getName ().equals (name) && 
				    Util.isTrivial (domains [j].getExpression ()))
				    domains [j].setExpression (expression);
			}
		}
	}

	/**
	 * Accessors without an anchor are skipped. Because only a trivial expression is replaced, a
	 * second call cannot overwrite a value set by the first.
	 */
	public void setExpressionForAnchors (String expression)
	{
		int nAccessors = m_accessors.length;
		for (int i = 0; i < nAccessors; i++)
		{
			IAccessorAnchor anchor = m_accessors [i].getAnchor ();
			if (anchor != null)
			{
				if (Util.isTrivial (anchor.getExpression ()))
					anchor.setExpression (expression);
			}
		}
	}

    public String getAlgorithmClass ()
    {
    	return m_algorithmClass;
    }

	public void setAlgorithmClass (String algorithmClass)
	{
    	m_algorithmClass = algorithmClass;
    }

	public int getSessionId ()
	{
		return m_sessionId;
	}
	
	public void setSessionId (int sessionId)
	{
		m_sessionId = sessionId;
	}

	public void setMode (int mode)
	{
		m_mode = mode;
	}

	
	/**
	public void validate (int level) throws InvalidTaskException

	Checks the task's names, parameters, settings and visible accessors.
	*/
	public void validate (int level) throws InvalidTaskException
	{
		// The error label is the session id as text when it is non-negative, otherwise empty. For
		// example, session 12 gives 12 and the initial -1 gives an empty label.
		String shortModelName = (m_sessionId >= 0) ?  "" + m_sessionId : "";
		
		boolean isValidating = (m_context == CONTEXT_SPEC);
		if (isValidating)
		{
			// The model-name check still uses the session label. Every check after it uses the
			// model name as the label.
			if (Util.isTrivial (m_modelName) && (m_mode == MODE_BUILD || m_mode == MODE_IMPORT))
				throw new InvalidTaskException 
				  (TASK_PARAMETER_MISSING, "model name", shortModelName, true);
			
			shortModelName = m_modelName;
			
			if (Util.isTrivial (m_algorithmClass))
				throw new InvalidTaskException 
				  (TASK_PARAMETER_MISSING, "algorithm class", shortModelName, true);

			if (Util.isTrivial (m_cubeName))
				throw new InvalidTaskException 
				  (TASK_PARAMETER_MISSING, "cube name", shortModelName, true);
		}

		// Every context requires an algorithm name, not just spec context.
		if (Util.isTrivial (m_algorithmName))
			throw new InvalidTaskException 
			  (TASK_PARAMETER_MISSING, "algorithm name", shortModelName, true);
		
		if (m_context == CONTEXT_TEMPLATE)
			Util.verifyAssertion (m_info == null);
		
		try
		{
			if (m_parameters != null)
			{	
				int length = m_parameters.length;
				for (int i = 0; i < length; i++)
				{
					ITaskParameter parameter = m_parameters [i];
					Util.verifyAssertion (parameter != null);
					parameter.validate (level);
				}
			}
		}
		catch (InvalidTaskException e)
		{
			// Failures in parameters, settings and accessors are relabelled with the current model
			// label and rethrown.
			e.setModelName (shortModelName);
			throw e;
		}
				
		if (m_settings != null)
		{
			// A null settings array is an error, but an empty one passes, as left by the
			// import-signature constructor.
			int length = m_settings.length;

			try
			{
				for (int i = 0; i < length; i++)
				{
					ITaskSetting setting = m_settings [i];
					Util.verifyAssertion (setting != null);
					setting.validate (level);
				}
			}
			catch (InvalidTaskException e)
			{
				e.setModelName (shortModelName);
				throw e;
			}
		}
		else
			throw new InvalidTaskException 
			  (TASK_PARAMETER_MISSING, "settings");
			
		if (m_accessors == null)
			throw new InvalidTaskException
			  (TASK_PARAMETER_MISSING, "accessor");
			  
		try
		{
			int length = m_accessors.length;
			for (int i = 0; i < length; i++)
			{
				ITaskAccessor accessor = m_accessors [i];
				Util.verifyAssertion (accessor != null);
				// Invisible accessors are skipped entirely. Each visible one receives the task
				// context before validating.
				if (! accessor.isVisible ())
					continue;
				accessor.setContext (m_context);
				accessor.validate (level);
			}
		}
		catch (InvalidTaskException e)
		{
			e.setModelName (shortModelName);
			throw e;
		}
	}
	
	

	public ITaskParameter getParameter (String name)
	{
		// A linear search by exact name where the first match wins. A missing or null name returns
		// null.
		int numberParameters = m_parameters.length;
		for (int i = 0; i < numberParameters; i++)
		{
			ITaskParameter trial = m_parameters [i];
			if (trial.getName ().equals (name))
				return trial;
		}
		return null;
	}
	
	public ITaskAccessor getAccessor (String name)
	{
		int nAccessors = m_accessors.length;
		for (int i = 0; i < nAccessors; i++)
		{
			ITaskAccessor trial = m_accessors [i];
			
			if (trial.getName ().equals (name))
				return trial;
		}
		return null;
	}
	
	public ITaskDomain getDomain (String accessorName, String domainName)
	{
		// The accessor must exist. An unknown accessor name makes getAccessor return null, and
		// calling getDomain on it throws NullPointerException.
		return getAccessor (accessorName).getDomain (domainName);
	}
    public ITaskDomain getDomain (String accessorName, int index)
    {
        return getAccessor (accessorName).getDomain (index);
    }
	
	public ITaskSetting  getSetting (String settingName)
	{
		// Uses the fixed slots 0 and 1, so m_settings must hold two entries for these names.
		if (settingName.equals ("missingTreatment"))
			return m_settings [0];
		else if (settingName.equals ("language"))
			return m_settings [1];
		else
			return null;
	}
	
	


	/**
	void setModel () throws InvalidTaskException 
	
	Merges the signature into the task. Modes other than 0 and 3 need the
	built model file, whose parameters, private accessors and transforms are
	taken over. Modes 0 and 3 get the signature's role 2 accessors, filled
	with the task's attribute and external domains. Finally accessors
	switched off by a boolean parameter set to false are dropped.
	*/	
	void setModel () throws InvalidTaskException
	{
		// An algorithm name with no signature raises ALGORITHM_NAME_INVALID.
		ISignature signature = Dispatcher.getSignature (m_algorithmName);
		if (signature == null)
			throw new InvalidTaskException (ALGORITHM_NAME_INVALID, 
				"Algorithm name " + m_algorithmName + " is invalid", m_algorithmName);

		// Modes 8 and 9 use the accessors of the signature's mode 1 task.
		ISignatureAccessor[] sigAccessors = signature.getTask (
				(m_mode != MODE_SCORE_DEPLOY_CUBE && m_mode != MODE_SCORE_DEPLOY_DATA)
				? m_mode : MODE_APPLY).getAccessors ();

		if (m_mode != MODE_BUILD && m_mode != MODE_IMPORT)
		{
			// The model file is the model path plus the model name plus .dmm. It must lie inside
			// the model folder by canonical path and exist, or MODEL_NAME_NOT_FOUND is raised.
			// Null contents raise MODEL_NAME_INVALID.
			String modelPath = Dispatcher.m_modelPath + File.separator + m_modelName + ".dmm";
			if (! isInsideFolder (Dispatcher.m_modelPath + File.separator, modelPath)
					|| ! new File (modelPath).exists ())
				throw new InvalidTaskException (MODEL_NAME_NOT_FOUND,
					"Operation failed: model name " + m_modelName +
					" not found.  Operation requires a built model", m_modelName);
			String modelContents = Util.getFileContents (modelPath);
			if (modelContents == null)
				throw new InvalidTaskException (MODEL_NAME_INVALID,
					"Model " + m_modelName + " is invalid", m_modelName);

			// The stored model is parsed as an abstract task, and its parameters replace those
			// with the same name or are appended, so model values override the spec.
			ITask modelTask = TaskFactory.getAbstractTask (modelContents);
			ITaskParameter[] modelParameters = modelTask.getParameters ();
			for (int i = 0; i < modelParameters.length; i++)
				setParameter (modelParameters [i]);

			ITaskAccessor[] modelAccessors = modelTask.getAccessors ();
			for (int i = 0; i < modelAccessors.length; i++)
			{
				ITaskAccessor modelAccessor = modelAccessors [i];
				// Model-private accessors are forced to read mode and merged by name. Transforms
				// of every model accessor are copied onto the task accessor of the same name,
				// including one just merged.
				if (modelAccessor.isModelPrivate ())
				{
					modelAccessor.setMode (MODE_READ);
					setAccessor (modelAccessor);
				}
				copyTransforms (modelAccessor);
			}

			if (m_mode != MODE_SCORE_DEPLOY_CUBE && m_mode != MODE_SCORE_DEPLOY_DATA)
			{
				// Outside deploy modes, the accessor named after the model plus _ATTRIBUTES is
				// removed; for example, model M drops M_ATTRIBUTES.
				ITaskAccessor attributeAccessor = getAccessor (m_modelName + "_ATTRIBUTES");
				if (attributeAccessor != null)
					deleteAccessor (attributeAccessor);
			}
			else
			{
				// Deploy modes add each role 1 signature accessor in write mode. Each of its
				// domains is looked up by name, first in the task's accessors and then in the
				// model's.
				for (int i = 0; i < sigAccessors.length; i++)
				{
					if (sigAccessors [i].getRole () != 1)
						continue;
					ITaskAccessor newAccessor = new TaskAccessor (sigAccessors [i], m_mode);
					newAccessor.setMode (MODE_WRITE);

					ITaskDomain[] sigDomains = newAccessor.getDomains ();
					for (int j = 0; j < sigDomains.length; j++)
					{
						String axisName = sigDomains [j].getName ();
						String size = sigDomains [j].getSize ();
						ITaskDomain taskDomain = getADomainByName (m_accessors, axisName);
						if (taskDomain == null)
							taskDomain = getADomainByName (modelAccessors, axisName);

						// A domain of integer size not found anywhere is kept as signed.
						if (taskDomain == null && Util.isInteger (size))
							continue;
						else if (taskDomain == null)
							throw new InvalidTaskException (TASK_NO_DOMAINS_FOUND);
						newAccessor.setDomain (taskDomain);
					}
					// Merged by name, so an existing task accessor with the same name is replaced.
					setAccessor (newAccessor);
				}
			}
		}
		else
		{
			// The first external domain, and the attribute domains by name.
			Map attributeDomains = new HashMap ();
			// Only the first external domain seen is captured. For attribute domains, the first
			// one of each name wins.
			ITaskDomain externalDomain = null;
			for (int i = 0; i < m_accessors.length; i++)
			{
				ITaskDomain[] domains = m_accessors [i].getDomains ();
				for (int j = 0; j < domains.length; j++)
				{
					ITaskDomain currentDomain = domains [j];
					if (currentDomain.isExternal () && externalDomain == null)
						externalDomain = currentDomain;
					else if (currentDomain.isAttribute ())
					{
						String name = currentDomain.getName ();
						if (! attributeDomains.containsKey (name))
							attributeDomains.put (name, currentDomain);
					}
				}
			}
			// A first external domain without an expression is dropped rather than replaced by a
			// later one, so no external domain is added at all.
			if (externalDomain != null && ! externalDomain.hasExpression ())
				externalDomain = null;

			for (int i = 0; i < sigAccessors.length; i++)
			{
				if (sigAccessors [i].getRole () != 2)
					continue;
				ITaskAccessor taskAccessor = new TaskAccessor (sigAccessors [i], m_mode);
				ITaskDomain[] domains = taskAccessor.getDomains ();
				for (int j = 0; j < domains.length; j++)
				{
					String name = domains [j].getName ();
					// A signature domain with an attribute's name is swapped for the task's
					// attribute domain object.
					if (attributeDomains.containsKey (name))
						domains [j] = (ITaskDomain)attributeDomains.get (name);
					if (domains [j].isModelData ())
					{
						// The size may name a parameter that holds the actual size.
						ITaskDomain modelDomain = domains [j];
						// The size text is used as a parameter name. For example, size k with a
						// parameter k of value 5 sets the size to 5, and a size with no matching
						// parameter stays unchanged.
						ITaskParameter sizeParameter = getParameter (modelDomain.getSize ());
						if (sizeParameter != null)
							modelDomain.setSize (sizeParameter.getValue ());
					}
				}
				// The same external domain object is given to every role 2 accessor built here.
				if (externalDomain != null)
					taskAccessor.setDomain (externalDomain);
				// Role 2 accessors replace spec accessors of the same name or are appended after
				// them.
				setAccessor (taskAccessor);
			}
		}

		// Drop accessors switched off by a boolean parameter set to false.
		ArrayList goodAccessors = new ArrayList ();
		// This filter runs last, so it also covers accessors merged from the model or the
		// signature above.
		for (int i = 0; i < m_accessors.length; i++)
		{
			String parameterName = m_accessors [i].getParameter ();
			ITaskParameter parameter = null;
			boolean good = true;
			
			if (parameterName == null)
				good = true;
			else
			{
				parameter = getParameter (parameterName);
				if (parameter != null && parameter.getType () == 3)
				{
					String value = parameter.getValue ();
					if (value.equals ("false"))
						good = false;
				}
			}
			if (good)
				goodAccessors.add (m_accessors [i]);
		}
		m_accessors = new ITaskAccessor [goodAccessors.size ()];
		goodAccessors.toArray (m_accessors);		
	}


	/**
	Tells whether the given path lies inside the given folder.
	*/
	private static boolean isInsideFolder (String folder, String path)
	{
		try
		{
			// Canonical paths resolve . and .. steps and symbolic links before the prefix test.
			// The separator appended to the base stops a sibling such as dmf2 from matching dmf.
			// Any IOException counts as outside.
			String base = new File (folder).getCanonicalPath ();
			if (! base.endsWith (File.separator))
				base += File.separator;
			return new File (path).getCanonicalPath ().startsWith (base);
		}
		catch (java.io.IOException e)
		{
			return false;
		}
	}


	/**
	Returns the first domain with the given name in the given accessors,
	or null.
	*/
	protected ITaskDomain getADomainByName (ITaskAccessor[] accessors, String axisName)
	{
		for (int i = 0; i < accessors.length; i++)
		{
			ITaskDomain domain = accessors [i].getDomain (axisName);
			if (domain != null)
				return domain;
		}
		return null;
	}
	
	
	
	/**
	public void importDomains (IDomain[] domains)
	
	Copies the field expressions of the non-internal domains into the
	task domains of the same name in all accessors.
	*/
	public void importDomains (IDomain[] domains)
	{
		for (int i = 0; i < domains.length; i++)
		{
			IDomain importDomain = domains [i];
			// Skips internal domains and those whose expressFields returns null. Unlike
			// setExpressionForDomainsWithName, the expression overwrites any existing one, in
			// every accessor that has the name.
			if (importDomain.isInternal ())
				continue;
			
			String name = importDomain.getName ();
			String importExpression = importDomain.expressFields ();
			if (importExpression == null)
				continue;
			int nAccessors = m_accessors.length;
			for (int j = 0; j < nAccessors; j++)
			{
				ITaskDomain taskDomain = m_accessors [j].getDomain (name);
				if (taskDomain != null)
					taskDomain.setExpression (importExpression);
			}
		}
	}
	
	public void deleteDomain (String axis)
	{
		// Delegates to every accessor in turn, not just the first one that holds the name.
		int nAccessors = m_accessors.length;
		for (int i = 0; i < nAccessors; i++)
			m_accessors [i].deleteDomain (axis);
	}
}


// eof
