/*
 * Runs one data-mining session against a cube connection. deploy parses a task spec and builds the
 * session state: the algorithm and transforms, a session opened on the connection, domains indexed
 * by id, accessors in visible-accessor order, data accessors and domain iterators. execute then
 * runs build, apply or test, once or once per member of an external domain, and finishAll reports
 * the result to the dispatcher. score, query, exportPmml and importPmml all work on that deployed
 * state, so deploy must run first. close ends the session on the connection and closes the
 * accessors that do not use native storage. m_break is polled between steps so that a running
 * session can be stopped.
 */
package com.brinera.essbase.dmf;

import com.brinera.essbase.datamining.Algorithm;
import com.brinera.essbase.datamining.DataMiningException;
import com.brinera.essbase.datamining.ExchangeAlgorithm;
import com.brinera.essbase.datamining.Parametric;
import com.brinera.essbase.datamining.PmmlWriter;
import com.brinera.essbase.datamining.Transform;
import com.brinera.essbase.util.IPmmlWriter;
import com.brinera.essbase.util.MapStorage;
import com.brinera.essbase.util.Util;
import com.brinera.essbase.util.XmlSupport;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;

import oracle.core.ojdl.logging.ODLLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Session implements com.brinera.essbase.dmf.ISession, com.brinera.essbase.dmf.IGlobalConstants, com.brinera.essbase.dmf.IRequestTypes, com.brinera.essbase.dmf.IParameterTypes, com.brinera.essbase.dmf.IAccessorTypes, com.brinera.essbase.dmf.IPrivateConstants
{
  /**
   * Session id taken from the task, or -1 until the spec has been parsed; exceptions are tagged
   * with it only when it is non-negative.
   */
  private int m_id;
  /**
   * Opaque context passed with each connection and dispatcher call; getContext and setContext read
   * and replace it under the object's lock.
   */
  private byte[] m_context;
  /**
   * One accessor per visible task accessor, in compacted order, so index i matches
   * AccessorStructure.m_id and m_dataAccessors[i].
   */
  IAccessor[] m_accessors;
  /**
   * Filled by domain id during deploy, so position equals id at first; deleteDomain later removes
   * entries, which shifts the positions of the later domains.
   */
  IDomain[] m_domains;
  /**
   * Created by reflection in deploy for every task mode except query.
   */
  Algorithm m_algorithm;
  IDataAccessor[] m_dataAccessors;
  /**
   * Parallel to m_domains; the entry at m_external drives the per-member loops in executeTask,
   * exportPmml and importPmml.
   */
  IDomainIterator[] m_domainIterators;
  /**
   * Created by exportPmml, handed to the algorithm through getPmmlWriter, and closed when export
   * ends or at the end of executeTask.
   */
  IPmmlWriter m_pmmlWriter;
  String m_model;
  int m_taskMode;
  int m_synchronizationType;
  /**
   * Polled between steps of execution and by waitUntilScoringEnds; volatile so that a change made
   * on another thread is seen by the polling loops.
   */
  volatile boolean m_break;
  /**
   * Set by importPmml when the PMML Application name matches the one exportPmml writes; it decides
   * whether every model element is imported or only the first.
   */
  boolean m_framework = false;
  /**
   * Set on each failure path in deploy, execute, query and the PMML methods.
   */
  boolean m_abort = false;
  /**
   * Lifecycle state; it is -1 until deploy runs, then moves through the deploying, deployed or
   * score-ready, executing and finished or failed codes.
   */
  int m_status = -1;
  /**
   * Id of the external domain, or -1; a non-negative value makes build, apply, test and PMML
   * export run once per external member.
   */
  int m_external;
  /**
   * Database-specific mining directory, ending with a separator once the constructor has built it;
   * it stays null when the java home property is missing.
   */
  String m_dmfPath;
  /**
   * PMML text for import mode; importPmml overwrites it with one model element at a time when
   * there are several.
   */
  String m_pmml;
  /**
   * Output name; deploy prefixes it with "output." when it equals the model name, so output files
   * cannot take the model's file names.
   */
  String m_output;
  Transform m_transforms;

  /**
   * Parsed task spec; it is set by deploy and read by every later phase.
   */
  protected ITask m_task;

  // Route java.util.logging through the ODL configuration
  static 
  {
    // Runs when the class is initialised, before any instance creates its logger, so
    // java.util.logging picks up the ODL configuration class and file.
    System.setProperty("java.util.logging.config.class", "oracle.core.ojdl.logging.LoggingConfiguration");
    System.setProperty("oracle.core.ojdl.logging.config.file", "logging.xml");

  }


  /**
   * These constants hold the same literal values that the static block writes.
   */
  public static final String ODL_LOGGER_CONFIG_LOCATION = "logging.xml";
  public static final String ODL_LOGGER_NAME = "com.brinera.essbase.dmf";

  public static final String ODL_MESSAGES = "dmf";
  public static final String CONFIG_CLASS_PROPERTY = "java.util.logging.config.class";

  public static final String CONFIG_FILE_PROPERTY = "oracle.core.ojdl.logging.config.file";

  public static final String DEFAULT_CONFIG_CLASS = "oracle.core.ojdl.logging.LoggingConfiguration";


  /**
   * Each instance gets a logger under the package name, with messages taken from the "dmf" bundle.
   */
  private final ODLLogger logger = ODLLogger.getODLLogger(ODL_LOGGER_NAME, ODL_MESSAGES);


  /**
   * Derives the per-database mining directory from the java home property and the
   * "application.database" name, and creates its last level if it is missing. Example: a home that
   * converts to /opt/x/java and the name App.Db give /opt/x/app/App/Db/dmf/.
   */
  public Session(byte[] context, String theDBObject)
  {
    m_break = false;
    m_context = context;
    m_external = -1;

    String path;
    int position;
    String dbName;
    StringBuffer db;
    String dbDir;
    java.io.File theFile;

    String theLoc = System.getProperties().getProperty("essbase.java.home");


    // Without the property the constructor returns early, leaving m_dmfPath null.
    if (theLoc == null) 
    {
      if (Miner.DEBUG) System.out.println("Could not determine essbase.java.home");
      return;
    }

    path = Util.urlPathToPath(theLoc);

    // Keeps everything up to and including the last separator, which drops the last path
    // component: /opt/x/java becomes /opt/x/.
    path = path.substring(0, path.lastIndexOf(java.io.File.separator) + 1);

    dbName = theDBObject;

    db = new StringBuffer(dbName);
    // Only the first dot is turned into a separator, so App.Db.x becomes App/Db.x.
    position = dbName.indexOf('.');

    Util.verifyAssertion(position >= 0);
    db = db.replace(position, position + 1, java.io.File.separator);
    dbDir = db.toString();

    m_dmfPath = path + "app" + java.io.File.separator + dbDir + java.io.File.separator + "dmf";

    theFile = new java.io.File(m_dmfPath);

    // mkdir creates only the final dmf level, so the application and database directories must
    // already exist; a failure is reported only in debug output.
    if (!theFile.exists()) 
    {
      boolean success = theFile.mkdir();     
      if (!success) 
      {
        if (Miner.DEBUG) System.out.println("Cannot create database dmf directory");
      }
    }

    m_dmfPath = m_dmfPath + java.io.File.separator;
  }

  public int getId()
  {
    return m_id;
  }

  public String getPath()
  {
    return m_dmfPath;
  }

  /**
   * Matches on getId rather than on array position, so it still finds a domain after deleteDomain
   * has shifted positions; it returns null when no domain has that id, including the -1
   * placeholder used by factorize.
   */
  public IDomain getDomain(int id)
  {
    for(int i = 0; i < m_domains.length; i++)
    {
      if (m_domains[i].getId() == id) return m_domains[i];
    }
    return null;
  }

  /**
   * Returns the first domain with that exact name, or null.
   */
  IDomain getDomain(String name)
  {
    for(int i = 0; i < m_domains.length; i++)
    {
      if (m_domains[i].getName().equals(name)) return m_domains[i];
    }
    return null;
  }

  /**
   * Builds the native description of one task accessor. The shared domains map assigns each new
   * domain name the id domains.size(), so ids are dense and follow first appearance. Example:
   * accessor A with domains [X,Y] then accessor B with [Y,Z] gives X=0, Y=1, Z=2, and B's
   * m_axesDomainIds becomes [1,2].
   */
  protected AccessorStructure getAccessorStructure(ITask task, ITaskAccessor taskAccessor, HashMap domains)
  {
    ITaskDomain[] taskDomains = taskAccessor.getDomains();
    AccessorStructure accessorStructure = new AccessorStructure(taskDomains.length, taskAccessor.getName());
    accessorStructure.m_server = task.getCubeName();
    accessorStructure.m_mode = taskAccessor.getMode();

    // A model-private accessor is only flagged as a model; any anchor expression is read only for
    // the other accessors.
    if (taskAccessor.isModelPrivate())
      accessorStructure.m_isModel = true;
    else
    {
      IAccessorAnchor anchorObject = taskAccessor.getAnchor();
      if (anchorObject != null)
        accessorStructure.m_anchor = anchorObject.getExpression();
    }

    accessorStructure.m_type = taskAccessor.getTypeEnum();
    String role = taskAccessor.getRole();
    // The role string is stored as its index in the ROLES table.
    accessorStructure.m_role = Util.stringTableIndex(IAccessorTypes.ROLES, role);

    for (int i = 0; i < taskDomains.length; i++)
    {
      String domainName = taskDomains[i].getName();
      DomainStructure domainStructure = (DomainStructure)domains.get(domainName);
      if (domainStructure == null)
      {
        domainStructure = new DomainStructure(domains.size(), taskDomains[i]);
        domains.put(domainName, domainStructure);
      }

      // The accessor counts as internal if any one of its domains is internal.
      accessorStructure.m_isInternal = accessorStructure.m_isInternal || taskDomains[i].isInternal();
      accessorStructure.m_expressions[i] = taskDomains[i].getExpression();
      accessorStructure.m_axesDomainIds[i] = domainStructure.m_id;
    }

    int size = taskDomains.length;
    ITaskAccessor[] taskAccessors = task.getAccessors();
    int numberMaps = 0;

    // For each axis this records whether it has a map and how many map pairs it has (maps hold
    // flat name pairs, so 6 strings make 3 pairs). It also records the first model accessor, in
    // full task-accessor order including hidden ones, that has a domain of the same name, together
    // with that domain's axis index. When no model matches, the map entries for that axis are left
    // untouched.
    for (int i = 0; i < size; i++)
    {
      ITaskDomain taskDomain = taskDomains[i];
      accessorStructure.m_mapFlags[i] = taskDomain.hasMap();
      String[] maps = taskDomain.getMaps();
      if (maps == null)
        maps = new String[0];
      accessorStructure.m_lenMaps[i] = maps.length / 2;
      numberMaps = numberMaps + maps.length;
      String domainName = taskDomain.getName();

      boolean found = false;
      for (int j = 0; j < taskAccessors.length; j++)
      {
        ITaskAccessor taskModel = taskAccessors[j];
        if (!taskModel.isModel()) continue;

        ITaskDomain[] domains1 = taskModel.getDomains();
        for (int k = 0; k < domains1.length; k++)
        {
          if (domains1[k].getName().equals(domainName))
          {
            accessorStructure.m_mapAccessors[i] = j;
            accessorStructure.m_mapAxes[i] = k;
            found = true;
            break;
          }
        }
        if (found)
          break;
      }
    }

    // Concatenates the map strings of all axes in axis order; m_lenMaps lets a reader find each
    // axis's slice. Example: 4 strings on axis 0 and 2 on axis 1 give m_pairs of length 6 and
    // m_lenMaps [2,1].
    accessorStructure.m_pairs = new String[numberMaps];
    int numberSoFar = 0;

    for (int i = 0; i < size; i++)
    {
      String[] maps = taskDomains[i].getMaps();
      if (maps == null)
        maps = new String[0];

      System.arraycopy(maps, 0, accessorStructure.m_pairs, numberSoFar, maps.length);
      numberSoFar = numberSoFar + maps.length;
    }

    return accessorStructure;
  }

  /**
   * Deploys a task spec. It parses the task, creates the algorithm, compacts the visible
   * accessors, opens the native session, creates domains and accessors, and registers the domain
   * types. It then handles the mode-specific work and notifies the dispatcher. Any failure closes
   * an opened session, marks the session as failed, notifies the dispatcher unless in query mode,
   * and rethrows as a MiningException.
   */
  public int deploy(String theSpec) throws MiningException
  {

    if (Miner.DEBUG) System.out.println("Starting deployment of a data mining session");
    IConnection1 theConnection;
    AccessorStructure[] accessorStructures;
    AccessorStructure accessorStructure;
    Domain domain;
    int status;
    long start;
    double totalTime;
    String algorithmClass;
    HashMap domains;
    ITaskAccessor taskAccessor;
    ITaskAccessor taskAccessors[];
    ITaskDomain[] taskDomains;
    ITaskDomain taskDomain;
    String modelPath;
    boolean sessionOpened = false;

    // Reset before parsing so that a failure in getSpecTask leaves m_id at -1, and the catch block
    // then skips tagging the exception with a session id.
    m_id = -1;
    m_model = "";
    theConnection = Miner.getConnection();

    start = System.currentTimeMillis();



    try
    {
      m_task = TaskFactory.getSpecTask(theSpec);

      m_id = m_task.getSessionId();
      m_model = m_task.getModelName();
      m_output = m_task.getOutput();
      m_taskMode = m_task.getMode();

      m_status = SESSION_DEPLOYING;
      // Interruption is checked once, right after the spec is parsed.
      if (m_break) throw new UserBreakException();
      logger.info("Session " + m_id + " started");

      if (m_model.equals(m_output)) m_output = "output." + m_output;

      // Query tasks only read stored results, so they get no algorithm and no algorithm
      // parameters.
      if (m_taskMode != ITask.MODE_QUERY)
      {
        algorithmClass = m_task.getAlgorithmClass();
        m_algorithm = getAlgorithmObject(algorithmClass);

        setParameters(m_algorithm, m_task.getParameters());
      }

      taskAccessors = m_task.getAccessors();
      accessorStructures = new AccessorStructure[taskAccessors.length];
      domains = new HashMap();

      int numberAccessors = 0;
      ITaskAccessor[] visibleAccessors = new ITaskAccessor[taskAccessors.length];
      m_external = -1;

      // Only visible accessors are counted. Indexes into accessorStructures and m_accessors are
      // positions in this compacted list, and visibleAccessors holds the task accessor at the same
      // position.
      for (int i = 0; i < taskAccessors.length; i++)
      {
        taskAccessor = taskAccessors[i];
        if (taskAccessor.isVisible())
        {
          accessorStructures[numberAccessors] = getAccessorStructure(m_task, taskAccessor, domains);
          accessorStructures[numberAccessors].m_id = numberAccessors;
          visibleAccessors[numberAccessors] = taskAccessor;
          numberAccessors++;

        }
      }

      // The missing-value treatment and the language are passed to createSession as enum values.
      m_synchronizationType = m_task.getSetting("missingTreatment").getEnumValue();
      int language = m_task.getSetting("language").getEnumValue();

      // Score tasks open the session with code 3 and all other tasks with 0; the catch block uses
      // the same codes when it closes the session after a failure.
      status = theConnection.createSession(m_id, m_task.isScore()? 3 : 0, numberAccessors, domains.size(), language, m_synchronizationType, m_context);
      if (status != 0) 
      {
        logger.log(Level.SEVERE, "Create session failed");
        throw new ExecutionException(SESSION_CREATE_SESSION_FAILED, "Create session failed");
      }
      // Only after this point does the catch block close the native session.
      sessionOpened = true;

      m_domains = new IDomain[domains.size()];

      // Because ids run densely from 0 to size-1, indexing by ds.m_id fills every slot; if several
      // domains are external, the last one visited becomes m_external.
      for (DomainStructure ds : (Collection<DomainStructure>)domains.values())
      {
        domain = new Domain(this, theConnection, ds.m_id, ds.m_domainDef);

        m_domains[ds.m_id] = domain;
        if (ds.m_domainDef.isExternal()) m_external = ds.m_id;
      }

      // The model file is named after the model in build and import mode and after the output
      // otherwise. Example: model M in build mode gives <dmf>/M.val. isWithin rejects names that
      // resolve outside the dmf directory, such as ../x. An existing file is deleted, except in
      // query mode, which reads it.
      if (!m_task.isScore())
      {
        if ((m_taskMode == ITask.MODE_BUILD) || (m_taskMode == ITask.MODE_IMPORT))
          modelPath = m_dmfPath + m_model + ".val";
        else
          modelPath = m_dmfPath + m_output + ".val";
        if (!isWithin(m_dmfPath, modelPath))
        {
          logger.log(Level.SEVERE, "Model storage path invalid");
          throw new FileException("deleting", "model storage file");
        }
        java.io.File modelFile = new java.io.File(modelPath);
        if ((modelFile.exists()) && (m_taskMode != ITask.MODE_QUERY)) 
        {
          status = modelFile.delete()? 0 : -1;

          if (status != 0) 
          {
            logger.log(Level.SEVERE, "Model storage deletion failed");
            if (Miner.DEBUG) System.out.println("Model storage deletion failed");
            throw new FileException("deleting", "model storage file");
          }
        }
      }

      m_accessors = new IAccessor[numberAccessors];
      m_dataAccessors = new IDataAccessor[numberAccessors];

      for (int i = 0; i < numberAccessors; i++)
      {
        accessorStructure = accessorStructures[i];


        // In import mode, expressions on external-type domains are blanked before the accessor is
        // built from this structure.
        if (m_taskMode == ITask.MODE_IMPORT)
        {
          int[] domainIds = accessorStructure.m_axesDomainIds;
          String[] expressions = accessorStructure.m_expressions;
          for (int j = 0; j < domainIds.length; j++)
            if (m_domains[domainIds[j]].getType() == ISignatureDomain.DOMTYPE_EXTERNAL) expressions[j] = "";
        }


        taskAccessor = visibleAccessors[i];

        // Accessors take XML storage when any of these holds: a domain is internal; the accessor
        // is model-private; its storage is XML; it is categorical and written; it is written
        // during cube score deployment; or the task is a data score deployment. All other
        // accessors use Accessor, the only case given true as the last argument.
        if ((accessorStructure.m_isInternal) || (taskAccessor.isModelPrivate()) || (taskAccessor.getStorage() == STORAGE_XML) || ((accessorStructure.m_type == TYPE_CATEGORICAL) && (taskAccessor.getModeEnum() == MODE_WRITE)) || ((m_taskMode == ITask.MODE_SCORE_DEPLOY_CUBE) && (taskAccessor.getModeEnum() == MODE_WRITE)) || (m_taskMode == ITask.MODE_SCORE_DEPLOY_DATA))
        {
          m_accessors[i] = new XmlAccessor(accessorStructure, this, theConnection, false);
        }
        else
        {
          m_accessors[i] = new Accessor(accessorStructure, this, theConnection, true); 
        }

        // Each transform class is created by reflection and gets its parameters; transforms stays
        // null when the accessor declares none.
        ITaskTransform[] taskTransformObjects = visibleAccessors[i].getTransforms();
        Transform[] transforms = null;

        if (taskTransformObjects != null)
        {
          int numberXobjects = taskTransformObjects.length;
          transforms = new Transform[numberXobjects];
          for (int j = 0; j < numberXobjects; j++)
          {
            ITaskTransform taskTransformObject = taskTransformObjects[j];
            Transform transformObject = getTransformObject(taskTransformObject.getClassName());
            setParameters(transformObject, taskTransformObject.getParameters());
            transforms[j] = transformObject;
          }
        }

        m_dataAccessors[i] = new DataAccessor(m_accessors[i], transforms, this);


      }

      int numberDomains = m_domains.length;
      m_domainIterators = new IDomainIterator[numberDomains];


      // Each domain receives the axes of every accessor that uses it, in accessor order and then
      // axis order. This relies on getAxes()[k] lining up with m_axesDomainIds[k].
      int[] domainTypes = new int[numberDomains]; 
      for (int i = 0; i < numberDomains; i++)
      {

        LinkedList axisList = new LinkedList();
        for (int j = 0; j < numberAccessors; j++)
          for (int k = 0; k < accessorStructures[j].m_axesDomainIds.length; k++)
            if (accessorStructures[j].m_axesDomainIds[k] == i) axisList.add(m_accessors[j].getAxes()[k]);
        IAxis[] axes = (IAxis[])axisList.toArray(new IAxis[axisList.size()]);
        m_domains[i].setAssociatedAxes(axes);


        m_domainIterators[i] = new DomainIterator(m_domains[i], this);
        domainTypes[i] = m_domains[i].getType();

      }

      // The native side receives one type code per domain, in domain-id order.
      status = theConnection.setupDomains(m_id, domainTypes, m_context);

      // On failure the XML accessors are closed and the session is closed here before the
      // exception is thrown.
      if (status != 0) 
      {
        m_abort = true;
        for (int i = 0; i < m_accessors.length; i++) if (m_accessors[i] instanceof XmlAccessor) m_accessors[i].close();
        theConnection.closeSession(m_id, 0, m_context);
        logger.log(Level.SEVERE, "Setup domains failed");
        throw new ExecutionException(SESSION_SETUP_DOMAINS_FAILED, "Setup domains failed");
      }


      // A PMML document with more than one MiningSchema holds one model per external member. The
      // part of each model's modelName after its first dot becomes a field of the external domain.
      // Example: "Sales.East" adds the field "East". Only direct children of the root are
      // examined. With a single schema, m_external is cleared, so the import runs once.
      if (m_taskMode == ITask.MODE_IMPORT)
      {
        m_pmml = m_task.getPmml();

        Element el = XmlSupport.getStringElement(m_pmml);
        NodeList nl = el.getElementsByTagName("MiningSchema");

        if (nl.getLength() > 1)
        {
          Vector fields = new Vector();
          Node node = el.getFirstChild();
          while (node != null)
          {
            if (node instanceof Element)
            {
              Element child = (Element)node;
              String elementName = child.getTagName();
              if (elementName.equals("TreeModel") || elementName.equals("NeuralNetwork") || elementName.equals("ClusteringModel") || elementName.equals("RegressionModel") || elementName.equals("NaiveBayesModel") || elementName.equals("AssociationModel"))
              {
                String value = child.getAttribute("modelName");
                int n = value.indexOf(".");
                if (n < 0) throw new InvalidTaskException(TASK_INVALID_SPEC_FORMAT);
                fields.add(value.substring(n + 1));
              }
            }
            node = node.getNextSibling();
          }

          domain = (Domain)m_domains[m_external];
          for (int i = 0; i < fields.size(); i++) domain.setField((String)fields.get(i));
        }
        else
          m_external = -1;
      }

      if (Miner.DEBUG) 
      {
        totalTime = (System.currentTimeMillis() - start) / 1000.0;
        System.out.println("DataMiningFramework: Deployment took " + totalTime + " seconds");
      }



      // In build mode, the deployed size of each sequence or external domain of a predictor
      // accessor is written back into the task. So is the dimension count of that accessor's axis
      // on the domain, so the task XML reflects what was actually deployed.
      if (m_taskMode == ITask.MODE_BUILD)
      {

        taskAccessors = m_task.getAccessors();

        for (int i = 0; i < taskAccessors.length; i++)
        {
          taskAccessor = taskAccessors[i];
          String accessorName = taskAccessor.getName();
          if (taskAccessor.isPredictor())
          {
            taskDomains = taskAccessors[i].getDomains();
            for (int j = 0; j < taskDomains.length; j++)
            {
              taskDomain = taskDomains[j];
              if (taskDomain.isSequence() || taskDomain.isExternal())
              {
                IDomain currentDomain = getDomain(taskDomains[j].getName());
                int size = currentDomain.getSize();
                taskDomains[j].setSize(String.valueOf(size));
                IAxis[] axes = currentDomain.getAssociatedAxes();
                for (int k = 0; k < axes.length; k++)
                {
                  if (axes[k].getAccessor().getName().equals(accessorName))
                  {
                    String[] dimensions = axes[k].getDimensions();
                    taskDomains[j].setDimension(dimensions.length);
                    break;
                  }
                }
              }
            }
          }
        }
        // Build, import and the other non-query, non-score modes tell the dispatcher that
        // deployment finished; score and query tasks send nothing here.
        Miner.sendDispatcherMessage(REQUEST_MINER_FINISHED_DEPLOYMENT, m_id, 0, m_context, MiningMessages.getEmptyMessages());
      }
      else if (m_taskMode == ITask.MODE_IMPORT)
      {
        Miner.sendDispatcherMessage(REQUEST_MINER_FINISHED_DEPLOYMENT, m_id, 0, m_context, MiningMessages.getEmptyMessages());
      }
      else if (m_task.isScore())
      {
        // Scoring with an external domain requires that domain to hold exactly one member.
        if ((m_external >= 0) && (m_domains[m_external].getSize() != 1))
        {
          logger.log(Level.SEVERE, "External scoring domain size not 1");
          throw new InvalidTaskException(TASK_DOMAIN_EXPRESSION_INVALID, "External scoring domain size not 1");
        }
        // Data score deployment forces every sequence domain to size 1.
        if (m_taskMode == ITask.MODE_SCORE_DEPLOY_DATA)
          for (int i = 0; i < m_domains.length; i++)

            if (m_domains[i].isSequence())
            {
              ((Domain) m_domains[i]).m_size = 1;
            }
      }
      else if (m_taskMode != ITask.MODE_QUERY)
      {
        Miner.sendDispatcherMessage(REQUEST_MINER_FINISHED_DEPLOYMENT, m_id, 0, m_context, MiningMessages.getEmptyMessages());
      }


      if (Miner.DEBUG) System.out.println("Sent message \"deployment finished successfully\"");

      // Score tasks switch the task into its scoring mode and re-read the mode, so m_taskMode from
      // here on is the scoring mode.
      if (m_task.isScore())
      {
        m_status = SESSION_SCORE_READY;
        m_task.setScore();
        m_taskMode = m_task.getMode();
      }
      else
        m_status = SESSION_DEPLOYED;

    }
    catch (Exception e)
    {
      // Failure path: the status is set first, then the native session is closed with the same
      // code used to open it, 3 for the score deployment modes and 0 otherwise.
      m_status = SESSION_FAILED_DEPLOYMENT;

      if (Miner.DEBUG) 
      {
        totalTime = (System.currentTimeMillis() - start) / 1000.0;
        System.out.println("DataMiningFramework: Deployment took " + totalTime + " seconds and produced an exception");
        logger.info("Deployment took " + totalTime + " seconds and produced an exception");        
      }
      m_abort = true;
      if (sessionOpened)
      {

        if (m_task.getMode() == ITask.MODE_SCORE_DEPLOY_CUBE || m_task.getMode() == ITask.MODE_SCORE_DEPLOY_DATA)
        {

          theConnection.closeSession(m_id, 3 , m_context);

        } 
        else 
          theConnection.closeSession(m_id, 0, m_context);
      }

      // A MiningException keeps its own status and messages and is rethrown as is; any other
      // exception is wrapped in a new MiningException. In both cases the dispatcher is told that
      // mining finished, unless in query mode.
      if (e instanceof MiningException)
      {
        MiningException me = (MiningException)e;
        if (m_id >= 0) 
        {
          me.setSessionId(m_id);
          me.setTaskName(m_model);
        }

        if (m_taskMode != ITask.MODE_QUERY)

          Miner.sendDispatcherMessage(REQUEST_MINER_FINISHED_MINING, m_id, me.getStatus(), m_context, me.getMessages());



        if (Miner.DEBUG) 
        {
          logger.log(Level.SEVERE, "deployment finished abnormally");
          System.out.println("Sent message \"deployment finished abnormally\" to dispatcher");
        }
        throw me;
      }

      if (Miner.DEBUG) 
      {
        System.out.println("Deployment generated an exception");
        e.printStackTrace();
      }
      MiningException me = new MiningException(e);
      if (m_id >= 0) 
      {
        me.setSessionId(m_id);
        me.setTaskName(m_model);
      }

      if (m_taskMode != ITask.MODE_QUERY)
        Miner.sendDispatcherMessage(REQUEST_MINER_FINISHED_MINING, m_id, me.getStatus(), m_context, me.getMessages());


      if (Miner.DEBUG) 
      {
        System.out.println("Sent message \"deployment finished abnormally\" to dispatcher");
        logger.log(Level.SEVERE, "deployment finished abnormally");
      }
      throw me;
    }
    return 0;
  }

  /**
   * Runs the deployed task and converts the outcome into a status. A successful score task returns
   * SESSION_SCORE_READY right away, without calling finishAll. Any other outcome sets m_status to
   * finished and passes the status to finishAll. Exceptions and Errors are turned into a
   * MiningException, shown through the connection, sent to the dispatcher and rethrown.
   */
  public int execute() throws MiningException
  {
    long start;
    double totalTime;
    int status = -GENERIC_ERROR;

    start = System.currentTimeMillis();

    try
    {

      m_status = SESSION_EXECUTING;
      status = executeTask();

      // executeTask returns 0 or a negated error code; a non-zero value still reaches finishAll,
      // which reports it.
      if (status == 0)
      {
        if (m_task.isScore()) return SESSION_SCORE_READY;
        logger.info("Session " + m_id + " score ready");

      }
      m_status = SESSION_FINISHED;     

      logger.info("Session " + m_id + " finished");
    }
    catch (Exception e)
    {
      m_status = SESSION_FAILED_EXECUTION;       
      logger.info("Session " + m_id + " failed");
      if (Miner.DEBUG) 
      {
        totalTime = (System.currentTimeMillis() - start) / 1000.0;
        System.out.println("DataMiningFramework: Execution took " + totalTime + " seconds");
        logger.info("DataMiningFramework: Execution took " + totalTime + " seconds");        
      }
      m_abort = true;
      MiningException me;
      // A DataMiningException from the algorithm is reported as ALGORITHM_EXCEPTION with its
      // message, and anything else is wrapped. The task name is set to the mode name, and the name
      // falls back to the model name when empty.
      if (e instanceof MiningException)

        me = (MiningException)e;
      else
        if (e instanceof DataMiningException)
      {
        DataMiningException de = (DataMiningException)e;
        me = new MiningException(ALGORITHM_EXCEPTION, de.getMessage());
      }
      else
        me = new MiningException(e);
      me.setSessionId(m_id);
      me.setTaskName(ExecutionException.getTaskMode(m_taskMode));
      if (Util.isTrivial(me.getName())) me.setName(m_model);

      Miner.getConnection().displayNLSMSG(me.getMessages(),m_context);

      Miner.sendDispatcherMessage(REQUEST_MINER_FINISHED_MINING, m_id, me.getStatus(), m_context, me.getMessages());

      throw me;
    }
    catch (Error e)
    {
      if (Miner.DEBUG) 
      {
        totalTime = (System.currentTimeMillis() - start) / 1000.0;
        System.out.println("DataMiningFramework: Execution took " + totalTime + " seconds");
      }
      MiningException me = new MiningException(e.toString());
      me.setSessionId(m_id);
      me.setTaskName(ExecutionException.getTaskMode(m_taskMode));
      if (Util.isTrivial(me.getName())) me.setName(m_model);

      Miner.getConnection().displayNLSMSG(me.getMessages(),m_context);       

      logger.log(Level.SEVERE, me.getMessage());		

      Miner.sendDispatcherMessage(REQUEST_MINER_FINISHED_MINING, m_id, me.getStatus(), m_context, me.getMessages());
      throw me;
    }

    if (Miner.DEBUG) 
    {
      totalTime = (System.currentTimeMillis() - start) / 1000.0;
      System.out.println("\nDataMiningFramework: Execution took " + totalTime + " seconds");
    }
    return finishAll(status);
  }

  /**
   * Sends the final dispatcher message. On success it is the updated task XML with refreshed
   * domain sizes. On failure it is the failure's messages plus the positive error code.
   */
  int finishAll(int status)
  {
    String[] messages = MiningMessages.getEmptyMessages();

    if (status == 0)
    {
      // Domain sizes are looked up by name for every domain of every task accessor, so the XML in
      // messages[0] carries the sizes as they are after execution.
      ITaskAccessor[] modelAccessors = m_task.getAccessors();

      for (int i = 0; i < modelAccessors.length; i++)
      {
        ITaskDomain[] theDomains = modelAccessors[i].getDomains();
        for (int j = 0; j < theDomains.length; j++)
        {
          IDomain theDomain = getDomain(theDomains[j].getName());
          theDomains[j].setSize(theDomain.getSize());
        }
      }
      messages[0] = m_task.toXml();
    }
    else
    {
      // status is a negated code, so -status is the positive error code. Example:
      // -SESSION_BUILD_FAILED is reported as SESSION_BUILD_FAILED.
      MiningMessages me = new MiningMessages(-status, "");

      me.setSessionId(m_id);
      me.setTaskName(ITask.MODES[m_taskMode]);
      me.setName(m_model);
      messages = me.getMessages();

      Miner.getConnection().displayNLSMSG(me.getMessages(),m_context);
      logger.info(me.getMessage());
    }

    Miner.sendDispatcherMessage(REQUEST_MINER_FINISHED_MINING, m_id, -status, m_context, messages);
    return status;
  }

  /**
   * Polls m_break once a second and returns 0 once it is set; an interrupt during sleep propagates
   * as InterruptedException.
   */
  public int waitUntilScoringEnds() throws Exception
  {
    while (true)
    {
      Thread.sleep(1000);
      if (!m_break) continue;
      break;
    }

    return 0;
  }

  /**
   * Calls the algorithm for the task mode and returns 0 or a negated error code. Score tasks only
   * switch to the scoring mode. Without an external domain the algorithm is called once. With one,
   * the external iterator is reset, and the algorithm is called once per member, with m_break
   * checked after each call.
   */
  public int executeTask() throws Exception
  {

    if (m_break)
    {
      logger.info("Session interrupted!");
      return -SESSION_INTERRUPTED_UNEXECUTED;
    }

    Algorithm theAlgorithm  = m_algorithm;

    logger.info("Algorithm: " + m_algorithm.getClass().getName());
    logger.info("Model: " + m_model);

    Util.verifyAssertion(theAlgorithm  != null);

    // A score task does no work here; scoring happens later, call by call, through score.
    if (m_task.isScore())
    {
      m_task.setScore();
      m_taskMode = m_task.getMode();
      m_status = SESSION_SCORE_READY;
      logger.info("Score mode");
      return 0;
    }

    // The switch is guarded by the m_external test so that the single-call path and the per-member
    // path below never both run.
    if (m_external < 0)
      switch (m_taskMode)
    {
        case ITask.MODE_BUILD:
          logger.info("Build mode");
          if (!theAlgorithm.build(this))
          {
            logger.log(Level.SEVERE, "Session build failed");
            return -SESSION_BUILD_FAILED;
          }
          break;
        case ITask.MODE_APPLY:
          logger.info("Apply mode");
          if (!theAlgorithm.apply(this)) return -SESSION_APPLY_FAILED;
          break;
        case ITask.MODE_TEST:
          logger.info("Test mode");
          if (!theAlgorithm.test(this)) return -SESSION_TEST_FAILED;
          break;
        default:
          return -TASK_MODE_INVALID;
    }

    // Example: an external domain with three fields yields three build calls, each seeing the next
    // member through the iterator. A failure on the second member returns -SESSION_BUILD_FAILED
    // before the third call.
    if (m_external >= 0)
    {
      IDomainIterator  tempIteratorDomain = m_domainIterators[m_external];
      if(!tempIteratorDomain.reset())
      {
        return -GENERIC_ERROR;
      }
      switch (m_taskMode) 
      {
        case ITask.MODE_BUILD:
          logger.info("Build mode");

          do
          {
            if(!theAlgorithm.build(this))
            {
              logger.log(Level.SEVERE, "Session build failed!");
              return -SESSION_BUILD_FAILED;
            }
            if (m_break) 
            { 
              logger.info("Session interrupted ");            
              return -SESSION_INTERRUPTED_UNEXECUTED; 
            }
          }while(tempIteratorDomain.advance());

          break;
        case ITask.MODE_APPLY:
          logger.info("Apply mode");

          do
          {
            if(!theAlgorithm.apply(this))
            {
              logger.log(Level.SEVERE, "Session apply failed!");
              return -SESSION_APPLY_FAILED;
            }
            if (m_break) { 
              logger.info("Session interrupted ");
              return -SESSION_INTERRUPTED_UNEXECUTED; 
            }

          } while(tempIteratorDomain.advance());

          break;
        case ITask.MODE_TEST:
          logger.info("Test mode");
          do
          {

            if(!theAlgorithm.test(this))
            {
              logger.log(Level.SEVERE, "Session test failed!");
              return -SESSION_TEST_FAILED;
            }
            if (m_break) { 
              logger.info("Session interrupted ");
              return -SESSION_INTERRUPTED_UNEXECUTED; 
            }

          } while(tempIteratorDomain.advance());

          break;
        default:
          logger.log(Level.SEVERE, "Task mode invalid ");
          return -TASK_MODE_INVALID;

      }

    }
    // An export writer left open is closed once execution succeeds.
    if (m_pmmlWriter != null)
    {
      m_pmmlWriter.close();
    }

    return 0;
  }

  /**
   * Converts each parameter's string value according to its declared type and hands it to the
   * target. A parse failure, or a false return from setParameterValue, throws
   * UnsupportedValueException with the name and value. Types matched by no case are skipped
   * silently.
   */
  protected void setParameters(Parametric parametric, ITaskParameter[] parameters) throws UnsupportedValueException
  {

    for (int i = 0; i < parameters.length; i++)
    {
      ITaskParameter parameter = parameters[i];
      boolean ok;
      String name = parameter.getName();
      String value = parameter.getValue();

      switch (parameter.getType())
      {
      case PARAM_TYPE_DOUBLE:
        try
        {
          // The break sits inside the try, so a valid double leaves the switch without reaching
          // the integer case below.
          ok = parametric.setParameterValue(name, Double.parseDouble(value));
          if (!ok) throw new UnsupportedValueException(TASK_PARAMETER_VALUE_INVALID, name, value);
          break;
        }
        catch (NumberFormatException e)
        {
          logger.log(Level.SEVERE, "task parameter value invalid");
          throw new UnsupportedValueException(TASK_PARAMETER_VALUE_INVALID, name, value);
        }
      case PARAM_TYPE_INTEGER:
        try
        {
          ok = parametric.setParameterValue(name, Integer.parseInt(value));
          if (!ok) throw new UnsupportedValueException(TASK_PARAMETER_VALUE_INVALID, name, value);
          break;
        }
        catch (NumberFormatException e)
        {
          logger.log(Level.SEVERE, "task parameter value invalid");
          throw new UnsupportedValueException(TASK_PARAMETER_VALUE_INVALID, name, value);
        }
      case PARAM_TYPE_BOOLEAN:
        boolean booleanValue;
        // Only "true" or "false" in any letter case is accepted; "yes" or "1" is rejected.
        if (value.equalsIgnoreCase("true"))
          booleanValue = true;
        else if (value.equalsIgnoreCase("false"))
          booleanValue = false;
        else
          throw new UnsupportedValueException(TASK_PARAMETER_VALUE_INVALID, name, value);
        ok = parametric.setParameterValue(name, booleanValue);
        if (!ok) throw new UnsupportedValueException(TASK_PARAMETER_VALUE_INVALID, name, value);
        break;
      case PARAM_TYPE_STRING:
        ok = parametric.setParameterValue(name, value);
        if (!ok) throw new UnsupportedValueException(TASK_PARAMETER_VALUE_INVALID, name, value);
        break;
      // Enum values are passed as plain strings, and the target checks them.
      case PARAM_TYPE_ENUM:
        ok = parametric.setParameterValue(name, value);
        if (!ok) throw new UnsupportedValueException(TASK_PARAMETER_VALUE_INVALID, name, value);
      }
    }
  }

  /**
   * Creates the algorithm with its public no-argument constructor. A class of the wrong type
   * becomes ALGORITHM_CLASS_NOT_ALGORITHM; any other reflection failure, including a missing
   * constructor or no access, is reported as class not found.
   */
  protected static Algorithm getAlgorithmObject(String className) throws MiningException
  {
    try
    {
      return (Algorithm)Class.forName(className).newInstance();
    }
    catch (ClassCastException e)
    {
      throw new MiningException(ALGORITHM_CLASS_NOT_ALGORITHM, "Class " + className + " is not a valid data mining algorithm class", className);
    }
    catch (Exception e)
    {
      throw new MiningException(ALGORITHM_CLASS_NOT_FOUND, "Class " + className + " not found", className);
    }
  }

  /**
   * Same pattern as getAlgorithmObject, but for transform classes and their two error codes.
   */
  protected static Transform getTransformObject(String className) throws MiningException
  {
    try
    {
      return (Transform)Class.forName(className).newInstance();
    }
    catch (ClassCastException e)
    {
      throw new MiningException(TRANSFORM_CLASS_NOT_TRANSFORM, "Class " + className + " is not a valid data transform class", new String[]{className});
    }
    catch (Exception e)
    {
      throw new MiningException(TRANSFORM_CLASS_NOT_FOUND, "Class " + className + " not found", className);
    }
  }

  public int getSynchronizationType()
  {
    return m_synchronizationType;
  }

  public String getOutput()
  {
    return m_output;
  }

  public boolean isFrameworkModel()
  {
    return m_framework;
  }

  public int getStatus()
  {
    return m_status;
  }

  /**
   * Synchronized with setContext, so a reader sees the most recently set context array.
   */
  public synchronized byte[] getContext()
  {
    return m_context;
  }

  public String getModelName()
  {
    return m_model;
  }

  public IAccessor[] getAccessors()
  {
    return m_accessors;
  }

  public double getVersion()
  {
    return 2.0;
  }

  /**
   * Linear search by name over the visible accessors; returns the first match or null.
   */
  public IAccessor getAccessor(String name)
  {
    for(int i = 0; i < m_accessors.length; i++)
    {
      IAccessor a = m_accessors[i];
      if (a.getName().equals(name)) return a;
    }
    return null;
  }

  /**
   * Returns the position in m_accessors, which is also the accessor id given in deploy, or -1.
   */
  public int getAccessorId(String name)
  {
    for(int i = 0; i < m_accessors.length; i++)
    {
      if (m_accessors[i].getName().equals(name)) return i;
    }
    return -1;
  }

  public synchronized void setContext(byte[] value)
  {
    m_context = value;
  }

  public int getTaskMode()
  {
    return m_taskMode;
  }

  public boolean isExternalDense()
  {
    return false;
  }

  public boolean isInterrupted()
  {
    return m_break;
  }

  /**
   * Returns the position in m_domains rather than getId, which differ once deleteDomain has
   * removed an earlier domain.
   */
  public int getDomainId(String name)
  {
    for(int i = 0; i < m_domains.length; i++)
    {
      if (m_domains[i].getName().equals(name)) return i;
    }
    return -1;
  }

  /**
   * Reaches through the concrete DataAccessor to compare the wrapped accessor's name; returns null
   * when none matches.
   */
  public com.brinera.essbase.datamining.DataAccessor getDataAccessor(String name)
  {
    for(int i = 0; i < m_dataAccessors.length; i++)
    {
      if (((DataAccessor)m_dataAccessors[i]).m_accessor.getName().equals(name)) return m_dataAccessors[i];
    }
    return null;
  }

  public com.brinera.essbase.datamining.DomainIterator getDomainIterator(String name)
  {
    for(int i = 0; i < m_domainIterators.length; i++)
    {
      if (((DomainIterator)m_domainIterators[i]).m_domain.getName().equals(name)) return m_domainIterators[i];
    }
    return null;
  }

  public PmmlWriter getPmmlWriter()
  {
    return m_pmmlWriter;
  }

  public String getPmml()
  {
    return m_pmml;
  }

  /**
   * Unlike the constructor, this keeps the last component of the java home path. Example: a home
   * of /opt/x/java gives /opt/x/java/dmf/.
   */
  static String dmfHome()
  {
    String theLoc;
    theLoc = System.getProperties().getProperty("essbase.java.home");
    theLoc = Util.urlPathToPath(theLoc);

    theLoc = theLoc + java.io.File.separator + "dmf" + java.io.File.separator;
    return theLoc;
  }

  /**
   * Returns the stored results of all accessors as a multidimensional dataset XML document. Domain
   * ids are grouped into output axes by factorize. OlapInfo describes the axes and their
   * hierarchies, Axes lists one tuple per domain member, and CellData holds one Cell per value
   * with a single ordinal. The native session is closed on both success and failure.
   */
  String query() throws Exception
  {

    boolean sessionClosed = false;

    try { 

      int status;
      m_status = SESSION_EXECUTING;
      int[][] accessorDomainIds = new int[m_accessors.length][];

      for (int i = 0; i < accessorDomainIds.length; i++)
      {
        IDomain[] associations = m_accessors[i].getDomainAssociations();
        accessorDomainIds[i] = new int[associations.length];
        for (int j = 0; j < associations.length; j++) accessorDomainIds[i][j] = associations[j].getId();
      }

      int[][] axesDomains = factorize(accessorDomainIds);

      Document document = XmlSupport.newDocument("root");
      Element root = document.getDocumentElement();
      // The root uses the standard multidimensional dataset namespace and declares the XML Schema
      // namespaces that the xsi:type attributes rely on.
      root.setAttribute("xmlns", "urn:schemas-microsoft-com:xml-analysis:mddataset");
      root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
      root.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");

      Element olapInfo = document.createElement("OlapInfo");
      root.appendChild(olapInfo);

      olapInfo.appendChild(XmlAccessor.getCubeInfo(m_dmfPath, document));

      Element axesInfo = document.createElement("AxesInfo");
      olapInfo.appendChild(axesInfo);

      Vector hierarchyLists = new Vector();

      for (int m = 0; m < axesDomains.length; m++)
      {
        int[] axisDomains = axesDomains[m];
        Element axisInfo = document.createElement("AxisInfo");
        axesInfo.appendChild(axisInfo);

        String name;

        // A group starting with the -1 placeholder has no domain to name it, so it is named
        // Axis<m>; names of later domains are joined with "+", for example "Time+Product".
        if (axisDomains[0] < 0) 
        {
          name = "Axis" + m;
        } else 
        {
          name = getDomain(axisDomains[0]).getName();
        }

        for (int n = 1; n < axisDomains.length; n++)
        {
          IDomain domain = getDomain(axisDomains[n]);
          name = name + "+" + domain.getName();
        }

        axisInfo.setAttribute("name", name);

        Vector hierarchies = new Vector();
        for (int n = 0; n < axisDomains.length; n++)
        {
          if (axisDomains[n] < 0)
          {
            hierarchies.add("Axis" + m);
          } else
          {
            IDomain domain = getDomain(axisDomains[n]);
            // Internal and model domains take their hierarchy names from the stored accessor file
            // of their first accessor. Model accessors use the model name and others the output
            // name. Example: model M and accessor Pred give <dmf>/M.Pred.acs.
            if (domain.isInternal() || domain.isModelData())
            {
              // Internal and model domains are described by the stored accessor file
              XmlAccessor accessor = (XmlAccessor)domain.getAccessors()[0];
              String accessorFile = accessor.m_isModel ? m_dmfPath + m_model + "." + accessor.getName() + ".acs" : m_dmfPath + m_output + "." + accessor.getName() + ".acs";
              Element axisElement = XmlSupport.getElement(XmlSupport.getFileElement(accessorFile), "AxisInfo", "name", domain.getName());
              NodeList nodes = axisElement.getElementsByTagName("HierarchyInfo");

              for (int o = 0; o < nodes.getLength(); o++)
              {
                String hierarchy = ((Element)nodes.item(o)).getAttribute("name");
                // Hierarchies are de-duplicated while keeping first-seen order; this order fixes
                // the member slots of every tuple on the axis.
                if (hierarchies.indexOf(hierarchy) < 0) hierarchies.add(hierarchy);
              }
            }
            else
            {
              // Other domains take their hierarchies from the dimensions of their first associated
              // axis.
              IAxis axis = domain.getAssociatedAxes()[0];
              String[] dimensions = axis.getDimensions();
              for (int o = 0; o < dimensions.length; o++)
              {
                String hierarchy = dimensions[o];
                if (hierarchies.indexOf(hierarchy) < 0) hierarchies.add(hierarchy);
              }
            }
          }
        }

        hierarchyLists.add(hierarchies);
        for (int o = 0; o < hierarchies.size(); o++)
        {
          Element hierarchyInfo = document.createElement("HierarchyInfo");
          axisInfo.appendChild(hierarchyInfo);
          String hierarchy = (String)hierarchies.get(o);
          hierarchyInfo.setAttribute("name", hierarchy);
          Element child = document.createElement("UName");
          hierarchyInfo.appendChild(child);
          child.setAttribute("name", "[" + hierarchy + "].[MEMBER_UNIQUE_NAME]");
          child = document.createElement("Caption");
          hierarchyInfo.appendChild(child);
          child.setAttribute("name", "[" + hierarchy + "].[MEMBER_CAPTION]");
        }
      }

      Element cellInfo = document.createElement("CellInfo");
      olapInfo.appendChild(cellInfo);
      Element valueInfo = document.createElement("value");
      cellInfo.appendChild(valueInfo);
      valueInfo.setAttribute("name", "VALUE");

      Element axesElement = document.createElement("Axes");
      root.appendChild(axesElement);

      for (int m = 0; m < axesDomains.length; m++)
      {

        Element axisElement = document.createElement("Axis");
        axesElement.appendChild(axisElement);
        int[] axisDomains = axesDomains[m];
        String name;

        if (axisDomains[0] < 0) 
        {
          name = "Axis" + m;
        } else 
        {
          name = getDomain(axisDomains[0]).getName();
        }

        for (int n = 1; n < axisDomains.length; n++)
        {
          IDomain domain = getDomain(axisDomains[n]);
          name = name + "+" + domain.getName();
        }

        axisElement.setAttribute("name", name);
        Element tuplesElement = document.createElement("Tuples");
        axisElement.appendChild(tuplesElement);
        Vector hierarchies = (Vector)hierarchyLists.get(m);

        int hierarchyCount = hierarchies.size();
        // Each hierarchy's name doubles as the default member for slots that a domain does not
        // fill; a placeholder axis instead gets Dummy<m> in its first slot.
        String[] defaults = new String[hierarchyCount];
        hierarchies.toArray(defaults);

        if (axisDomains[0] < 0) defaults[0] = "Dummy" + m;

        for (int n = 0; n < axisDomains.length; n++)
        {
          if (axisDomains[n] >= 0) 
          {
            IDomain domain = getDomain(axisDomains[n]);
            String domainName = domain.getName();

            if (domain.isInternal() || domain.isModelData())
            {
                XmlAccessor accessor = (XmlAccessor)domain.getAccessors()[0];
                String accessorFile = accessor.m_isModel ? m_dmfPath + m_model + "." + accessor.getName() + ".acs" : m_dmfPath + m_output + "." + accessor.getName() + ".acs";
                Element storedAxis = XmlSupport.getElement(XmlSupport.getFileElement(accessorFile), "Axis", "name", domainName); 
                NodeList tupleNodes = storedAxis.getElementsByTagName("Tuple");


                for (int o = 0; o < tupleNodes.getLength(); o++)
                {
                  String[] tuple = new String[hierarchyCount];
                  NodeList members = ((Element)tupleNodes.item(o)).getElementsByTagName("Member");

                  for (int q = 0; q < members.getLength(); q++)
                  {
                    Element member = (Element)members.item(q);
                    String uniqueName = XmlSupport.getElementText(member, "UName");

                    // Unique names have the form [hierarchy].[member]
                    StringTokenizer token = new StringTokenizer(uniqueName, "[]");
                    // With "[" and "]" as delimiters, "[Year].[Qtr1]" yields the tokens "Year",
                    // ".", "Qtr1", so the middle token is skipped and the member is "Qtr1".
                    String hierarchy = token.nextToken();
                    token.nextToken();
                    String memberName = token.nextToken();
                    tuple[hierarchies.indexOf(hierarchy)] = memberName;

                  }
                  tuplesElement.appendChild(createTuple(document, tuple, defaults));
                }
            }
            else
            {
              IAxis axis = domain.getAssociatedAxes()[0];
              String[] dimensions = axis.getDimensions();
              // Walks every member of the domain; at each step getTuple gives the current member
              // for each dimension, in the same order as getDimensions.
              domain.first();
              do
              {
                String[] tuple = new String[hierarchyCount];

                String[] axisTuple = axis.getTuple();

                for (int t = 0; t < axisTuple.length; t++)
                {
                  tuple[hierarchies.indexOf(dimensions[t])] = axisTuple[t];
                }
                tuplesElement.appendChild(createTuple(document, tuple, defaults));
              } 
              while (domain.next());
            }
          } else tuplesElement.appendChild(createTuple(document, new String[hierarchyCount], defaults));
        }
      }

      Element cellData = document.createElement("CellData");
      root.appendChild(cellData);
      int axisCount = axesDomains.length;
      int[] axisSizes = new int[axisCount];

      // An axis's size is the sum of its domain sizes plus 1 for a placeholder; these sizes must
      // equal the tuple counts written above for the ordinals to line up.
      for (int r = 0; r < axisCount; r++)
      {
        int[] axisDomains = axesDomains[r];
        for (int n = 0; n < axisDomains.length; n++)
        {
          if (axisDomains[n] < 0) axisSizes[r]++;
          else 
          {
            IDomain domain = getDomain(axisDomains[n]);
            axisSizes[r] = axisSizes[r] + domain.getSize();
          }
        }
      }

      IAccessor tempAccessor;

      for (int r = 0; r < m_accessors.length; r++)
      {
        tempAccessor = m_accessors[r];
        IDomain[] associations = tempAccessor.getDomainAssociations();

        int domainCount = associations.length;

        int[] axisIndexes = new int[domainCount];
        int[] axisOffsets = new int[domainCount];

        // For each domain of the accessor, this finds the axis that holds it and its offset on
        // that axis: the summed sizes of the entries before it. The early break relies on each
        // group being in ascending order with -1 first. Example: on axis [-1,2,5] with domain 2 of
        // size 4, domain 5 gets offset 1+4=5.
        for (int m = 0; m < domainCount; m++)
        {
          int id = associations[m].getId();

          axisIndexes[m] = -1;
          for (int n = 0; n < axisCount; n++)
          {
            axisOffsets[m] = 0;
            int[] axisDomains = axesDomains[n];
            int position = -1;
            for (int o = 0; o < axisDomains.length; o++) 
            {
              if (axisDomains[o] > id) break;
              if (axisDomains[o] == id) 
              {
                position = o;
                break;
              }
              if (axisDomains[o] < 0) axisOffsets[m]++;
              else 
              {
                IDomain domain = getDomain(axisDomains[o]);
                axisOffsets[m] = axisOffsets[m] + domain.getSize();
              }
            }

            if (position >= 0) 
            {
              axisIndexes[m] = n;
              break;
            }
          }
        }

        int[] positions = null;
        String string = null;
        int theType = tempAccessor.getType();

        tempAccessor.first();
        do 
        {
          positions = tempAccessor.getPositions();
          int[] cellPositions = new int[axisCount];
          
          for (int m = 0; m < domainCount; m++)
          {
            // The cell's position on an axis is the domain's offset plus the accessor's position
            // within that domain; Util.ordinal then combines the per-axis positions with the axis
            // sizes into one cell ordinal.
            cellPositions[axisIndexes[m]] = axisOffsets[m] + positions[m];
          }
          String ordinal = String.valueOf(Util.ordinal(axisSizes, cellPositions));
          String xsiType = null;

          
          if (theType == TYPE_NUMERICAL) 
          {
            double val = tempAccessor.getValue();
            // continue inside the do-while still evaluates advance(), so a skipped NaN cell does
            // not end the walk.
            if (Double.isNaN(val)) 
              continue;
            string = String.valueOf(val);
            xsiType = "xsd:double";
          } 

          else
          {
            string = tempAccessor.getStringValue();
            // Empty strings and the text "NaN" count as missing categorical values and produce no
            // Cell.
            if (string.equals("") || string.equals("NaN"))
              continue;
            
            xsiType = "xsd:string";
          }


          Element cell = document.createElement("Cell");
          cellData.appendChild(cell);
          cell.setAttribute("CellOrdinal", ordinal);
          Element value = document.createElement("value");
          cell.appendChild(value);
          value.setAttribute("xsi:type", xsiType);
          value.appendChild(document.createTextNode(Util.formatNumber(string)));
        } while (tempAccessor.advance());
      }


      // The session is closed here on success, and sessionClosed stops the catch block from
      // closing it a second time.
      status = close(false);
      sessionClosed = true;

      if (status != 0) 
       {
         // The failure message comes from the "dmf" bundle for the default locale.
         ResourceBundle resource = ResourceBundle.getBundle("dmf", Locale.getDefault());
         throw new MiningException(resource.getString("SESSION_CLOSE_FAILED"));
       }
      return XmlSupport.outNode(root);

    } catch (Exception e)
    {
      m_status = MODEL_QUERY_FAILED;
      m_abort = true;
      if (!sessionClosed)
           close(false);

      throw e;

    }       
  }

  /**
   * Builds the same dataset XML as query, but only from target-role accessors and only over the
   * domains that their axes use. It does not close the session, and for categorical cells it skips
   * only empty strings.
   */
  private String targetQuery() throws Exception
  {

    IAccessor[] tfAccessors;
    IAccessor accessor;
    Vector taAccessors = new Vector();


    for (int i = 0; i < m_accessors.length; i++) if (m_accessors[i].getRole() == ROLE_TARGET) taAccessors.add(m_accessors[i]);

    tfAccessors = new IAccessor[taAccessors.size()];
    taAccessors.toArray(tfAccessors);

    Vector domains = new Vector();
    Vector axes = new Vector();
    // The first axis found for each domain is kept as that domain's representative, and its
    // dimensions name the hierarchies.
    for (int i = 0; i < tfAccessors.length; i++)
    {
      IAxis[] accessorAxes = tfAccessors[i].getAxes();
      for (int j = 0; j < accessorAxes.length; j++)
      {
        IAxis axis = accessorAxes[j];
        IDomain domain = axis.getDomain();
        if (domains.indexOf(domain) < 0)
        {
          domains.add(domain);
          axes.add(axis);
        }
      }
    }

    int[][] domainIds = new int[tfAccessors.length][];
    for (int i = 0; i < domainIds.length; i++)
    {
      IDomain[] domainsFor = tfAccessors[i].getDomainAssociations();
      domainIds[i] = new int[domainsFor.length];
      for (int j = 0; j < domainsFor.length; j++) domainIds[i][j] = domainsFor[j].getId();
    }

    int[][] axesDomains = factorize(domainIds);

    Vector orderedAxesDomains = new Vector();

    // Placeholders and domains outside the target set are dropped, because getDomain(-1) returns
    // null and the indexOf test fails; an axis left empty is removed altogether.
    for (int i = 0; i < axesDomains.length; i++)
    {
      Vector axisDomains = new Vector();
      for (int j = 0; j < axesDomains[i].length; j++)
      {
        IDomain domain = getDomain(axesDomains[i][j]);
        if ((domain != null) && (domains.indexOf(domain) >= 0)) axisDomains.add(domain);
      }
      if (axisDomains.size() == 0) continue;

      int[] ids = new int[axisDomains.size()];
      for (int j = 0; j < axisDomains.size(); j++) ids[j] = ((IDomain)axisDomains.get(j)).getId();

      orderedAxesDomains.add(ids);
    }

    axesDomains = new int[orderedAxesDomains.size()][];
    for (int i = 0; i < orderedAxesDomains.size(); i++) axesDomains[i] = (int[])orderedAxesDomains.get(i);

    Document document = XmlSupport.newDocument("root");
    Element root = document.getDocumentElement();
    root.setAttribute("xmlns", "urn:schemas-microsoft-com:xml-analysis:mddataset");
    root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
    root.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");

    Element olapInfo = document.createElement("OlapInfo");
    root.appendChild(olapInfo);

    olapInfo.appendChild(XmlAccessor.getCubeInfo(m_dmfPath, document));

    Element axesInfo = document.createElement("AxesInfo");
    olapInfo.appendChild(axesInfo);

    Vector hierarchyLists = new Vector();
    for (int m = 0; m < axesDomains.length; m++)
    {
      int[] axisDomains = axesDomains[m];

      Element axisInfo = document.createElement("AxisInfo");
      axesInfo.appendChild(axisInfo);

      String name;

      if (axisDomains[0] < 0) 
      {
        name = "Axis" + m;
      } 
      else 
      {
        name = getDomain(axisDomains[0]).getName();
      }

      for (int n = 1; n < axisDomains.length; n++)
      {
        IDomain domain = getDomain(axisDomains[n]);
        name = name + "+" + domain.getName();
      }

      axisInfo.setAttribute("name", name);

      Vector hierarchies = new Vector();
      for (int n = 0; n < axisDomains.length; n++)
      {
        if (axisDomains[n] < 0)
        {
          hierarchies.add("Axis" + m);
        }
        else
        {
          IDomain domain = getDomain(axisDomains[n]);
          IAxis domainAxis = (IAxis)axes.get(domains.indexOf(domain));
          String[] dimensions = domainAxis.getDimensions();
          // An axis with no dimensions gets one hierarchy named after its domain, but only when
          // the domain has a fixed size; otherwise the domain expression is rejected.
          if ( dimensions == null )
          {
            if ( domain.getFixedSize() < 0 )
              throw new InvalidTaskException(TASK_DOMAIN_EXPRESSION_INVALID);

            dimensions = new String[1];
            dimensions[0] = domain.getName();

          }



          for (int o = 0; o < dimensions.length; o++)
          {
            String hierarchy = dimensions[o];
            if (hierarchies.indexOf(hierarchy) < 0) hierarchies.add(hierarchy);
          }
        }
      }
      hierarchyLists.add(hierarchies);

      for (int o = 0; o < hierarchies.size(); o++)
      {
        Element hierarchyInfo = document.createElement("HierarchyInfo");
        axisInfo.appendChild(hierarchyInfo);
        String hierarchy = (String)hierarchies.get(o);
        hierarchyInfo.setAttribute("name", hierarchy);
        Element child = document.createElement("UName");
        hierarchyInfo.appendChild(child);
        child.setAttribute("name", "[" + hierarchy + "].[MEMBER_UNIQUE_NAME]");
        child = document.createElement("Caption");
        hierarchyInfo.appendChild(child);
        child.setAttribute("name", "[" + hierarchy + "].[MEMBER_CAPTION]");
      }
    }

    Element cellInfo = document.createElement("CellInfo");
    olapInfo.appendChild(cellInfo);
    Element valueInfo = document.createElement("value");
    cellInfo.appendChild(valueInfo);
    valueInfo.setAttribute("name", "VALUE");

    Element axesElement = document.createElement("Axes");
    root.appendChild(axesElement);

    for (int m = 0; m < axesDomains.length; m++)
    {

      Element axisElement = document.createElement("Axis");
      axesElement.appendChild(axisElement);
      int[] axisDomains = axesDomains[m];
      String name;

      if (axisDomains[0] < 0) 
      {
        name = "Axis" + m;
      } 
      else 
      {
        name = getDomain(axisDomains[0]).getName();
      }

      for (int n = 1; n < axisDomains.length; n++)
      {
        IDomain domain = getDomain(axisDomains[n]);
        name = name + "+" + domain.getName();
      }

      axisElement.setAttribute("name", name);
      Element tuplesElement = document.createElement("Tuples");
      axisElement.appendChild(tuplesElement);
      Vector hierarchies = (Vector)hierarchyLists.get(m);

      int hierarchyCount = hierarchies.size();
      String[] defaults = new String[hierarchyCount];
      hierarchies.toArray(defaults);

      if (axisDomains[0] < 0) defaults[0] = "Dummy" + m;

      for (int n = 0; n < axisDomains.length; n++)
      {
        if (axisDomains[n] >= 0) 
        {
          IDomain domain = getDomain(axisDomains[n]);
          domain.getName();
          IAxis axis = (IAxis)axes.get(domains.indexOf(domain));
          String[] dimensions = axis.getDimensions();
          domain.first();
          do
          {
            String[] tuple = new String[hierarchyCount];

            String[] axisTuple = axis.getTuple();
            for (int t = 0; t < axisTuple.length; t++)
            {
              tuple[hierarchies.indexOf(dimensions[t])] = axisTuple[t];
            }
            tuplesElement.appendChild(createTuple(document, tuple, defaults));
          } 
          while (domain.next());
        } 
        else
          tuplesElement.appendChild(createTuple(document, new String[hierarchyCount], defaults));
      }
    }

    Element cellData = document.createElement("CellData");
    root.appendChild(cellData);
    int axisCount = axesDomains.length;
    int[] axisSizes = new int[axisCount];

    for (int r = 0; r < axisCount; r++)
    {
      int[] axisDomains = axesDomains[r];
      for (int n = 0; n < axisDomains.length; n++)
      {
        if (axisDomains[n] < 0) axisSizes[r]++;
        else 
        {
          IDomain domain = getDomain(axisDomains[n]);
          axisSizes[r] = axisSizes[r] + domain.getSize();
        }
      }
    }


    for (int r = 0; r < tfAccessors.length; r++)
    {
      accessor = tfAccessors[r];
      IDomain[] associations = accessor.getDomainAssociations();

      int domainCount = associations.length;

      int[] axisIndexes = new int[domainCount];
      int[] axisOffsets = new int[domainCount];

      for (int m = 0; m < domainCount; m++)
      {
        int id = associations[m].getId();

        axisIndexes[m] = -1;
        for (int n = 0; n < axisCount; n++)
        {
          axisOffsets[m] = 0;
          int[] axisDomains = axesDomains[n];
          int position = -1;
          for (int o = 0; o < axisDomains.length; o++) 
          {
            if (axisDomains[o] > id) break;
            if (axisDomains[o] == id) 
            {
              position = o;
              break;
            }
            if (axisDomains[o] < 0) axisOffsets[m]++;
            else 
            {
              IDomain domain = getDomain(axisDomains[o]);
              axisOffsets[m] = axisOffsets[m] + domain.getSize();
            }
          }

          if (position >= 0) 
          {
            axisIndexes[m] = n;
            break;
          }
        }
      }

      int[] positions = null;
      String string = null;
      int theType = accessor.getType();

      accessor.first();
      do 
      {
        positions = accessor.getPositions();
        int[] cellPositions = new int[axisCount];
        for (int m = 0; m < domainCount; m++) cellPositions[axisIndexes[m]] = axisOffsets[m] + positions[m];

        String ordinal = String.valueOf(Util.ordinal(axisSizes, cellPositions));
        String xsiType = null;

        if (theType == TYPE_NUMERICAL) 
        {
          double val = accessor.getValue();
          if (Double.isNaN(val)) continue;

          string = String.valueOf(val);
          xsiType = "xsd:double";
        } 
        else 
        {
          string = accessor.getStringValue();
          if (string.equals("")) continue;

          xsiType = "xsd:string";
        }

        Element cell = document.createElement("Cell");
        cellData.appendChild(cell);
        cell.setAttribute("CellOrdinal", ordinal);
        Element value = document.createElement("value");
        cell.appendChild(value);
        value.setAttribute("xsi:type", xsiType);
        value.appendChild(document.createTextNode(string));
      } 
      while (accessor.advance());

    }
    return XmlSupport.outNode(root);
  }

  /**
   * Fills each null slot with the matching default, in place, so the caller's array is changed.
   */
  private static void pad(String[] values, String[] theStrings)
  {
    for (int i = 0; i < values.length; i++) if (values[i] == null) values[i] = theStrings[i];
  }

  /**
   * Builds one Tuple element with one Member per hierarchy. Example: hierarchies [Year, Market]
   * and values [Qtr1, null] give the unique names "[Year].[Qtr1]" and "[Market].[Market]", with
   * captions Qtr1 and Market.
   */
  private static Element createTuple(Document document, String[] values, String[] theStrings)
  {
    Element child, member;

    pad(values, theStrings);
    Element tuple = document.createElement("Tuple");
    for (int k = 0; k < values.length; k++)
    {
      member = document.createElement("Member");
      tuple.appendChild(member);
      member.setAttribute("Hierarchy", theStrings[k]);
      child = document.createElement("UName");
      member.appendChild(child);
      child.appendChild(document.createTextNode("[" + theStrings[k] + "].[" + values[k] + "]"));
      child = document.createElement("Caption");
      member.appendChild(child);
      child.appendChild(document.createTextNode(values[k]));
    }

    return tuple;
  }

  /**
   * Scores one request against the deployed session and returns the target accessor's XML with the
   * new cells. The first sequence domain is the one being scored. In cube score mode its axes are
   * re-pointed at the requested members. In other score modes the input cells come from the spec
   * itself. The algorithm's apply then fills the target. Synchronized, so requests on one session
   * run one at a time.
   */
  synchronized String score(String theSpec, byte[] theContext) throws MiningException
  {
    IConnection1 conn;
    String expression;
    String[] fields;
    String[] chain;
    int tfsize;
    int status;
    Element e;
    IAxis[] axes;
    IDomain domain;
    String domainName;
    XmlAccessor accessor;

    logger.info("Score ");
    try {  
      m_status = SESSION_EXECUTING;

      conn = Miner.getConnection(); 
      setContext(theContext);
      domain = null;

      for (int i = 0; i < m_domains.length; i++)
      {
        if (m_domains[i].isSequence())
        {
          domain = m_domains[i];
          break;
        }
      }


      // A score session without a sequence domain cannot take requests.
      if ( domain == null)
        throw new InvalidTaskException(SESSION_DOMAIN_MISSING, "Session sequence domain missing");

      axes = domain.getAssociatedAxes();
      e = XmlSupport.getStringElement(theSpec);

      tfsize = -1;
      fields = null;

      if (m_taskMode == ITask.MODE_SCORE_CUBE)
      {

        expression = XmlSupport.getElementText(XmlSupport.getElement(e, "expression"));
        // When the expression lists explicit fields, the domain is resized to the field count and
        // a chain is sent to each axis. Each axis gets chain.length / fields.length entries per
        // field; for example, 6 chain entries over 3 fields give 2 per field.
        fields = TaskDomain.getFields(expression);

        if ((fields != null) && (fields.length != 0))
        {
          domain.modifyAxes(fields.length);

          chain = TaskDomain.getChain(fields);

          if (chain == null)
          {
            logger.log(Level.SEVERE, "Task domain expression invalid ");
            throw new InvalidTaskException(TASK_DOMAIN_EXPRESSION_INVALID, "Task domain expression invalid");
          }

          for (int j = 0; j < axes.length; j++)
          {
            IAxis axis = axes[j];
            IAccessor axisAccessor = axis.getAccessor();
            status = conn.modifyAxis(m_id, axisAccessor.getId(), axis.getId(), chain.length / fields.length, fields.length, chain, theContext);
            if (status != 0) 
            {
              logger.log(Level.SEVERE, "Modify axis failed");
              throw new MiningException(SESSION_FAILED_DEPLOYMENT, "Modify axis failed");
            }
          }

        } else
        {
         
          // Otherwise the connection evaluates the expression for each axis. The first axis's
          // m_size is set to -1 before getSize is read, and that value becomes tfsize. A positive
          // tfsize resizes the domain.
          for (int j = 0; j < axes.length; j++)
          {
           
            IAxis axis = axes[j];
            IAccessor axisAccessor = axis.getAccessor();
            status = conn.modifyAxisV2(m_id, axisAccessor.getId(), axis.getId(), Miner.m_minerName, expression, theContext);
            if (status != 0) 
            {
              logger.log(Level.SEVERE, "Task domain expression invalid ");
              throw new InvalidTaskException(TASK_DOMAIN_EXPRESSION_INVALID, "Task domain expression invalid");
            }
            if (tfsize < 0)
            {
              ((Axis)axis).m_size = -1;
              tfsize = axis.getSize();
            }
          }
          if (tfsize > 0) domain.modifyAxes(tfsize);
        }
      } 
      else
      {
        // Data scoring treats each sequence domain as a single member. It sets the domain size
        // and, for each Accessor on it, the matching entry in m_sizes to 1.
        for (int j = 0; j < m_domains.length; j++)
        {
          if (m_domains[j].isSequence())
          {
            Domain domain1 = (Domain)m_domains[j];
            domainName = domain1.getName();
            domain1.m_size = 1;

            IAccessor[] accessors = domain1.getAccessors();
            for (int k = 0; k < accessors.length; k++)
            {
              Accessor sequenceAccessor = (Accessor)accessors[k];
              int domainIndex = sequenceAccessor.getNameIndex(domainName);
              sequenceAccessor.m_sizes[domainIndex] = 1;
            }
          }
        }

        // Each accessor element of the request that carries CellData loads it into a fresh
        // MapStorage, replacing any earlier cells.
        NodeList nodes = e.getElementsByTagName("accessor");

        for (int j = 0; j < nodes.getLength(); j++)
        {
          Element accessorElement = (Element)nodes.item(j);
          accessor = (XmlAccessor)getAccessor(accessorElement.getAttribute("name"));

          Element cellDataElement = XmlSupport.getElement(accessorElement, "CellData");
          if (cellDataElement != null)
          {
            accessor.m_storage = new MapStorage();
            accessor.getCellData(cellDataElement);
          }
        }
      }

      // The first target-role accessor receives the scores; with no target, null is returned and
      // apply is never called.
      accessor = null;
      for (int j = 0; j < m_accessors.length; j++) 
        if (m_accessors[j].getRole() == ROLE_TARGET)
        {
          accessor = (XmlAccessor)m_accessors[j];
          break;
        }

      if (accessor == null) return null;

      accessor.m_storage = new MapStorage();

      // In cube mode the target's stored Tuples for the sequence domain are rebuilt, from the
      // listed fields when tfsize is below 0, or else from the first tfsize tuples of the axis.
      if (m_taskMode == ITask.MODE_SCORE_CUBE)
      {
        IAxis axis = accessor.getAxis(domain.getName());
        String[] dimensions = axis.getDimensions();

        e = XmlSupport.getElement(XmlSupport.getElement(accessor.m_xmla, "Axis", "name", domain.getName()), "Tuples");
        XmlSupport.clearElement(e);

        if (tfsize < 0)
        {
          for (int k = 0; k < fields.length; k++)
          {
            accessor.appendTuple(dimensions, e, TaskDomain.getTuple(fields[k]));
          }
        } else
        {
          for (int k = 0; k < tfsize; k++) 
            accessor.appendTuple(dimensions, e, axis.getTuple(k));
        }
      }

      if (!m_algorithm.apply(this))
      {
        logger.log(Level.SEVERE, "Score failed");
        throw new ExecutionException(SESSION_SCORE_FAILED, "Score failed");
      }

      accessor.setCellData();
      logger.info("Score finished");
      return XmlSupport.writeDocumentToString(accessor.m_xmla);
    } catch (Exception e1)
    {
      // As in deploy, MiningException passes through and DataMiningException becomes
      // ALGORITHM_EXCEPTION; each is tagged with the session id when one is known.
      m_status = SESSION_SCORE_FAILED;
      logger.log(Level.SEVERE, "Score failed");

      if (Miner.DEBUG) System.out.println("Scoring produced an exception");


      if (e1 instanceof MiningException)
      {
        MiningException me = (MiningException)e1;
        if (m_id >= 0) me.setSessionId(m_id);
        throw me;
      }
      else if (e1 instanceof DataMiningException)
      {
        DataMiningException de = (DataMiningException)e1;
        MiningException me = new MiningException(ALGORITHM_EXCEPTION, de.getMessage());
        if (m_id >= 0) me.setSessionId(m_id);
        throw me;
      }

      if (Miner.DEBUG) 
      {
        System.out.println("Scoring generated an exception");
        e1.printStackTrace();
      }

      MiningException me = new MiningException(e1);
      if (m_id >= 0) me.setSessionId(m_id);
      throw me;
    } 
  }

  /**
   * Exports the built model as a PMML 2.0 document. The header comes from the spec. The algorithm
   * writes the dictionaries and model elements into m_pmmlWriter, once or once per external
   * member. The result is assembled from the writer's output. Only an ExchangeAlgorithm can
   * export; any other algorithm gives UnsupportedTaskException.
   */
  String exportPmml(String theSpec) throws MiningException
  {
    ExchangeAlgorithm ea;
    try
    {
      ea = (ExchangeAlgorithm)m_algorithm;
    } 
    catch (ClassCastException cce)
    {
      if (Miner.DEBUG) System.out.println("The algorithm is not an exchange algorithm");
      throw new UnsupportedTaskException("Export to PMML");
    }
    String taskModel;
    String taskAlgorithm;
    Element e;
    Document document;
    Element rootElement, headerElement, appElement, annElement, timeElement, dictElement;
    Element miningBuildElement;
    
    try
    {
      e = XmlSupport.getStringElement(theSpec);
      if (e == null)
      {
        logger.log(Level.SEVERE, "Invalid spec format" );
        throw new InvalidTaskException(TASK_INVALID_SPEC_FORMAT);
      }
      taskModel = e.getAttribute("model");
      taskAlgorithm = e.getAttribute("algorithm");

      document = XmlSupport.newDocument("PMML");
      rootElement = document.getDocumentElement();
      rootElement.setAttribute("version", "2.0");
      headerElement = document.createElement("Header");
      rootElement.appendChild(headerElement);
      headerElement.setAttribute("copyright", "Example Vendor Ltd");
      // The description comes from the spec's "information" child, the annotation from "modelInfo"
      // and the timestamp from the "created" attribute.
      headerElement.setAttribute("description", XmlSupport.getChildText(e, "information"));

      appElement = document.createElement("Application");
      headerElement.appendChild(appElement);
      // importPmml compares this application name to decide whether a PMML document came from this
      // framework.
      appElement.setAttribute("name", "Hyperion Data Mining Framework");
      appElement.setAttribute("version", "2.0");

      annElement = document.createElement("Annotation");
      headerElement.appendChild(annElement);

      annElement.appendChild(document.createTextNode(XmlSupport.getElementText(XmlSupport.getElement(e, "modelInfo"))));

      timeElement = document.createElement("Timestamp");
      headerElement.appendChild(timeElement);
      timeElement.appendChild(document.createTextNode(e.getAttribute("created")));

      miningBuildElement = document.createElement("MiningBuildTask");
      rootElement.appendChild(miningBuildElement);

      // data dictionary and transformation dictionary
      m_pmmlWriter = new com.brinera.essbase.util.PmmlWriter();

      IDomainIterator tempIterator = null;
      if (m_external >= 0)
      {
        tempIterator = m_domainIterators[m_external];
        if (!tempIterator.reset())
        {
          logger.log(Level.SEVERE, "External domain reset failed");
          MiningException me = new MiningException(SESSION_DOMAIN_OPERATION_FAILED, "External domain reset failed");
          me.setSessionId(m_id);
          throw me;
        }
      }

      // Without an external domain the body runs once. With one, it repeats for each member and
      // the algorithm appends one model per member; a false return closes the writer and yields
      // null.
      do
      {
        if (!ea.exportPmml(this))
        {
          m_pmmlWriter.close();
          return null;
        }
        if (m_external < 0) break;
      }
      while (tempIterator.advance());

      if (m_external >= 0)
      {
        String dictStr = m_pmmlWriter.close();
        // The writer's output is a sequence of top-level elements, so it is wrapped in a root
        // element to parse as one document.
        e = XmlSupport.getStringElement("<root>" + dictStr + "</" + "root" + ">");

        dictElement = XmlSupport.getElement(e, "DataDictionary");

        rootElement.appendChild((Element) XmlSupport.cloneNode(dictElement, document));

        e = XmlSupport.getElement(e, "TransformationDictionary");

        rootElement.appendChild((Element) XmlSupport.cloneNode(e, document));

        Node n = e.getNextSibling();
        while (!(n instanceof Element)) n = n.getNextSibling();

        e = (Element)n;

        // one model element per external field
        int ndi = getDomainId("External");
        IDomain xd = m_domains[ndi];

        xd.first();
        // Each model element is paired with the next external field and renamed model.field.
        // Example: model Sales and field East give "Sales.East", which deploy splits back at the
        // first dot on import.
        do
        {
          String field = xd.getField();
          e.setAttribute("modelName", taskModel + "." + field);
          e.setAttribute("algorithmName", taskAlgorithm);
          rootElement.appendChild(XmlSupport.cloneNode(e, document));

          n = e.getNextSibling();
          while ((n != null) && !(n instanceof Element)) n = n.getNextSibling();

          e = (Element)n;
        } 
        while (xd.next());
      } else
      {
        String dictStr = m_pmmlWriter.close();
        e = XmlSupport.getStringElement("<root>" + dictStr + "</" + "root" + ">");

        dictElement = XmlSupport.getElement(e, "DataDictionary");
        rootElement.appendChild((Element) XmlSupport.cloneNode(dictElement, document));

        e = XmlSupport.getElement(e, "TransformationDictionary");
        rootElement.appendChild((Element) XmlSupport.cloneNode(e, document));

        // assume 1 model element 
        Node n = e.getNextSibling();
        while (!(n instanceof Element)) n = n.getNextSibling();

        e = (Element)n;

        e.setAttribute("modelName", taskModel);
        e.setAttribute("algorithmName", taskAlgorithm);
        rootElement.appendChild(XmlSupport.cloneNode(e, document));
      }

      return XmlSupport.outNode(rootElement);
    }
    catch (Exception e1)
    {

      // The writer is closed on failure so its output is released before the exception is
      // rethrown.
      if (m_pmmlWriter != null) m_pmmlWriter.close();
      if (Miner.DEBUG) System.out.println("Export exception");
      m_abort = true;
      MiningException me;

      if (e1 instanceof MiningException)
      {
        me = (MiningException)e1;
        if (m_id >= 0) me.setSessionId(m_id);
        throw me;
      }
      if (e1 instanceof DataMiningException)
      {
        DataMiningException de = (DataMiningException)e1;
        me = new MiningException(ALGORITHM_EXCEPTION, de.getMessage());
        if (m_id >= 0) me.setSessionId(m_id);
        throw me;
      }

      if (Miner.DEBUG) 
      {
        System.out.println("Export generated an exception");
        e1.printStackTrace();
      }
      me = new MiningException(e1);
      if (m_id >= 0) me.setSessionId(m_id);
      throw me;
    }
  }

  /**
   * Writes the task XML to <java home>/dmf/dmm/<name>.dmm. A name such as ../../x, which resolves
   * outside the dmf directory, is refused with IllegalArgumentException.
   */
  private static void writeModel(String theTask, String theModelName)
  {
    String path = "";
    String theLoc = System.getProperties().getProperty("essbase.java.home");

    path = Util.urlPathToPath(theLoc);

    String modelPath = path + java.io.File.separator + "dmf" + File.separator + "dmm" + File.separator + theModelName + "." + "dmm";

    if (!isWithin(path + java.io.File.separator + "dmf", modelPath))
      throw new IllegalArgumentException("Invalid model name " + theModelName);

    Util.writeStringToFile(theTask, modelPath);

  }

  /**
   * Compares canonical paths, so "..", "." and symbolic links are resolved before the test. The
   * separator is appended so that /a/dmf2/x is not counted as inside /a/dmf. A null or empty base
   * means the current directory, and an IOException gives false.
   */
  private static boolean isWithin(String base, String path)
  {
    try
    {
      String root = new File((base == null || base.length() == 0) ? "." : base).getCanonicalPath();
      String target = new File(path).getCanonicalPath();
      if (!root.endsWith(File.separator)) root = root + File.separator;
      return target.startsWith(root);
    }
    catch (IOException e)
    {
      return false;
    }
  }

  /**
   * Imports the PMML in m_pmml through the algorithm, then updates and saves the task as the model
   * file. With no external domain, any external domain is dropped from the session and the task,
   * and the algorithm imports once. Otherwise each model element is imported separately, together
   * with the shared MiningSchema.
   */
  boolean importPmml() throws MiningException
  {
    ExchangeAlgorithm ea;
    try
    {
      ea = (ExchangeAlgorithm)m_algorithm;
    } 
    catch (ClassCastException cce)
    {
      if (Miner.DEBUG) System.out.println("Not an exchange algorithm");
      throw new UnsupportedTaskException("PMML import");
    }

    Element e, f;
    Node node;

    try
    {
      e = XmlSupport.getStringElement(m_pmml);

      // m_framework is true only for PMML written by exportPmml, whose models map one to one onto
      // external members.
      m_framework = XmlSupport.getElement(e, "Application").getAttribute("name").equals("Hyperion Data Mining Framework");
      if (m_external < 0)
      {
        for (int i = 0; i < m_domains.length; i++)
          if (m_domains[i].isExternal())
        {
          String domainName = m_domains[i].getName();
          deleteDomain(domainName);
          m_task.deleteDomain(domainName);
          break;
        }
        if (!ea.importPmml(this)) return false;
      } 
      else
      {

        IDomainIterator tempIterator = m_domainIterators[m_external];
        if (!tempIterator.reset())
        {
          MiningException me = new MiningException(SESSION_DOMAIN_OPERATION_FAILED, "External domain reset failed");
          me.setSessionId(m_id);
          throw me;
        }

        f = XmlSupport.getElement(e, "MiningSchema");
        // Each import sees a document of the form <root>MiningSchema model</root>, built from the
        // shared schema and one model element.
        String begStr = "<root>" + XmlSupport.outNode(f);
        String endStr = "";

        // import each model element together with the shared mining schema
        node = e.getFirstChild();
        while (node != null)
        {
          if (node instanceof Element) 
          {
            Element child = (Element)node;

            String name = child.getTagName();

            if (name.equals("TreeModel") || name.equals("NeuralNetwork") || name.equals("ClusteringModel") || name.equals("RegressionModel") || name.equals("NaiveBayesModel") || name.equals("AssociationModel")) 
            {

              endStr = XmlSupport.outNode(child) + "</" + "root" + ">";

              m_pmml = begStr + endStr;

              if (!ea.importPmml(this)) 
                return false;


              // Foreign PMML imports only its first model element; the external iterator advances
              // only for framework PMML.
              if (m_framework == false) break;
              tempIterator.advance();

            }
          }

          node = node.getNextSibling();
        }


        // After a foreign import the external domain is dropped, as in the single-model case.
        if (m_framework == false)
        {

          for (int i = 0; i < m_domains.length; i++)
          {
            if (m_domains[i].isExternal())
            {
              String domainName = m_domains[i].getName();
              deleteDomain(domainName);
              m_task.deleteDomain(domainName);
              break;
            }
          }
        }
      }

      // The remaining domains are written back into the task, and each task parameter takes the
      // value the algorithm reports after import.
      m_task.importDomains(m_domains);

      ITaskParameter[] taskParameters = m_task.getParameters();
      for (int i = 0; i < taskParameters.length; i++)
      {
        String value = ea.getParameterValue(taskParameters[i].getName());
        taskParameters[i].setValue(value);
      }
      // The PMML is cleared before the task is saved, so the saved model file does not carry the
      // raw document.
      m_task.setPmml("");


      writeModel(m_task.toXml(), m_model);

      return true;
    }
    catch (Exception e2)
    {
      if (Miner.DEBUG) System.out.println("PMML import");
      m_abort = true;

      MiningException me;

      if (e2 instanceof MiningException)
      {
        me = (MiningException)e2;
        if (m_id >= 0) me.setSessionId(m_id);
        throw me;
      }
      else if (e2 instanceof DataMiningException)
      {
        DataMiningException de = (DataMiningException)e2;
        me = new MiningException(ALGORITHM_EXCEPTION, de.getMessage());
        if (m_id >= 0) me.setSessionId(m_id);
        throw me;
      }

      if (Miner.DEBUG)
      {

        System.out.println("Import generated an exception");
        e2.printStackTrace();
      }
      me = new MiningException(e2);
      if (m_id >= 0) me.setSessionId(m_id);
      throw me;
    }
  }

  /**
   * Ends the native session with code 2 after a crash or 0 otherwise, then closes each accessor
   * without native storage. It returns the negated status of the last accessor that failed to
   * close, or else the connection's status, with a positive value made negative; for example, 5
   * becomes -5.
   */
  public int close(boolean crash)
  {
    int status;

    try 
    {
      status = crash == true ? 2 : 0;
      status = Miner.getConnection().closeSession(m_id, status, m_context);
      // The native session is closed even when deploy never created accessors; only the accessor
      // cleanup is skipped.
      if (m_accessors == null) return -TASK_NO_ACCESSORS_FOUND;
      int tStatus = 0;
      for (int i = 0; i < m_accessors.length; i++)
      {
        IAccessor accessor = m_accessors[i];

        if (!accessor.hasNativeStorage()) 
          try 
        {
            accessor.close();
        } catch (MiningException me)
        {
          tStatus = -me.getStatus();
        }
      }
      logger.info("Session " + m_id + " closed");
      System.out.println("End Logging ");

      if (tStatus != 0) return tStatus;
    } catch (Throwable throwable)
    {
      throw throwable;

    }

    return status > 0 ? -status : status;
  }

  // Partitions the domain ids into the groups that form the output axes; a group
  // that some accessor does not use gets a leading -1 placeholder.
  private static int[][] factorize(int[][] theData)
  {
    // Sorting the rows in place gives split an ascending order to search; the rows passed in must
    // each be non-empty, since the largest id is read from the last entry.
    for (int i = 0; i < theData.length; i++) Arrays.sort(theData[i]);

    int max = 0;
    for (int i = 0; i < theData.length; i++)
    {
      int index = theData[i].length;
      max = Math.max(max, theData[i][index - 1]);
    }

    Vector vect = new Vector(); 
    // Starts with one group holding every id from 0 to max.
    int[] acc = new int[max + 1];
    for (int i = 0; i < max + 1; i++)
        acc[i] = i;
    vect.add(acc);

    int size = 0;

    // Each pass splits every group at the first row that holds two of its ids, and the passes
    // repeat until no group splits. Example: rows [0,1] and [1,2] take {0,1,2} to {0,2} and {1,2},
    // and then to {0,2}, {1} and {2}.
    while (size < vect.size())
    {

      size = vect.size();
      Vector temp = new Vector();

      for (int i = 0; i < vect.size(); i++)
      {
        int[] elem = (int[])vect.get(i);
        
        int[][] parts = null;

        for (int j = 0; j < theData.length; j++)
        {

          parts = split(elem, theData[j]);
          if (parts != null)
          {
            temp.add(parts[0]);
            temp.add(parts[1]);
            break;
          }
        }

        if (parts == null) 
          temp.add(elem);
      }

      vect = temp;
    }

    // Groups are pruned from the shortest up. An id that also appears in another group is removed,
    // and a group left empty is dropped. In the example, {2} is dropped because 2 is in {0,2},
    // which leaves {0,2} and {1}.
    for (int i = 1; i <= max; i++)
    {
      for (int j = 0; j < vect.size(); j++)
      {
        int[] element = (int[])vect.get(j);
        if (element.length != i) continue;

        for (int k = 0; k < element.length; k++)
        {
          int value = element[k];
          boolean shared = false;

          for (int l = 0; l < vect.size(); l++)
          {
            if (l == j) continue;

            int[] anotherElement = (int[])vect.get(l);
            shared = false;

            for (int m = 0; m < anotherElement.length; m++)
            {
              if (anotherElement[m] != value) continue;

              shared = true;
            }

            if (shared) break;
          }

          if (!shared) 
            continue;
          int[] newElement = new int[element.length - 1];
          System.arraycopy(element, 0, newElement, 0, k);
          System.arraycopy(element, k + 1, newElement, k, (element.length - k) - 1);
          element = newElement;

          k--;
        }

        if (element.length == 0)
          vect.remove(j--);
        else
        {
          vect.setElementAt(element, j);
        }
      }
      
    }

    int[][] groups = new int[vect.size()][];
    for (int i = 0; i < groups.length; i++)
      groups[i] = (int[])vect.get(i);

    // For each row, a group that the row does not use gets a -1 prefix, and a group that already
    // starts with -1 is left as is. In the example each row uses both groups, so the axes stay
    // [0,2] and [1].
    boolean[] unused = new boolean[groups.length];
    for (int i = 0; i < theData.length; i++)
    {
      for (int j = 0; j < unused.length; j++) unused[j] = groups[j][0] >= 0;

      for (int j = 0; j < theData[i].length; j++)
      {
        for (int k = 0; k < groups.length; k++)
        {
          for (int l = 0; l < groups[k].length; l++)
          {
            if (theData[i][j] == groups[k][l]) unused[k] = false;
          }
        }
      }

      for (int j = 0; j < unused.length; j++)
      {
        if (!unused[j]) 
          continue;
        groups[j] = Util.prepend(-1, groups[j]);
      }

    }

    return groups;
  }

  // Splits a group in two when a pair of its ids both occur in the given id list;
  // each half drops one id of the pair. Returns null when no such pair exists.
  private static int[][] split(int[] theOne, int[] theTwo)
  {
    for (int i = 0; i < theOne.length; i++)
    {
      int x = theOne[i];

      for (int j = i + 1; j < theOne.length; j++)
      {
        int y = theOne[j];

        for (int k = 0; k < theTwo.length; k++)
        {
          if (theTwo[k] != x)
            continue;
          int l = k + 1;

          while (l < theTwo.length)
          {
            if (theTwo[l] != y)
            { 
              l++;
            } else
            {
              int[][] parts = new int[2][theOne.length - 1];
              System.arraycopy(theOne, 0, parts[0], 0, j);
              System.arraycopy(theOne, j + 1, parts[0], j, (theOne.length - j) - 1);
              System.arraycopy(theOne, 0, parts[1], 0, i);
              System.arraycopy(theOne, i + 1, parts[1], i, (theOne.length - i) - 1);
              return parts;
            }
          }
        }
      }
    }

    return (int[][])null;
  }

  /**
   * Removes the named domain's axis from every accessor, then removes the first domain with that
   * name from m_domains. Later domains shift down by one position but keep their ids, which
   * getDomain(int) still matches.
   */
  protected void deleteDomain(String theDomain)
  {
    for (int i = 0; i < m_accessors.length; i++) m_accessors[i].deleteAxis(theDomain);
    for (int i = 0; i < m_domains.length; i++)
    {
      if (!m_domains[i].getName().equals(theDomain)) continue;

      int numberDomains = m_domains.length;
      IDomain[] remaining = new IDomain[numberDomains - 1];
      System.arraycopy(m_domains, 0, remaining, 0, i);
      System.arraycopy(m_domains, i + 1, remaining, i, (numberDomains - i) - 1);
      m_domains = remaining;
      return;
    }
  }

}
