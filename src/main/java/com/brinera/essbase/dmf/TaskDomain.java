package com.brinera.essbase.dmf;

import com.brinera.essbase.util.Pmml;
import com.brinera.essbase.util.Util;
import com.brinera.essbase.util.XmlSupport;

import java.util.Arrays;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The TaskDomain class is a member of the task package which is part of the build time
 * engine of the Essbase Accelerator. It is an implementation of ITaskDomain
 *
 */
public class TaskDomain extends SignatureDomain implements ITaskDomain, IAccessorTypes, IPrivateConstants,
        IGlobalConstants, Pmml
{
    /**
     * Starts empty rather than null so getExpression and the trim in the element constructor path
     * have a value before any expression is set.
     */
    String m_expression = ""; // expression of this domain
    boolean m_hasMap;  // flag that a mapping exists
    /**
     * Holds pairs as two halves, not interleaved: for n pairs, index i is the "from" name and
     * index i + n the matching "to" name.
     */
    String[] m_maps;  // corresponding external-model mapping  (mapping)
    String[] m_axis; // axis and axis info in xml format
    String[] m_values;   // all possible value this domain has as member
    int m_context; // usage context
    String m_size = ""; // the size if given by the external model
    /**
     * Stays -1 unless the DMF element carries a non-empty "dimension" attribute or setDimension is
     * called; toXml writes it only when it is 0 or more.
     */
    int m_dimension = -1;   // the mining model data mining dimension this domain corresponds to


    /**
     *   Constructs a new external TaskDomain.
     */
    public TaskDomain()
    {
        m_context = CONTEXT_TEMPLATE;
        m_name = "External";
        // Type 4 is what isExternal tests for, so this constructor always yields an external
        // domain.
        m_type = DOMTYPE_EXTERNAL;
        m_info = "Determines the scope of the model";
        m_hasMap = false;
    }


    /**
     *   Constructs a TaskDomain by importing it from a Domain, probably from an external model.
     *
     * @param sDomain the domain to import
     */
    public TaskDomain(ISignatureDomain sDomain)
    {
        m_name = sDomain.getName();
        m_info = sDomain.getInformation();
        m_type = sDomain.getTypeEnum();
        m_size = sDomain.getSize();
        m_context = CONTEXT_TEMPLATE;
        m_hasMap = false;
        // The array is shared, not copied, so a change to one domain's caption entries shows in
        // the other.
        m_captions = ((SignatureDomain) sDomain).m_captions; // share the captions of the source domain
    }


    /**
     *   Constructs a new TaskDomain from the DMF xml representation.
     *
     * @param element the DMF xml representation of a domain element
     */
    public TaskDomain(Element element) throws InvalidTaskException
    {
        super(element);
        // Internal and model domains keep the context, size, dimension, expression and mapping
        // defaults; nothing below is read for them.
        if (isInternal() || isModel()) // domain is created by the engine
        {
            return;
        }
        else
        {
            m_context = CONTEXT_UNKNOWN; // default
        }
        m_size = element.getAttribute("size");
        String dim = element.getAttribute("dimension");
        if (!dim.equals(""))
        {
            // A non-numeric "dimension" attribute throws NumberFormatException out of the
            // constructor, not InvalidTaskException.
            m_dimension = Integer.parseInt(dim);
        }
        try
        {
            m_expression = XmlSupport.getElementText(element, "expression").trim();
        }
        catch (Exception e)
        {
            // Any failure reading or trimming the expression child, including a missing element,
            // is reported as the same invalid-task error.
            throw new InvalidTaskException(TASK_NODE_MISSING, "Missing or wrong expression");
        }
        Element mapping = XmlSupport.getElement(element, "mapping");
        if (mapping != null)
        {
            // The mapping counts as a name mapping only when type is exactly "name"; the assign
            // pairs are still loaded for any other type.
            m_hasMap = mapping.getAttribute("type").equals("name");
            NodeList assigns = mapping.getElementsByTagName("assign");
            int len = assigns.getLength();
            // Example: 3 assign elements give a 6-slot array, "from" names in 0..2 and "to" names
            // in 3..5.
            m_maps = new String[len * 2];
            for (int i = 0; i < len; i++)
            {
                Element assign = (Element) assigns.item(i);
                m_maps[i] = assign.getAttribute("from");
                m_maps[i + len] = assign.getAttribute("to");
            }
            // neither the "from" half nor the "to" half may contain duplicates
            String[] temp = new String[len];
            for (int i = 0; i < 2; i++)
            {
                // Sorting a copy keeps the pair order in m_maps; after sorting, equal names sit
                // next to each other, so one neighbour pass finds every duplicate.
                System.arraycopy(m_maps, i * len, temp, 0, len);
                Arrays.sort(temp);
                for (int j = 1; j < len; j++)
                {
                    // A missing "from" or "to" attribute reads as "", so two empty names also
                    // count as a duplicate.
                    if (temp[j - 1].equals(temp[j]))
                    {
                        throw new InvalidTaskException(TASK_COUNT_MISMATCH, "Duplicate mappings", "mapping", "members", temp[j]);
                    }
                }
            }
        }

        Element axisInfo = XmlSupport.getElement(element, "AxisInfo");
        Element axis = XmlSupport.getElement(element, "Axis");
        if (axis != null)
        {
            // Stored as serialized text, AxisInfo first and Axis second, which is the order toXml
            // reads them back; AxisInfo is serialized even when absent.
            m_axis = new String[]{XmlSupport.outNode(axisInfo), XmlSupport.outNode(axis)};
        }
    }



    /**
     *   Constructs a new TaskDomain for 'Sequence' domain
     *
     * @param expression the expression of the sequence domain
     */
    TaskDomain(String expression)
    {
        m_name = "Sequence";
        m_type = DOMTYPE_SEQUENCE;
        m_info = "";
        m_expression = expression;
        m_context = CONTEXT_UNKNOWN;
        // A sequence domain never has an external size, so the inherited fallback size is blanked
        // to keep toXml from writing one.
        m_FSize = "";
    }


    /**
     * get the size if given by the external model
     * @return a String representing the size <br>
     * return "" is if not given
     */
    @Override
    public String getSize()
    {
        return m_size;
    }


    /**
     * update the expression from a TaskDomain of a different model
     * @param tDomain the domain from which to update from
     */
    @Override
    public void importData(ITaskDomain tDomain)
    {
        String expression = tDomain.getExpression();
        // A null expression from the source becomes "" so this domain's expression is never left
        // null by an import.
        if (expression == null)
        {
            m_expression = "";
        }
        else
        {
            m_expression = expression.trim();
        }
    }



    /**
     * Outputs a dmf task file representation of this ITaskDomain.
     *
     * @param doc the factory of all dom elements and for the dmf task file
     * @return Element the dmf task file representation of this task domain
     */
    @Override
    public Element toXml(Document doc)
    {
        Element element = doc.createElement("domain");
        element.setAttribute("name", m_name);
        // A negative type has no entry in the type table, so the first domain type name is written
        // instead.
        if (m_type < 0)
            element.setAttribute("type", ISignatureDomain.DOMAIN_TYPES[0]);
        else
            element.setAttribute("type", getType());
        // The size from the external model wins; the inherited size is written only when no
        // external size is set.
        if (!m_size.equals(""))
            element.setAttribute("size", m_size);
        else
            if (!m_FSize.equals(""))
            element.setAttribute("size", m_FSize);
        if (m_dimension >= 0)
            element.setAttribute("dimension", String.valueOf(m_dimension));
        // Context 3 leaves out the information child; other contexts write it when info is
        // present.
        if (m_context != CONTEXT_SPEC && m_info != null)
            element.appendChild(XmlSupport.newElementWithText(doc, "information", m_info));
        if (m_type == DOMTYPE_MODELDATA && m_captions != null)
            for (int i = 0; i < m_captions.length; i++)
            {
                XmlSupport.spawnText(XmlSupport.spawn(element, "Caption"), m_captions[i]);
            }
        Element expression = XmlSupport.spawn(element, "expression");
        if (m_expression != null)
            expression.appendChild(doc.createTextNode(m_expression));
        // A mapping element is written when the flag is set or pairs exist, and it is always
        // tagged as a name mapping.
        if (m_hasMap || m_maps != null)  // only do these things if there is a mapping
        {
            Element mapping = XmlSupport.spawn(element, "mapping"); // make a mapping element
            mapping.setAttribute("type", "name");
            if (m_maps != null)
            {
                int size = m_maps.length / 2;
                // An odd-length pair array cannot be split into halves, so the whole domain
                // serializes to null and the caller gets no element.
                if (m_maps.length % 2 != 0) // odd number of mapping?
                {
                    return null; // can't construct mapping
                }
                for (int i = 0; i < size; i++)
                {
                    Element assign = XmlSupport.spawn(mapping, "assign"); // generate assign from m_maps
                    assign.setAttribute("from", m_maps[i]);
                    assign.setAttribute("to", m_maps[i + size]);
                }
            }
        }
        if (m_axis != null)
        {
            // Each stored string is parsed back to an element and copied into the new document,
            // since nodes from another document cannot be appended directly.
            XmlSupport.copyElement(XmlSupport.getStringElement(m_axis[0]), doc, XmlSupport.spawn(element, "AxisInfo"));
            XmlSupport.copyElement(XmlSupport.getStringElement(m_axis[1]), doc, XmlSupport.spawn(element, "Axis"));
        }
        return element;
    }


    /**
     * get the expression of this domain
     * @return String representation of the expression
     */
    @Override
    public String getExpression()
    {
        return m_expression;
    }


    /**
     * set the expression of this domain
     * @param expression the desired expression
     */
    @Override
    public void setExpression(String expression)
    {
        m_expression = expression;
    }


    /**
     * returns a flag indicating if this is an external domain
     * @return true -external, false otherwise
     */
    @Override
    public boolean isExternal()
    {
        return m_type == DOMTYPE_EXTERNAL;
    }


    /**
     * returns a flag indicating if this is a model domain
     * @return true -model, false otherwise
     */
    public boolean isModel()
    {
        return m_type == DOMTYPE_MODELDATA;
    }


    /**
     * set the usage context of this Domain
     * @param context context of usage
     */
    @Override
    public void setContext(int context)
    {
        m_context = context;
    }


    /**
     * Make sure this TaskDomain is valid in the given context.  If not, an InvalidTaskException is thrown.
     * @param context the usage context of this TaskDomain
     * @throws InvalidTaskException if this TaskDomain is not valid in the given context
     */
    @Override
    public void validate(int context) throws InvalidTaskException
    {
        if (Util.isTrivial(m_name)) // missing name?
        {
            throw new InvalidTaskException(TASK_PARAMETER_MISSING, "domain name");
        }
        if (m_info == null) // missing information?
        {
            throw new InvalidTaskException(TASK_PARAMETER_MISSING, "domain info");
        }
        // Only contexts 1 and 3 accept external, internal and model domains without an expression;
        // any other context checks only that the expression is not null.
        if (m_context == CONTEXT_TASK || m_context == CONTEXT_SPEC)
        {
            if (isExternal()) // external domain requires no more checks for valid
            {
                return;
            }
            if (isInternal()) // internal domain requires no more checks for valid
            {
                return;
            }
            if (isModel()) // model domain requires no more checks for valid
            {
                return;
            }
            // Sequence domains (type 2) and score contexts may have an empty expression;
            // everything else needs a non-trivial one.
            if (Util.isTrivial(m_expression) && m_type != DOMTYPE_SEQUENCE
                    && !Task.isScore(context)) // missing expression?
            {
                throw new InvalidTaskException(TASK_PARAMETER_MISSING, "domain expression");
            }
        }
        else
        {
            if (m_expression == null) // missing expression?
            {
                throw new InvalidTaskException(TASK_PARAMETER_MISSING, "domain expression");
            }
        }
    }


    /**
     * Determines if the size of this domain can still be set, i.e. a size is given but is not yet a number.
     * @return      true if this domain's size can be set, false otherwise.
     */
    @Override
    public boolean isSizeable()
    {
        // Sizeable means a symbolic size: non-empty but not yet an integer, so it can be replaced
        // once by a real number.
        return !Util.isTrivial(m_size) && !Util.isInteger(m_size);
    }


    /**
     * set the size of this domain
     * @param size the size of this domain
     */
    @Override
    public void setSize(String size)
    {
        // A numeric size replaces only a symbolic one; a size that is already an integer is never
        // overwritten here.
        if (isSizeable() && Util.isInteger(size))
        {
            m_size = size;
        }
        else
        {
            // "" clears the size only while it is not numeric, so an established integer size
            // cannot be erased through this overload.
            if (!Util.isInteger(m_size) && size.equals(""))
                m_size = "";
        }
    }


    /**
     * set the size of this domain
     * @param size the size of this domain
     */
    @Override
    public void setSize(int size)
    {
        // Unlike the String overload, this always overwrites, even a size that is already numeric.
        m_size = String.valueOf(size);
    }


    /**
     * get the corresponding mining model dimension of this domain
     * @return the representing dimension<br>
     * return <b>-1</b> if not corresponding dimension exist
     */
    @Override
    public int getDimension()
    {
        return m_dimension;
    }


    /**
     * set the corresponding mining model dimension of this domain
     * @param dimension the corresponding dimension of the mining model
     */
    @Override
    public void setDimension(int dimension)
    {
        m_dimension = dimension;
    }


    /**
     * get the cube axis
     * @return the axis info and axis in xml format
     */
    @Override
    public String[] getAxis()
    {
        return m_axis;
    }


    /**
     * set the cube axis
     * @param axis the desired cube axis
     */
    @Override
    public void setAxis(String[] axis)
    {
        m_axis = axis;
    }


    /**
     * set a set of possible values
     * @param values the set of all possible values for this domain
     */
    @Override
    public void setPossibleValues(String[] values)
    {
        m_values = values;
    }


    /**
     * get a set of possible values
     * @return the set of all possible values for this domain
     */
    @Override
    public String[] getPossibleValues()
    {
        return m_values;
    }


    /**
     * get the set of captions for this domain
     * @return a string array of captions for this domain <br>
     * return null if no caption set
     */
    @Override
    public String[] getCaptions()
    {
        return m_captions;
    }


    /**
     * get if this domain has any corresponding externel model mappings
     * @return boolean  <b>true</b> if has mappings, <b>false</b> otherwise
     */
    @Override
    public boolean hasMap()
    {
        return m_hasMap;
    }


    /**
     * set whether this expression has a mapping
     * @param hasMap flag to set the mapping to
     */
    @Override
    public void setMapping(boolean hasMap)
    {
        m_hasMap = hasMap;
    }


    /**
     * get all the corresponding external model mappings; the first half holds the "from" names,
     * the second half the "to" names.
     * @return a string array of external and mining model member names
     */
    @Override
    public String[] getMaps()
    {
        return m_maps;
    }


    /**
     * set the node mapping of the domain
     * @param maps string array of mapping pairs
     */
    @Override
    public void setMaps(String[] maps)
    {
        m_maps = maps;
    }


    /**
     * does this domain have expression defined
     * @return boolean <b>true</b> if has expression, <b>false</b> otherwise
     */
    @Override
    public boolean hasExpression()
    {
        // Unlike validate, whitespace-only counts as no expression here.
        return m_expression != null && !m_expression.trim().equals("");
    }


    /**
     * Given a string, it finds all the compound field in the string
     * @param expression the clause from which to find the compound fields
     * @return the list of fields in the given expression string
     */
    static public String[] getFields(String expression)
    {
        // Parses "{(a),(b)}" or "{[a],[b]}" into its group contents using a small state machine
        // keyed by the last structural character.
        Vector list = new Vector();
        int jump = 1;
        int lead = (int) '(';
        int end = (int) ')';
        // Parentheses take priority; brackets are used only when no '(' occurs at all, and then a
        // stray ')' makes the input invalid.
        if (expression.indexOf('(') < 0) // using '[]' to enclose group?
        {
            lead = (int) '[';
            end = (int) ']';
            // With brackets, jump 0 keeps the brackets in each field, so "{[a],[b]}" yields "[a]"
            // and "[b]", while "{(a),(b)}" yields "a" and "b".
            jump = 0;
            if (expression.indexOf(')') >= 0)
            {
                return null;
            }
        }
        int s = -1;
        int status = (int) 's'; // (s)tart
        for (int i = 0; i < expression.length(); i++)
        {
            char c = expression.charAt(i);
            // Only one '{' is allowed, and it must come first among structural characters; text
            // before it is ignored.
            if (c == '{')
            {
                if (status == (int) 's')
                    status = (int) '{';
                else
                {
                    return null;
                }
            }
            else
            {
                if (c == lead)
                {
                    if (status == '{' || status == ',')
                    {
                        s = i;
                        status = lead;
                    }
                    else
                    {
                        return null;
                    }
                }
                else
                {
                    if (c == end)
                    {
                        if (status == lead)
                        {
                            // Characters other than the structural ones are skipped by the state
                            // machine, so nested delimiters of the other kind end up inside the
                            // field.
                            list.add(expression.substring(s + jump, i + 1 - jump));
                            status = end;
                        }
                        else
                        {
                            return null;
                        }
                    }
                    else
                    {
                        if (c == ',')
                        {
                            if (status == end)
                                status = ',';
                            else
                            {
                                return null;
                            }
                        }
                        else
                        {
                            if (c == '}')
                            {
                                // "{}" yields one empty field, not an empty array; input with no
                                // braces at all gives an empty array.
                                if (status == '{')
                                    list.add("");
                                else if (status != end)
                                    return null;
                                status = '}';
                            }
                        }
                    }
                }
            }
        }
        String[] fields = new String[list.size()];
        list.toArray(fields);
        return fields;
    }


    /**
     * Given a tuple formatted string, it finds all the compound field in the string
     * @param expression the clause from which to find the compound fields
     * @return the list of fields in the given expression string
     */
    static public String[] getTuple(String expression)
    {
        Vector list = new Vector();
        int status = (int) 's'; // (s)tart
        int s = -1; // current start
        char c;
        for (int i = 0; i < expression.length(); i++)
        {
            c = expression.charAt(i);
            if (c == '[')
            {
                if (status == (int) 's' || status == ',')
                    s = i + 1;
                else
                {
                    return null;
                }
            }
            else
            {
                if (c == ']')
                {
                    if (status == '[')
                    {
                        // The field excludes the brackets; nested '[' inside a field is rejected
                        // because status is then '['.
                        list.add(expression.substring(s, i));
                    }
                    else
                    {
                        return null;
                    }
                }
                else
                {
                    if (c == ',')
                    {
                        // A comma at the start or after another comma records an empty field, but
                        // status is not ']' there, so such input ends up null anyway.
                        if (status == 's' || status == ',')
                        {
                            list.add("");
                        }
                        if (status != ']')
                            return null;
                    }
                }
            }
            // The state update runs after each check, so each check sees the previous structural
            // character.
            if (c == '[' || c == ']' || c == ',')
            {
                status = (int) c;
            }
        }
        // Empty input or a trailing comma adds one empty field; an unclosed '[' makes the whole
        // tuple invalid.
        if (status == 's' || status == ',')
            list.add("");
        if (status == '[')
        {
            return null;
        }
        String[] fields = new String[list.size()];
        list.toArray(fields);
        return fields;
    }


    /**
     * Given an array of tuple formatted strings, it concatenates the fields of all tuples
     * @param tuple the tuples from which to find the compound fields
     * @return the list of fields of all the given tuples
     */
    static public String[] getChain(String[] tuple)
    {
        // Assumes every tuple has as many fields as the first; an empty array, a malformed tuple
        // (null) or a longer tuple throws.
        int count = tuple.length;
        String[] fields = getTuple(tuple[0]);
        // Example: 3 tuples of 2 fields give a flat array of 6, tuple i occupying indices 2i and
        // 2i + 1.
        String[] chain = new String[count * fields.length];
        int len = fields.length;
        System.arraycopy(fields, 0, chain, 0, len);
        for (int i = 1; i < count; i++)
        {
            fields = getTuple(tuple[i]);
            System.arraycopy(fields, 0, chain, i * len, len);
        }
        return chain;
    }


    /**
     * turn a tuple into a MDX string
     * @param tuple array of string to be turn into string
     * @return the MDX string
     */
    static public String tupleToMDX(String[] tuple)
    {
        if (tuple == null || tuple.length == 0)
        {
            return "";
        }
        String mdx = "[" + tuple[0] + "]";
        for (int i = 1; i < tuple.length; i++)
        {
            mdx += ",[" + tuple[i] + "]";
        }
        // A single member is left unparenthesized: {"a"} gives "[a]", {"a","b"} gives "([a],[b])".
        return tuple.length == 1 ? mdx : "(" + mdx + ")";
    }


    /**
     * turn an array of compound field into a MDX string
     * @param fields array of field names to be turn into string
     * @return the MDX string
     */
    static public String fieldsToMDX(String fields[])
    {
        if (fields == null || fields.length == 0)
            return "";
        // Fields are joined as given with no brackets added: {"[a]","[b]"} gives "{[a],[b]}".
        String mdx = fields[0];
        for (int i = 1; i < fields.length; i++)
            mdx += "," + fields[i];
        return "{" + mdx + "}";
    }


    /**
     * turn an axis in xml format into an MDX set of tuples, using the last part of each unique name
     * @param axis the axis in xml format
     * @return the MDX string
     */
    static public String axisToTable(String axis)
    {
        Element axisE = XmlSupport.getStringElement(axis);
        String mdx = "{";
        NodeList tuples = axisE.getElementsByTagName("Tuple");
        int tLen = tuples.getLength();
        for (int i = 0; i < tLen; i++)
        {
            Element tuple = (Element) tuples.item(i);
            mdx += i == 0 ? "(" : ",(";
            NodeList uList = tuple.getElementsByTagName("UName");
            int uLen = uList.getLength();
            for (int j = 0; j < uLen; j++)
            {
                String uname = XmlSupport.getElementText((Element) uList.item(j));
                // Keeps only the last bracketed segment of each unique name, for example
                // "[Year].[Q1]" becomes "[Q1]"; a name with no '[' throws.
                uname = uname.substring(uname.lastIndexOf('['));
                mdx += j == 0 ? uname : "," + uname;
            }
            mdx += ")";
        }
        // No tuples give "{}".
        return mdx + "}";
    }


    /**
     * turn an axis in xml format into one string per tuple
     * @param axis the axis in xml format
     * @param caption true to use the captions, false to use the unique names as MDX sets
     * @return one string per tuple of the axis
     */
    static public String[] axisToArray(String axis, boolean caption)
    {
        Element axisE = XmlSupport.getStringElement(axis);
        NodeList tuples = axisE.getElementsByTagName("Tuple");
        int tLen = tuples.getLength();
        String[] array = new String[tLen];
        for (int i = 0; i < tLen; i++)
        {
            Element tuple = (Element) tuples.item(i);
            if (caption)
            {
                NodeList cList = tuple.getElementsByTagName("Caption");
                int cLen = cList.getLength();
                // Several captions are parenthesized and comma-separated; one caption is left
                // bare, and no caption gives "".
                StringBuffer captionBuf = new StringBuffer(cLen > 1 ? "(" : "");
                for (int j = 0; j < cLen; j++)
                {
                    String captionText = XmlSupport.getElementText((Element) cList.item(j)).trim();
                    captionBuf.append(j == 0 ? captionText : "," + captionText);
                }
                captionBuf.append(cLen > 1 ? ")" : "");
                array[i] = captionBuf.toString();
            }
            else
            {
                NodeList uList = tuple.getElementsByTagName("UName");
                int uLen = uList.getLength();
                // Each tuple becomes its own MDX set: one member gives "{m}", several give
                // "{(m1,m2)}".
                StringBuffer ma = new StringBuffer(uLen > 1 ? "{(" : "{");
                for (int j = 0; j < uLen; j++)
                {
                    String uname = XmlSupport.getElementText((Element) uList.item(j)).trim();
                    ma.append(j == 0 ? uname : "," + uname);
                }
                ma.append(uLen > 1 ? ")}" : "}");
                array[i] = ma.toString();
            }
        }
        return array;
    }
}
