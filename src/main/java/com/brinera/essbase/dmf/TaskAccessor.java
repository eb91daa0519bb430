package com.brinera.essbase.dmf;

import com.brinera.essbase.util.Util;
import com.brinera.essbase.util.XmlSupport;

import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An accessor that doesn't contain ordinals to the data dictionary
 */
public class TaskAccessor implements ITaskAccessor, IPrivateConstants,
                                     IGlobalConstants
{
    /**
     * Accessor name
     */
    String           m_name;
    /**
     * Accessor information
     */
    String           m_info;
    /**
     * Mode Enumeration(binning, etc)
     */
    int              m_mode;
    /**
     * Accessor parameter(binning, columns, etc)
     */
    String           m_parameter;
    /**
     * Role enumeration(predictor, target, etc)
     */
    int              m_role;
    /**
     * is accessor is visible?
     */
    boolean          m_visible;
    /**
     * Accessor is model private?
     */
    boolean          m_isModel;
    /**
     * Data type enumeration
     */
    int              m_type;
    /**
     * Domain names and values
     */
    ITaskDomain[]    m_domains = new ITaskDomain[0];
    /**
     *  Transform collection
     */
    ITaskTransform[] m_transforms = new ITaskTransform[0];
    /**
     * Anchor information
     */
    IAccessorAnchor  m_anchor;
    /**
     * Storage type
     */
    int              m_storageType;
    /**
     * Context allows for certain optimizations/special behavior in various modes
     */
    int           m_context;
    /**
     * Task Mode declares which parts of a task are required
     */
    int              m_taskMode;
    /**
     * Cell values
     */
    double[]         m_cellData;
    
    /**
     * Construct from schema accessor.
     * @param accessor The originating schema accessor
     * @param taskMode task mode
     */
    public TaskAccessor(ISignatureAccessor accessor, int taskMode)
    {
        // copy as-is attributes
        m_name = accessor.getName();
        m_info = accessor.getInformation();
        m_mode = accessor.getMode();
        m_role = accessor.getRole();
        // Model-private is derived from role 2, the same test isModel uses.
        m_isModel = m_role == ROLE_MODEL;
        m_parameter = accessor.getParameter();
        m_visible = true;

        // convert string type to enumeration, -1 for unknown
        String str = accessor.getType();
        if (str == null)
            str = "";
        // An absent type is looked up as an empty string, so it takes whatever index the table
        // gives "" (negative when not found).
        m_type = Util.stringTableIndex(TYPES, str);

        m_taskMode = taskMode;
        // set context for score operation only
        m_context = Task.isScore(m_taskMode) ? 1 : 0;

        // copy domains
        ISignatureDomain[] myDoms = accessor.getDomains();
        int model_len = myDoms.length;
        int len = model_len;
        // for model creation and others, add an input domain
        if (!m_isModel || (m_taskMode == ITask.MODE_BUILD)
                || (m_taskMode == ITask.MODE_IMPORT))
            len = model_len + 1;

        m_domains = new ITaskDomain[len];
        ITaskDomain dom;
        for (int i = 0; i < model_len; i++)
        {
            dom = new TaskDomain(myDoms[i]);
            m_domains[i] = dom;
            // In task mode 3 the copied domains get an empty size and the extra domain gets the
            // expression "X".
            if (m_taskMode == ITask.MODE_IMPORT)
                dom.setSize("");// indicate unknown size
        }
        if (!m_isModel || (m_taskMode == ITask.MODE_BUILD)
                || (m_taskMode == ITask.MODE_IMPORT))// we have an extra task domain
        {
            dom = new TaskDomain();
            m_domains[model_len] = dom;
            if (m_taskMode == ITask.MODE_IMPORT)
                dom.setExpression("X");
        }

        // Copy accessor anchor for content apply and keys
        // we do not construct anchor if there is a "surrogate anchor",
        // an INTERNAL domain that fulfills that role
        if (!m_isModel 
                && !hasInternal()
        		&& (m_taskMode != ITask.MODE_SCORE_DATA)
        		&& (m_taskMode != ITask.MODE_SCORE_DEPLOY_DATA))
            m_anchor = new AccessorAnchor();

        // only create transform skeleton
        m_transforms = new ITaskTransform[0];

        // Type 1 defaults to storage 0. All other types default to -1, which toXml leaves
        // unwritten.
        if (m_type == TYPE_NUMERICAL)
            m_storageType = STORAGE_NATIVE;
        else
            m_storageType = STORAGE_UNKNOWN;
    }

    /**
     * Construct from XML representation
     * @param accessor the XML dom element
     * @param context the operational context of the accessor (create,
     *                   score, etc)
     */
    public TaskAccessor(Element accessor, int context)
            throws InvalidTaskException
    {
        String str;
        // copy field data as is
        m_name = accessor.getAttribute("name");
        m_info = XmlSupport.getElementText(accessor, "information");
        m_context = context;

        str = accessor.getAttribute("mode");
        if (str == null)
            m_mode = 0;
        else
            m_mode = Util.stringTableIndex(ACC_MODES, str);
        m_parameter = accessor.getAttribute("parameter");

        str = accessor.getAttribute("type");
        // A missing or trivial type becomes 1 in context 3 and 0 otherwise.
        if (Util.isTrivial(str))// default content and default type
        {
            if (m_context == CONTEXT_SPEC)
                m_type = TYPE_NUMERICAL;
            else
                m_type = TYPE_NONE;
        }
        else
            m_type = Util.stringTableIndex(TYPES, str);

        str = accessor.getAttribute("role");
        m_role = Util.stringTableIndex(IAccessorTypes.ROLES, str);

        // get storage type
        str = accessor.getAttribute("storage");
        if (Util.isTrivial(str))
        {
            if (m_context == CONTEXT_SPEC)
            {// default storage
                if (m_type == TYPE_NUMERICAL)
                    m_storageType = STORAGE_NATIVE;
                else
                    m_storageType = STORAGE_UNKNOWN;
            }
            else
                m_storageType = STORAGE_UNKNOWN;
        }
        else
            m_storageType = Util.stringTableIndex(STORAGE_TYPES, str);

        // copy model attributes
        m_isModel = accessor.getAttribute("model").equals("true");

        // get domain collection
        NodeList list = accessor.getElementsByTagName("domain");
        int i, len = list.getLength();
        m_domains = new ITaskDomain[len];
        Element domain;
        ITaskDomain myDom;
        for (i = 0; i < len; i++)
        {
            domain = (Element) list.item(i);
            myDom = new TaskDomain(domain);
            myDom.setContext(m_context);
            m_domains[i] = myDom;
        }

        list = accessor.getElementsByTagName("transform");
        if (list != null)
        {
            len = list.getLength();
            m_transforms = new ITaskTransform[len];
            Element trans;
            ITaskTransform myTrans;
            for (i = 0; i < len; i++)
            {
                trans = (Element) list.item(i);
                myTrans = new TaskTransform(trans);
                myTrans.setContext(m_context);
                m_transforms[i] = myTrans;
            }
        }
        else
            m_transforms = new TaskTransform[0];

        if (!m_isModel)
        {
            list = accessor.getElementsByTagName("anchor");
            Element anchor = (Element) list.item(0);
            if (anchor != null)
            {
                m_anchor = new AccessorAnchor(anchor, m_context);
                // An anchor with no expression is kept only in context 0.
                if (m_context != CONTEXT_TEMPLATE 
                        && Util.isTrivial(m_anchor.getExpression()))
                // IGNORE anchor without an expression outside context 0
                    m_anchor = null;
            }
            // A client's task (context 0) shows an empty anchor where a saved task dropped it.
            else if (m_context == CONTEXT_TEMPLATE)
                m_anchor = new AccessorAnchor();
        }
        // check for external expression
        str = XmlSupport.getChildText(accessor, "expression");
        // A child "expression" replaces every domain parsed above with a single domain. It also
        // forces role 0, storage 1 and mode 0.
        if (!str.equals(""))
        {
            m_domains = new ITaskDomain[] { new TaskDomain(str) };
            m_role = ROLE_PREDICTOR;
            // expression is structural, so always reflect it forward
            m_storageType = 1;
            m_mode = 0;
        }
        Element cellDataElement = XmlSupport.getElement(accessor, "CellData");
        if (cellDataElement != null)
        {
            int ordinal;
            Element cellElement;
            NodeList cellList = cellDataElement.getElementsByTagName("Cell");
            int size = 0;
            for (i = 0; i < cellList.getLength(); i++)
                size = Math.max(size, Integer.parseInt(((Element)cellList.item(i)).getAttribute("ordinal")) + 1);
            m_cellData = new double[size];
            Arrays.fill(m_cellData, Double.NaN);
            for (i = 0; i< cellList.getLength(); i++)
            {
                cellElement = (Element)cellList.item(i);
                // Values are stored by their "ordinal" attribute, not by document order. The
                // array spans the highest ordinal, and a missing ordinal leaves NaN.
                ordinal = Integer.parseInt(cellElement.getAttribute("ordinal"));
                str = XmlSupport.getElementText(cellElement, "Value");
                m_cellData[ordinal] = Double.parseDouble(str);
            }            
        }



        m_visible = true;
    }

    /**
     * Construct "fake" accesor from array of domains, such as with a classifier
     */
    public TaskAccessor(String name, ITaskDomain[] domains)
    {
        m_name = name;
        m_domains = domains;// all domains will have names
        // These fixed values make a visible model-private accessor in context 4. toXml writes
        // storage 1 and does not write an anchor.
        m_mode = 1;
        m_role = 2;
        m_isModel = true;
        m_info = "Contains attribute domains";
        m_type = TYPE_NONE;
        m_storageType = STORAGE_XML;
        m_context = CONTEXT_UNKNOWN;
        m_taskMode = ITask.MODE_BUILD;
        m_visible = true;

    }

    /**
     * Import data from template accessor
     */
    public void importData(ITaskAccessor dp)
    {
        // Domains are paired by index, so the template needs at least as many domains as this
        // accessor.
        int len = m_domains.length;
        if (m_isModel)
        {// use domains
            ITaskDomain[] myDomains = dp.getDomains();
            for (int i = 0; i < len; i++)
                m_domains[i].importData(myDomains[i]);
            m_storageType = dp.getStorage();
        }
        else
        {
            // get the anchor (a build task keeps none when its anchor expression was empty)
            if (dp.getAnchor() != null && m_anchor != null)
                m_anchor.importData(dp.getAnchor());
            ITaskTransform[] trans = dp.getTransforms();
            if (m_transforms.length == 0)
                m_transforms = trans;
        }
    }

    public boolean hasInternal() {
		// True when some domain has type enumeration 5. That domain serves as the surrogate
		// anchor.
		return getDomain(ISignatureDomain.DOMTYPE_INTERNAL)!=null;
	}

	/**
     * Make XML representation of this accessor
     */
    public Element toXml(Document doc)
    {
        // An invisible accessor produces no element, so callers must allow for a null return.
        if (!m_visible)
            return null;// on purpose
        // set generic data
        Element e = doc.createElement("accessor");
        e.setAttribute("name", m_name);
        e.setAttribute("mode", getMode());
        e.setAttribute("type", getType());
        e.setAttribute("role", getRole());
        // Storage 0 and -1 are defaults and are not written. Any other value is written as a
        // number.
        if ((m_storageType != STORAGE_NATIVE) && (m_storageType != STORAGE_UNKNOWN))
            e.setAttribute("storage", "" + m_storageType);
        if (!Util.isTrivial(m_parameter))
            e.setAttribute("parameter", m_parameter);
        if (m_context!=CONTEXT_SPEC)
            e.appendChild(XmlSupport.newElementWithText(doc, "information", m_info));
        for (int i = 0; i < m_domains.length; i++)
        {
            // contexts 3 and 1 skip external domains
            // without an expression
            if (((m_context != CONTEXT_SPEC) && (m_context != CONTEXT_TASK))
                || !m_domains[i].isExternal()
                || !Util.isTrivial(m_domains[i].getExpression()))
            {
                // The domain takes this accessor's context before being serialized. The same
                // applies to transforms and to validation.
                m_domains[i].setContext(m_context);
                e.appendChild(m_domains[i].toXml(doc));
            }
        }

        if (m_isModel)
            e.setAttribute("model", "true");
        else
        {
        	// surrogate keys needed unless an internal domain serves this accessor
            if ((!hasInternal())
            		&& (m_taskMode != ITask.MODE_SCORE_DATA)
            		&& (m_taskMode != ITask.MODE_SCORE_DEPLOY_DATA))
            {
                if (m_anchor != null)
                    e.appendChild(m_anchor.toXml(doc));
            }
        }

        for (int i = 0; i < m_transforms.length; i++)
        {
            m_transforms[i].setContext(m_context);
            e.appendChild(m_transforms[i].toXml(doc));
        }
        
        // content operation may want to transmit cell data, NaN cells are skipped
        if (m_cellData != null)
        {
            Element cellElement, valueElement;
            Element cellDataElement = XmlSupport.spawn(e, "CellData");
            for (int i = 0; i< m_cellData.length; i++)
            {
                double value = m_cellData[i];
                // NaN cells are left out. The reader then sees a shorter list, while the written
                // ordinals keep the gaps.
                if (!Double.isNaN(value))
                {
                    cellElement = XmlSupport.spawn(cellDataElement, "Cell");
                    cellElement.setAttribute("ordinal", String.valueOf(i));
                    valueElement = XmlSupport.spawn(cellElement, "Value");
                    XmlSupport.spawnText(valueElement, String.valueOf(value));
                }
            }
        }
        return e;
    }
    
	/**
	 * Writes every cell, NaN included, with its array index as the ordinal.
	 */
	static public void writeCellData(double[] cellData, Element parent) 
	{
        Element cellElement, valueElement;
        Element cellDataElement = XmlSupport.spawn(parent, "CellData");
        for (int i = 0; i< cellData.length; i++)
        {
            cellElement = XmlSupport.spawn(cellDataElement, "Cell");
            cellElement.setAttribute("ordinal", String.valueOf(i));
            valueElement = XmlSupport.spawn(cellElement, "Value");
            XmlSupport.spawnText(valueElement, String.valueOf(cellData[i]));
        }			
	}

	static public double[] readCellData(Element cellDataElement) 
	{
        Element cellElement, valueElement;
	    NodeList valueList = cellDataElement.getElementsByTagName("Value");
        // The array length is the number of Value elements. Each value goes to its parent Cell's
        // ordinal, so the ordinals must lie from 0 up to count−1.
        double[] cellData = new double[valueList.getLength()];
        String str;
        for (int i = 0; i< cellData.length; i++)
        {
            valueElement = (Element)valueList.item(i);
            cellElement = (Element)valueElement.getParentNode();
            int ordinal = Integer.parseInt(cellElement.getAttribute("ordinal"));
            str = XmlSupport.getElementText(valueElement);
            cellData[ordinal] = Double.parseDouble(str);
        }			
        return cellData;
	}
	
	 

    public boolean isVisible()
    {
        return m_visible;
    }

    public void setVisible(boolean visible)
    {
        m_visible = visible;
    }

    public String getName()
    {
        return m_name;
    }

    public String getInformation()
    {
        return m_info;
    }

    public String getMode()
    {
        // A negative mode maps to null instead of indexing the table.
        if (m_mode < 0)
            return null;
        else
            return ACC_MODES[m_mode];
    }

    public boolean isModelPrivate()
    {
        return m_isModel;
    }

    public String getType()
    {
        if (m_type >= 0)
            return TYPES[m_type];
        else
            return "";
    }

    public String getRole()
    {
        if (m_role >= 0)
            return ROLES[m_role];
        else
            return "";
    }

    public int getTypeEnum()
    {
        return m_type;
    }

    public int getModeEnum()
    {
        return m_mode;
    }

    public int getRoleEnum()
    {
        return m_role;
    }

    public boolean isPredictor()
    {
        return m_role == ROLE_PREDICTOR;
    }

    public boolean isTarget()
    {
        return m_role == ROLE_TARGET;
    }

    public boolean isModel()
    {
        return m_role == ROLE_MODEL;
    }

    public void setMode(int i)
    {
        m_mode = i;
    }

    /**
     * Return domain info
     */
    public ITaskDomain[] getDomains()
    {
        return m_domains;
    }

    /**
     * Return transform info
     */
    public ITaskTransform[] getTransforms()
    {
        return m_transforms;
    }

    /**
     * Set transform info
     */
    public void setTransforms(ITaskTransform[] transforms)
    {
        m_transforms = transforms;
    }

    /**
     * Return anchor info, NULL if accessor is unanchored
     */
    public IAccessorAnchor getAnchor()
    {
        return m_anchor;
    }

    public String getParameter()
    {
        return m_parameter;
    }

    public int getStorage()
    {
        return m_storageType;
    }

    public void setStorage(int i)
    {
        // Any value other than 1 is stored as 0.
        if (i != 1)
            i = 0;
        m_storageType = i;
    }

    public void setContext(int context)
    {
        m_context = context;
    }

    /**
     * Do a self-test to catch inconsistent accessors
     * Action is task dependent
     * @param action the validation action
     */
    public void validate(int action) throws InvalidTaskException
    {
        if (Util.isTrivial(m_name))
            throw new InvalidTaskException(TASK_PARAMETER_MISSING,
                                           "accessor name");
        if (m_info == null)
            throw new InvalidTaskException(TASK_PARAMETER_MISSING,
                                           "accessor info");
        if (m_mode < 0)
            throw new InvalidTaskException(TASK_PARAMETER_VALUE_INVALID, "accessor mode");
        if (m_type < 0)
            throw new InvalidTaskException(TASK_PARAMETER_VALUE_INVALID, "accessor type");
        if (m_domains == null)
            throw new InvalidTaskException(TASK_PARAMETER_MISSING,
                                           "accessor domain info");

        ITaskDomain domain;
        for (int i = 0; i < m_domains.length; i++)
        {
            domain = m_domains[i];
            Util.verifyAssertion(domain != null);
            domain.setContext(m_context);
            domain.validate(action);
        }

        ITaskTransform transform;
        for (int i = 0; i < m_transforms.length; i++)
        {
            transform = m_transforms[i];
            Util.verifyAssertion(transform != null);
            transform.setContext(m_context);
            transform.validate(action);
        }

        // The anchor is checked only under the same conditions used when creating and writing it.
        // A null anchor passes.
        if (!m_isModel 
        		&& !hasInternal()
        		&& (m_taskMode != ITask.MODE_SCORE_DATA)
        		&& (m_taskMode != ITask.MODE_SCORE_DEPLOY_DATA))
        {
            if (m_anchor != null)
                m_anchor.validate(action);
        }
    }

    public ITaskDomain getDomain(String name)
    {
        int len = m_domains.length;
        for (int i = 0; i < len; i++)
        {
            ITaskDomain dom = m_domains[i];
            // A domain with a null name throws here. The first match wins.
            if (dom.getName().equals(name))
                return dom;
        }
        return null;
    }

    /**
     * Return domain with the given type enumeration
     */
    public ITaskDomain getDomain(int nameType)
    {
        int len = m_domains.length;
        for (int i = 0; i < len; i++)
        {
            ITaskDomain dom = m_domains[i];
            if (dom.getTypeEnum() == nameType)
                return dom;
        }
        return null;

    }

    public void deleteDomain(String name)
    {
        ITaskDomain dom = getDomain(name);
        if (dom != null)
        {
            // After the match, later entries shift down by one. Only the first domain with that
            // name is removed.
            ITaskDomain[] newDoms = new ITaskDomain[m_domains.length - 1];
            for (int i = 0; i < m_domains.length; i++)
            {
                if (m_domains[i] == dom)
                    dom = null;
                else if (dom != null)
                    newDoms[i] = m_domains[i];
                else
                    newDoms[i - 1] = m_domains[i];
            }
            m_domains = newDoms;
        }
    }

    /**
     * Set the domain to a given value and add if necessary
     */
    public void setDomain(ITaskDomain dom)
    {
        String name = dom.getName();
        int len = m_domains.length;
        for (int i = 0; i < len; i++)
        {
            // A domain with the same name is replaced in place. Otherwise the array grows by one
            // and the new domain goes at the end.
            if (name.equals(m_domains[i].getName()))
            {
                m_domains[i] = dom;
                return;
            }
        }

        ITaskDomain[] newDoms = new ITaskDomain[len + 1];
        System.arraycopy(m_domains, 0, newDoms, 0, len);
        newDoms[len] = dom;
        m_domains = newDoms;
    }

    // set task mode parameter
    public void setTaskMode(int mode) { m_taskMode = mode; }

    public double[] getCellData() { return m_cellData; }

    public void setCellData(double[] data) { m_cellData = data; }
}
