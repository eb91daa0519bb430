/*
 * Represents one entry of a dialog page. An entry has a name, a display type such as "text",
 * "enum", "table" or "choice", a string value, help text and an editable flag. It is bound to one
 * piece of a task: a setting, parameter, accessor, domain, anchor, their structure forms, or the
 * PMML file name. Each constructor records the model object it wraps and stores a DialogHelp item
 * code, and that code picks the branch taken in getValue and setValue. getValue mostly re-reads
 * the bound object and caches the string, while setValue checks the text, writes it to the model
 * and returns false when it rejects it.
 */
package com.brinera.essbase.dmf.client;

import com.brinera.essbase.dmf.IAccessorAnchor;
import com.brinera.essbase.dmf.ILanguageTypes;
import com.brinera.essbase.dmf.IMissingTypes;
import com.brinera.essbase.dmf.IParameterTypes;
import com.brinera.essbase.dmf.IPrivateConstants;
import com.brinera.essbase.dmf.ITask;
import com.brinera.essbase.dmf.ITaskAccessor;
import com.brinera.essbase.dmf.ITaskDomain;
import com.brinera.essbase.dmf.ITaskParameter;
import com.brinera.essbase.dmf.ITaskSetting;
import com.brinera.essbase.dmf.ITaskTransform;
import com.brinera.essbase.dmf.TaskDomain;
import com.brinera.essbase.util.Util;

class PageItem implements IPageItem, IPrivateConstants, IMissingTypes, ILanguageTypes, IParameterTypes
{
    /**
     * Separates packed sub-lists in table values and the tokens of mapping pairs; setValue splits
     * pairs on the same quote character.
     */
    private static final char DELIMITER = '"';

    /**
     * Bound model objects; each constructor fills only those its item type needs, and the rest
     * stay null.
     */
    ITask              m_task;
    ITaskParameter     m_parameter;
    ITaskAccessor      m_accessor;
    ITaskDomain        m_domain;
    IAccessorAnchor    m_anchor;
    ITaskTransform     m_transform;
    DomainStructure    m_domainStructure;
    AnchorStructure    m_anchorStructure;

    String         	   m_name;
    String         	   m_type;
    /**
     * Last value shown or accepted; for most item types getValue overwrites it from the bound
     * model object, so it is authoritative only for info, language, missing and enum-parameter
     * items.
     */
    String         	   m_value;
    String         	   m_info;
    /**
     * Set by the general constructor from whether the name is non-empty, then overridden by most
     * specialised constructors.
     */
    boolean        	   m_editable;
    /**
     * DialogHelp item code that selects the branch in getValue and setValue; a code neither
     * handles makes getValue throw and setValue return false.
     */
    int            	   m_itemType;

    /**
     * Read-only text item: the empty name already makes the general constructor clear m_editable,
     * and type ITEM_INFO makes getValue return the stored text unchanged.
     */
    PageItem(ITask a_task, String a_info)
    {
        this(a_task, "", "text", "", a_info, DialogHelp.ITEM_INFO);
        m_editable = false;
    }

    static String createLanguageEnum(ITask a_task)
    {
        return a_task.getSetting("language").getDialogValue();
    }

    static String createMissingEnum(ITask a_task)
    {
        return a_task.getSetting("missingTreatment").getDialogValue();
    }

    /**
     * Builds an enum item for one of two task settings: ITEM_LANGUAGE selects "language" and any
     * other code selects "missingTreatment", yet the given code is stored, so getValue and
     * setValue handle the item only as ITEM_LANGUAGE or ITEM_MISSING.
     */
    PageItem(ITask a_task, int a_itemType)
    {
        this(a_task,
             a_itemType == DialogHelp.ITEM_LANGUAGE ? "Language" : "Missing treatment",
             "enum",
             a_itemType == DialogHelp.ITEM_LANGUAGE ?
                 createLanguageEnum(a_task):
                 createMissingEnum(a_task),
             a_itemType == DialogHelp.ITEM_LANGUAGE ?
                 a_task.getSetting("language").getDialogInfo():
                 a_task.getSetting("missingTreatment").getDialogInfo(),
             a_itemType);
        m_editable  = true;
    }

    /**
     * Parameter item whose display type name is looked up by the parameter's type code in
     * PARAM_TYPE_DIALOG_NAMES; it starts with the parameter's dialog value, while getValue later
     * returns the parameter's getValue form.
     */
    PageItem(ITask a_task, ITaskParameter a_parameter, String a_info)
    {
        this(a_task,
             a_parameter.getName(),
             PARAM_TYPE_DIALOG_NAMES[a_parameter.getType()],
             a_parameter.getDialogValue(),
             a_info,
             DialogHelp.ITEM_PARAMETER);
        m_parameter = a_parameter;
        m_task      = a_task;
        m_editable  = true;
    }

    /**
     * Same as the parameter item, but tagged ITEM_TRANSFORM_PARAMETER and also holding the
     * transform.
     */
    PageItem(ITask a_task, ITaskTransform a_transform, 
             ITaskParameter a_parameter, String a_info)
    {
        this(a_task,
             a_parameter.getName(),
             PARAM_TYPE_DIALOG_NAMES[a_parameter.getType()],
             a_parameter.getDialogValue(),
             a_info,
             DialogHelp.ITEM_TRANSFORM_PARAMETER);
        m_parameter = a_parameter;
        m_transform = a_transform;
        m_task      = a_task;
        m_editable  = true;
    }

    /**
     * Delegates to the info constructor, so the item has type ITEM_INFO and shows only the given
     * text; getValue and setValue do not touch the accessor for that type.
     */
    PageItem(ITask a_task, ITaskAccessor a_accessor, String a_info)
    {
        this(a_task, a_info);
        m_accessor = a_accessor;
        m_editable = false;
    }

    /**
     * Table item built from an accessor; only ITEM_DOMAINS and ITEM_DATA are accepted, and any
     * other code throws.
     */
    PageItem(ITask a_task, ITaskAccessor a_accessor, int a_itemType)
    {
        m_task          = a_task;
        m_accessor      = a_accessor;
        m_name          = "Predictor data";
        m_type          = "table";
        m_info          = "";
        m_editable      = true;
        m_itemType      = a_itemType;

        // 12: domain descriptions, 11: cell data
        if (a_itemType == DialogHelp.ITEM_DOMAINS)
        {
            ITaskDomain[] domains = a_accessor.getDomains();

            String[] names = new String[domains.length];
            String[] types = new String[domains.length];
            String[] sizes = new String[domains.length];
            for (int i = 0; i < sizes.length; ++i)
            {
                names[i] = domains[i].getName();
                types[i] = domains[i].getType();
                sizes[i] = domains[i].getSize();
            }

            // Three packed lists joined by the delimiter, in this order: names, types, sizes, one
            // entry per domain in accessor order. getValue later rebuilds the value from names and
            // sizes only.
            m_value = DialogHelp.packStrings(names) + DELIMITER +
                      DialogHelp.packStrings(types) + DELIMITER +
                      DialogHelp.packStrings(sizes);
        }
        else if (a_itemType == DialogHelp.ITEM_DATA)
        {
            // Cell data packed into one string of doubles; setValue unpacks the same format back
            // into the accessor.
            m_value = DialogHelp.packDoubles(a_accessor.getCellData());
        }
        else throw new RuntimeException("Wrong item type");
    }

    PageItem(ITask a_task, ITaskDomain a_domain, String a_info)
    {
        this(a_task,
             "Expression",
             "text",
             a_domain.getExpression(),
             a_info,
             DialogHelp.ITEM_EXPRESSION);
        m_domain = a_domain;
        m_editable  = true;
    }

    PageItem(ITask a_task, DomainStructure a_domainStructure, String a_info)
    {
        this(a_task,
             "Expression",
             "text",
             a_domainStructure.getExpression(),
             a_info,
             DialogHelp.ITEM_EXPRESSION_STRUCT);
        m_domainStructure = a_domainStructure;
        m_editable  = true;
    }

    /**
     * Builds the mapping flag, the mapping pairs or the external-members table for a domain. The
     * mode is read from the task before the domain is checked, so a_task must be non-null before
     * the assertion can run.
     */
    PageItem(ITask a_task, ITaskDomain a_domain, String a_info, int a_itemType)
    {
        m_task      = a_task;
        m_domain    = a_domain;
        m_info      = a_info;
        m_editable  = true;
        m_itemType  = a_itemType;
        int mode = a_task.getMode();
        Util.verifyAssertion(a_domain != null, "Domain is null and void");

        if (a_itemType == DialogHelp.ITEM_MAPPING)
        {
            m_name  = "mapping";
            m_type  = "choice";
            // Stored as "true" or "false", the only two values setValue accepts for this item.
            m_value = m_domain.hasMap() ? "true" : "false";
            m_itemType  = DialogHelp.ITEM_MAPPING;
        }
        else if (a_itemType == DialogHelp.ITEM_PAIRS)
        {
            m_name  = "pairs";
            m_type  = "table";
            m_value = Util.pack(m_domain.getMaps(), DELIMITER);
        }
        else if (a_itemType == DialogHelp.ITEM_EXTERNAL)
        {
            m_name  = "External";
            m_type  = "table";

            int dimension = m_domain.getDimension();
            // In the two scoring modes the domain's current expression is ignored, so the empty
            // branch below rebuilds it.
            boolean notVerify = (mode == ITask.MODE_SCORE_CUBE || mode == ITask.MODE_SCORE_DATA);
            String expression = notVerify ? "" : m_domain.getExpression();
            // With no expression, the value is dimension minus one delimiters, a separator between
            // each of dimension empty entries; for example, dimension 3 gives two quote
            // characters. That value is turned into an MDX tuple, wrapped in braces and stored as
            // the domain's new expression, so the domain and the table start in step.
            if (expression.equals(""))
            {
                Util.verifyAssertion(dimension >= 1, "Dimensions count negative or zero");
                String value = "";
                for(int i=1; i<dimension; i++)
                    value += DELIMITER;
                m_value = value;

                String tuple = TaskDomain.tupleToMDX(DialogHelp.unpackStrings(value));
                m_domain.setExpression('{' + tuple + '}');
            }
            else
                m_value = DialogHelp.packStrings(TaskDomain.getChain(TaskDomain.getFields(expression)));
        }
        else Util.verifyAssertion(false, "Unknown item type");
    }

    /**
     * Structure counterpart of the domain constructor above, with the same three item types and
     * the same scoring-mode rule, but without the null check on its argument.
     */
    PageItem(ITask a_task, DomainStructure a_domainStructure, String a_info, int a_itemType)
    {
        m_task            = a_task;
        m_domainStructure = a_domainStructure;
        m_info            = a_info;
        m_editable        = true;
        m_itemType        = a_itemType;
        int mode = a_task.getMode();

        if (a_itemType == DialogHelp.ITEM_MAPPING_STRUCT)
        {
            m_name  = "mapping";
            m_type  = "choice";
            m_value = m_domainStructure.hasMap() ? "true" : "false";
        }
        else if (a_itemType == DialogHelp.ITEM_PAIRS_STRUCT)
        {
            m_name  = "pairs";
            m_type  = "table";
            m_value = Util.pack(m_domainStructure.getMaps(), DELIMITER);
        }
        else if (a_itemType == DialogHelp.ITEM_EXTERNAL_STRUCT)
        {
            m_name  = "External";
            m_type  = "table";

            int dimension = m_domainStructure.getDimension();
            boolean notVerify = (mode == ITask.MODE_SCORE_CUBE || mode == ITask.MODE_SCORE_DATA);
            String expression = notVerify ? "" : m_domainStructure.getExpression();
            if (expression.equals(""))
            {
                Util.verifyAssertion(dimension >= 1, "Dimensions count negative or zero");
                String value = "";
                for(int i=1; i<dimension; i++)
                    value += DELIMITER;
                m_value = value;

                String tuple = TaskDomain.tupleToMDX(DialogHelp.unpackStrings(value));
                m_domainStructure.setExpression('{' + tuple + '}');
            }
            else
                m_value = DialogHelp.packStrings(TaskDomain.getChain(TaskDomain.getFields(expression)));
        }
        else Util.verifyAssertion(false, "Unknown item type");
    }

    /**
     * A null anchor is allowed: the value starts empty, getValue keeps returning an empty string,
     * and setValue drops input while still returning true.
     */
    PageItem(ITask a_task, IAccessorAnchor a_anchor, String a_info)
    {
        this(a_task,
             "Expression",
             "text",
             a_anchor == null ? "" : a_anchor.getExpression(),
             a_info,
             DialogHelp.ITEM_ANCHOR);
        m_anchor = a_anchor;
        m_editable  = true;
    }

    PageItem(ITask a_task, AnchorStructure a_anchorStructure, String a_info)
    {
        this(a_task,
             "Expression",
             "text",
             a_anchorStructure.getExpression(),
             a_info,
             DialogHelp.ITEM_ANCHOR_STRUCT);
        m_anchorStructure = a_anchorStructure;
        m_editable  = true;
    }

    /**
     * PMML item holding the file name as given; getValue re-reads it from the task, and setValue
     * stores it in both the item and the task.
     */
    PageItem(ITask a_task, String a_pmml, String a_info)
    {
        m_name     = "PMML file name";
        m_task     = a_task;
        m_type     = "text";
        m_value    = a_pmml;
        m_info     = a_info;
        m_editable = true;
        m_itemType = DialogHelp.ITEM_PMML;
    }

    /**
     * General constructor used by most others; a_name must be non-null, and the item is editable
     * exactly when the name is non-empty, which callers may change afterwards.
     */
    PageItem(ITask a_task, String a_name, String a_type, String a_value,
             String a_info, int a_itemType)
    {
        m_name     = a_name;
        m_type     = a_type;
        m_value    = a_value;
        m_info     = a_info;
        m_itemType = a_itemType;
        m_task     = a_task;
        m_editable = m_name.length() > 0;
    }

    public String getName()
    {
        return m_name;
    }

    public String getType()
    {
        return m_type;
    }
                                                                                      
    /**
     * Info, language, missing and enum-parameter items return the stored string. Every other known
     * type re-reads its bound object and, except transform parameters, caches the result in
     * m_value. Unknown codes throw a RuntimeException.
     */
    public String getValue()
    {
        if (m_itemType == DialogHelp.ITEM_INFO) return m_value;
        else if (m_itemType == DialogHelp.ITEM_LANGUAGE) return m_value;
        else if (m_itemType == DialogHelp.ITEM_MISSING) return m_value;
        else if (m_itemType == DialogHelp.ITEM_PARAMETER) return m_value = m_parameter.getValue();
        else if (m_itemType == DialogHelp.ITEM_ENUM_PARAMETER) return m_value;
        else if (m_itemType == DialogHelp.ITEM_ANCHOR) return m_value = (m_anchor == null ? "" : m_anchor.getExpression());
        else if (m_itemType == DialogHelp.ITEM_ANCHOR_STRUCT) return m_value = m_anchorStructure.getExpression();
        else if (m_itemType == DialogHelp.ITEM_EXPRESSION) return m_value = m_domain.getExpression();
        else if (m_itemType == DialogHelp.ITEM_EXPRESSION_STRUCT) return m_value = m_domainStructure.getExpression();
        else if (m_itemType == DialogHelp.ITEM_TRANSFORM_PARAMETER) return m_parameter.getValue();
        else if (m_itemType == DialogHelp.ITEM_PMML) return m_value = m_task.getPmml();
        else if (m_itemType == DialogHelp.ITEM_MAPPING) return m_value = (m_domain.hasMap() ? "true" : "false");
        else if (m_itemType == DialogHelp.ITEM_MAPPING_STRUCT) return m_value = (m_domainStructure.hasMap() ? "true" : "false");
        else if (m_itemType == DialogHelp.ITEM_PAIRS)
        {
            String[] maps = m_domain.getMaps();
            // A domain with no maps yields an empty value instead of being passed to packStrings.
            return m_value = (maps == null ? "" : DialogHelp.packStrings(maps));
        }
        else if (m_itemType == DialogHelp.ITEM_PAIRS_STRUCT)
        {
            String[] maps = m_domainStructure.getMaps();
            return m_value = (maps == null ? "" : DialogHelp.packStrings(maps));
        }
        else if (m_itemType == DialogHelp.ITEM_DATA) return m_value = DialogHelp.packDoubles(m_accessor.getCellData());
        else if (m_itemType == DialogHelp.ITEM_DOMAINS)
        {
            ITaskDomain[] domains = m_accessor.getDomains();
            String[] names = new String[domains.length];
            String[] sizes = new String[domains.length];
            for (int i = 0; i < domains.length; ++i)
            {
                names[i] = domains[i].getName();
                sizes[i] = domains[i].getSize();
            }
            // Names list, delimiter, sizes list; the types packed by the constructor are not part
            // of this value.
            return m_value = DialogHelp.packStrings(names) + DELIMITER +
                             DialogHelp.packStrings(sizes);
        }
        else if (m_itemType == DialogHelp.ITEM_EXTERNAL) return m_value = m_domain.getExpression();
        else if (m_itemType == DialogHelp.ITEM_EXTERNAL_STRUCT) return m_value = m_domainStructure.getExpression();
        else
            throw new RuntimeException("Unknown item type");
    }

    public String getInfo()
    {
        return m_info;
    }

    public boolean isEditable()
    {
        return m_editable;
    }

    /** Checks that an expression is a set in braces holding either
     *  a single bracketed member or a parenthesized tuple of members
     */

    static boolean validateTupleExpression(String a_expression)
    {
        // Each layer is trimmed before it is tested. Example: "{([A], [B])}" loses its braces and
        // parentheses, leaving "[A], [B]" for validateTail; "{[A]}" leaves "[A]" for
        // validateMember. Text not wrapped in braces returns false.
        String expression = a_expression.trim();
        if (expression.startsWith("{") && expression.endsWith("}"))
        {
            String trimmed = expression.substring(1, expression.length() - 1).trim();
            if (trimmed.startsWith("(") && trimmed.endsWith(")"))
            {
                trimmed = trimmed.substring(1, trimmed.length() - 1).trim();
                return validateTail(trimmed);
            }
            else
            {
                return validateMember(trimmed);
            }
        }
        else
            return false;
    }

    /**
     * Takes the text up to the first ']' as one member; the remainder must be empty, or a comma
     * followed by another list checked recursively. Example: "[A], [B]" leaves ", [B]", then "[B]"
     * leaves "" and returns true; "[A]," ends in an empty list and fails, as does an empty string.
     */
    static boolean validateTail(String a_front)
    {
        if (a_front.startsWith("["))
        {
            int index = a_front.indexOf(']');
            if (index > 0)
            {
                String rest = a_front.substring(index + 1).trim();
                if (rest.length() == 0)
                    return true;
                else if (rest.startsWith(","))
                    return validateTail(rest.substring(1).trim());
                else
                    return false;
            }
        }
        return false;
    }

    /**
     * True only when the text starts with '[' and its first ']' is the last character: "[A]"
     * passes, "[A].[B]" fails because the first ']' is at index 2 of 7 characters, and "[A" fails
     * because indexOf returns -1.
     */
    static boolean validateMember(String a_member)
    {
        if (!a_member.startsWith("["))
            return false;
        if (a_member.indexOf(']') == a_member.length() - 1)
            return true;
        else
            return false;
    }

    /** Verify that a given value is OK
      * Set the underlying value to a given string.
      */

    public boolean setValue(String a_value)
    {
        if (DialogHelp.DEBUG) System.out.println("Setting value: " + a_value);

        // Returns true when the value was accepted and written, and false when it was rejected or
        // when the item type has no case here, which includes ITEM_ENUM_PARAMETER.
        switch (m_itemType)
        {
            case DialogHelp.ITEM_INFO: m_value = a_value; return true;

            case DialogHelp.ITEM_ANCHOR: // anchor expression
                if (DialogHelp.DEBUG) System.out.println("Setting anchor value: " + a_value);
                // With a null anchor the input is dropped but still reported as accepted.
                if (m_anchor != null)
                {
                    if (Util.isTrivial(a_value))
                        m_anchor.setExpression("");
                    else
                    {
                        if (DialogHelp.DEBUG) System.out.println("Propagating anchor " + a_value);
                        // A non-empty expression is first pushed to the task's anchors and then
                        // set on this anchor.
                        m_task.setExpressionForAnchors(a_value);
                        m_anchor.setExpression(a_value);
                    }
                }
                return true;
            case DialogHelp.ITEM_EXPRESSION: // domain expression
                if (DialogHelp.DEBUG) System.out.println("Setting expression value: " + a_value);
                // Empty input clears the domain's expression, yet the method returns false.
                if (Util.isTrivial(a_value))
                {
                    m_domain.setExpression("");
                    return false;
                }
                if (DialogHelp.DEBUG) System.out.println("not empty");
                // Sequence domains in the deploy-cube scoring mode accept only the tuple syntax
                // checked by validateTupleExpression; a failed check leaves the old expression in
                // place.
                if (m_domain.isSequence() && m_task.getMode() == ITask.MODE_SCORE_DEPLOY_CUBE)
                {
                   boolean valid = validateTupleExpression(a_value);
                   if (valid)
                   {
                      m_domain.setExpression(a_value);
                      return true;
                   }
                   else return false;
                }
                // While this domain has no expression, the value goes through the task to every
                // domain with the same name; once it has one, only this domain changes.
                if (Util.isTrivial(m_domain.getExpression()))
                {
                    if (DialogHelp.DEBUG) System.out.println("Propagating expression value");
                    m_task.setExpressionForDomainsWithName(m_domain.getName(), a_value);
                }
                else
                {
                    m_domain.setExpression(a_value);
                }
                return true;

            case DialogHelp.ITEM_ANCHOR_STRUCT: // anchor structure expression
                if (DialogHelp.DEBUG) System.out.println("Setting anchor value: " + a_value);
                // Anchor structure expressions are stored without any check, empty ones included.
                m_anchorStructure.setExpression(a_value);
                return true;

            case DialogHelp.ITEM_EXPRESSION_STRUCT: // domain structure expression
                if (DialogHelp.DEBUG) System.out.println("Setting expression value: " + a_value);
                // Same rules as the domain expression above, except that the value is never passed
                // on to other structures.
                if (Util.isTrivial(a_value))
                {
                    m_domainStructure.setExpression("");
                    return false;
                }
                if (DialogHelp.DEBUG) System.out.println("not empty");
                if (m_domainStructure.isSequence() && m_task.getMode() == ITask.MODE_SCORE_DEPLOY_CUBE)
                {
                   boolean valid = validateTupleExpression(a_value);
                   if (valid)
                   {
                      m_domainStructure.setExpression(a_value);
                      return true;
                   }
                   else return false;
                }
                m_domainStructure.setExpression(a_value);
                return true;

            case DialogHelp.ITEM_PMML: // PMML file name
                // An empty file name is rejected, and both the item and the task keep the old
                // name.
                if (Util.isTrivial(a_value))
                    return false;
                    
                m_value = a_value;
                m_task.setPmml(a_value);
                return true;

            case DialogHelp.ITEM_MAPPING: // domain mapping
                // Only the exact lower-case strings are accepted; switching mapping off also drops
                // any stored pairs.
                if (!a_value.equals("true") && !a_value.equals("false"))
                    return false;

                m_value = a_value;
                boolean map = a_value.equals("true");

                m_domain.setMapping(map);
                if (a_value.equals("false"))
                    m_domain.setMaps(null);

                return true;

            case DialogHelp.ITEM_MAPPING_STRUCT: // domain structure mapping
                if (!a_value.equals("true") && !a_value.equals("false"))
                    return false;

                m_value = a_value;
                boolean found = a_value.equals("true");

                m_domainStructure.setMapping(found);
                if (a_value.equals("false"))
                    m_domainStructure.setMaps(null);

                return true;

            case DialogHelp.ITEM_PAIRS: // domain mapping pairs
                // Empty or null input clears the pairs and counts as accepted.
                if (a_value == null || a_value.equals(""))
                {
                    m_value = "";
                    m_domain.setMaps(null);
                    return true;
                }
                else
                {
                    // Tokens split on the quote character must come in pairs: four tokens form two
                    // pairs and are stored, while three are rejected and the old pairs stay.
                    String[] values = Util.tokenize(a_value, "\"");
                    if (values.length % 2 != 0)
                        return false;
                    else
                    {
                        m_value = a_value;
                        m_domain.setMaps(values);
                        return true;
                    }
                }
            case DialogHelp.ITEM_PAIRS_STRUCT: // domain structure mapping pairs
                if (a_value == null || a_value.equals(""))
                {
                    m_value = "";
                    m_domainStructure.setMaps(null);
                    return true;
                }
                else
                {
                    String[] values = Util.tokenize(a_value, "\"");
                    if (values.length % 2 != 0)
                        return false;
                    else
                    {
                        m_value = a_value;
                        m_domainStructure.setMaps(values);
                        return true;
                    }
                }

            case DialogHelp.ITEM_EXTERNAL: // external domain
                // External domain text is stored unchecked in both the item and the domain.
                m_value = a_value;
                m_domain.setExpression(a_value);
                return true;

            case DialogHelp.ITEM_EXTERNAL_STRUCT: // external domain structure
                m_value = a_value;
                m_domainStructure.setExpression(a_value);
                return true;

            case DialogHelp.ITEM_LANGUAGE: // language
            	if (DialogHelp.DEBUG) System.out.println("Setting language value: " + a_value);
            	// The dialog text is looked up in LANGUAGE_DIALOG_VALUES, and the entry at the
            	// same index of LANGUAGE_VALUES is set. Any exception from that indexing or from
            	// the setting turns into false. On success, m_value takes the setting's own dialog
            	// form.
            	int languageIndex = Util.stringTableIndex(LANGUAGE_DIALOG_VALUES, a_value);
            	ITaskSetting setting = m_task.getSetting("language");
            	try 
            	{
            		setting.setValue(LANGUAGE_VALUES[languageIndex]);
            		m_value = setting.getDialogValue();
            		return true;
            	} 
            	catch (Exception e) 
            	{
            		return false;
            	}
            case DialogHelp.ITEM_MISSING: // missing treatment
            	if (DialogHelp.DEBUG) System.out.println("Setting missing value: " + a_value);
            	// Same scheme as language, using the missing-treatment tables and setting.
            	int missingIndex = Util.stringTableIndex(MISSING_DIALOG_VALUES, a_value);
            	ITaskSetting missingSetting = m_task.getSetting("missingTreatment");
            	try 
            	{
            		missingSetting.setValue(MISSING_VALUES[missingIndex]);
            		m_value = missingSetting.getDialogValue();
            		return true;
            	} 
            	catch (Exception e) 
            	{
            		return false;
            	}

            case DialogHelp.ITEM_DATA: // cell data
                 // The accessor is updated before m_value, so an exception from unpacking or
                 // storing leaves m_value as it was.
                 m_accessor.setCellData(DialogHelp.unpackDoubles(a_value));
                 m_value = a_value;
                 return true;

            case DialogHelp.ITEM_PARAMETER: // parameter
            case DialogHelp.ITEM_TRANSFORM_PARAMETER: // transform parameter
            {
                if (DialogHelp.DEBUG) System.out.println("Setting parameter value: " + a_value);
                // Checks the text by the parameter's own type; a type with no case here reaches
                // the final return false.
                switch (m_parameter.getType())
                {
                    // Any text is accepted; m_value is not updated, since getValue re-reads the
                    // parameter.
                    case PARAM_TYPE_STRING: m_parameter.setDialogValue(a_value); return true;
                    case PARAM_TYPE_ENUM:
                        try
                        {
                            m_parameter.setDialogValue(a_value);
                            m_value = m_parameter.getDialogValue();
                            return true;
                        }
                        catch (Exception e)
                        {
                            return false;
                        }

                    case PARAM_TYPE_INTEGER:
                        try
                        {
                          // Parsing only validates the text, and the original string is what gets
                          // stored: "12" passes, while "1.5" or null throws and yields false.
                          Integer.parseInt(a_value);
                          m_parameter.setDialogValue(a_value);
                          return true;
                        }
                        catch (Exception e)
                        {
                            return false;
                        }
                    case PARAM_TYPE_DOUBLE:
                        try
                        {
                          // For example, "1.5" and "1e3" pass; text that does not parse, or null,
                          // throws and yields false.
                          Double.parseDouble(a_value);
                          m_parameter.setDialogValue(a_value);
                          return true;
                        }
                        catch (Exception e)
                        {
                            return false;
                        }

                    case PARAM_TYPE_BOOLEAN:
                        try
                        {
                            // Only "true" or "false" reach the parameter; other text is not
                            // stored.
                            if (a_value.equals("true") || a_value.equals("false"))
                                m_parameter.setDialogValue(a_value);

                            // Turning the parameter off deletes every task accessor whose
                            // parameter name equals this parameter's name, scanning the array from
                            // its last element to its first.
                            if (a_value.equals("false"))
                            {
                                String pname = m_parameter.getName(); //parameter name
                                ITaskAccessor[] accessors = m_task.getAccessors();
                                for (int i = accessors.length - 1; i >= 0; --i)
                                    if (accessors[i].getParameter().equals(pname))
                                    m_task.deleteAccessor(accessors[i]);
                            }
                            return true;
                        }
                        catch (Exception e)
                        {
                            return false;
                        }

                }
            }
        }
        return false;
    }

    public int getItemType()
    {
	    return m_itemType;
    }
}
