/*
 * Describes one page of a dialog that collects settings for a mining task. Each constructor picks
 * the page type, stores the objects that page edits and fills an ordered array of page items. The
 * other methods branch on that type: validate checks whether the page may be accepted, and
 * getTitle and getName build its display text. Titles come from the shared StringTable, and the
 * items come back through getItemCount and getPageItem.
 */
package com.brinera.essbase.dmf.client;

import com.brinera.essbase.dmf.IAccessorAnchor;
import com.brinera.essbase.dmf.IPrivateConstants;
import com.brinera.essbase.dmf.ITask;
import com.brinera.essbase.dmf.ITaskAccessor;
import com.brinera.essbase.dmf.ITaskDomain;
import com.brinera.essbase.dmf.ITaskParameter;
import com.brinera.essbase.dmf.ITaskSetting;
import com.brinera.essbase.dmf.ITaskTransform;
import com.brinera.essbase.dmf.TaskEnumParameter;
import com.brinera.essbase.util.Util;

/**
 * Each constructor sets only the fields its page type needs and leaves the rest null. Every method
 * reads just the fields that belong to m_type, so a new page type must be added to the
 * constructors, validate, getTitle and getName together.
 */
class PageInfo implements IPageInfo, IPrivateConstants
{
  public final static String PAIRS = "pairs";
  public static final String CHOICE = "choice";
  /**
   * Mapping and MAP_PAIRS are passed as labels to the mapping and mapping-pairs items on domain
   * pages, and EXTERNAL labels their external-members enum item.
   */
  public static final String Mapping = "Mapping";
  public static final String MAP_PAIRS = "Mapping Pairs";
  public static final String EXTERNAL = "External";
  
  /**
   * Holds one of the DialogHelp.PAGE_* constants and picks the branch taken in validate, getTitle
   * and getName.
   */
  int m_type;
  /**
   * Items in display order; getItemCount and getPageItem expose this array directly, so its length
   * is the item count.
   */
  IPageItem[] m_items;
  boolean m_disabled;
  ITask m_task;
  ITaskParameter[] m_parameters;
  ITaskAccessor m_accessor;
  ITaskDomain m_domain;
  ITaskTransform m_transform;
  IAccessorAnchor m_anchor;
  /**
   * Capitalized accessor name, used only when building titles.
   */
  String m_accessorName;
  /**
   * Accessor name as given, used by getName; it starts as an empty string because the structure
   * and task pages never set it.
   */
  String m_accname = "";

  // localization
  StringTable m_strings;

  DomainStructure m_domainStructure;
  AnchorStructure m_anchorStructure;

  /**
   * Task page: one item carrying the task's own information text.
   */
  PageInfo(ITask task, StringTable strings)
  {
    m_parameters = new ITaskParameter[0];
    m_items = new IPageItem[0];
    m_task = task;
    m_type = DialogHelp.PAGE_TASK;
    m_disabled = false;
    m_items = new IPageItem[1];
    m_items[0] = new PageItem(m_task, m_task.getInformation());
    m_strings = strings;
  }

  /**
   * Settings page: a single enum item built with ITEM_MISSING, which serves as the task setting
   * list box.
   */
  PageInfo(ITask task, ITaskSetting[] settings, StringTable strings)
  {
    m_parameters = new ITaskParameter[0];
    m_items = new IPageItem[0];
    m_task = task;
    m_strings = strings;
    m_type = DialogHelp.PAGE_SETTINGS;
    m_disabled = false;
    // task setting list box
    m_items = new PageItem[1];
    // The settings array passed in is not read here; the item is built from the task alone.
    m_items[0] = new PageEnumItem(m_task, DialogHelp.ITEM_MISSING);
  }

  PageInfo(ITask task, String label, StringTable strings)
  {
    m_parameters = new ITaskParameter[0];
    m_items = new IPageItem[0];
    m_task = task;
    m_strings = strings;
    m_type = DialogHelp.PAGE_PMML;
    m_disabled = false;
    m_items = new PageItem[1];
    m_items[0] = new PageItem(m_task, label,
      m_strings.getString("PMML_NAME_REQUIRED"));
  }

  /**
   * Parameters page: item 0 holds the localized prompt and each parameter sits one slot later, so
   * three parameters give four items with parameters[2] at index 3. The caller's array is kept as
   * m_parameters.
   */
  PageInfo(ITask task, ITaskParameter[] parameters, StringTable strings)
  {
    m_task = task;
    m_strings = strings;
    m_parameters = parameters;
    m_type = DialogHelp.PAGE_PARAMETERS;
    m_disabled = false;
    final int count = parameters.length;
    m_items = new PageItem[count + 1];
    m_items[0] = new PageItem(m_task, m_strings.getString("SELECT_PARAMS"));
    for(int i = 0; i < count; ++i)
    {
      // Enum parameters get an enum item; every other parameter gets a plain item.
      if(parameters[i] instanceof TaskEnumParameter)
      {
        m_items[i + 1] = new PageEnumItem(m_task,
          (TaskEnumParameter)parameters[i], m_strings.getInfo(parameters[i]));
      }
      else
      {
        m_items[i + 1] = new PageItem(m_task, parameters[i],
          m_strings.getInfo(parameters[i]));
      }
    }
  }

  /**
   * Accessor page, disabled from the start when the accessor is not visible. In score-data mode it
   * also gets domains and data items at indexes 1 and 2, otherwise it has one item.
   */
  PageInfo(ITask task, ITaskAccessor accessor, StringTable strings)
  {
    m_parameters = new ITaskParameter[0];
    m_items = new IPageItem[0];
    m_task = task;
    m_strings = strings;
    m_accessor = accessor;
    m_accname = m_accessor.getName();
    m_type = DialogHelp.PAGE_ACCESSOR;
    m_disabled = !m_accessor.isVisible();
    if(m_task.getMode() == ITask.MODE_SCORE_DATA)
    {
      m_items = new PageItem[3];
      m_items[1] = new PageItem(m_task, m_accessor, DialogHelp.ITEM_DOMAINS);
      m_items[2] = new PageItem(m_task, m_accessor, DialogHelp.ITEM_DATA);
    }
    else
    {
      m_items = new PageItem[1];
    }
    // Item 0 is filled after the branch because the array size depends on the mode.
    m_items[0] = new PageItem(m_task, m_accessor.getInformation());
  }

  /**
   * Accessor page for deploy scoring; the argument order (strings before accessor) is what selects
   * this overload. The mode must be MODE_SCORE_DEPLOY_DATA, and all three items are always built.
   */
  PageInfo(ITask task, StringTable strings, ITaskAccessor accessor)
  {
    m_parameters = new ITaskParameter[0];
    m_items = new IPageItem[0];
    m_task = task;
    m_strings = strings;
    m_accessor = accessor;
    m_accname = m_accessor.getName();
    m_type = DialogHelp.PAGE_ACCESSOR;
    m_disabled = !m_accessor.isVisible();
    Util.verifyAssertion(m_task.getMode() == ITask.MODE_SCORE_DEPLOY_DATA);
    m_items = new PageItem[3];
    m_items[0] = new PageItem(m_task, m_accessor.getInformation());
    m_items[1] = new PageItem(m_task, m_accessor, DialogHelp.ITEM_DOMAINS);
    m_items[2] = new PageItem(m_task, m_accessor, DialogHelp.ITEM_DATA);
  }

  /**
   * Anchor page: an information item and an expression item, both bound to the anchor.
   */
  PageInfo(ITask task, IAccessorAnchor anchor, String accname, StringTable strings)
  {
    m_parameters = new ITaskParameter[0];
    m_items = new IPageItem[0];
    m_task = task;
    m_strings = strings;
    m_anchor = anchor;
    m_type = DialogHelp.PAGE_ANCHOR;
    m_disabled = false;
    m_items = new PageItem[2];
    m_items[0] = new PageItem(m_task, m_strings.getInfo(anchor));
    m_items[1] = new PageItem(m_task, anchor, m_strings.getExpressionInfo(anchor));
    // The capitalized copy feeds getTitle and the raw name feeds getName.
    m_accessorName = Util.capitalize(accname);
    m_accname = accname;
  }

  /**
   * Anchor-structure page; the first anchor in the structure's list supplies both localized texts,
   * so the list must hold at least one anchor.
   */
  PageInfo(ITask task, AnchorStructure structure, StringTable strings)
  {
    m_parameters = new ITaskParameter[0];
    m_items = new IPageItem[0];
    m_task = task;
    m_strings = strings;
    m_anchorStructure = structure;
    m_type = DialogHelp.PAGE_ANCHOR_STRUCT;
    m_disabled = false;
    m_items = new PageItem[2];
    final IAccessorAnchor anchor = (IAccessorAnchor)m_anchorStructure.m_anchorList.get(0);
    m_items[0] = new PageItem(m_task, m_strings.getInfo(anchor));
    m_items[1] = new PageItem(m_task, m_anchorStructure, m_strings.getExpressionInfo(anchor));
  }

  /**
   * Transform page: the same layout as the parameters page, but the parameters come from the
   * transform and each item is bound to it.
   */
  PageInfo(ITask task, ITaskTransform transform, String accname, StringTable strings)
  {
    m_parameters = new ITaskParameter[0];
    m_items = new IPageItem[0];
    m_task = task;
    m_strings = strings;
    m_transform = transform;
    m_type = DialogHelp.PAGE_TRANSFORM;
    m_disabled = false;
    final ITaskParameter[] parms = transform.getParameters();
    final int count = parms.length;
    m_items = new PageItem[count + 1];
    m_items[0] = new PageItem(m_task, transform.getInformation());
    for(int i = 0; i < count; ++i)
    {
      if(parms[i] instanceof TaskEnumParameter)
      {
        m_items[i + 1] = new PageEnumItem(m_task, m_transform,
          (TaskEnumParameter)parms[i], m_strings.getInfo(parms[i]));
      }
      else
      {
        m_items[i + 1] = new PageItem(m_task, m_transform,
          parms[i], m_strings.getInfo(parms[i]));
      }
    }
    m_accessorName = Util.capitalize(accname);
    m_accname = accname;
  }

  /**
   * Plain domain page: an information item, then an expression item for the domain.
   */
  PageInfo(ITask task, ITaskDomain domain, String accessorName, StringTable strings)
  {
    m_parameters = new ITaskParameter[0];
    m_items = new IPageItem[0];
    m_task = task;
    m_strings = strings;
    m_domain = domain;
    m_type = DialogHelp.PAGE_DOMAIN;
    m_disabled = false;
    m_items = new PageItem[2];
    m_items[0] = new PageItem(m_task, m_strings.getInfo(domain));
    m_items[1] = new PageItem(m_task, domain, m_strings.getExpressionInfo(domain));
    m_accessorName = Util.capitalize(accessorName);
    m_accname = accessorName;
  }

  /**
   * Domain-structure page; the first domain in the structure's list supplies the texts, so the
   * list must not be empty.
   */
  PageInfo(ITask task, DomainStructure structure, StringTable strings)
  {
    m_parameters = new ITaskParameter[0];
    m_items = new IPageItem[0];
    m_task = task;
    m_strings = strings;
    m_domainStructure = structure;
    m_type = DialogHelp.PAGE_DOMAIN_STRUCT;
    m_disabled = false;
    m_items = new PageItem[2];
    final ITaskDomain domain = (ITaskDomain)m_domainStructure.m_domainList.get(0);
    m_items[0] = new PageItem(m_task, m_strings.getInfo(domain));
    m_items[1] = new PageItem(m_task, m_domainStructure, m_strings.getExpressionInfo(domain));
  }

  /**
   * Domain page with mapping options. An external domain gets 2 items, or 4 when hasMapping adds
   * the mapping and pairs items. A non-external domain must have mapping and always gets 4.
   */
  PageInfo(ITask task, ITaskDomain domain, String accname, StringTable strings,
    boolean hasMapping, boolean isExternal)
  {
    m_parameters = new ITaskParameter[0];
    m_items = new IPageItem[0];
    m_task = task;
    m_strings = strings;
    m_domain = domain;
    m_type = DialogHelp.PAGE_DOMAIN;
    m_disabled = false;

    // Example: isExternal true with hasMapping false gives the information item plus the external
    // enum item, so getItemCount returns 2.
    if(isExternal)
    {
      // static members with or without mapping support
      m_items = new PageItem[hasMapping ? 4 : 2];
      m_items[0] = new PageItem(m_task, m_strings.getInfo(domain));
      m_items[1] = new PageEnumItem(m_task, domain,
        EXTERNAL, DialogHelp.ITEM_EXTERNAL);
      if(hasMapping)
      {
        m_items[2] = new PageItem(m_task, domain, Mapping, DialogHelp.ITEM_MAPPING);
        m_items[3] = new PageItem(m_task, domain, MAP_PAIRS, DialogHelp.ITEM_PAIRS);
      }
    }
    else
    {
      // expression members with mapping support
      Util.verifyAssertion(hasMapping);
      m_items = new PageItem[4];
      m_items[0] = new PageItem(m_task, m_strings.getInfo(domain));
      // domain expression could have been entered Dynamic or Static
      m_items[1] = domain.isExternal() ?
        new PageItem(m_task, domain, m_strings.getExpressionInfo(domain), DialogHelp.ITEM_EXTERNAL) :
        new PageItem(m_task, domain, m_strings.getExpressionInfo(domain));
      m_items[2] = new PageItem(m_task, domain, Mapping, DialogHelp.ITEM_MAPPING);
      m_items[3] = new PageItem(m_task, domain, MAP_PAIRS, DialogHelp.ITEM_PAIRS);
    }

    m_accessorName = Util.capitalize(accname);
    m_accname = accname;
  }

  /**
   * Same layout as the domain constructor above, but the items are bound to the structure and use
   * the _STRUCT item kinds. The first domain in the list supplies the information and expression
   * text.
   */
  PageInfo(ITask task, DomainStructure structure, StringTable strings,
    boolean hasMapping, boolean isExternal)
  {
    m_parameters = new ITaskParameter[0];
    m_items = new IPageItem[0];
    m_task = task;
    m_strings = strings;
    m_domainStructure = structure;
    m_type = DialogHelp.PAGE_DOMAIN_STRUCT;
    m_disabled = false;
    final ITaskDomain domain = (ITaskDomain)m_domainStructure.m_domainList.get(0);

    if(isExternal) // static members with or without mapping support
    {
      m_items = new PageItem[hasMapping ? 4 : 2];
      m_items[0] = new PageItem(m_task, m_strings.getInfo(domain));
      m_items[1] = new PageEnumItem(m_task, m_domainStructure, EXTERNAL, 
        18);
      if(hasMapping)
      {
        m_items[2] = new PageItem(m_task, m_domainStructure, Mapping, DialogHelp.ITEM_MAPPING_STRUCT);
        m_items[3] = new PageItem(m_task, m_domainStructure, MAP_PAIRS, DialogHelp.ITEM_PAIRS_STRUCT);
      }
    }
    else // expression members with mapping support
    {
      Util.verifyAssertion(hasMapping);
      m_items = new PageItem[4];
      m_items[0] = new PageItem(m_task, m_strings.getInfo(domain));
      // domain expression could have been entered Dynamic or Static
      m_items[1] = domain.isExternal() ?
        new PageItem(m_task, m_domainStructure, m_strings.getExpressionInfo(domain), 
          DialogHelp.ITEM_EXTERNAL_STRUCT) :
        new PageItem(m_task, m_domainStructure, m_strings.getExpressionInfo(domain));
      m_items[2] = new PageItem(m_task, m_domainStructure, Mapping, DialogHelp.ITEM_MAPPING_STRUCT);
      m_items[3] = new PageItem(m_task, m_domainStructure, MAP_PAIRS, DialogHelp.ITEM_PAIRS_STRUCT);
    }
  }

  /**
   * Only domain and domain-structure pages can fail; every other known type passes, and an unknown
   * type returns false. A domain page passes when it is external, internal, or has a non-blank
   * expression. The structure check has no internal case.
   */
  boolean validate()
  {
    switch (m_type)
    {
    case DialogHelp.PAGE_TASK:
      return true;
    case DialogHelp.PAGE_PMML:
      return true;
    case DialogHelp.PAGE_PARAMETERS:
      return true;
    case DialogHelp.PAGE_ACCESSOR:
      return true;
    case DialogHelp.PAGE_DOMAIN:
      return (m_domain.isExternal()) || (m_domain.isInternal()) ||
        !Util.isBlank(m_domain.getExpression());
    case DialogHelp.PAGE_ANCHOR:
      return true;
    case DialogHelp.PAGE_TRANSFORM:
      return true;
    case DialogHelp.PAGE_SETTINGS:
      return true;
    case DialogHelp.PAGE_DOMAIN_STRUCT:
      return m_domainStructure.isExternal() ||
        !Util.isBlank(m_domainStructure.getExpression());
    case DialogHelp.PAGE_ANCHOR_STRUCT:
      return true;
    default:
      return false;
    }
  }
  
  public int getType()
  {
    return m_type;
  }
  
  /**
   * Fixed titles are localized lookups. Accessor, domain, anchor, transform and structure titles
   * fill one placeholder through buildString. Any task mode outside build, apply, test, import and
   * export falls to the score title. An unknown page type returns null.
   */
  public String getTitle()
  {
    String title = null;
    Object[] parms = null;
    switch (m_type)
    {
    case DialogHelp.PAGE_TASK:
      switch (m_task.getMode())
      {
      case ITask.MODE_BUILD:
        title = m_strings.getString("TITLE_BUILD_MINING_MODEL");
        break;
      case ITask.MODE_APPLY:
        title = m_strings.getString("TITLE_APPLY_MINING_MODEL");
        break;
      case ITask.MODE_TEST:
        title = m_strings.getString("TITLE_TEST_MINING_MODEL");
        break;
      case ITask.MODE_IMPORT:
        title = m_strings.getString("TITLE_IMPORT_MINING_MODEL");
        break;
      case ITask.MODE_EXPORT:
        title = m_strings.getString("TITLE_EXPORT_MINING_MODEL");
        break;
      default:
        title = m_strings.getString("TITLE_SCORE_MINING_MODEL");
      }
      break;
    case DialogHelp.PAGE_PMML:
      title = m_strings.getString("TITLE_SPECIFY_PMML_FILE");
      break;
    case DialogHelp.PAGE_PARAMETERS:
      title = m_strings.getString("TITLE_SPECIFY_PARM_VALUES");
      break;
    case DialogHelp.PAGE_ACCESSOR:
      parms = new Object[1];
      parms[0] = Util.capitalize(m_accessor.getName());
      title = m_strings.buildString("TITLE_DEFINE_ACCESSOR", parms);
      break;
    case DialogHelp.PAGE_DOMAIN:
      parms = new Object[1];
      // The placeholder is the capitalized accessor name, a dot, then the capitalized domain name.
      parms[0] = Util.capitalize(m_accessorName) + '.' + Util.capitalize(m_domain.getName());
      title = m_strings.buildString("TITLE_MEMBER_EXPRESSION_ENTER", parms);
      break;
    case DialogHelp.PAGE_ANCHOR:
      parms = new Object[1];
      parms[0] = Util.capitalize(m_accessorName) + ".Anchor";
      title = m_strings.buildString("TITLE_MEMBER_EXPRESSION_ENTER", parms);
      break;
    case DialogHelp.PAGE_TRANSFORM:
      parms = new Object[1];
      // Unlike the domain case, the transform name is used without capitalizing it.
      parms[0] = Util.capitalize(m_accessorName) + '.' + m_transform.getName();
      title = m_strings.buildString("TITLE_SPECIFY_PARM_TRANSFORM", parms);
      break;
    case DialogHelp.PAGE_SETTINGS:
      title = m_strings.getString("TITLE_CHOOSE_MINING_TASK_SETTINGS");
      break;
    case DialogHelp.PAGE_DOMAIN_STRUCT:
      parms = new Object[1];
      parms[0] = Util.capitalize(m_domainStructure.getName());
      title = m_strings.buildString("TITLE_MEMBER_EXPRESSION_ENTER", parms);
      break;
    case DialogHelp.PAGE_ANCHOR_STRUCT:
      parms = new Object[1];
      parms[0] = "Anchor";
      title = m_strings.buildString("TITLE_MEMBER_EXPRESSION_ENTER", parms);
      break;
    default:
      title = null;
    }
    return title;
  }

  public int getItemCount()
  {
    return m_items.length;
  }
  
  /**
   * There is no bounds check; an index outside 0 to getItemCount() - 1 throws
   * ArrayIndexOutOfBoundsException.
   */
  public IPageItem getPageItem(int index)
  {
    return m_items[index];
  }

  /**
   * Builds a dotted path from the uncapitalized accessor name, unlike getTitle's capitalized one.
   * Task, PMML, parameter and settings pages get an empty string.
   */
  public String getName()
  {
    if(m_type == DialogHelp.PAGE_ACCESSOR)
    {
      return m_accname;
    }
    // Type 4 concatenates m_accname, set by both domain constructors.
    if(m_type == DialogHelp.PAGE_DOMAIN)
    {
      return m_accname + "." + m_domain.getName();
    }
    if(m_type == DialogHelp.PAGE_ANCHOR)
    {
      return m_accname + ".Anchor";
    }
    if(m_type == DialogHelp.PAGE_TRANSFORM)
    {
      return m_accname + "." + m_transform.getName();
    }
    if(m_type == DialogHelp.PAGE_DOMAIN_STRUCT)
    {
      return m_domainStructure.getName();
    }
    if(m_type == DialogHelp.PAGE_ANCHOR_STRUCT)
    {
      return "Anchor";
    }
    return "";
  }
  
  /**
   * Linear search that returns the first parameter whose name matches exactly, case-sensitive. A
   * null array counts as empty and yields null, as does no match.
   */
  ITaskParameter getParameter(ITaskParameter[] parameters, String parmName)
  {
    ITaskParameter parm = null;
    final int count = parameters == null ? 0 : parameters.length;
    for(int i = 0; i < count; ++i)
    {
      parm = parameters[i];
      final String name = parm.getName();
      if(name.equals(parmName))
      {
        return parm;
      }
    }
    return null;
  }
  
  public boolean isPageEnabled()
  {
    return !m_disabled;
  }
  
  /**
   * Overrides the state set at construction, including the accessor-visibility default that
   * isPageEnabled reports.
   */
  void setDisabled(boolean disabled)
  {
    m_disabled = disabled;
  }

}
