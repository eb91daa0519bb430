package com.brinera.essbase.dmf.client;

import com.brinera.essbase.dmf.IPrivateConstants;
import com.brinera.essbase.dmf.ITask;
import com.brinera.essbase.dmf.ITaskAccessor;
import com.brinera.essbase.dmf.ITaskDomain;
import com.brinera.essbase.dmf.ITaskParameter;
import com.brinera.essbase.dmf.ITaskTransform;
import com.brinera.essbase.dmf.TaskDomain;
import com.brinera.essbase.dmf.TaskFactory;
import com.brinera.essbase.dmf.TaskTransform;
import com.brinera.essbase.util.Util;
import com.brinera.essbase.util.XmlSupport;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DMF Dialog help.
 */
public class DialogHelp implements IDialogHelp, IPrivateConstants {
  ITask m_task;
  IPageInfo[] m_infos;
  IPageInfo[] m_scoringInfos;
  PageNode[] m_nodes;
  static boolean DEBUG;
  BufferedWriter m_out;
  String m_pmmlFileName;
  StringTable m_strings;
  boolean m_isAdvanced;
  public static final char DELIMITER = '"';
  private static final String NaN = "NaN";
  public static final int PAGE_TASK = 0;
  public static final int PAGE_SETTINGS = 1;
  public static final int PAGE_PARAMETERS = 2;
  public static final int PAGE_ACCESSOR = 3;
  public static final int PAGE_DOMAIN = 4;
  public static final int PAGE_ANCHOR = 5;
  public static final int PAGE_TRANSFORM = 6;
  public static final int PAGE_PMML = 7;
  public static final int PAGE_DOMAIN_STRUCT = 8;
  public static final int PAGE_ANCHOR_STRUCT = 9;
  public static final int ITEM_INFO = 0;
  public static final int ITEM_LANGUAGE = 1;
  public static final int ITEM_MISSING = 2;
  public static final int ITEM_PARAMETER = 3;
  public static final int ITEM_ENUM_PARAMETER = 4;
  public static final int ITEM_ANCHOR = 5;
  public static final int ITEM_EXPRESSION = 6;
  public static final int ITEM_TRANSFORM_PARAMETER = 7;
  public static final int ITEM_PMML = 8;
  public static final int ITEM_MAPPING = 9;
  public static final int ITEM_PAIRS = 10;
  public static final int ITEM_DATA = 11;
  public static final int ITEM_DOMAINS = 12;
  public static final int ITEM_EXTERNAL = 13;
  public static final int ITEM_EXPRESSION_STRUCT = 14;
  public static final int ITEM_ANCHOR_STRUCT = 15;
  public static final int ITEM_MAPPING_STRUCT = 16;
  public static final int ITEM_PAIRS_STRUCT = 17;
  public static final int ITEM_EXTERNAL_STRUCT = 18;
  public static final boolean NEEDS_NO_MAPPING = false;
  public static final boolean NEEDS_MAPPING = true;
  public static final boolean NEEDS_NO_SINGLE_ITEM = false;
  public static final boolean NEEDS_SINGLE_ITEM = true;

  /**
   * Construct a Dialog Help object.
   * @param debug   enable or disable debugging
   */
  public DialogHelp(Boolean debug) {
    boolean debugOn = debug.booleanValue();
    try {
      // A failure to open the log is ignored; m_out then stays null, and the writes in out throw
      // and are swallowed.
      m_out = new BufferedWriter(new FileWriter("c:\\hyperion\\dh"));
    } catch (Exception e) {}
    out("debug = "+debugOn);
    DEBUG = debugOn;
    XmlSupport.setDebug(debugOn);
    m_strings = new StringTable("client", Locale.getDefault());
    m_isAdvanced = true;
  }

  // Write a debugging message to the console and the log file
  protected void out(String s) {
    System.out.println(s);
    try {
      m_out.write(s);
      m_out.write("\n");
      m_out.flush();
    } catch (Exception e) {}
  }

  /**
   * Clear all previous template data.
   */
  public void clear() {
    m_task = null;
    m_nodes = null;
    m_infos = null;
  }

  /**
   * Reset to a new template.
   * @param template an XML document representing the template
   */
  public void setTemplate(String template) {
    if (DEBUG) out("Setting template["+template+"]");
    ITask oldTask = m_task;
    try {
      m_task = TaskFactory.getClientTask(template);
      // The previous task is passed on so that scoring pages can copy the possible values chosen
      // earlier.
      setTask(oldTask);
    } catch (Exception e) {
      if (DEBUG) out("Setting template failed: "+e.getMessage());
      e.printStackTrace();
    }
  }

  void setTask(ITask oldTask) {
    if (m_task == null) return;
    if (m_isAdvanced) setAdvancedTask(oldTask);
    else              setSimplifiedTask(oldTask);
  }

  // Advanced mode.
  void setAdvancedTask(ITask oldTask) {
    int mode = m_task.getMode();
    if (mode != ITask.MODE_SCORE_DEPLOY_CUBE && mode != ITask.MODE_SCORE_DEPLOY_DATA) {
      m_scoringInfos = new IPageInfo[0];
      // The page count must match exactly the pages added below, or the array store overflows: 2
      // fixed pages (template, settings), plus 1 when there are hyperparameters, plus one node per
      // non-model accessor. For example, 2 parameters and 3 non-model accessors give count2 = 3+3
      // = 6 and count = 3+12 = 15 before domains and transforms are added.
      int count = 2+(m_task.getParameters().length == 0 ? 0 : 1);
      int count2 = count;
      ITaskAccessor[] accessor = m_task.getAccessors();
      int n = accessor.length;
      for (int i = 0; i < n; ++i)
        if (!accessor[i].isModel())
          ++count2;
      // Each node slot stands for two pages: the accessor page and its anchor page. The fixed
      // first-level pages are counted twice as well, so count is an upper bound rather than an
      // exact size.
      count += 2*count2;
      m_nodes = new PageNode[count2];
      if (DEBUG) out("count1 ="+count);
      for (int i = 0; i < n; ++i) { // all dimensions
        if (accessor[i].isModel()) continue;
        ITaskDomain[] dom = accessor[i].getDomains();
        for (int j = 0; j < dom.length; ++j) // all domains
          if (!dom[j].isInternal())
            ++count;
        count += accessor[i].getTransforms().length; // all transforms
      }
      if (DEBUG) out("count2 ="+count);
      m_infos = new PageInfo[count];
      int nodeCount = 0;
      int pageCount = 0;

      // Page 0: template; page 1: settings; page 2: parameters
      m_infos[pageCount++] = new PageInfo(m_task, m_strings);
      m_nodes[nodeCount++] = new PageNode(new IPageInfo[0]);
      if (mode == ITask.MODE_EXPORT || mode == ITask.MODE_IMPORT) {
        String pmml = m_task.getPmml();
        if (Util.isTrivial(pmml)) {
          pmml = "pmml";
          m_task.setPmml(pmml);
        }
        m_infos[pageCount++] = new PageInfo(m_task, pmml, m_strings);
      }
      else
        m_infos[pageCount++] = new PageInfo(m_task, m_task.getSettings(), m_strings);
      m_nodes[nodeCount++] = new PageNode(new IPageInfo[0]);
      ITaskParameter[] tp = m_task.getParameters();
      if (tp.length > 0) {
        m_infos[pageCount++] = new PageInfo(m_task, tp, m_strings);
        m_nodes[nodeCount++] = new PageNode(new IPageInfo[0]);
      }
      for (int i = 0; i < n; ++i) { // all dimensions
        if (accessor[i].isModel()) continue;
        m_infos[pageCount++] = new PageInfo(m_task, accessor[i], m_strings);
        int tmp = pageCount-1;
        ITaskAccessor a = accessor[i];
        String accessorName = a.getName();
        // Domain pages
        ITaskDomain[] dom = a.getDomains();
        for (int j = 0; j < dom.length; ++j) { // all domains
          ITaskDomain d = dom[j];
          if (d.isInternal()) continue; // skip internal domains
          boolean showDomainPage = true;
          if (d.isExternal() && mode != ITask.MODE_BUILD && Util.isTrivial(d.getExpression()))
            showDomainPage = false;
          if (!showDomainPage) continue;
          if (!(d.isExternal() || d.isAttribute()) || (mode != ITask.MODE_APPLY && mode != ITask.MODE_TEST))
            m_infos[pageCount++] = new PageInfo(m_task, d, accessorName, m_strings);
          else
            m_infos[pageCount++] = new PageInfo(m_task, d, accessorName, m_strings, true, false);
          if (!Util.isTrivial(d.getExpression()))
            m_task.setExpressionForDomainsWithName(d.getName(), d.getExpression());
        }
        // Anchor page
        m_infos[pageCount++] = new PageInfo(m_task, a.getAnchor(), accessorName, m_strings);
        String exp = a.getAnchor().getExpression();
        if (!Util.isTrivial(exp))
          m_task.setExpressionForAnchors(exp);
        // Transform pages
        ITaskTransform[] trans = a.getTransforms();
        for (int j = 0; j < trans.length; ++j) { // all transforms
          ITaskTransform t = trans[j];
          m_infos[pageCount++] = new PageInfo(m_task, t, accessorName, m_strings);
        }
        // The accessor page and every page added after it (domains, anchor, transforms) become
        // the children of this accessor's node; tmp marks the accessor page, the first child.
        IPageInfo[] children = new IPageInfo[pageCount-tmp];
        for (int j = tmp; j < pageCount; ++j)
          children[j-tmp] = m_infos[j];
        m_nodes[nodeCount++] = new PageNode(children);
      }
    }
    else { // modes 8 and 9: scoring pages as well
      // In the scoring modes, each domain is counted once: mode 8 adds either an expression page
      // (attribute or non-external domain) or an external-parameter page, never both.
      int count = 2+(m_task.getParameters().length == 0 ? 0 : 1);
      int count2 = count;
      ITaskAccessor[] accessor = m_task.getAccessors();
      int n = accessor.length;
      for (int i = 0; i < n; ++i)
        if (!accessor[i].isModel())
          ++count2;
      count += 2*count2;
      m_nodes = new PageNode[count2];
      if (DEBUG) out("count1 ="+count);
      for (int i = 0; i < n; ++i) { // all dimensions
        if (accessor[i].isModel()) continue;
        ITaskDomain[] dom = accessor[i].getDomains();
        for (int j = 0; j < dom.length; ++j) // all domains
          ++count;
        count += accessor[i].getTransforms().length; // all transforms
      }
      if (DEBUG) out("count2 ="+count);
      m_infos = new PageInfo[count];
      int nodeCount = 0;
      int pageCount = 0;

      // Page 0: template
      m_infos[pageCount++] = new PageInfo(m_task, m_strings);
      m_nodes[nodeCount++] = new PageNode(new IPageInfo[0]);

      // Page 1: settings
      m_infos[pageCount++] = new PageInfo(m_task, m_task.getSettings(), m_strings);
      m_nodes[nodeCount++] = new PageNode(new IPageInfo[0]);

      // Page 2: parameters
      ITaskParameter[] tp = m_task.getParameters();
      if (tp.length > 0) {
        m_infos[pageCount++] = new PageInfo(m_task, tp, m_strings);
        m_nodes[nodeCount++] = new PageNode(new IPageInfo[0]);
      }
      int scoreCount = 0;
      for (int i = 0; i < n; ++i) { // all dimensions
        if (accessor[i].isModel()) continue;
        m_infos[pageCount++] = new PageInfo(m_task, accessor[i], m_strings);
        int tmp = pageCount-1;
        ITaskAccessor a = accessor[i];
        String accessorName = a.getName();
        ITaskDomain[] dom;
        if (a.isPredictor()) { // predictor domains
          ++scoreCount;
          // Domain pages
          dom = a.getDomains();
          for (int j = 0; j < dom.length; ++j) { // all domains
            ITaskDomain d = dom[j];
            // Mode 9 shows only external domains. Mode 8 skips sequence domains, because those
            // belong on the scoring page built from domain 2.
            if (mode == ITask.MODE_SCORE_DEPLOY_DATA && !d.isExternal()) continue;
            if (mode == ITask.MODE_SCORE_DEPLOY_CUBE && d.isSequence()) continue;
            //
            // Domain expressions
            if (mode == ITask.MODE_SCORE_DEPLOY_CUBE) {
              if (d.isAttribute())
                m_infos[pageCount++] = new PageInfo(m_task, d, accessorName, m_strings, true, false);
              else if (!d.isExternal())
                m_infos[pageCount++] = new PageInfo(m_task, d, accessorName, m_strings);
            }
            //
            // External domain parameters
            if (d.isExternal() && !Util.isTrivial(d.getExpression())) {
              // The last argument marks this as an external-parameter page. Page item 1 of such a
              // page is expected to be the enum item that holds the possible values, as the
              // assertion below checks.
              m_infos[pageCount++] = new PageInfo(m_task, d, accessorName, m_strings,
                  mode == ITask.MODE_SCORE_DEPLOY_CUBE, true);
              m_task.setExpressionForDomainsWithName(d.getName(), d.getExpression());
              // Copy possible values
              if (oldTask != null)
                d.setPossibleValues(oldTask.getAccessors()[i].getDomains()[j].getPossibleValues());
              else
                d.setPossibleValues(extract(d));
              Util.verifyAssertion(m_infos[pageCount-1].getPageItem(1) instanceof IPageEnumItem);
              ((IPageEnumItem)m_infos[pageCount-1].getPageItem(1)).update(d);
            }
          }
          // Anchor page
          if (mode == ITask.MODE_SCORE_DEPLOY_CUBE)
            m_infos[pageCount++] = new PageInfo(m_task, a.getAnchor(), accessorName, m_strings);
        }
        // Transform pages
        ITaskTransform[] trans = a.getTransforms();
        for (int j = 0; j < trans.length; ++j) { // all transforms
          ITaskTransform t = trans[j];
          m_infos[pageCount++] = new PageInfo(m_task, t, accessorName, m_strings);
        }
        IPageInfo[] children = new IPageInfo[pageCount-tmp];
        for (int j = tmp; j < pageCount; ++j)
          children[j-tmp] = m_infos[j];
        m_nodes[nodeCount++] = new PageNode(children);
      }
      // Scoring pages
      m_scoringInfos = new IPageInfo[scoreCount];
      nodeCount = 0;
      for (int i = 0; i < n; ++i) { // all dimensions
        ITaskAccessor a = accessor[i];
        if (a.isModel() || !a.isPredictor()) continue;
        if (mode == ITask.MODE_SCORE_DEPLOY_DATA) {
          m_scoringInfos[nodeCount++] = new PageInfo(m_task, m_strings, a);
        }
        else {
          // In mode 8 the scoring page edits domain index 2 of the predictor. getScoringSpec reads
          // the expression back from the same index.
          ITaskDomain d0 = a.getDomain(2);
          m_scoringInfos[nodeCount++] = new PageInfo(m_task, d0, a.getName(), m_strings);
        }
      }
    }
    if (DEBUG) out("DH: set template/task ok");
  }

  // Simplified mode
  void setSimplifiedTask(ITask oldTask) {
    int mode = m_task.getMode();
    // Organize the dialog into a list of domains and anchors.
    // Merge domains and anchors as necessary: many accessors
    // can share the same domain.
    HashMap domainMap = new HashMap();
    ITaskAccessor[] accessor = m_task.getAccessors();
    AnchorStructure anchor = null;
    // Pack form structures
    ArrayList scorePages = new ArrayList();
    for (int i = 0; i < accessor.length; ++i) { // all dimensions
      if (accessor[i].isModel()) continue;
      ITaskDomain[] dom = accessor[i].getDomains();
      for (int j = 0; j < dom.length; ++j) { // all domains
        // For a target accessor in mode 8, attribute domains are left off the simplified form.
        if (!(mode == ITask.MODE_SCORE_DEPLOY_CUBE && accessor[i].isTarget() && dom[j].isAttribute())) {
          String domName = dom[j].getName();
          DomainStructure s = (DomainStructure)domainMap.get(domName);
          if (s == null) { // first time
            s = new DomainStructure();
            domainMap.put(domName, s);
          }
          // Domains from different accessors that share a name merge into one DomainStructure, so
          // a single page edits all of them.
          s.add(dom[j]);
          domainMap.put(domName, s);
        }
      }
      // All anchors fold into one AnchorStructure and get a single page. Mode 9 has no anchor
      // page.
      if (mode != ITask.MODE_SCORE_DEPLOY_DATA) {
        if (anchor == null) anchor = new AnchorStructure();
        anchor.add(accessor[i].getAnchor());
      }
      if (accessor[i].isPredictor()) {
        if (mode == ITask.MODE_SCORE_DEPLOY_CUBE)
          scorePages.add(new PageInfo(m_task, accessor[i].getDomain(2), accessor[i].getName(), m_strings));
        else if (mode == ITask.MODE_SCORE_DEPLOY_DATA) {
          scorePages.add(new PageInfo(m_task, m_strings, accessor[i]));
        }
      }
    }
    // Convert domains to an array in the desired order: attribute domains first
    ArrayList array = new ArrayList();
    Iterator iter = domainMap.values().iterator();
    // Scoring pages
    switch (mode) {
      // A single extended page, filled with the sequence domain below
      case ITask.MODE_SCORE_DEPLOY_CUBE:
        // The single mode-8 scoring slot is filled by the sequence domain in the loop below. If
        // there is no sequence domain, the slot stays null.
        m_scoringInfos = new IPageInfo[1];
        break;
      // One page per predictor
      case ITask.MODE_SCORE_DEPLOY_DATA:
        m_scoringInfos = new IPageInfo[scorePages.size()];
        scorePages.toArray(m_scoringInfos);
        break;
      default:
        m_scoringInfos = new IPageInfo[0];
    }
    while (iter.hasNext()) {
      DomainStructure domStruct =  (DomainStructure)iter.next();
      if (mode == ITask.MODE_SCORE_DEPLOY_DATA) {
        if (!domStruct.isExternal()) continue;
      }
      else if (mode == ITask.MODE_SCORE_DEPLOY_CUBE) {
        if (domStruct.isSequence()) { // sequence domains are on the extended scoring page
          m_scoringInfos[0] = new PageInfo(m_task, domStruct, m_strings);
          continue;
        }
      }
      // Outside mode 0, an external domain with no expression gets no page.
      if (mode != ITask.MODE_BUILD && domStruct.isExternal() && Util.isTrivial(domStruct.getExpression()))
        continue;
      array.add(domStruct);
    }
    // Pack
    DomainStructure[] domStructs = new DomainStructure[array.size()];
    array.toArray(domStructs);
    // Reorder the domain structures
    int nextEmptyDomainsSlot = -1;
    {
      int n = domStructs.length;
      // Move attribute domains to the front
      for (int i = 0; i < n; ++i) {
        if (!domStructs[i].isAttribute()) continue;
        // The slot just after the front block already holds this item when the indices meet, so no
        // swap is needed. For example, if items 0 and 1 are attributes, the slot moves to 1 with
        // no swaps.
        if (i <= nextEmptyDomainsSlot+1) continue;
        DomainStructure tmp = domStructs[++nextEmptyDomainsSlot];
        domStructs[nextEmptyDomainsSlot] = domStructs[i];
        domStructs[i] = tmp;
      }
      // Move sequence domains to the front
      for (int i = 0; i < n; ++i) {
        if (!domStructs[i].isSequence()) continue;
        if (i <= nextEmptyDomainsSlot+1) continue;
        DomainStructure tmp = domStructs[++nextEmptyDomainsSlot];
        domStructs[nextEmptyDomainsSlot] = domStructs[i];
        domStructs[i] = tmp;
      }
      // Move external domains to the back
      if (n > 0 && !domStructs[n-1].isExternal())
        for (int i = n-2; i >= 0; --i) {
          if (domStructs[i].isExternal()) {
            DomainStructure tmp = domStructs[n-1];
            domStructs[n-1] = domStructs[i];
            domStructs[i] = tmp;
          }
        }
    }
    // Array of info items in the resolved form
    int count = 2+(m_task.getParameters().length == 0 ? 0 : 1)+domStructs.length+(anchor == null ? 0 : 1);
    m_nodes = new PageNode[count];
    // First-level nodes
    for (int i = 0; i < count; ++i)
      m_nodes[i] = new PageNode(new IPageInfo[0]);
    m_infos = new IPageInfo[count];
    if (DEBUG) out("count1 ="+count);
    int infoIndex = 0;
    // Template page
    m_infos[infoIndex++] = new PageInfo(m_task, m_strings);
    // Settings  page
    if (mode == ITask.MODE_EXPORT || mode == ITask.MODE_IMPORT) {
      String pmml = m_task.getPmml();
      if (Util.isTrivial(pmml)) {
        pmml = "pmml";
        m_task.setPmml(pmml);
      }
      m_infos[infoIndex++] = new PageInfo(m_task, pmml, m_strings);
    }
    else
      m_infos[infoIndex++] = new PageInfo(m_task, m_task.getSettings(), m_strings);
    // Hyperparameters
    ITaskParameter[] tp = m_task.getParameters();
    if (tp.length > 0)
      m_infos[infoIndex++] = new PageInfo(m_task, tp, m_strings);
    // Domains
    for (int i = 0; i < domStructs.length; ++i) {
      DomainStructure d = domStructs[i];
      // The expression is written back through the structure, which presumably spreads it to every
      // merged domain; only the shown call order is certain.
      d.setExpression(d.getExpression());
      if (mode != ITask.MODE_SCORE_DEPLOY_CUBE && mode != ITask.MODE_SCORE_DEPLOY_DATA) {
        if (!(d.isExternal() || d.isAttribute()) || (mode != ITask.MODE_APPLY && mode != ITask.MODE_TEST))
          m_infos[infoIndex++] = new PageInfo(m_task, d, m_strings);
        else
          m_infos[infoIndex++] = new PageInfo(m_task, d, m_strings, true, false);
      }
      else {
        if (d.isExternal()) {
          // Take the possible values list from the first domain of the structure
          ITaskDomain dom = (ITaskDomain)domStructs[i].m_domainList.get(0);
          // Copy possible values
          dom.setPossibleValues(extract(dom));
          m_infos[infoIndex++] = new PageInfo(m_task, d, m_strings,
              mode == ITask.MODE_SCORE_DEPLOY_CUBE, true);
        }
      }
    }
    if (anchor != null) {
      anchor.setExpression(anchor.getExpression());
      m_infos[infoIndex++] = new PageInfo(m_task, anchor, m_strings);
    }
    if (DEBUG) out("DH: set template ok");
  }
  
  // Convert a domain axis to an array of members
  String[] extract(ITaskDomain domain) {
     // Axis index 1 holds the member list. The false flag is the opposite of the one
     // getRecordHeaders passes.
     return TaskDomain.axisToArray(domain.getAxis()[1], false);
  }
  
  public String getTemplate() {
    return XmlSupport.outNode(m_task.toXml(XmlSupport.newDocument()));
  }

  /** Get template in MaxL form.
   *  @return template's toXml with each ' preceded by a \
  */
  public String getMaxLTemplate() {
    // The single quotes are escaped so that the XML can sit inside a single-quoted MaxL string.
    return Util.replaceString(getTemplate(), "'", "\\'");
  }

  /** Get String in MaxL form.
   *  @param str arbitrary string
   *  @return String with each ' preceded by a \
   */
  public String getMaxLString(String str) {
    return Util.replaceString(str, "'", "\\'");
  }

  /**
   * get page count
   * @return page count
   */
  public int getPageCount() {
    if (DEBUG) out("get pc");
    int count = 0;
    while (count < m_infos.length && m_infos[count] != null) ++count;
    if (DEBUG) out("page count = "+count);
    return count;
  }

  /**
   * Get page information.
   * @param page page index
   * @return page information interface
   */
  public IPageInfo getPageInfo(int page) {
    return m_infos[page];
  }

  /**
   * Get node count.
   * @return page node count
   */
  public int getNodeCount() {
    return m_nodes.length;
  }

  /**
   * Get subpage count.
   * @return subpage count of a node
   */
  public int getPageCount(int node) {
    return m_nodes[node].m_children.length;
  }

  /**
   * Get page information.
   * @param node node index
   * @param page page index
   * @return page information interface
   */
  public IPageInfo getPageInfo(int node, int page) {
    return m_nodes[node].m_children[page];
  }

  /**
   * Check if a non-scoring page has been completely filled out
   * @param page page index
   * @return true -> success
   */
  public boolean isPageComplete(int page) {
    return ((PageInfo)m_infos[page]).validate();
  }

  /**
   * Set cube name.
   * @param name cube name string
   */
  public void setCubeName(String name) {
    if (DEBUG) out("set cube");
    m_task.setCubeName(name);
  }

  /**
   * Set model name.
   * @param modelName model name string
   */
  public void setModelName(String modelName) {
    if (Util.isTrivial(modelName)) return;
    m_task.setModelName(modelName);
    // In mode 4 the model name also takes the place of the PMML text.
    if (m_task.getMode() == ITask.MODE_EXPORT) m_task.setPmml(modelName);
  }

  /**
   * Set model info.
   * @param info string 
   */
  public void setModelInfo(String info) {
    m_task.setModelInfo(info);
  }

  /**
   * Set Output.
   * @param output output id
   */
  public void setOutput(String output) {
    m_task.setOutput(output);
  }
  
  /**
   * Flag scores setting.
   */
  public void setScores() {
    m_task.setScore();
  }

  /**
   * Get algorithm name.
   * @return algorithm name
   */
  public String getAlgorithmName() {
    return m_task.getAlgorithmName();
  }

  /**
   * Get cube name.
   * @return cube name string
   */
  public String getCubeName() {
    return m_task.getCubeName();
  }

  /**
   * Get model name.
   * @return model name string
   */
  public String getModelName() {
    return m_task.getModelName();
  }

  /**
   * Get Output.
   * @return output type
   */
  public String getOutput() {
    return m_task.getOutput();
  }
  
  /**
   * Get predictor names.
   * @return array of predictors names
   */
  public String[] getPredictors() {
    int mode = m_task.getMode();
    Util.verifyAssertion(mode == ITask.MODE_SCORE_DEPLOY_DATA || mode == ITask.MODE_SCORE_DEPLOY_CUBE);
    ITaskAccessor[] dim = m_task.getAccessors();
    int n = dim.length;
    ArrayList al = new ArrayList();
    for (int i = 0; i < n; ++i) {
      if (dim[i].isPredictor())
        al.add(dim[i].getName());
    }
    String[] ss = new String[al.size()];
    al.toArray(ss);
    return ss;
  }

  /**
   * Get record item headers.
   * @param accessor accessor name
   * @return array of header names
   */
  public String[] getRecordHeaders(String accessor) {
    Util.verifyAssertion(m_task.getMode() == ITask.MODE_SCORE_DEPLOY_DATA);
    ITaskAccessor a = m_task.getAccessor(accessor);
    if (a == null) return null;
    Util.verifyAssertion(a.isPredictor());
    ITaskDomain dom = a.getDomain(1);
    return TaskDomain.axisToArray(dom.getAxis()[1], true);
  }

  /**
   * Set cell data (record item values).
   * @param accessor accessor name
   * @param data array of doubles with possible NANs
   */
  public void setRecordData(String accessor, double[] data) {
    Util.verifyAssertion(m_task.getMode() == ITask.MODE_SCORE_DEPLOY_DATA);
    ITaskAccessor a = m_task.getAccessor(accessor);
    if (a == null) return;
    Util.verifyAssertion(a.isPredictor());
    a.setCellData(data);
  }
  
  /** 
   * get scoring spec XML document
   * @return Scoring spec XML document
   */
  public String getScoringSpec() {
    int mode = m_task.getMode();
    Util.verifyAssertion(mode == ITask.MODE_SCORE_DEPLOY_DATA || mode == ITask.MODE_SCORE_DEPLOY_CUBE);
    try {
      Element root = XmlSupport.newDocument("task").getDocumentElement();
      if (mode == ITask.MODE_SCORE_DEPLOY_CUBE) {
        ITaskAccessor[] dim = m_task.getAccessors();
        int n = dim.length;
        for (int i = 0; i < n; ++i) {
          if (!dim[i].isPredictor()) continue;
          ITaskDomain dom = dim[i].getDomain(2);
          Element e = XmlSupport.spawn(root, "domain");
          e.setAttribute("name", dom.getName());
          Element distext = XmlSupport.spawn(e, "expression");
          XmlSupport.spawnText(distext, dom.getExpression());
        }
      }
      else if (mode == ITask.MODE_SCORE_DEPLOY_DATA) {
        ITaskAccessor[] dim = m_task.getAccessors();
        int n = dim.length;
        for (int i = 0; i < n; ++i) {
          if (!dim[i].isPredictor()) continue;
          Element e = XmlSupport.spawn(root, "accessor");
          e.setAttribute("name", dim[i].getName());
          double[] values = dim[i].getCellData();
          // A type enum of 1 marks numeric cells; any other value is written as xsd:string, even
          // though the values are stored as doubles.
          boolean isNumeric = dim[i].getTypeEnum() == TYPE_NUMERICAL;
          String typeName = isNumeric ? "xsd:double" : "xsd:string";
          Element cell = XmlSupport.spawn(e, "CellData");
          for (int j = 0; j < values.length; ++j) {
            // NaN marks an empty cell and is left out, so CellOrdinal keeps the original position.
            // For example, data {1.0, NaN, 3.0} gives ordinals 0 and 2.
            if (Double.isNaN(values[j])) continue;
            Element value = XmlSupport.spawn(cell, "Cell");
            value.setAttribute("CellOrdinal", String.valueOf(j));
            Element valueText = XmlSupport.spawn(value, "Value");
            valueText.setAttribute("xsi:type", typeName);
            XmlSupport.spawnText(valueText, String.valueOf(values[j]));
          } 
        }
      }
      return XmlSupport.outNode(root);
    }
    catch (Exception e) {
      if (DEBUG) e.printStackTrace();
      return null;
    }
  }
    

  /**
   * Set a domain expression.
   * @param accessorName accessor name
   * @param domainName domain name
   * @param expression expression
   */
  public void setExpression(String accessorName, String domainName, String expression) {
    ITaskAccessor a = m_task.getAccessor(accessorName);
    ITaskDomain d = a.getDomain(domainName);
    d.setExpression(expression);
  }

  /**
   * Get TemplatePageInfo.
   * @return the template page info
   */
  public IPageInfo getTemplatePageInfo() {
    return m_infos[0];
  }

  /**
   * Get PageInfo for the settings page.
   * @return the settings page info
   */
  public IPageInfo getSettingsPageInfo() {
    return m_infos[1];
  }

  /**
   * Get PageInfo for the hyperparameters page.
   * @return the parameters page info, or null if there are no parameters
   */
  public IPageInfo getParametersPageInfo() {
    if (m_task.getParameters().length > 0)
      return m_infos[2];
    return null;
  }  

  // Get the node for a given dimension
  PageNode getPageNode(String dimension) {
    // This skips the first-level nodes for template and settings, plus parameters when present, so
    // i starts at the first accessor node. Only advanced mode builds per-accessor children, so
    // simplified mode always returns null.
    int i = 2;
    if (m_task.getParameters().length > 0) // hyperparameters
      ++i;
    int n = m_nodes.length;
    if (m_isAdvanced) {
      for (; i < n; ++i) {
        PageNode m_node = m_nodes[i];
        if (m_node == null) return null;
        IPageInfo[] children = m_node.m_children;
        if (children.length <= 0) return null;
        try {
          // The accessor page is the first child. An exception is swallowed so the search moves on
          // to the next node.
          if (((PageInfo)children[0]).m_accessor.getName().equals(dimension))
            return m_node;
        } catch (Exception e) {}
      }
    }
    return null;
  }

  /**
   * Get PageInfo for a dimension.
   * @param dimension accessor name
   * @return the dimension page info
   */
  public IPageInfo getPageInfo(String dimension) {
    PageNode m_node = getPageNode(dimension);
    if (m_node == null) return null;
    IPageInfo[] children = m_node.m_children;
    if (children.length > 0)
      return children[0];
    return null;
  }

  /**
   * Get PageInfo for the domain within a dimension.
   * @param dimension accessor name
   * @param domain domain name
   * @return the domain page info
   */
  public IPageInfo getPageInfo(String dimension, String domain) {
    PageNode m_node = getPageNode(dimension);
    if (m_node == null) return null;
    IPageInfo[] children = m_node.m_children;
    int n = children.length;
    for (int i = 0; i < n; ++i) {
      PageInfo info = (PageInfo)children[i];
      try {
        if (info.m_domain != null && info.m_domain.getName().equals(domain))
          return info;
      } catch (Exception e) {}
    }
    return null;
  }

  /**
   * Get the anchor PageInfo for a given dimension.
   * @param dimension accessor name
   * @return the anchor page info
   */
  public IPageInfo getAnchorPageInfo(String dimension) {
    PageNode m_node = getPageNode(dimension);
    if (m_node == null) return null;
    IPageInfo[] children = m_node.m_children;
    int n = children.length;
    // The search runs from the back because anchor and transform pages follow the domain pages.
    for (int i = n-1; i >= 0; --i) {
      PageInfo info = (PageInfo)children[i];
      if (info.m_anchor != null) return info;
    }
    return null;
  }

  /**
   * Get the TransformPageInfo PageInfo for a given dimension.
   * @param dimension accessor name
   * @param transform index
   * @return the transform page info
   */
  public IPageInfo getTransformPageInfo(String dimension, int transform) {
    PageNode m_node = getPageNode(dimension);
    if (m_node == null) return null;
    IPageInfo[] children = m_node.m_children;
    int n = children.length;
    ITaskTransform[] t = m_task.getAccessor(dimension).getTransforms();
    if (transform < 0 || transform >= t.length) return null;
    for (int i = n-1; i >= 0; --i) {
      PageInfo info = (PageInfo)children[i];
      // Pages are matched by identity with the accessor's current transform object. This relies on
      // the pages having been built from those same objects.
      if (info.m_transform == t[transform]) return info;
    }
    return null;
  }

  /**
   * Get an array of accessor names.
   * @return accessor names
   */
  public String[] getAccessorNames() {
    ITaskAccessor[] dim = m_task.getAccessors();
    int n = dim.length;
    String[] ss = new String[n];
    for (int i = 0; i < n; ++i)
      ss[i] = dim[i].getName();
    return ss;
  }

  /**
   * Get an array of hyperparameter names.
   * @return parameter names
   */
  public String[] getParameterNames() {
    ITaskParameter[] parm = m_task.getParameters();
    int n = parm.length;
    String[] ss = new String[n];
    for (int i = 0; i < n; ++i)
      ss[i] = parm[i].getName();
    return ss;
  }

  /**
   * Get an array of domain names.
   * @param dimension name
   * @return array of domain names
   */
  public String[] getDomainNames(String dimension) {
    ITaskAccessor a = m_task.getAccessor(dimension);
    if (a != null) {
      ITaskDomain[] dom = a.getDomains();
      int n = dom.length;
      String[] ss = new String[n];
      for (int i = 0; i < n; ++i)
        ss[i] = dom[i].getName();
      return ss;
    }
    else 
      return null;
  }

  /**
   * Set the anchor expression for a given dimension.
   * @param dimension accessor name
   * @param exp expression
   */
  public void setAnchorExpression(String dimension, String exp) {
    ITaskAccessor a = m_task.getAccessor(dimension);
    if (a != null)
      a.getAnchor().setExpression(exp);
  }
  
  /**
   * Remove a transform spec
   * @param pos: position
   * @param dimension: name
   */
  public void removeTransform(int pos, String dimension) {
    ITaskAccessor a = m_task.getAccessor(dimension);
    ITaskTransform[] trans = a.getTransforms();
    int n = trans.length;
    if (pos < 0 || pos >= n) return;
    ITaskTransform[] trans2 = new ITaskTransform[n-1];
    int count2 = 0;
    for (int i = 0; i < n; ++i) {
      if (i == pos) continue;
      trans2[count2++] = trans[i];
    }
    a.setTransforms(trans2);
    // Rebuild interface because subtree now differs
    setTemplate(getTemplate());
  }
  
  /**
   * Set PMML file name.
   * @param fileName PMML file name.
   * @return true on success
   */
  public boolean setPmmlFileName(String fileName) {
    String pmml = Util.getFileContents(fileName);
    if (pmml == null) return false;
    // Anything before the first PMML tag, such as an XML declaration, is dropped. The upper-case
    // form is checked first.
    int n = pmml.indexOf("<PMML");
    if (n < 0) n = pmml.indexOf("<pmml");
    if (n < 0) return false;
    pmml = pmml.substring(n);
    m_task.setPmml(pmml);
    return true;
  }

  /**
   * Get the tag of the first known model element in a PMML file.
   * @param token PMML file name
   * @return model tag, "" if none is known, null if the file cannot be read
   */
  public String getPmmlModelTag(String token) {
    Element pmml = XmlSupport.getFileElement(token);
    if (pmml == null) return null;
    String[] knownTags = {"AssociationModel", "ClusteringModel", "GeneralRegressionModel",
      "NaiveBayesModel", "NeuralNetwork", "RegressionModel", "SequenceModel", "TreeModel"};
    Node n = pmml.getFirstChild();
    while (n != null) {
      if (n instanceof Element) {
        Element e = (Element)n;
        String tag = e.getTagName();
        if (Util.stringTableIndex(knownTags, tag) >= 0) return tag;
      }
    n = n.getNextSibling();
    }
    return "";
  }

  /**
   * Set the Client's edit level.
   * @param level true -> advanced mode
   */
  public void setInterfaceAdvanced(boolean level) {
    if (m_isAdvanced != level) {
      m_isAdvanced = level;
      setTask(m_task); // rebuild
    }
  }

  /**
   * Check if the client is in advanced mode.
   * @return true -> advanced mode
   */
  public boolean isInterfaceAdvanced() {
    return m_isAdvanced;
  }

  /**
   * Get Count for Scoring Pages
   * @return Count of PageInfo for Scoring Pages
   */
  public int getScoringPageCount() {
    return m_scoringInfos.length;
  }  

  /**
   * Get Scoring PageInfo
   * @param index Index of Scoring Page
   * @return PageInfo in Scoring Page Index
   */
  public IPageInfo getScoringPageInfo(int index) {
    return m_scoringInfos[index];
  }  

  /**
   * Checks if the Scoring Page is complete
   * @param index Index of Scoring Page
   * @return true if value is valid
   */
  public boolean isScoringPageComplete(int index) {
    return ((PageInfo)m_scoringInfos[index]).validate();
  }

  /** Add transform
   * @param xml - XML doc in string form
   * @param pos - insertion position
   * @param dimension - dimension(accessor) name
  */
  public void addTransform(String xml, int pos, String dimension) {
    TaskTransform trans;
    try {
      trans = new TaskTransform(XmlSupport.getStringElement(xml));
    } catch (Exception e) {
      if (DEBUG) e.printStackTrace();
      return;
    }
    ITaskAccessor a = m_task.getAccessor(dimension);
    ITaskTransform[] arr = a.getTransforms();
    int n = arr.length;
    ITaskTransform[] tmp = new ITaskTransform[n+1];
    int count = 0;
    // pos must lie in 0..n. With any other value, trans is never stored and arr[count] reads past
    // the end on the last pass.
    for (int i=0; i < n+1; ++i) {
      if (i == pos) {
        tmp[i] = trans;
      continue;
      }
      tmp[i] = arr[count];
      ++count;
    }
    a.setTransforms(tmp);
    // The page tree is rebuilt the same way as in removeTransform.
    setTemplate(getTemplate());
  }

  //
  //     Utilities
  //

  /**
   * Pack array of double values into a " separated string
   * @return packed values
   */
  public static String packDoubles(double[] a) {
    if (a == null) return null;
    int n = a.length;
    if (n == 0) return "";
    String str = String.valueOf(a[0]);
    for (int i = 1; i < n; ++i)
      str += (String.valueOf(DELIMITER)+a[i]);
    return str;
  }

  /**
   * Pack array of integer values into a " separated string
   * @return packed values
   */
  public static String packInts(int[] a) {
    if (a == null) return null;
    int n = a.length;
    if (n == 0) return "";
    String str = String.valueOf(a[0]);
    for (int i = 1; i < n; ++i)
      str += (String.valueOf(DELIMITER)+a[i]);
    return str;
  }

  /**
   * Pack an array of strings into a " separated string
   * @return packed values: each string separated by " 
   */
  public static String packStrings(String[] a) {
    if (a == null) return null;
    int n = a.length;
    if (n == 0) return "";
    String str = a[0];
    for (int i = 1; i < n; ++i)
      str += (DELIMITER+a[i]);
    return str;
  }

  /**
   * Unpack a " separated array of double values into an array of double values
   * @return array of double values (possibly including NaN) 
   */
  public static double[] unpackDoubles(String s) {
    if (s == null) return null;
    // Empty tokens are kept. For example,
    // 1.2"2.3"""4.5 gives 1.2, 2.3, NaN, NaN, 4.5.
    String[] ss = unpackStrings(s);
    double[] a = new double[ss.length];
    for (int i = 0; i < ss.length; ++i) // e.g. 1.2"2.3"""4.5
      if (ss[i].equals("") || ss[i].equals("NaN"))
        a[i] = Double.NaN;
      else
        a[i] = Double.parseDouble(ss[i]);
    return a;
  }

  /**
   * Unpack a " separated array of integer values into an array of integer values
   * @return array of integer values (empty or NaN entries are left as 0) 
   */
  public static int[] unpackInts(String s) {
    if (s == null) return null;
    String[] ss = Util.tokenize(s, "\""); 
    int[] a = new int[ss.length];
    for (int i = 0; i < ss.length; ++i) // e.g. 1"2"""4
      if (!ss[i].equals("") && !ss[i].equals("NaN"))
        a[i] = Integer.parseInt(ss[i]);
    return a;
  }

  /**
   * Unpack a " separated array of strings into an array of strings
   * @return String array 
   */
  public static String[] unpackStrings(String s) {
    if (s == null) return null;
    // The number of tokens is one more than the number of delimiters, so an empty string gives one
    // empty token, and a trailing delimiter gives a final empty token.
    int count = 1;
    for (int i = 0; i < s.length(); ++i)
      count += (s.charAt(i) == DELIMITER ? 1 : 0);
    String[] tokens = new String[count];
    int count2 = 0;
    int pos0 = 0;
    for (int i = 0; i < s.length(); ++i) 
      if (s.charAt(i) == DELIMITER) {
        tokens[count2++] = s.substring(pos0, i);
        pos0 = i+1;
      }
      // The final token after the last delimiter is always stored; it is empty when the string
      // ends with the delimiter.
      tokens[count2] = s.substring(pos0); 
    return tokens;
  }
  
}
