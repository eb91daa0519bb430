/*
 * Coordinates data-mining work as a static singleton. It keeps the algorithm and transform
 * registries as XML files. It stores templates, models, results and PMML files under a dmf
 * directory tree, and turns client requests into miner sessions. Requests that start work, such as
 * createModel or createResult, validate their input, check the running contracts in m_contracts
 * for collisions, take an id from getUniqueId, rewrite the caller's messages table into the spec
 * for the miner, write a session file where the mode needs one, and append the contract to the
 * log. Miner notices arrive through requestReceived; minerFinished copies the session file to the
 * model or result file on success and rewrites the log through updateLog's temp-file swap.
 * instantiate must run first to set paths and the collision table, and failures become negative
 * codes plus text in the caller's errors table.
 */
package com.brinera.essbase.dmf;

import com.brinera.essbase.datamining.Algorithm;
import com.brinera.essbase.datamining.DataMiningException;
import com.brinera.essbase.datamining.Transform;
import com.brinera.essbase.util.SaxHandler;
import com.brinera.essbase.util.SuffixFilter;
import com.brinera.essbase.util.Util;
import com.brinera.essbase.util.XmlSupport;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The dispatcher receives the client requests and the miner notifications,
 * handles the registries, templates, models and results itself, and sends
 * messages to the miners when needed. Every session gets a unique id and a
 * contract while it runs; sessions are recorded in the log file m_logFile and
 * in a session file in the model directory, which lets a restart settle the
 * sessions left over from a crash.
 */
public class Dispatcher
    implements IGlobalConstants, IPrivateConstants, IRequestTypes, IAccessorTypes
{
    // Static Data Members of Class Dispatcher

    // Version
    static final String m_version = "2.0";

    // The dispatcher is a singleton
    static Dispatcher m_dispatcher = null;

    // Store contract information about a task in progress
    static ArrayList m_contracts;

    // last session id
    static int m_lastSession = 0;

    // connector to miners
    static IConnection1 m_connection;

    // paths used by dispatcher
    static String m_dmfPath;
    /**
     * Set by setPaths to directories inside the dmf directory, each ending with the file
     * separator, so callers build file names by plain concatenation, as in m_modelPath + sessionId
     * + SESSION_SUFFIX.
     */
    static String m_tempPath;
    static String m_templatePath;
    static String m_modelPath;
    static String m_pmmlPath;

    // Registry files and their DTDs
    static String m_algorithmRegistryDtd;
    /**
     * DTD paths, all in the dmf directory: the two registry DTDs validate every registry write,
     * and the algorithm and transform DTDs validate signatures when they are parsed.
     */
    static String m_transformRegistryDtd;
    static String m_algorithmDtd;
    static String m_transformDtd;
    /**
     * The two registry documents are read whole, changed in memory and written whole after every
     * registration or removal; algorithms sit under function elements, transforms directly under
     * the root.
     */
    static String m_algorithmRegistryFile;
    static String m_transformRegistryFile;

    // log files
    static String m_logFile;
    /**
     * updateLog reads m_logFile while its handler writes the new log to m_tempLogFile, then
     * rotates: the previous m_oldLogFile is deleted, m_logFile becomes m_oldLogFile and the temp
     * file becomes m_logFile.
     */
    static String m_oldLogFile;
    static String m_tempLogFile;

    /**
     * Set from instantiate's debug argument; it turns on console tracing and makes createModel,
     * createResult and startSession also save each miner spec as a .txt file in the temp
     * directory.
     */
    static boolean DEBUG = false;

    /**
     * Root element names written when an empty algorithm or transform registry is created.
     */
    protected static final String ALGORITHMS    = "algorithms";
    protected static final String TRANSFORMS    = "transforms";

    /**
     * Function name under which registerAlgorithm files an algorithm whose signature reports no
     * function.
     */
    protected static final String UNKNOWN       = "Unknown";

    /**
     * List of built-in algorithms.
     */
    protected static final String BUILTIN_ALGORITHMS[] =
    {
        "AssocRule",
        "Cluster",
        "DecisionTree",
        "NaiveBayes",
        "NeuralNet",
        "Regression"
    };

    /**
     * List of built-in transformations.
     */
    protected static final String BUILTIN_TRANSFORMS[] =
    {
        "Exp",
        "Log",
        "Pow",
        "Scale",
        "Shift",
        "Linear"
    };

    // template and model directory names
    protected static final String   DMT  = "dmt";
    protected static final String   DMM  = "dmm";

    // template suffixes
    protected static final String   BUILD_TEMPLATE_SUFFIX               = ".dmb";
    protected static final String   APPLY_TEMPLATE_SUFFIX               = ".dma";
    protected static final String   TEST_TEMPLATE_SUFFIX                = ".dmt";
    protected static final String   IMPORT_TEMPLATE_SUFFIX              = ".dmi";
    protected static final String   EXPORT_TEMPLATE_SUFFIX              = ".dme";
    protected static final String   QUERY_TEMPLATE_SUFFIX               = ".dmq";
    protected static final String   SCORE_CUBE_TEMPLATE_SUFFIX          = ".dmc";
    protected static final String   SCORE_DATA_TEMPLATE_SUFFIX          = ".dmd";
    protected static final String   SCORE_CUBE_DEPLOY_TEMPLATE_SUFFIX   = ".dmdc";
    protected static final String   SCORE_DATA_DEPLOY_TEMPLATE_SUFFIX   = ".dmdd";

    /**
     * Indexed by task mode id: saveTaskTemplate, dropTaskTemplate, getTaskTemplate, getClassName
     * and getObjectList pick a template suffix as MODE_SUFFICES[mode], so the order of the entries
     * has to follow the mode numbering. renameObjectsPrivate walks every entry to visit all
     * template kinds.
     */
    protected static String[] MODE_SUFFICES =
    {
        BUILD_TEMPLATE_SUFFIX,
        APPLY_TEMPLATE_SUFFIX,
        TEST_TEMPLATE_SUFFIX,
        IMPORT_TEMPLATE_SUFFIX,
        EXPORT_TEMPLATE_SUFFIX,
        QUERY_TEMPLATE_SUFFIX,
        SCORE_CUBE_TEMPLATE_SUFFIX,
        SCORE_DATA_TEMPLATE_SUFFIX,
        SCORE_CUBE_DEPLOY_TEMPLATE_SUFFIX,
        SCORE_DATA_DEPLOY_TEMPLATE_SUFFIX,
    };

    // model, apply result, test result, session file suffix
    static final String MODEL_SUFFIX            = ".dmm";
    /**
     * Results share the model directory with models and session files, and only the suffix tells
     * them apart, so an apply result and a test result may both be named r1, as r1.mra and r1.mrt.
     */
    static final String APPLY_RESULT_SUFFIX     = ".mra";
    static final String TEST_RESULT_SUFFIX      = ".mrt";
    /**
     * A session file is named by its session id, such as 12.dms, and holds the task while the
     * session runs; cleanGarbage relies on that numeric name.
     */
    static final String SESSION_SUFFIX          = ".dms";

    /**
     * Indexed by mode id for apply and test in getObjectList, queryResult and getClassName, so
     * positions 1 and 2 have to match ITask.MODE_APPLY and ITask.MODE_TEST; renameObjectsPrivate
     * also walks it to reach every output file.
     */
    static String[] OUTPUT_SUFFICES =
    {
        MODEL_SUFFIX,
        APPLY_RESULT_SUFFIX,
        TEST_RESULT_SUFFIX
    };

    // XMLA template suffix
    static final String XMLA_SUFFIX = ".acs";

    // Kinds of dependency between two task modes
    static final int TASK_MODEL  = 1;
    /**
     * Entry values of TASK_DEPENDENCIES: 0 means two modes never collide, TASK_MODEL means they
     * collide when both name the same model, TASK_OUTPUT means they collide when both name the
     * same output.
     */
    static final int TASK_OUTPUT = 2;

    /**
     * A 10 by 10 table indexed by two mode ids; rows stay null until setTaskDependencies fills
     * them at the end of instantiate, and only depend reads it.
     */
    static int[][] TASK_DEPENDENCIES = new int[10][];

    // Kinds of objects for getClassName
    static final int KIND_ALGORITHM         = 0;
    /**
     * Kinds accepted by getClassName's iType argument; any other value makes getClassName return
     * an empty string.
     */
    static final int KIND_MODEL             = 1;
    static final int KIND_TRANSFORM         = 2;
    static final int KIND_RESULT            = 3;
    static final int KIND_EXEC_TEMPLATE     = 4;
    static final int KIND_EXPORT_TEMPLATE   = 5;
    static final int KIND_TASK_TEMPLATE     = 6;
    static final int KIND_SAVE_TEMPLATE     = 7;


    private Dispatcher()
    {
    }

    /**
     * Installs this instance as the singleton and creates the shared contract list and miner
     * connection; every other piece of state is static, so the instance only marks that setup has
     * begun.
     */
    private Dispatcher( IConnection1 connection )
    {
        m_dispatcher    = this;
        m_contracts     = new ArrayList();
        m_connection    = connection;
    }

    /**
     * Sets up the framework once: paths, algorithm registry, transform registry, log file, then a
     * startup pass over the log, removal of stray session files and the collision table. Returns 0
     * on success or when an instance already exists, and -FILE_ERROR when a directory, registry or
     * log file cannot be created or the startup pass fails. info and clean are handed unchanged to
     * the StartupListener that takes part in the startup pass.
     */
    protected static synchronized int instantiate(IConnection1 connection, boolean debug, boolean clean, byte[] info)
    {
        Document        doc;
        Element         elem;
        NodeList        nodes;
        File            file;
        // Two-slot error table passed to the built-in registration calls during startup; its
        // contents are not read afterwards.
        String[]        lists = new String[2];

        // Have we already done it ?
        if ( m_dispatcher != null )
        {
            // A second call changes nothing and reports success.
            return ( 0 );
        }

        // Let's do it
        new Dispatcher( connection );
        // The constructor has just set m_dispatcher, m_contracts and m_connection; the debug flag
        // is also handed to XmlSupport so its tracing follows the same setting.
        DEBUG = debug;
        XmlSupport.setDebug( debug );

        // Locate our paths
        if ( !setPaths() )
        {
            // Every later step needs the paths; setPaths fails when the java home system property
            // is missing or one of the dmf directories cannot be created.
            return ( -FILE_ERROR );
        }

        // Check that the algorithm registry file is present
        doc = XmlSupport.getFileDocument( m_algorithmRegistryFile );

        // An unreadable algorithm registry is treated as a first start: an empty registry carrying
        // m_version is written, the built-in algorithms are registered into it, and the log is
        // reset to an empty log element.
        if ( doc == null )
        {
            // we are just starting up.
            doc = XmlSupport.newDocument( ALGORITHMS );
            elem = doc.getDocumentElement();
            elem.setAttribute( "version", m_version );

            if ( !XmlSupport.writeDocumentToFile( doc, m_algorithmRegistryFile ) )
            {
                return ( -FILE_ERROR );
            }

            // Register built-in algorithms
            lists[0] = "";
            lists[1] = "";

            // registerAlgorithm reopens the registry file from disk for each algorithm, so the
            // empty document must have been written successfully before this call.
            registerStandardAlgorithms( lists );

            // Erase the log file too
            if ( !XmlSupport.writeDocumentToFile( XmlSupport.newDocument( "log" ), m_logFile ) )
            {
                return ( -FILE_ERROR );
            }
        }
        else
        {
            // Get names of all built-in algorithms
            nodes = doc.getElementsByTagName( "algorithm" );

            // Each algorithm element is checked against one fixed vendor string; a match whose
            // version attribute parses below 2.0 makes the whole registry and the log be rebuilt.
            for ( int i = 0; i < nodes.getLength(); ++i )
            {
                elem  = (Element) nodes.item( i );

                // Check for old version
                if ( elem.getAttribute( "vendor" ).equals( "Hyperion Solutions Corporation" ) )
                {
                    // getVersion maps the attribute to a number: "1.5" gives 1.5 and forces a
                    // rebuild, "2.0" keeps the registry, and an empty or non-numeric value gives
                    // 0.0 and also forces a rebuild.
                    double      vernum  = getVersion( elem.getAttribute( "version" ) );

                    if ( vernum < 2.0 )
                    {
                        // The new empty document replaces the whole file, so entries registered by
                        // users are dropped along with the old built-ins, and only the built-ins
                        // are registered again.
                        doc = XmlSupport.newDocument( ALGORITHMS );

                        elem = doc.getDocumentElement();
                        elem.setAttribute( "version", m_version );

                        // Changing the version means that we must rewrite
                        // everything and re-register all standard algorithms
                        if ( !XmlSupport.writeDocumentToFile( doc, m_algorithmRegistryFile ) )
                        {
                            return ( -FILE_ERROR );
                        }

                        // Register built-in algorithms
                        lists[0] = "";
                        lists[1] = "";

                        registerStandardAlgorithms( lists );

                        // Erase the log file too
                        if ( !XmlSupport.writeDocumentToFile( XmlSupport.newDocument( "log" ), m_logFile ) )
                        {
                            return ( -FILE_ERROR );
                        }
                    }
                }
            }
        }

        // See if the transform registry file exists and if not, create it
        doc = XmlSupport.getFileDocument( m_transformRegistryFile );

        // A missing transform registry is created empty and filled with the built-in transforms;
        // an existing one is used as it is, with no version check.
        if ( doc == null )
        {
            // create the registry file
            doc = XmlSupport.newDocument( TRANSFORMS );

            if ( !XmlSupport.writeDocumentToFile( doc, m_transformRegistryFile ) )
            {
                return ( -FILE_ERROR );
            }

            // Register builtin transforms
            lists[0] = "";
            lists[1] = "";

            registerStandardTransforms( lists );
        }

        // Check for the existence of the log file
        file = new File( m_logFile );

        // The log must exist before the startup pass parses it; an absent one is created empty
        // here even when the registry branch above did not reset it.
        if ( !file.exists() &&
            !XmlSupport.writeDocumentToFile( XmlSupport.newDocument("log"), m_logFile ) )
        {
            return ( -FILE_ERROR );
        }

        // The startup pass runs the whole log through a SaxHandler that writes to the temp log and
        // is given a StartupListener built from info and clean; updateLog then swaps the result in
        // as the current log.
        SaxHandler saxHdlr = new SaxHandler( m_tempLogFile, "task", new StartupListener( info, clean ));

        try
        {
            updateLog( saxHdlr );
        }
        catch ( Exception e )
        {
            if ( DEBUG )
            {
                System.out.println( "Error updating log file" );
            }

            return ( -FILE_ERROR );
        }

        // Clean up any garbage session files from previous runs
        cleanGarbage();

        // set the table of task modes that may not run together
        setTaskDependencies();

        // cleanGarbage runs after the startup pass and the collision table is filled last, so
        // depend can be called once instantiate has returned 0.
        return ( 0 );
    }

    /**
     * Clean up all files created by the miner, leaving it in the state in which
     * it would have been if only the built-in algorithms and transforms were
     * registered.
     */
    public static synchronized int cleanFramework( String user, boolean admin, String[] errors )
    {
        File[]          files;
        File            dir;
        int             status = 0;

        try
        {
            // Only an administrator may reset the framework; anyone else gets INVALID_PRIVILEGES
            // before any file is touched.
            if ( !admin )
            {
                throw new MiningException( INVALID_PRIVILEGES,
                                          "User " + user + " is not authorized to perform this operation",
                                          user );
            }

            // Start from algorithm registry
            XmlSupport.writeDocumentToFile( XmlSupport.newDocument( ALGORITHMS ), m_algorithmRegistryFile );

            // Register built-in algorithms
            status = registerStandardAlgorithms( errors );

            // The built-ins are registered into the empty registry just written; the first failing
            // registration aborts the reset with its text already placed in errors.
            if ( status != 0 )
            {
                throw new MiningException( errors );
            }

            // Clean transform registry
            XmlSupport.writeDocumentToFile( XmlSupport.newDocument( TRANSFORMS ), m_transformRegistryFile );
            status = registerStandardTransforms( errors );

            if ( status != 0 )
            {
                throw new MiningException( errors );
            }

            // Clean up the log file and old log file
            XmlSupport.writeDocumentToFile( XmlSupport.newDocument( "log" ), m_logFile );

            // The old log is deleted rather than emptied, so after the reset only the fresh empty
            // log remains.
            File oldLog = new File( m_oldLogFile );

            if ( oldLog.exists() && !oldLog.delete() )
            {
                throw new FileException( "deleting", "old log file" );
            }

            // Clean up the models and leftover files
            dir = new File( m_modelPath );

            // An absent model directory is created so the listing returns an array; every entry in
            // it, models, results and session files alike, is then deleted, and a non-empty
            // subdirectory cannot be deleted and aborts the reset with a FileException.
            if ( !dir.exists() && !dir.mkdir() )
            {
                throw new FileException( "creating", "model directory" );
            }

            files = dir.listFiles();

            for ( int i = 0; i < files.length; i++ )
            {
                if ( !files[i].delete() )
                {
                    throw new FileException( "deleting", files[i].getName() );
                }
            }

            // Clean up the temporary files
            dir = new File( m_tempPath );

            // The temp directory, which receives the DEBUG spec copies, is emptied the same way
            // and created if it is absent.
            if ( !dir.exists() && !dir.mkdir() )
            {
                throw new FileException( "creating", "temporary directory" );
            }

            files = dir.listFiles();

            for ( int i = 0; i < files.length; i++ )
            {
                if ( !files[i].delete() )
                {
                    throw new FileException( "deleting", files[i].getName() );
                }
            }

            // Clean up the dmf files inside each database
            String     home = System.getProperties().getProperty( "essbase.java.home" );

            // The per-database dmf directories are located from the java home system property
            // again rather than from the stored paths; a missing property fails the reset at this
            // point, after the registries, log and directories have already been reset.
            if ( home == null )
            {
                if ( DEBUG )
                {
                    System.out.println( "Could not determine essbase.java.home" );
                }

                throw new FileException( "getting", "java home" );
            }

            // The app directory is taken as a sibling of the home directory: everything after the
            // last separator is cut and app is appended. For example /opt/srv/java gives
            // /opt/srv/app, while a path ending in a separator, such as /opt/srv/java/, keeps the
            // whole path and gives /opt/srv/java/app.
            String homedir = Util.urlPathToPath( home );
            int    last    = homedir.lastIndexOf( File.separator );
            homedir = homedir.substring( 0, last + 1 );
            String appdir = homedir + "app";
            // list returns null when the app directory is absent; the loop below then throws, and
            // the exception is reported as a generic error through handleExceptionReturnInt.
            String appnames[] = ( new File( appdir ) ).list();

            ArrayList l = new ArrayList();

            // Walks app/<application>/<database>/ and collects every directory named dmf found at
            // the third level; plain files at the first two levels are skipped.
            for ( int i = 0; i < appnames.length; i++ )
            {
                // app/appname/dbname/dmf

                dir = new File( appdir + File.separator + appnames[i] );

                if ( !dir.isDirectory() )
                {
                    continue;
                }

                String appdir2 = appdir + File.separator + appnames[i];
                String dbnames[] = dir.list();

                for ( int j = 0; j < dbnames.length; j++ )
                {
                    String dbdir = appdir2 + File.separator + dbnames[j];
                    dir = new File( dbdir );

                    if ( !dir.isDirectory() )
                    {
                        continue;
                    }

                    String names[] = (dir).list();

                    for ( int k = 0; k < names.length; k++ )
                    {
                        File x = new File( dbdir + File.separator
                            + names[k] );

                        if ( x.isDirectory() && x.getName().equals( "dmf" ) )
                        {
                            l.add( x );
                        }
                    }
                }
            }

            // Each collected dmf directory is emptied and given a new empty log.dmf, so every
            // database keeps a log file after the reset.
            for ( int i = 0; i < l.size(); i++ )
            {
                File x = (File)l.get( i );

                if ( !x.exists() && !x.mkdir() )
                {
                    throw new FileException( "creating", "database dmf directory" );
                }

                File dmf[] = x.listFiles();

                for ( int j = 0; j < dmf.length; j++ )
                {
                    if ( !dmf[j].delete() )
                    {
                        throw new FileException( "deleting", dmf[j].getName() );
                    }
                }

                // Recreate the blank log file
                String logfile = x.getPath() + File.separator + "log.dmf";
                XmlSupport.writeDocumentToFile( XmlSupport.newDocument( "log" ), logfile );
            }

            // Session ids start again from 1 after a reset, and errors[0] carries done as the
            // success text.
            m_lastSession = 0;
            errors[0]   = "done";
            status      = 0;
        }
        catch ( Exception e )
        {
            // Any failure, a missing privilege included, comes back as a negative status with its
            // text in errors; files removed before the failure stay removed.
            status = handleExceptionReturnInt( e, errors );
        }

        return ( status );
    }

    // Algorithm management methods

    // Register an algorithm class under the given name in the algorithm
    // registry
    public static synchronized int registerAlgorithm( String algoName,
                                                      String className,
                                                      String owner,
                                                      boolean overwrite,
                                                      boolean admin,
                                                      String[] errors )
    {
        if ( DEBUG )
        {
            System.out.println( "Registering algorithm " + algoName );
        }

        try
        {
            // Names are checked before the registry is read: a name rejected by Util.isTrivial and
            // a name with non-alphanumeric characters are both ALGORITHM_NAME_INVALID, the first
            // with an empty name argument.
            if ( Util.isTrivial( algoName ) )
            {
                throw new MiningException( ALGORITHM_NAME_INVALID, "Algorithm name invalid.  Algorithm names must be non-empty" , "" );
            }

            if ( !Util.isAlphanumeric( algoName ) )
            {
                throw new MiningException( ALGORITHM_NAME_INVALID,
                                           "Algorithm name " + algoName + "  invalid.  Algorithm names must be alphanumeric" ,
                                           algoName );
            }

            // open the registry file.
            Document registryDoc = XmlSupport.getFileDocument( m_algorithmRegistryFile );

            // registerAlgorithm never creates the registry file, which is why instantiate and
            // cleanFramework write an empty one before registering the built-ins.
            if ( registryDoc == null )
            {
                throw new FileException( "reading", "registry file" );
            }

            Element rootElem  = registryDoc.getDocumentElement();
            Element registryElem = null;    // same root
            Element newElem;
            Element elem1;

            // get the signature for the new algorithm
            ISignature      signature;

            // The class is loaded and its signature validated against the algorithm DTD before the
            // registry is changed, so a bad class leaves an existing entry of the same name in
            // place; a class that returns no signature is ALGORITHM_INVALID_SIGNATURE.
            signature = getAlgorithmSignature( getAlgorithmObject( className ), true );

            if ( signature == null )
            {
                throw new MiningException( ALGORITHM_INVALID_SIGNATURE, null, algoName );
            }

            // check whether an algorithm with the same name already exists
            registryElem = getAlgorithmElement( rootElem, algoName );

            // Replacing an entry needs the overwrite flag and the right owner, as
            // checkAlgorithmPrivileges decides; the old element is then removed, with its function
            // element if that becomes empty, so the new one can be filed under the function its
            // own signature names.
            if ( registryElem != null )
            {
                checkAlgorithmPrivileges( registryElem, algoName, overwrite, owner, admin );
                removeAlgorithmElement( rootElem, registryElem );
            }

            // there is no algorithm named algoName installed any more, so
            // enter the signature for the new algorithm
            newElem = registryDoc.createElement( "algorithm" );

            // Algorithm name, owner and class
            newElem.setAttribute( "name", algoName );
            newElem.setAttribute( "class", className );
            newElem.setAttribute( "owner", owner );
            // created records the registration time from Util.getCurrentTime; getObjectList
            // reports it as field 6 of an algorithm row, next to owner and pmml.
            newElem.setAttribute( "created", Util.getCurrentTime() );

            // Vendor name
            newElem.setAttribute( "vendor", signature.getVendor() );

            // PMML model name
            newElem.setAttribute( "pmml", signature.getPmmlModel() );

            // Algorithm version number
            newElem.setAttribute( "version", signature.getVersion() );

            // Add algorithm information string
            elem1 = registryDoc.createElement( "information" );

            // The information child is always written, holding an empty text node when the
            // signature gives no information.
            String info = signature.getInformation();

            if ( info == null )
            {
                info = "";
            }

            elem1.appendChild( registryDoc.createTextNode( info ) );

            newElem.appendChild( elem1 );

            // Find or create function element
            String function = signature.getFunction();
            // Algorithms are grouped by the function their signature names, with a null function
            // filed under Unknown; an existing function element is reused and a new one appended
            // to the root otherwise, so this method never adds a second element for the same
            // function name.
            String fName    = function;

            if ( fName == null )
            {
                fName = UNKNOWN;
            }

            Element functionElem = getFunctionElement( rootElem, fName );

            if ( functionElem == null )
            {
                functionElem = registryDoc.createElement( "function" );
                functionElem.setAttribute( "name", fName );
                rootElem.appendChild( functionElem );
            }

            functionElem.appendChild( newElem );

            // Write the updated registry file out to disk
            try
            {
                // The whole document is written with the registry DTD; any exception from the
                // write is reported as a FileException for the registry file.
                XmlSupport.writeDocumentToFile( registryDoc, m_algorithmRegistryDtd, m_algorithmRegistryFile );
            }
            catch( Exception e )
            {
                throw new FileException( "writing", "registry file" );
            }
        }
        catch ( Exception e )
        {
            return handleExceptionReturnInt( e, errors );
        }

        return ( 0 );
    }

    // Remove an algorithm from the algorithm registry
    public static synchronized int deregisterAlgorithm( String algoName,
                                                        String owner,
                                                        boolean admin,
                                                        String[] errors )
    {
        if ( DEBUG )
        {
            System.out.println( "Deregistering algorithm " + algoName );
        }

        try
        {
            // Open the registry file
            Document registryDoc = XmlSupport.getFileDocument( m_algorithmRegistryFile );

            if ( registryDoc == null )
            {
                throw new FileException( "reading", "registry file" );
            }

            Element rootElem  = registryDoc.getDocumentElement();
            Element registryElem = null;    // same root

            // Removal uses the same privilege check as replacement with overwrite forced to true,
            // so only ownership counts: a built-in entry owned by !DM_Dispatcher can be removed
            // only by that owner, any other by its owner or an administrator.
            registryElem = getAlgorithmElement( rootElem, algoName );

            // see whether the algorithm is found in the registry file

            if ( registryElem == null )
            {
                throw new MiningException( ALGORITHM_NAME_NOT_FOUND, "algorithm name " + algoName + " not found", algoName );
            }

            checkAlgorithmPrivileges( registryElem, algoName, true, owner, admin );
            removeAlgorithmElement( rootElem, registryElem );

            // Write the updated registry file out to disk
            try
            {
                XmlSupport.writeDocumentToFile( registryDoc, m_algorithmRegistryDtd, m_algorithmRegistryFile );
            }
            catch( Exception e )
            {
                throw new FileException( "writing", "registry file" );
            }
        }
        catch ( Exception e )
        {
            return handleExceptionReturnInt( e, errors );
        }

        return ( 0 );
    }

    // Rename all objects referring to a renamed cube or application
    public static synchronized int renameObjects( String oldName,
                                                  String newName,
                                                  boolean isCube,
                                                  boolean rollback,
                                                  String[] errors )
    {
        int status = 0;

        try
        {
            // The forward pass stops at the first failing file; if it fails, the same steps run
            // from newName back to oldName without stopping, to undo the files already changed.
            // The caller gets the status of the forward pass, so the failure is reported even when
            // the undo succeeds.
            if ( !rollback )
            {
                // On failure, try to undo the partial renaming
                try
                {
                    status = renameObjectsPrivate( oldName,
                                                   newName,
                                                   isCube,
                                                   true,
                                                   true,
                                                   errors );
                }
                catch ( Exception e )
                {
                    status = handleExceptionReturnInt( e, errors );
                }

                if ( status != 0 )
                {
                    try
                    {
                        // In this reverse call the inner oldName is the caller's newName, and with
                        // objectsWithOldName false the XMLA files are looked up under the inner
                        // newName, which is the caller's oldName; errors of the undo only write
                        // text into errors.
                        renameObjectsPrivate( newName,
                                              oldName,
                                              isCube,
                                              false,
                                              false,
                                              errors );
                    }
                    catch ( Exception e )
                    {
                        handleExceptionReturnInt( e, errors );
                    }
                }
            }
            else
            {
                // A rollback request runs only the reverse pass, from newName back to oldName,
                // skipping files that fail; its status is what the caller gets.
                try
                {
                    status = renameObjectsPrivate( newName,
                                                   oldName,
                                                   isCube,
                                                   false,
                                                   false,
                                                   errors );
                }
                catch ( Exception e )
                {
                    status = handleExceptionReturnInt( e, errors );
                }
            }
        }
        catch ( Exception e )
        {
            return handleExceptionReturnInt( e, errors );
        }

        return ( status );
    }

    /**
     * Rewrites the cube or application name in every template, model, result, XMLA file and
     * finally the log, in that order. With stopOnErrors set, the first failing file returns a
     * negative status and leaves later files untouched; otherwise failing files are skipped.
     * objectsWithOldName picks the name under which the XMLA files are looked up: oldName when
     * true, newName when false.
     */
    private static synchronized int renameObjectsPrivate( String oldName,
                                                          String newName,
                                                          boolean isCube,
                                                          boolean stopOnErrors,
                                                          boolean objectsWithOldName,
                                                          String[] errors )
    {
        String[]    names;

        try
        {
            if ( DEBUG )
            {
                System.out.println( "Renaming objects" );
            }

            // From the templates, models and results
            // get the list of names and source fields in each file, check
            // whether the source is referring to this cube, and if so, change
            // the source field to the new name.
            File file = new File( m_templatePath );

            // Every template suffix is visited, so templates of all modes are checked; a null
            // listing, as for a missing directory, is skipped.
            for ( int i = 0; i < MODE_SUFFICES.length; i++ )
            {
                String suffix = MODE_SUFFICES[ i ];
                names   = file.list( new SuffixFilter( suffix ) );

                if (names == null)
                {
                    continue;
                }

                for ( int j = 0; j < names.length; j++ )
                {
                    try
                    {
                        renameSourceInObject( m_templatePath + names[j], oldName, newName, isCube );
                    }
                    catch ( Exception e )
                    {
                        if ( stopOnErrors )
                        {
                            return handleExceptionReturnInt( e, errors );
                        }
                    }
                }
            }

            // Models, apply results and test results live together in the model directory; session
            // files there are not visited because their suffix is not in OUTPUT_SUFFICES.
            file = new File(m_modelPath);

            for (int i=0; i<OUTPUT_SUFFICES.length; ++i)
            {
                String suffix = OUTPUT_SUFFICES[i];
                names = file.list( new SuffixFilter( suffix ) );

                if (names == null)
                {
                    continue;
                }

                for (int j=0; j<names.length; ++j)
                {
                    try
                    {
                        renameSourceInObject( m_modelPath + names[j], oldName, newName, isCube );
                    }
                    catch ( Exception e )
                    {
                        if ( stopOnErrors )
                        {
                            return handleExceptionReturnInt( e, errors );
                        }
                    }
                }
            }

            // Rename the cube in the XMLA files of the affected databases.
            // The files are found under the name the objects currently have.
            String sourceName = objectsWithOldName ? oldName : newName;

            // A cube rename touches only the XMLA files in the dmf directory that
            // Util.GetAppDmfPath gives for sourceName, and stores newName as the cube name
            // unchanged.
            if ( isCube )
            {
                String appPath = Util.GetAppDmfPath( sourceName );

                file  = new File( appPath );
                names = file.list( new SuffixFilter( XMLA_SUFFIX ) );

                if (names != null)
                {
                    for ( int i = 0; i < names.length; i++ )
                    {
                        // modify the name of the cube
                        try
                        {
                            renameCubeInXmla( appPath + names[i],
                                              newName );
                        }
                        catch ( Exception e )
                        {
                            if ( stopOnErrors )
                            {
                                return handleExceptionReturnInt( e, errors );
                            }
                        }
                    }
                }
            }
            else
            {
                // An application rename visits every database directory of the application and
                // gives each XMLA file the full cube name of its own database; for example with
                // newName Demo and a database directory East, the files under East/dmf get
                // Demo.East.
                String appPath = Util.GetAppPath( sourceName );
                File appDir = new File( appPath );
                names       = appDir.list();

                if (names != null)
                {
                    for ( int i = 0; i < names.length; i++ )
                    {
                        String dbName = names[i];
                        // Plain files in the application directory are skipped; only directories
                        // are treated as databases.
                        if ( !(new File( appDir + File.separator + dbName )).isDirectory() )
                        {
                            continue;
                        }

                        // The full name of the cube is <appname>.<dbname>
                        String newCubename = newName + "." + dbName;

                        // get the path of the dmf subdirectory.
                        String dmfPath = appPath + dbName + File.separator + "dmf" + File.separator;

                        String[] xmlaNames = new File( dmfPath ).list( new SuffixFilter( XMLA_SUFFIX ) );

                        if (xmlaNames != null)
                        {
                            for ( int j = 0; j < xmlaNames.length; j++ )
                            {
                                try
                                {
                                    renameCubeInXmla( dmfPath + xmlaNames[j],
                                                      newCubename );
                                }
                                catch ( Exception e )
                                {
                                    if ( stopOnErrors )
                                    {
                                        return handleExceptionReturnInt( e, errors );
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // change occurrences of old name to new name in the log file
            try
            {
                // The log is updated last and in place; with stopOnErrors set, a failure here
                // still returns an error after every file above has been renamed.
                renameSourceInLog( m_logFile, oldName, newName, isCube );
            }
            catch ( Exception e )
            {
                if (stopOnErrors)
                {
                    return handleExceptionReturnInt( e, errors );
                }
            }
        }
        catch ( Exception e )
        {
            return handleExceptionReturnInt( e, errors );
        }

        return ( 0 );
    }

    /**
     * FileFilter that accepts directories and rejects every other entry.
     */
    static class DirFilter implements FileFilter
    {
        public boolean accept( File f )
        {
            if ( f.isDirectory() )
            {
                return ( true );
            }

            return ( false );
        }
    }

    /**
     * Rename the source element in the XML document depending on the mode of
     * the task and whether a cube is renamed or an application.
     */
    private static void renameSourceInObject( String path,
                                              String oldName,
                                              String newName,
                                              boolean isCube ) throws MiningException
    {
        ITask    task;
        String        s;
        String        cubename;
        String        newSource;
        int           index;
        File          file;

        // read xml file
        s = Util.getFileContents( path );

        try
        {
            // Any stored task is parsed through the abstract factory, so templates, models and
            // results are handled alike; only the task's cube name is compared and changed.
            task = TaskFactory.getAbstractTask( s );
            cubename = task.getCubeName();

            // check source field
            index = cubename.indexOf( '.' );

            // For a cube rename the whole cube name must equal oldName; for an application rename
            // only the part before the first dot must. For example renaming application Sales to
            // Demo turns Sales.East into Demo.East and leaves SalesX.East alone, because SalesX
            // differs from Sales.
            if ( isCube )
            {
                if ( !cubename.equals( oldName ) )
                {
                    // don't change
                    return;
                }

                newSource = newName;
            }
            else
            {
                // A cube name without a dot gives index -1, so substring throws; the catch below
                // drops that exception before anything is deleted, and the file stays as it was.
                if ( !cubename.substring( 0, index ).equals( oldName ) )
                {
                    // don't change
                    return;
                }

                // change source field
                newSource = newName + cubename.substring( index );
            }

            // The task is serialized again with the new cube name, then the old file is deleted
            // and the new XML written under the same path.
            task.setCubeName( newSource );
            s = task.toXml();

            // delete the file
            if ( !(file = new File(path) ).delete() )
            {
                throw new FileException("deleting", "old template " + cubename);
            }

            // Write the new contents to the file
            if ( !Util.writeStringToFile( s, path ) )
            {
                throw new FileException("writing", "template " + cubename);
            }
        }
        catch ( Exception e )
        {
            // Only a MiningException reaches the caller, rebuilt from its message alone; any other
            // exception ends the method quietly, and renameObjectsPrivate sees no error for that
            // file.
            if (e instanceof MiningException)
            {
                throw new MiningException(e.getMessage());
            }
        }
    }

    /**
     * Rewrites the source attribute of every task element in the log with the same matching rules
     * as renameSourceInObject and writes the document back in place, not through updateLog's
     * temp-file swap; in application mode a source without a dot makes substring throw, which
     * renameObjectsPrivate handles.
     */
    private static void renameSourceInLog( String path,
                                           String oldName,
                                           String newName,
                                           boolean isCube )
    {
        // read log file from disk
        Document  doc = XmlSupport.getFileDocument( path );

        // Get all task elements
        NodeList    taskNodes = doc.getElementsByTagName( "task" );
        Element     elem;
        int         n     = taskNodes.getLength();
        String      source;
        int         index;

        if (taskNodes != null)
        {
            for ( int i = 0; i < n; i++ )
            {
                elem   = (Element)taskNodes.item( i );
                source = elem.getAttribute( "source" );

                if ( !isCube )
                {
                    index = source.indexOf( '.' );
                    if ( source.substring( 0, index ).equals( oldName ) )
                    {
                        elem.setAttribute( "source", newName +
                            source.substring( index ) );
                    }
                }
                else
                {
                    if ( source.equals( oldName ) )
                    {
                        elem.setAttribute( "source", newName );
                    }
                }
            }

            XmlSupport.writeDocumentToFile( doc, path );
        }
    }

    /**
     * Replaces the text of the CubeName element with s and writes the file back; the file must
     * contain a CubeName element with a text node, otherwise the call throws and the caller's
     * error handling applies.
     */
    private static void renameCubeInXmla( String path, String s )
    {
        Document doc = XmlSupport.getFileDocument( path );

        Text t = XmlSupport.getTextNode(doc, "CubeName");
        t.setData( s );
        XmlSupport.writeDocumentToFile( doc, path );
    }

    /**
     * Get list of objects of a given kind
     *
     * @param kind of the list
     * @return the object information, one row of items after the other
     */
    public static synchronized String[] getObjectList( int kind, String[] pars, String[] errors )
    {
        File                            file;
        String[]                        names;
        String[]                        lists  = null;
        Document                        doc;
        NodeList                        nodes;
        Element                         elem;
        Element                         elem1;
        String[]                        info;
        ArrayList                       l;
        int                             len;

        if ( DEBUG )
        {
            System.out.println( "Getting object list" );
        }

        // Every kind returns its rows flattened into one array, field after field, so a row of k
        // fields for item i starts at i * k, with k taken from the matching *_ITEMS array. For
        // example, if ALG_ITEMS has eight entries, two algorithms give a sixteen-entry array whose
        // second name is at index 8.
        if ( kind == ALG_TYPE )
        {
            // algorithms are listed from the algorithm registry file
            doc = XmlSupport.getFileDocument( m_algorithmRegistryFile );

            try
            {
                // An unreadable registry returns null with the error in errors, whereas an unknown
                // kind returns an empty array.
                if ( doc == null )
                {
                    throw new FileException( "reading", "registry file" );
                }
            }
            catch ( Exception e )
            {
                return handleExceptionReturnNullArray( e, errors );
            }

            nodes = doc.getElementsByTagName( "function" );

            // Rows are collected function by function, so algorithms come out grouped by function
            // in registry order rather than sorted.
            l = new ArrayList();

            // For each function, list the algorithms under it
            for ( int i = 0; i < nodes.getLength(); ++i )
            {
                elem = (Element) nodes.item( i );
                String fName = elem.getAttribute( "name" );

                // For each algorithm
                NodeList nodes1 = elem.getElementsByTagName( "algorithm" );
                for ( int j = 0; j < nodes1.getLength(); ++j )
                {
                    elem1 = (Element) nodes1.item( j );
                    // Create an array for this algorithm
                    info = new String[ALG_ITEMS.length];

                    l.add( info );

                    // fill fields
                    info[0] = elem1.getAttribute( "name" );

                    // function to which belongs
                    info[1] = fName;

                    // algorithm class
                    info[2] = elem1.getAttribute( "class" );

                    // vendor name
                    info[3] = elem1.getAttribute( "vendor" );

                    // information
                    info[4] = XmlSupport.getChildText( elem1, "information" );

                    // owner
                    info[5] = elem1.getAttribute( "owner" );

                    // time
                    info[6] = elem1.getAttribute( "created" );

                    // pmml model
                    info[7] = elem1.getAttribute( "pmml" );
                }
            }

            len = l.size();

            lists = new String[len * ALG_ITEMS.length];

            for ( int i = 0; i < len; i++ )
            {
                System.arraycopy( (String[]) l.get( i ), 0, lists, i * ALG_ITEMS.length, ALG_ITEMS.length );
            }
        }
        else if ( kind == TRS_TYPE )
        {
            // transforms are listed from the transform registry file
            doc = XmlSupport.getFileDocument( m_transformRegistryFile );

            try
            {
                if ( doc == null )
                {
                    throw new FileException( "reading", "transform registry file" );
                }
            }
            catch ( Exception e )
            {
                return handleExceptionReturnNullArray( e, errors );
            }

            // One info buffer serves every row: arraycopy copies the string references into lists
            // before the next row overwrites the buffer, so each row keeps its own values.
            info  = new String[TRS_ITEMS.length];
            nodes = doc.getElementsByTagName( "transform" );
            len   = nodes.getLength();

            lists = new String[len * TRS_ITEMS.length];

            for ( int i = 0; i < len; ++i )
            {
                elem = (Element) nodes.item( i );

                // transform name
                info[0] = elem.getAttribute( "name" );

                // transform class name
                info[1] = elem.getAttribute( "class" );

                // transform vendor name
                info[2] = elem.getAttribute( "vendor" );

                // information
                info[3] = XmlSupport.getChildText( elem, "information" );

                // transform owner
                info[4] = elem.getAttribute( "owner" );

                // time
                info[5] = elem.getAttribute( "created" );

                System.arraycopy( info, 0, lists, i * TRS_ITEMS.length, TRS_ITEMS.length );
            }
        }
        else if ( kind == MDL_TYPE )
        {
            // Models: pars[0] is an optional source filter; a null pars returns null, while a
            // missing model directory or a filter that matches nothing returns an empty array.
            if ( pars == null )
            {
                return null;
            }

            // get the list of models and their info.
            len  = MDL_ITEMS.length;
            info = new String[len];

            file  = new File( m_modelPath );
            names = file.list( new SuffixFilter( MODEL_SUFFIX ) );

            if ( names == null )
            {
                return new String[0];
            }

            // Names are sorted before filtering, so rows come out in file-name order.
            Arrays.sort( names );

            // Check for filter by source
            int n = names.length;

            String source = pars[0];

            // Filtering opens each model file and keeps those whose root source attribute equals
            // pars[0] exactly; null or empty means no filter.
            if ( source != null && !source.equals("") )
            {
                l = new ArrayList();        // init ArrayList of temp names

                for ( int i = 0; i < names.length; i++ )
                {
                    doc = XmlSupport.getFileDocument( m_modelPath + names[i] );
                    elem = doc.getDocumentElement();

                    if ( elem.getAttribute("source").equals( source ) )
                    {
                        l.add( names[i] );
                    }
                }

                n = l.size();

                if ( n == 0 )
                {
                    return new String[0];
                }

                names = new String[n];
                l.toArray( names );
                n = names.length;
            }

            lists = new String[n * len];

            // Row layout: name without suffix, algorithm, source, model info, owner, created,
            // time; createModel, importModel and startSession read the name at offset 0 and the
            // owner at offset 4.
            for ( int i = 0; i < n; i++ )
            {
                String modelName = m_modelPath + names[i];

                // model name
                info[0] = Util.stripFileSuffix( names[i] );

                // algorithm name, source, model info, owner, date, time
                doc    = XmlSupport.getFileDocument( modelName );
                elem = doc.getDocumentElement();

                info[1] = elem.getAttribute( "algorithm" );
                info[2] = elem.getAttribute( "source" );
                info[3] = XmlSupport.getChildText( elem, "modelInfo" );
                info[4] = elem.getAttribute( "owner" );
                info[5] = elem.getAttribute( "created" );
                info[6] = elem.getAttribute( "time" );

                System.arraycopy( info, 0, lists, i * len, len );
            }
        }
        else if ( kind == RES_TYPE )
        {
            // Results: pars[0] is an optional source filter and pars[1] a mode name, which must be
            // apply or test; the mode id picks the result suffix from OUTPUT_SUFFICES.
            if ( pars == null || pars.length != 2 )
            {
                return null;
            }

            // get the list of results and their info.
            len  = RES_ITEMS.length;
            info = new String[len];

            file = new File( m_modelPath );

            try
            {
                int       mode = Task.getModeId( pars[1] );

                if ( mode == ITask.MODE_APPLY ||
                     mode == ITask.MODE_TEST )
                {
                    String suffix = OUTPUT_SUFFICES[mode];
                    names   = file.list( new SuffixFilter( suffix ) );
                    Arrays.sort( names );
                }
                else
                {
                    // Any other mode is refused with TASK_MODE_INVALID naming the mode, and the
                    // caller gets null with the text in errors.
                    MiningException xcep = new MiningException( TASK_MODE_INVALID,
                                                         "Only apply or test allowed for result list" );

                    xcep.setOperation( "Display Result" );
                    xcep.setSessionId( -1 );
                    xcep.setName( pars[1] );

                    throw xcep;
                }
            }
            catch ( Exception e )
            {
                return handleExceptionReturnNullArray( e, errors );
            }

            String source = pars[0];

            if ( source != null && !source.equals("") )
            {
                l = new ArrayList();        // init ArrayList of temp names

                for ( int i = 0; i < names.length; i++ )
                {
                    doc         = XmlSupport.getFileDocument  ( m_modelPath + names[i] );
                    elem    = doc.getDocumentElement();

                    if ( elem.getAttribute( "source" ).equals(source) )
                    {
                        l.add ( names[i] );
                    }
                }

                names = new String[ l.size() ];
                l.toArray( names );
            }

            int n = names == null ? 0 : names.length;

            lists = new String[n * len];

            // Row layout: result name, model, mode, source, model info, owner, created, time;
            // createResult and startSession read the name at offset 0 and the owner at offset 5.
            for ( int i = 0; i < n; i++ )
            {
                String modelName = m_modelPath + names[i];

                // Set the result name
                info[0] = Util.stripFileSuffix( names[i] );

                // model on which it is based
                doc   = XmlSupport.getFileDocument(modelName);
                elem  = doc.getDocumentElement();
                info[1] = elem.getAttribute( "model" );

                // mode
                info[2] = elem.getAttribute( "mode" );

                // source
                info[3] = elem.getAttribute( "source" );

                // model info, owner, date, time
                info[4] = XmlSupport.getChildText( elem, "modelInfo" );
                info[5] = elem.getAttribute( "owner" );
                info[6] = elem.getAttribute( "created" );
                info[7] = elem.getAttribute( "time" );

                System.arraycopy( info, 0, lists, i * len, len );
            }
        }
        else if ( kind == SES_TYPE )
        {
            // get the list of sessions in progress
            len  = SES_ITEMS.length;
            info = new String[len];

            // Sessions come from m_contracts rather than from disk, so only sessions that have a
            // contract are listed, in the order their contracts were added; each row gives id,
            // model name, mode name, contractor name, owner and active time.
            int n = m_contracts.size();

            lists = new String[n * len];

            for ( int i = 0; i < n; i++ )
            {
                IContract contract = (IContract) m_contracts.get( i );

                info[0] = String.valueOf( contract.getId() );
                info[1] = contract.getModelName();
                info[2] = ITask.MODES[contract.getTaskMode()];
                info[3] = contract.getContractorName();
                info[4] = contract.getOwner();
                info[5] = String.valueOf( contract.getTimeActive() );

                System.arraycopy( info, 0, lists, i * len, len );
            }
        }
        else if ( kind == TMP_TYPE )
        {
            // Templates: pars[0] is an optional source filter and pars[1] a mode name; unlike
            // results, any mode that has a template suffix is accepted.
            if ( pars == null || pars.length != 2 )
            {
                return null;
            }

            // get the list of templates and their info.
            len  = TMP_ITEMS.length;
            info = new String[len];

            file = new File(m_templatePath);
            names = null;

            try
            {
                int       mode = Task.getModeId( pars[1] );

                String suffix = MODE_SUFFICES[mode];
                names   = file.list(new SuffixFilter(suffix));
                Arrays.sort( names );
            }
            catch ( Exception e )
            {
                return handleExceptionReturnNullArray( e, errors );
            }

            int n = names.length;
            int goodN;

            String source = pars[0];

            if ( source != null && !source.equals("") )
            {
                l = new ArrayList();        // init ArrayList of temp names

                for (int i = 0; i < names.length; i++)
                {
                    elem = XmlSupport.getFileElement( m_templatePath + names[i] );

                    if ( elem.getAttribute( "source" ).equals( source ) )
                    {
                        l.add( names[i] );
                    }
                }

                n = l.size();

                if ( n == 0 )
                {
                    return new String[0];
                }

                names = new String[n];
                l.toArray( names );
                n = names.length;
            }

            // goodN counts the rows actually filled, so an unreadable template leaves no gap:
            // later rows are packed right behind the last good one.
            goodN = 0;
            lists = new String[n * len];

            for ( int i = 0; i < n; i++ )
            {
                String templateName = m_templatePath + names[i];

                // template name
                info[0] = Util.stripFileSuffix( names[i] );

                // algorithm name, mode, source, information, owner, date
                try
                {
                    doc    = XmlSupport.getFileDocument( templateName );
                    elem = doc.getDocumentElement();

                    info[1] = elem.getAttribute( "algorithm" );
                    info[2] = elem.getAttribute( "mode" );
                    info[3] = elem.getAttribute( "source" );
                    // The description comes from the information child for build templates and
                    // from modelInfo for every other mode, chosen by the template's own mode
                    // attribute.
                    info[4] = XmlSupport.getChildText( elem, info[2].equals( ITask.MODES[ITask.MODE_BUILD] )
                        ? "information" : "modelInfo" );
                    info[5] = elem.getAttribute( "owner" );
                    info[6] = elem.getAttribute( "created" );

                    System.arraycopy( info, 0, lists, goodN * len, len );
                    ++goodN;
                }
                catch( Exception e )
                {
                    // unreadable templates are left out
                }
            }

            // We must remove the final entries that still contain nulls
            if ( n != goodN )
            {
                // Drops the unused tail; for example five templates with one unreadable give goodN
                // 4, and lists shrinks from 5 * len to 4 * len entries.
                String     lists1[] = new String[ len * goodN ];

                System.arraycopy( lists, 0, lists1, 0,  (len * goodN) );

                lists = lists1;
            }
        }
        else if ( kind == MAC_TYPE )
        {
            // Model accessors: pars[0] is the model name and at least one more entry must follow,
            // though it is not read here. Only accessors flagged model="true" are listed, as name
            // and information, except the attributes accessor.
            if ( pars == null || pars.length < 2 )
            {
                return null;
            }

            // get the list of model accessors and their info.
            len  = MAC_ITEMS.length;
            info = new String[len];

            // get the model element from the dmm file
            elem = XmlSupport.getFileElement( m_modelPath + pars[0] + MODEL_SUFFIX );

            // A missing model file is MODEL_NAME_NOT_FOUND; the throw and catch only route the
            // error through handleExceptionReturnNullArray.
            if ( elem == null )
            {
                // model file does not exist
                try
                {
                    throw new MiningException( MODEL_NAME_NOT_FOUND,
                                               "Model " + pars[0] + " does not exist",
                                               pars[0] );
                }
                catch ( Exception e )
                {
                    return handleExceptionReturnNullArray( e, errors );
                }
            }

            String modelName = elem.getAttribute( "model" );

            // get all model accessors
            l   = new ArrayList();
            nodes = elem.getElementsByTagName( "accessor" );

            for ( int i = 0; i < nodes.getLength(); i++ )
            {
                // get the element, see if it is model private
                elem1 = (Element) nodes.item( i );

                if ( !elem1.getAttribute( "model" ).equals( "true" ) )
                {
                    continue;
                }

                // accessor is model private
                String name = elem1.getAttribute( "name" );

                // The attributes accessor is named after the model's model attribute plus
                // _ATTRIBUTES, the name createModel and importModel give it, and it is left out
                // here just as queryModel deletes it.
                if ( name.equals( modelName + "_ATTRIBUTES" ) )
                {
                    continue;
                }

                String info_ = XmlSupport.getElementText( elem1, "information" );

                l.add( new String[] { name, info_ } );
            }

            len = l.size();

            lists = new String[len * MAC_ITEMS.length];

            for ( int i = 0; i < len; i++ )
            {
                System.arraycopy( (String[]) l.get( i ), 0, lists, i * MAC_ITEMS.length, MAC_ITEMS.length );
            }
        }
        else if ( kind == RAC_TYPE )
        {
            // Result accessors: pars[0] is the result name and pars[1] an apply or test mode; the
            // selection is the opposite of the model case, keeping accessors that are not flagged
            // model="true".
            if ( pars == null || pars.length < 2 )
            {
                return null;
            }

            // get the list of result accessors and their info.
            len  = RAC_ITEMS.length;
            info = new String[len];

            String suffix = "";
            int mode;

            try
            {
                mode = Task.getModeId( pars[1] );

                if ( mode == ITask.MODE_APPLY ||
                     mode == ITask.MODE_TEST )
                {
                    suffix = OUTPUT_SUFFICES[mode];
                }
                else
                {
                    MiningException xcep = new MiningException( TASK_MODE_INVALID,
                                                         "Only apply or test allowed for result accessors display" );
                    xcep.setOperation( "Query result accessors" );
                    xcep.setSessionId( -1 );
                    xcep.setName( pars[1] );

                    throw xcep;
                }
            }
            catch ( Exception e )
            {
                return handleExceptionReturnNullArray( e, errors );
            }

            // get the result file, check existence
            elem = XmlSupport.getFileElement( m_modelPath + pars[0] + suffix );

            // The error carries the result name and the numeric mode id, not the mode name the
            // caller passed.
            if ( elem == null )
            {
                // result file does not exist
                try
                {
                    throw new MiningException( RESULT_NAME_NOT_FOUND,
                                               "Result " + pars[0] + " for mode " + mode + " does not exist",
                                               new String[] { pars[0], String.valueOf( mode ) } );
                }
                catch ( Exception e )
                {
                    return handleExceptionReturnNullArray( e, errors );
                }
            }

            // get all result accessors
            l   = new ArrayList();
            nodes = elem.getElementsByTagName( "accessor" );

            for ( int i = 0; i < nodes.getLength(); i++ )
            {
                // get the element, see if it is model private
                elem1 = (Element) nodes.item( i );

                if ( elem1.getAttribute( "model" ).equals( "true" ) )
                {
                    continue;
                }

                // accessor is not model private
                String info_ = XmlSupport.getElementText( elem1, "information" );

                l.add( new String[] { elem1.getAttribute( "name" ), info_ } );
            }

            len = l.size();

            lists = new String[len * RAC_ITEMS.length];

            for ( int i = 0; i < len; i++ )
            {
                System.arraycopy( (String[]) l.get( i ), 0, lists, i * RAC_ITEMS.length, RAC_ITEMS.length );
            }
        }
        else if ( kind == AST_TYPE )
        {
            // Algorithm tasks: pars[0] is a registered algorithm name; its class is loaded and the
            // signature read without DTD validation, giving one row per signature task of mode
            // name and information.
            if ( pars == null || pars.length < 1 )
            {
                return null;
            }

            // get the list of tasks supported by the algorithm and their info.
            len  = AST_ITEMS.length;
            info = new String[len];

            try
            {
                ISignature      signature;
                ISignatureTask[] sigTasks;

                signature = getAlgorithmSignature( getAlgorithmObject
                                                   ( getAlgorithmClass( pars[0] ) ),
                                                   false );
                sigTasks = signature.getTasks();

                len      = sigTasks.length;

                lists = new String[len * AST_ITEMS.length];

                for ( int i = 0; i < len; i++ )
                {
                    int mode = sigTasks[i].getMode();

                    // Fill info
                    info[0] =  ITask.MODES[mode];
                    info[1] = sigTasks[i].getInformation();
                    System.arraycopy( info, 0, lists, i * AST_ITEMS.length, AST_ITEMS.length );
                }
            }
            catch ( Exception e )
            {
                return handleExceptionReturnNullArray( e, errors );
            }
        }
        else if ( kind == PMML_TYPE )
        {
            // PMML files: pars must be non-null but is not read; every entry of the PMML directory
            // is listed by file name, sorted, one field per row.
            if ( pars == null )
            {
                return null;
            }

            // get the list of pmml files and their pmml model
            len  = PMML_ITEMS.length;
            info = new String[len];

            names = new File( m_pmmlPath ).list();

            if ( names == null )
            {
                return new String[0];
            }

            Arrays.sort( names );

            int n = names.length;

            lists = new String[n * len];

            for ( int i = 0; i < n; i++ )
            {
                info[0] = names[i];

                System.arraycopy( info, 0, lists, i * len, len );
            }
        }

        // A kind not handled above leaves lists null and gets an empty array here.
        if ( lists == null )
        {
            lists = new String[] {};
        }

        return ( lists );
    }

    // Template methods

    // Get a build or import template for an algorithm, or an apply, test or
    // score template for a model
    public static String getAlgorithmTemplate( String algoName,
                                               String mode,
                                               String[] errors )
    {
        ITask        task;
        ISignature   signature;

        if ( DEBUG )
        {
            System.out.println( "Getting template for " + algoName
                + " for " + mode + " task" );
        }

        try
        {
            // Only build and import are served from the algorithm signature; every other mode
            // string, one that names no mode at all included, goes to getModelTemplate with
            // algoName used as a model name, and that method validates the mode.
            int tMode = -1;
            if ( mode.equals(ITask.MODES[ITask.MODE_BUILD]) )
            {
                tMode = ITask.MODE_BUILD;
            }
            else if ( mode.equals(ITask.MODES[ITask.MODE_IMPORT]) )
            {
                tMode = ITask.MODE_IMPORT;
            }

            if ( tMode == ITask.MODE_BUILD || tMode == ITask.MODE_IMPORT )
            {
                String  className = getAlgorithmClass( algoName );
                // The signature is validated against the DTD before the build task is derived from
                // it; the resolved mode is passed on, so build and import templates come from the
                // same signature.
                signature           = getAlgorithmSignature( getAlgorithmObject( className ), true );

                task = TaskFactory.getBuildTask( algoName, signature, tMode );

                return task.toXml();
            }
            else
            {
                return getModelTemplate( algoName, mode, errors );
            }
        }
        catch( Exception e )
        {
            return handleExceptionReturnNull( e, errors );
        }
    }

    /**
     * Returns the raw signature string of a registered transform as its template, without DTD
     * validation; a missing registry fails Util.verifyAssertion and an unknown name is
     * TRANSFORM_NAME_NOT_FOUND, both returning null with the text in errors.
     */
    public static String getTransformTemplate( String transName,
                                               String[] errors )
    {
        if (DEBUG)
        {
            System.out.println("Getting transform template for " + transName);
        }

        try
        {
            Element l, elem;

            // Get  the transform registry and look up the class name
            // for the transform
            l = XmlSupport.getFileElement( m_transformRegistryFile );
            Util.verifyAssertion( l != null, "transform registry corrupted or missing" );

            elem = XmlSupport.getElement( l, "transform", "name", transName );

            if ( elem == null )
                throw new MiningException( TRANSFORM_NAME_NOT_FOUND, "Transform " + transName + " not found", transName );

            String       transclass = elem.getAttribute( "class" );
            Transform    transObj;      // transform object;
            transObj = getTransformObject( transclass );
            String       xmlstr = transObj.getSignature();

            return (xmlstr);
        }
        catch ( Exception e )
        {
            return handleExceptionReturnNull( e, errors );
        }
    }

    // Register a transform class under the given name in the transform
    // registry
    public static synchronized int registerTransform( String transName,
                                                      String className,
                                                      String owner,
                                                      boolean overwrite,
                                                      boolean admin,
                                                      String[] errors )
    {
        if ( DEBUG )
        {
            System.out.println( "Registering transform " + transName );
        }

        try
        {
            // The name checks match registerAlgorithm: a trivial name and a non-alphanumeric one
            // are both TRANSFORM_NAME_INVALID, the first with an empty name argument.
            if ( Util.isTrivial( transName ) )
            {
                throw new MiningException( TRANSFORM_NAME_INVALID, "Transformation name invalid: transformation names must be non-empty" , "" );
            }

            if ( !Util.isAlphanumeric( transName ) )
            {
                throw new MiningException( TRANSFORM_NAME_INVALID,
                                           "Transformation name " + transName + "  invalid.  Transformation names must be alphanumeric" ,
                                           transName );
            }

            // open the transformation registry file
            Document registryDoc = XmlSupport.getFileDocument( m_transformRegistryFile );

            if ( registryDoc == null )
            {
                throw new FileException( "reading", "transform registry file" );
            }

            Element rootElem  = registryDoc.getDocumentElement();
            Element registryElem = null;    // same root
            Element newElem;
            Element elem1;

            // get the signature for the new transform
            String       signature;
            Transform    transObj;      // transform obj

            // The class is loaded and its signature parsed against the transform DTD before the
            // registry is changed; a null signature and one that fails the DTD are both
            // TRANSFORM_INVALID_SIGNATURE.
            transObj = getTransformObject( className );
            signature = transObj.getSignature();

            if ( signature == null )
            {
                throw new MiningException( TRANSFORM_INVALID_SIGNATURE, "Invalid transform signature format", transName );
            }

            // check that the signature is valid
            Document signatureDoc = XmlSupport.getStringDocument( signature, m_transformDtd );

            if ( signatureDoc == null )
            {
                throw new MiningException( TRANSFORM_INVALID_SIGNATURE, "Invalid transform signature format", transName );
            }

            // check whether a transform with the same name already exists
            registryElem = getTransformElement( rootElem, transName );

            // there is a transformation with the same name.
            // check whether there is authorization to replace it.
            if ( registryElem != null )
            {
                // The ownership rules are those of algorithms, as checkTransformPrivileges applies
                // them; the old entry is removed before the new one is added.
                checkTransformPrivileges( registryElem, transName, overwrite, owner, admin );
                removeTransformElement( rootElem, registryElem );
            }

            // there is no transform named transName installed any more, so
            // enter the signature for the new transformation.
            Element sigElem = signatureDoc.getDocumentElement();
            String vendor = sigElem.getAttribute( "vendor" );
            newElem = registryDoc.createElement( "transform" );

            newElem.setAttribute( "name", transName );
            newElem.setAttribute( "class", className );
            newElem.setAttribute( "owner", owner );
            newElem.setAttribute( "created", Util.getCurrentTime() );

            // Vendor name
            newElem.setAttribute( "vendor", vendor );

            // Add transform information string
            elem1 = registryDoc.createElement( "information" );

            String info = XmlSupport.getChildText( sigElem, "information" );

            if ( info == null )
            {
                info = "";
            }

            elem1.appendChild( registryDoc.createTextNode( info ) );

            // add the element into the registry
            newElem.appendChild(elem1);
            rootElem.appendChild(newElem);

            // Write the updated registry file out to disk
            try
            {
                XmlSupport.writeDocumentToFile( registryDoc, m_transformRegistryDtd, m_transformRegistryFile );
            }
            catch( Exception e )
            {
                throw new FileException( "writing", "transform registry file" );
            }
        }
        catch ( Exception e )
        {
            return handleExceptionReturnInt( e, errors );
        }

        return ( 0 );
    }

    // Remove a transform from the transform registry
    public static synchronized int deregisterTransform( String transName,
                                                        String owner,
                                                        boolean admin,
                                                        String[] errors )
    {
        if ( DEBUG )
        {
            System.out.println( "Deregistering transform " + transName );
        }

        try
        {
            // open the transformation registry file
            Document registryDoc = XmlSupport.getFileDocument( m_transformRegistryFile );

            if ( registryDoc == null )
            {
                throw new FileException( "reading", "transform registry file" );
            }

            Element rootElem  = registryDoc.getDocumentElement();
            Element registryElem = null;    // same root

            registryElem = getTransformElement( rootElem, transName );

            // see whether the transform is found in the registry file
            if ( registryElem == null )
            {
                throw new MiningException( TRANSFORM_NAME_NOT_FOUND, "transform name " + transName + " not found", transName );
            }

            // overwrite is passed as true, so only ownership decides, as in deregisterAlgorithm.
            checkTransformPrivileges(registryElem, transName, true, owner, admin);
            removeTransformElement( rootElem, registryElem );

            // Write the updated registry file out to disk
            try
            {
                XmlSupport.writeDocumentToFile( registryDoc, m_transformRegistryDtd, m_transformRegistryFile );
            }
            catch( Exception e )
            {
                throw new FileException( "writing", "transform registry file" );
            }
        }
        catch ( Exception e )
        {
            return handleExceptionReturnInt( e, errors );
        }

        return ( 0 );
    }

    // Drop a model by deleting its model file
    public static synchronized int dropModel(String modelName,
                                             String owner,
                                             boolean admin,
                                             String[] errors)
    {
        if ( DEBUG )
        {
            System.out.println( "Removing model " + modelName );
        }

        try
        {
            // check for model existence
            String modelFile = m_modelPath + modelName + MODEL_SUFFIX;
            File        file    = new File( modelFile );

            if ( !file.exists() )
            {
                throw new MiningException( MODEL_NAME_NOT_FOUND, "Model " + modelName + " does not exist", modelName );
            }

            // check emitting principal
            ITask task = getTaskFromFile( modelFile );
            // The owner stored in the model file must equal the caller unless admin is set; the
            // file is deleted only after this check passes.
            checkPrivileges( task.getOwner(), owner, admin );

            // delete file
            if ( !file.delete() )
            {
                throw new FileException( "deleting", "model " + modelName );
            }
        }
        catch ( Exception e )
        {
            return handleExceptionReturnInt( e, errors );
        }

        return ( 0 );
    }

    // Get an apply, test or score template for a model
    public static String getModelTemplate( String modelName,
                                           String mode,
                                           String[] errors )
    {
        String      modelFileName;
        String      modelFileString;
        ISignature  signature;

        if ( DEBUG )
        {
            System.out.println( "Getting template for " + modelName + " for " + mode + " task" );
        }

        try
        {
            // The mode must match an entry of ITask.MODES exactly, without the lowercasing
            // getTaskTemplate applies; no match is an InvalidTaskException with TASK_MODE_INVALID.
            int tMode = Util.stringTableIndex( ITask.MODES, mode );

            // Check if there is an error in the mode name
            if ( tMode < 0 )
            {
                MiningException xcep = new InvalidTaskException( TASK_MODE_INVALID, mode );

                xcep.setOperation( "Get model template" );
                xcep.setSessionId( -1 );
                xcep.setName( mode );

                throw xcep;
            }

            // Get the build file for this model.
            modelFileName = m_modelPath + File.separator + modelName + MODEL_SUFFIX;
            File  file = new File( modelFileName );

            if ( !file.exists() )
            {
                throw new MiningException( MODEL_NAME_NOT_FOUND, "Error getting model template for " +
                                                     modelName + " for " + mode + " task: model does not exist",
                                                     modelName );
            }

            // The algorithm class is taken from the model file itself rather than from the
            // registry, and that class's current signature is validated before the new task is
            // derived from the stored build task.
            modelFileString = Util.getFileContents( modelFileName );
            ITask   buildTask   = TaskFactory.getAbstractTask( modelFileString );
            String          className = buildTask.getAlgorithmClass();
            signature           = getAlgorithmSignature( getAlgorithmObject( className ), true );
            String          algoName  = buildTask.getAlgorithmName();
            ITask   tmpTask   = null;

            // Create an apply, test or score task and return it
            if (tMode == ITask.MODE_APPLY)
            {
                tmpTask = TaskFactory.getApplyTask( algoName, signature, buildTask );
            }
            else if (tMode == ITask.MODE_TEST)
            {
                tmpTask = TaskFactory.getTestTask( algoName, signature, buildTask );
            }
            else if ( Task.isScore(tMode) )
            {
                // Score modes pass their mode id on; any other mode that matched ITask.MODES but
                // is not apply, test or score is refused with UnsupportedTaskException.
                tmpTask = TaskFactory.getScoreTask( signature, buildTask, tMode );
            }
            else
            {
                throw new UnsupportedTaskException( mode );
            }

            // The template records the model name and the class read from the model file before it
            // is serialized.
            tmpTask.setModelName( modelName );
            tmpTask.setAlgorithmClass( className );

            return ( tmpTask.toXml() );
        }
        catch ( Exception e )
        {
            return handleExceptionReturnNull( e, errors );
        }
    }

    // Drop an apply or test result by deleting its result file
    public static synchronized int dropResult(String resultName,
                                              String mode,
                                              String owner,
                                              boolean admin,
                                              String[] errors)
    {
        if ( DEBUG )
        {
            System.out.println( "Removing model " + resultName );
        }

        try
        {
            // check for result existence
            int       iMode   = Task.getModeId( mode );
            String    suffix = "";

            // Only apply and test have result files; any other mode is refused with
            // TASK_MODE_INVALID before a file is looked up, and the result owner must then match
            // the caller unless admin is set.
            if ( iMode == ITask.MODE_APPLY )
            {
                suffix = "" + APPLY_RESULT_SUFFIX;
            }
            else if ( iMode == ITask.MODE_TEST )
            {
                suffix = "" + TEST_RESULT_SUFFIX;
            }
            else
            {
                MiningException xcep = new MiningException( TASK_MODE_INVALID,
                                                     mode );
                xcep.setOperation( "Drop Result" );
                xcep.setSessionId( -1 );
                xcep.setName( mode );

                throw xcep;
            }

            String    modelFile = m_modelPath + resultName + suffix;
            File      file    = new File(modelFile);

            if ( !file.exists() )
            {
                throw new MiningException( RESULT_NAME_NOT_FOUND, "Result " + resultName +
                    " for mode " + mode + " does not exist", new String[] { resultName, mode } );
            }

            // check emitting principal
            ITask        task = getTaskFromFile( modelFile );
            checkPrivileges( task.getOwner(), owner, admin );

            // delete file
            if ( !file.delete() )
            {
                throw new FileException("deleting", "result " + resultName);
            }
        }
        catch (Exception e)
        {
            return handleExceptionReturnInt(e, errors);
        }

        return 0;
    }

    // Save the task contained in the specification as a template
    public static synchronized int saveTaskTemplate( String templateName,
                                                     String spec,
                                                     String owner,
                                                     boolean overwrite,
                                                     boolean admin,
                                                     String[] errors )
    {
        if ( DEBUG )
        {
            System.out.println( "Saving task template " + templateName );
        }

        try
        {
            if ( Util.isTrivial( templateName ) )
            {
                throw new MiningException( TEMPLATE_NAME_INVALID, "Template name invalid.  Template names must be non-empty" , "" );
            }

            if ( !Util.isAlphanumeric( templateName ) )
            {
                throw new MiningException( TEMPLATE_NAME_INVALID,
                                           "Template name " + templateName + "  invalid.  Template names must be alphanumeric" ,
                                           templateName );
            }

            // The mode is taken from the spec itself: create the abstract
            // task, obtain its mode, and save it to disk.
            ITask    task    = TaskFactory.getAbstractTask( spec );
            // The mode comes from the spec itself, so one name can hold one template per mode,
            // each stored as templateName plus MODE_SUFFICES[mode].
            int           tMode   = task.getMode();

            // Owner and creation time are stamped before serializing, so they are stored in the
            // template, where checkTemplatePrivileges and dropTaskTemplate later read the owner.
            task.setOwner( owner );
            task.setCreationTime( Util.getCurrentTime() );

            String xml = task.toXml();
            String file;

            // delete any existing template with this name and mode
            String suffix = ""+MODE_SUFFICES[tMode];
            file = m_templatePath + templateName+suffix;
            File    fl = new File( file );

            // An existing template of the same name and mode is replaced only with overwrite set
            // and by its owner or an administrator; it is deleted before the new file is written.
            if ( fl.exists() )
            {
                // check user privileges
                checkTemplatePrivileges( templateName, getTaskFromFile( file ).getOwner(), owner, overwrite, admin );

                if ( DEBUG )
                {
                    System.out.println( "Deleting existing template " + file );
                }

                if ( !fl.delete() )
                {
                    throw new FileException( "deleting", "old template " + templateName );
                }
            }

            // Write the new contents to the file
            if ( !Util.writeStringToFile( xml, file ) )
            {
                throw new FileException( "writing", "template " + templateName );
            }
        }
        catch ( Exception e )
        {
            return handleExceptionReturnInt( e, errors );
        }

        return( 0 );
    }

    // Drop the task template with given name
    public static synchronized int dropTaskTemplate( String templateName,
                                                     String mode,
                                                     String owner,
                                                     boolean admin,
                                                     String[] errors )
    {
        String path;

        if ( DEBUG )
        {
            System.out.println( "Deleting task template " + templateName );
        }

        try
        {
            // Task.getModeId resolves the mode name; the owner check is plain checkPrivileges with
            // no overwrite flag, and a missing file is TEMPLATE_NAME_NOT_FOUND.
            int tMode = Task.getModeId( mode );

            // delete any existing template with this name and mode
            String suffix = ""+MODE_SUFFICES[tMode];
            path = m_templatePath + templateName+suffix;
            File    file = new File( path );

            if ( file.exists() )
            {
                // check user privileges
                checkPrivileges( getTaskFromFile( path ).getOwner(), owner, admin );
            }
            else
            {
                throw new MiningException( TEMPLATE_NAME_NOT_FOUND, "Template " + templateName +
                    " for mode " + mode + " does not exist", new String[] { templateName, mode } );
            }

            if (!file.delete())
            {
                throw new FileException( "deleting", "template " + templateName );
            }
        }
        catch ( Exception e )
        {
            return handleExceptionReturnInt( e, errors );
        }

        return ( 0 );
    }

    // Get a saved task template
    public static synchronized String getTaskTemplate( String templateName,
                                                       String mode,
                                                       String errors[] )
    {
        if ( DEBUG )
        {
            System.out.println( "Getting task template " + templateName
                + " for mode " + mode );
        }
        try
        {
            // get the path for this file
            int tMode = Util.stringTableIndex( ITask.MODES, mode.toLowerCase() );

            if ( tMode < 0 )
            {
                MiningException xcep = new InvalidTaskException( TASK_MODE_INVALID,
                                                          mode );

                xcep.setOperation( "Get task template" );
                xcep.setSessionId( -1 );
                xcep.setName( mode );

                throw xcep;
            }

            String suffix = MODE_SUFFICES[tMode];

            String file = m_templatePath + templateName+suffix;

            File    fl = new File( file );

            if ( !fl.exists() )
            {
                throw new MiningException( TEMPLATE_NAME_NOT_FOUND, "Template " +
                                                      templateName + " for mode " + mode +
                                                      " does not exist",
                                                      new String[] { templateName, mode } );
            }

            String contents = Util.getFileContents(file);

            if ( contents == null )
            {
                throw new FileException( "reading", file );
            }

            // Restore the saved task
            ITask task = TaskFactory.getAbstractTask( contents );

            // have to reset owner name, which has been previously saved.
            task.setOwner( "" );
            // The returned template carries an empty owner, so the stored owner is not sent back;
            // saveTaskTemplate stamps the saving user again.
            return task.toXml();
        }
        catch ( Exception e )
        {
            return handleExceptionReturnNull( e, errors );
        }
    }

    // Save a PMML file to disk, replacing an existing one only for an
    // administrator
    public static synchronized int savePmmlFile( String fileName,
                                                 String contents,
                                                 String owner,
                                                 boolean admin,
                                                 String[] errors )
    {
        if ( DEBUG )
        {
            System.out.println( "Saving pmml file " + fileName );
        }

        try
        {
            // delete any existing pmml file
            String path = m_pmmlPath + fileName;
            File    file = new File( path );

            // Writing a new PMML file needs no privilege, while replacing an existing one needs
            // admin, and the old file is deleted before the new contents are written; fileName is
            // appended to the PMML directory as given.
            if ( file.exists() )
            {
                if ( !admin )
                {
                    throw new MiningException( INVALID_PRIVILEGES,
                                               "User " + owner + " is not authorized to perform this operation",
                                               owner );
                }

                if ( DEBUG )
                {
                    System.out.println( "Deleting existing pmml file " + path );
                }

                if ( !file.delete() )
                {
                    throw new FileException( "deleting", "old pmml file " + fileName );
                }
            }

            if ( !Util.writeStringToFile( contents, path ) )
            {
                throw new FileException( "writing", "pmml file " + fileName );
            }
        }
        catch (Exception e)
        {
            return handleExceptionReturnInt( e, errors );
        }

        return ( 0 );
    }

    // Delete a PMML file from disk
    public static synchronized int dropPmmlFile( String fileName,
                                                 String owner,
                                                 boolean admin,
                                                 String[] errors )
    {
        String       path;

        if ( DEBUG )
        {
            System.out.println("Deleting pmml file " + fileName);
        }

        try
        {
            // delete any existing pmml file
            path = m_pmmlPath + fileName;
            File    file = new File( path );

            // Deleting needs admin, but a missing file is PMML_FILE_NOT_FOUND whatever the
            // caller's rights.
            if ( file.exists() )
            {
                if ( !admin )
                {
                    throw new MiningException(INVALID_PRIVILEGES,
                        "User " + owner + " is not authorized to perform this operation",
                         owner);
                }
                if ( DEBUG )
                {
                    System.out.println( "Deleting existing pmml file " + path );
                }

                if ( !file.delete() )
                {
                    throw new FileException( "deleting", "old pmml file " + fileName );
                }
            }
            else
            {
                throw new MiningException( PMML_FILE_NOT_FOUND, "Pmml file " +
                                                      fileName + " does not exist", fileName );
            }
        }
        catch ( Exception e )
        {
            return handleExceptionReturnInt(e, errors);
        }

        return (0);
    }

    // Get the contents of a PMML file
    public static synchronized String getPmmlFile( String fileName, String[] errors )
    {
        if ( DEBUG )
        {
            System.out.println( "Getting pmml file " + fileName );
        }

        try
        {
            // get the path for this file
            String path = m_pmmlPath + fileName;
            // Util.getFileContents returning null, as for a missing file, is reported as a read
            // FileException carrying the full path.
            String contents = Util.getFileContents( path );

            if ( contents == null )
            {
                throw new FileException( "reading", path );
            }

            return (contents);
        }
        catch ( Exception e )
        {
            return handleExceptionReturnNull( e, errors );
        }
    }

    /**
     * Starts an export task.
     *
     * @param messages the messages table
     * @return status
     */
    public static synchronized int exportModel( String[] messages,
                                   String owner,
                                   boolean admin,
                                   String[] errors )
    {
        try
        {
            int sessionId;

            // The export task specification is in the message table
            ITask exportTask = TaskFactory.getExportTask( messages[ 0 ] );

            // messages[0] holds the export spec on entry; messages[1] receives its cube name, and
            // after the contract is recorded messages[0] is replaced with the spec for the miner.
            messages[ 1 ] = exportTask.getCubeName();

            // Let's export
            sessionId = getUniqueId();
            exportTask.setSessionId( sessionId );
            exportTask.setMode( ITask.MODE_EXPORT );

            String algorithm = exportTask.getAlgorithmName();

            // Create the new contract
            IContract contract = new Contract(messages[1], algorithm, messages[0], owner, sessionId, ITask.MODE_EXPORT, "");

            // Store dispatch information, and write the new log file
            m_contracts.add( contract );
            // Export writes no session file, and minerFinished skips the session-file steps for
            // this mode, so the contract and its log entry are the only record of the session.
            appendLog( contract );

            // Replace the message with the specification for the miner
            exportTask.taskToSpec( 4 );
            messages[ 0 ] = exportTask.toXml();

            // Success returns 0 rather than the id; the id is set on the task before it is
            // serialized into messages[0].
            return ( 0 );
        }
        catch ( Exception e )
        {
            return handleExceptionReturnInt( e, errors );
        }
    }

    /**
     * Starts an import task.
     *
     * @param messages the messages table
     * @return status
     */
    public static synchronized int importModel( String[] messages,
                                   String algoName,
                                   String modelName,
                                   String cubeName,
                                   String owner,
                                   boolean admin,
                                   String[] errors )
    {
        try
        {
            // The PMML source is in the message table; it is replaced with
            // the import task specification.
            String className = getAlgorithmClass( algoName );

            // messages[0] holds the PMML source on entry; the algorithm's signature, read without
            // DTD validation, yields the import task, and the PMML is stored inside that task.
            ITask task = TaskFactory.getImportTask( getAlgorithmSignature( getAlgorithmObject( className ), false ) );

            // Edit correct names into attributes accessor
            TaskAccessor acc = (TaskAccessor) task.getAccessor( "_ATTRIBUTES" );
            // The attributes accessor is renamed after the model, for example sales1_ATTRIBUTES
            // for model sales1, the name getObjectList and queryModel use to recognise it.
            acc.m_name = modelName + "_ATTRIBUTES";

            // Create the session and set class and algorithm names
            int sessionId = getUniqueId();
            task.setSessionId( sessionId );
            task.setModelName( modelName );
            task.setPmml( messages[0] );
            task.setAlgorithmClass( className );
            task.setAlgorithmName( algoName );
            task.setOwner( owner );
            task.setCubeName( cubeName );

            // messages are rewritten before the collision and ownership checks below, so on an
            // error return they already hold the task XML and the cube name.
            messages[1] = cubeName;
            messages[0] = task.toXml();

            // see whether the model is used by a running session
            IContract   contract;
            String model;
            String output;
            String[]    lists;

            for ( int i = 0; i < m_contracts.size(); i++ )
            {
                contract    = (IContract) m_contracts.get( i );
                model       = contract.getModelName();
                output      = contract.getOutput();

                // The TASK_DEPENDENCIES entry for import against the running contract's mode
                // decides; since the output passed is empty, only model comparisons can make an
                // import collide.
                if ( depend(ITask.MODE_IMPORT, modelName, "", contract.getTaskMode(), model, output ) )
                {
                    MiningException xcep = new MiningException( SESSION_COLLISION,
                        modelName );

                    xcep.setOperation( ITask.MODES[ITask.MODE_IMPORT] );
                    xcep.setSessionId( sessionId );
                    xcep.setValue( "Model" );
                    xcep.setName( modelName );

                    throw xcep;
                }
            }

            // Check on existence and owner
            lists = getObjectList( 3, new String[] { null }, errors );

            // The list is read as model rows of MDL_ITEMS.length fields. A model of the same name
            // owned by someone else may be overwritten only by an administrator, while the
            // caller's own model is overwritten without any flag.
            int         n = lists.length / MDL_ITEMS.length;
            String    modelOwner;

            for ( int i = 0; i < n; i++ )
            {
                model       = lists[ i * MDL_ITEMS.length + 0 ];
                modelOwner  = lists[ i * MDL_ITEMS.length + 4 ];

                if ( !modelName.equals( model ) ||
                     owner.equals( modelOwner ) )
                {
                    continue;
                }
                else if ( !admin )
                {
                    MiningException xcep = new MiningException(
                        SESSION_MODEL_EXISTS,
                        "Session: " + sessionId + " Model " +
                        modelName + " already exists." +
                        " User not authorized to overwrite." );

                    xcep.setSessionId( sessionId );
                    xcep.setName( modelName );

                    throw xcep;
                }

                // if this point reached the user has permission to overwrite
            }

            // Register the model
            contract = new Contract(cubeName, algoName, modelName, owner, sessionId, ITask.MODE_IMPORT, "");
            // Import writes no session file; the contract and log entry are its only record while
            // the miner works, and minerFinished skips the session-file steps for it.
            m_contracts.add( contract );
            appendLog( contract );

            return 0;
        }
        catch ( Exception e )
        {
            return handleExceptionReturnInt( e, errors );
        }
    }

    // Fill the table of task modes that may not run at the same time:
    // TASK_MODEL if they may not share the model, TASK_OUTPUT if they may
    // not share the output
    static void setTaskDependencies()
    {
        // The build row is TASK_MODEL throughout, so a new build collides with a running session
        // of any mode on the same model, another build included. The four rows written explicitly
        // are ids 0 to 3, the ones the loop below skips.
        TASK_DEPENDENCIES[ITask.MODE_BUILD] =
            new int[] { TASK_MODEL,
                        TASK_MODEL,
                        TASK_MODEL,
                        TASK_MODEL,
                        TASK_MODEL,
                        TASK_MODEL,
                        TASK_MODEL,
                        TASK_MODEL,
                        TASK_MODEL,
                        TASK_MODEL };

        TASK_DEPENDENCIES[ITask.MODE_APPLY] =
            new int[] { 0, TASK_OUTPUT, 0,
                        TASK_MODEL, 0, TASK_OUTPUT,
                        0, 0, 0, 0 };

        TASK_DEPENDENCIES[ITask.MODE_TEST] =
            new int[] { 0, 0, TASK_OUTPUT,
                        TASK_MODEL, 0, TASK_OUTPUT,
                        0, 0, 0, 0 };

        TASK_DEPENDENCIES[ITask.MODE_IMPORT] =
            new int[] { 0, 0, 0,
                        TASK_MODEL, TASK_MODEL, TASK_MODEL,
                        TASK_MODEL, TASK_MODEL, 0, 0 };

        // Rows from id 4 to 9 start as all zeros, so those modes collide only where the symmetry
        // pass below copies a value in from rows 0 to 3.
        for (int i=4; i<10; ++i)
        {
            TASK_DEPENDENCIES[i] = new int[10];
        }

        // make the table symmetric
        for (int i=0; i<10; ++i)
        {
            // Each entry below the diagonal is overwritten with its mirror above it, so depend
            // gives the same answer whichever session came first. For example row 3 gets
            // TASK_MODEL at positions 0, 1 and 2 because rows 0, 1 and 2 hold TASK_MODEL at
            // position 3, and row 1 position 0 takes row 0's TASK_MODEL.
            for (int j=0; j<i; ++j)
            {
                TASK_DEPENDENCIES[i][j] = TASK_DEPENDENCIES[j][i];
            }
        }
    }

    /**
     * Decides whether a new session in currentMode clashes with a running one in mode: a 0 entry
     * never clashes, TASK_MODEL compares model names and TASK_OUTPUT output names. For example a
     * new apply with output r1 clashes with a running apply with output r1 and not with one
     * writing r2. The current name compared must be non-null.
     */
    static boolean depend(int currentMode, String currentModel, String currentOutput, int mode, String model, String output)
    {
        int     combination = TASK_DEPENDENCIES[currentMode][mode];

        if ( combination == 0 )
        {
            return ( false ); // don't care
        }

        if (combination == TASK_MODEL)
        {
            return ( currentModel.equals( model ) );
        }

        return ( currentOutput.equals( output ) );
    }

    // Top-level session handling methods

    // Client model build request.  Create a build contract if the
    // parameters allow it
    public static synchronized int createModel( String[] messages,
                                   String algoName,
                                   String modelName,
                                   String cubeName,
                                   boolean overwrite,
                                   String owner,
                                   boolean useAuth,
                                   byte[] clientInfo,
                                   String[] errors )
    {
        if ( DEBUG )
        {
            System.out.println( "Starting build session" );
        }

        try
        {
            ITask task;

            // messages must be a two-entry table with the build spec in messages[0]; on success
            // messages[0] is replaced by the full spec for the miner and messages[1] by the cube
            // name.
            if ( messages == null )
            {
                throw new MiningException( TASK_SPEC_MISSING, "Build task does not have a specification" );
            }

            if ( messages.length != 2 )
            {
                throw new MiningException( TASK_INVALID_SPEC_FORMAT, "Build task has invalid specification" );
            }

            if ( messages[0] == null )
            {
                throw new MiningException( TASK_SPEC_MISSING,
                    "Build session does not have a specification" );
            }

            // recreate the task object
            task = TaskFactory.getBuildTask( algoName, messages[0] );
            task.setModelName( modelName );
            task.setCubeName( cubeName );

            // Edit correct names into attributes accessor
            TaskAccessor acc = (TaskAccessor) task.getAccessor( "_ATTRIBUTES" );
            // The accessor is renamed after the model so getObjectList and queryModel can later
            // tell it apart from the model's other accessors.
            acc.m_name = modelName + "_ATTRIBUTES";

            // The id is drawn before the name and collision checks, so a request that fails after
            // this point still uses up an id; ids are not reused until cleanFramework resets the
            // counter.
            int sessionId = getUniqueId();

            if ( Util.isTrivial( modelName ) )
            {
                throw new MiningException( MODEL_NAME_INVALID, "", "" );
            }

            if ( !Util.isAlphanumeric( modelName ) )
            {
                throw new MiningException( MODEL_NAME_INVALID, "", modelName );
            }

            // see whether the model is used by a running session
            IContract   contract;
            String model;
            String output;

            for ( int i = 0; i < m_contracts.size(); i++ )
            {
                contract    = (IContract) m_contracts.get( i );
                model       = contract.getModelName();
                output      = contract.getOutput();

                // The build row is TASK_MODEL throughout, so any running contract on the same
                // model name collides whatever its mode, and the empty output is never compared.
                if ( depend(ITask.MODE_BUILD, modelName, "", contract.getTaskMode(), model, output ) )
                {
                    MiningException xcep = new MiningException( SESSION_COLLISION, modelName );

                    xcep.setOperation( ITask.MODES[ITask.MODE_BUILD] );
                    xcep.setSessionId( sessionId );
                    xcep.setValue( "Model" );
                    xcep.setName( modelName );

                    throw xcep;
                }
            }

            // Check on existence and owner
            String[]    lists  = getObjectList( 3, new String[] { null }, errors );

            int         n = lists.length / MDL_ITEMS.length;
            String    modelOwner;

            for ( int i = 0; i < n; i++ )
            {
                model       = lists[ i * MDL_ITEMS.length + 0 ];
                modelOwner  = lists[ i * MDL_ITEMS.length + 4 ];

                // An existing model may be replaced only with overwrite set and, when someone else
                // owns it, only with useAuth as well; for example owner u2 replacing a model of u1
                // with overwrite true is refused unless useAuth is true.
                if ( !modelName.equals( model ) )
                {
                    // model does not exist
                    continue;
                }
                else if ( !overwrite || ( !owner.equals( modelOwner )
                    && !useAuth ) )
                {
                    MiningException xcep = new MiningException(
                        SESSION_MODEL_EXISTS,
                        "Session: " + sessionId + " Model " +
                        modelName + " already exists." +
                        " User not authorized to overwrite." );

                    xcep.setSessionId( sessionId );
                    xcep.setName( modelName );

                    throw xcep;
                }

                // if this point reached the user has permission to overwrite
            }

            if ( Util.isTrivial( cubeName ) )
            {
                throw new InvalidTaskException( TASK_PARAMETER_MISSING, "cube name" );
            }

            task.setOwner( owner );
            task.setStatus( SESSION_STARTED );
            task.setSessionId( sessionId );

            // Create a single string containing the whole task for the miner
            task.taskToSpec( 0 );

            // update the original array
            messages[0] = task.toXml();
            messages[1] = cubeName;

            // In DEBUG mode the miner spec is also saved as <model>.txt in the temp directory.
            if ( DEBUG )
            {
                XmlSupport.writeDocumentToFile( XmlSupport.getStringDocument( messages[0] ),
                    m_tempPath + File.separator + modelName + ".txt" );
            }

            // create a session file: write the spec to a temp file
            // and keep the name for later use
            String    sessionFile = m_modelPath + sessionId + SESSION_SUFFIX;

            // The session file <id>.dms must not exist yet. The context is switched only after
            // messages[0] was produced, so the session file, which minerFinished later turns into
            // the model file, is serialized differently from the miner spec.
            Util.verifyAssertion( !(new File(sessionFile)).exists() );
            task.setContext( CONTEXT_TASK );

            if ( !Util.writeStringToFile( task.toXml(), sessionFile ) )
            {
                throw new FileException("writing", "session file");
            }

            // Record the contract and log it
            contract = new Contract(task.getCubeName(), task.getAlgorithmName(), modelName, owner, sessionId, ITask.MODE_BUILD, "");
            m_contracts.add( contract );

            try
            {
                appendLog(contract);
            }
            catch ( Exception e )
            {
                throw new FileException( "writing", "log file" );
            }

            // Success returns the new session id, a positive number, whereas every failure path
            // returns a negative status.
            return ( task.getSessionId() );
        }
        catch ( Exception e )
        {
            return handleExceptionReturnInt( e, errors );
        }
    }

    // Client apply, test or score request on an existing model.  Create a
    // contract if the parameters allow it and return the session id.
    public static synchronized int createResult( String[] messages,
                                    String modelName,
                                    String outputName,
                                    String modeName,
                                    String cubeName,
                                    boolean admin,
                                    String owner,
                                    boolean useAuth,
                                    byte[] clientInfo,
                                    String[] errors )
    {
        if ( DEBUG )
        {
            System.out.println( "Starting new apply/test session" );
        }

        try
        {
            ITask task;

            // Reconstruct the task, and start the session

            if ( messages == null )
            {
                throw new MiningException( TASK_SPEC_MISSING, "Mining task does not have a specification" );
            }

            if ( messages.length != 2 )
            {
                throw new MiningException( TASK_INVALID_SPEC_FORMAT, "Mining task has invalid specification" );
            }

            if ( messages[0] == null )
            {
                throw new MiningException( TASK_SPEC_MISSING, "Mining session does not have a specification" );
            }

            if ( Util.isTrivial( modelName ) )
            {
                throw new MiningException( MODEL_NAME_INVALID, "", "" );
            }

            if ( !Util.isAlphanumeric( modelName ) )
            {
                throw new MiningException( MODEL_NAME_INVALID, "", modelName );
            }

            // the model must exist
            int         mode;
            boolean     found = false;

            // The model must already exist, found by exact name among the model rows; none found
            // is MODEL_NAME_NOT_FOUND.
            String[] lists = getObjectList( 3, new String[] { null }, errors );

            int         n     = lists.length / MDL_ITEMS.length;

            for ( int i = 0; i < n; i++ )
            {
                String name = lists[ i * MDL_ITEMS.length + 0 ];

                if ( name.equals(modelName) )
                {
                    found = true;
                    break;
                }
            }

            if ( !found )
            {
                throw new MiningException( MODEL_NAME_NOT_FOUND, modelName );
            }

            // The exec task is rebuilt from the spec for the given model and mode name; modeName
            // is looked up in ITask.MODES and mapped through ITask.MODE_IDS to the mode id used
            // for the score test and for taskToSpec.
            task = TaskFactory.getExecTask( modelName, modeName, messages[0] );
            mode = Util.stringTableIndex( ITask.MODES, modeName );

            int iMode = ITask.MODE_IDS[mode];

            // A score session gets no output name, so its output is left unset and its ownership
            // check below is skipped.
            if ( !Task.isScore(iMode) )
            {
                task.setOutput( outputName );
            }

            task.setCubeName( cubeName );
            task.setOwner( owner );

            int sessionId = getUniqueId();
            task.setSessionId( sessionId );

            int     currentMode = task.getMode();

            // see whether the model or output is used by a running session
            IContract  contract;
            String     model;
            String     output;

            for ( int i = 0; i < m_contracts.size(); i++ )
            {
                contract    = (IContract) m_contracts.get( i );
                model       = contract.getModelName();
                output      = contract.getOutput();

                // Collisions use the TASK_DEPENDENCIES entry for the task's own mode against each
                // running contract; for example a new apply with output r1 collides with a running
                // apply writing r1 and with a running import of the same model.
                if ( depend( currentMode, modelName, outputName, contract.getTaskMode(),
                    model, output ) )
                {
                    MiningException xcep = new MiningException( SESSION_COLLISION, modelName );

                    xcep.setOperation(modeName);
                    xcep.setSessionId(sessionId);
                    xcep.setValue("Output");
                    xcep.setName(outputName);

                    throw xcep;
                }
            }

            // Check on existence and owner
            if ( !Task.isScore(iMode) )
            {
                // Existing results of this mode are listed; a result with the same output name
                // owned by someone else may be replaced only with useAuth or admin, so owner u2
                // writing r1 owned by u1 with both flags false is refused.
                lists   = getObjectList( 4, new String[]{ null, modeName }, errors );
                n     = lists.length / RES_ITEMS.length;

                String    outputOwner;

                for (int i=0; i<n; ++i)
                {
                    model       = lists[ i * RES_ITEMS.length + 0  ];
                    outputOwner = lists[ i * RES_ITEMS.length + 5  ];

                    if (!outputName.equals(model) ||
                       owner.equals(outputOwner))
                    {
                        continue;
                    }
                    else if (!useAuth && !admin)
                    {
                        MiningException xcep = new MiningException(SESSION_RESULT_EXISTS,
                            "Session: " + sessionId + " Output " +
                            outputName + "already exists. " +
                            "User not authorized to overwrite.");

                        xcep.setSessionId(sessionId);
                        xcep.setName(outputName);

                        throw xcep;
                    }

                    // if this point reached the user has permission to overwrite
                }
            }

            if ( Util.isTrivial( cubeName ) )
            {
                throw new InvalidTaskException( TASK_PARAMETER_MISSING, "cube name" );
            }

            task.setStatus( SESSION_STARTED );

            // update the messages
            task.taskToSpec( iMode );
            messages[0] = task.toXml();
            messages[1] = cubeName;

            if ( DEBUG )
            {
                XmlSupport.writeDocumentToFile( XmlSupport.getStringDocument( messages[0] ),
                    m_tempPath + File.separator + modelName + ".txt" );
            }

            // create a session file
            String    sessionFile = m_modelPath + sessionId + SESSION_SUFFIX;
            // Score sessions also get a session file, which minerFinished deletes without turning
            // it into an output file.
            Util.verifyAssertion( !(new File(sessionFile)).exists() );

            task.setContext(CONTEXT_TASK);

            if (!Util.writeStringToFile(task.toXml(), sessionFile))
            {
                throw new FileException( "writing", "session file" );
            }

            // Record the contract and log it
            contract = new Contract(cubeName, task.getAlgorithmName(), modelName, owner, sessionId, currentMode, outputName );

            m_contracts.add( contract );

            try
            {
                appendLog(contract);
            }
            catch ( Exception e )
            {
                throw new FileException( "writing", "log file" );
            }

            // return sessionId
            return ( task.getSessionId() );
        }
        catch ( Exception e )
        {
            return handleExceptionReturnInt( e, errors );
        }
    }

    // Reconstruct the task, and start the session
    public static synchronized int startSession( String[] messages,
                                                 String owner,
                                                 boolean admin,
                                                 byte[] clientInfo,
                                                 String[] errors )
    {
        if ( DEBUG )
        {
            System.out.println( "Starting new mining session" );
        }

        try
        {
            ITask        task;

            // Reconstruct the task, and start the session
            if ( messages == null )
            {
                throw new MiningException( TASK_SPEC_MISSING, "Mining task does not have a specification" );
            }

            if ( messages.length != 2 )
            {
                throw new MiningException( TASK_INVALID_SPEC_FORMAT, "Mining task has invalid specification" );
            }

            if ( messages[0] == null )
            {
                throw new MiningException( TASK_SPEC_MISSING, "Mining session does not have a specification" );
            }

            // reconstruct the task
            task = TaskFactory.getExecTask( messages[0] );

            int sessionId = getUniqueId();
            String  modelName   = task.getModelName();
            int     mode        = task.getMode();
            String  sMode       = ITask.MODES[mode];

            // Export and import are refused here; exportModel and importModel are their entry
            // points, and the error carries the id already drawn.
            if ( mode == ITask.MODE_EXPORT || mode == ITask.MODE_IMPORT )
            {
                MiningException xcep = new MiningException(TASK_MODE_INVALID,
                    "Export / import modes are illegal here");

                xcep.setOperation( "Start session" );
                xcep.setSessionId( sessionId );
                xcep.setName( sMode );

                throw xcep;
            }

            if ( Util.isTrivial( modelName ) )
            {
                throw new MiningException( MODEL_NAME_INVALID, "", "" );
            }

            if ( !Util.isAlphanumeric( modelName ) )
            {
                throw new MiningException( MODEL_NAME_INVALID, "", modelName );
            }

            IContract   contract;
            String      output = task.getOutput();
            int         i;

            // check for lock on model being already used
            for ( i = 0; i < m_contracts.size(); i++ )
            {
                contract = (IContract) m_contracts.get( i );

                // startSession does not use TASK_DEPENDENCIES: any running contract on the same
                // model blocks it, and for apply or test so does any running contract with the
                // same output.
                if ( modelName.equals( contract.getModelName() ) )
                {
                    MiningException xcep = new MiningException(
                        SESSION_COLLISION, modelName );

                    xcep.setOperation( sMode );
                    xcep.setSessionId( sessionId );
                    xcep.setValue( "Model" );
                    xcep.setName( modelName );

                    throw xcep;
                }

                // output is compared only for apply and test, so for those modes the task must
                // carry a non-null output.
                if ( (mode == ITask.MODE_APPLY ||
                      mode == ITask.MODE_TEST) &&
                      output.equals( contract.getOutput() ) )
                {
                    MiningException xcep = new MiningException(
                        SESSION_COLLISION, modelName );

                    xcep.setOperation( sMode );
                    xcep.setSessionId( sessionId );
                    xcep.setValue( "Result" );
                    xcep.setName( output );

                    throw xcep;
                }
            }

            // Check existence and ownership of models and results
            if ( !admin )
            {
                String[]  lists;
                int       n;

                // check for model
                lists = getObjectList( 3, new String[] { null }, errors );
                n = lists.length / MDL_ITEMS.length;

                for ( i = 0; i < n; i++ )
                {
                    // Without admin, a build or import that would replace a model owned by someone
                    // else is refused; apply and test pass this loop whatever the model's owner.
                    if ( !owner.equals( lists[ i * MDL_ITEMS.length + 4 ] ) &&
                        modelName.equals( lists[ i * MDL_ITEMS.length + 0 ] ) &&
                        ( mode == ITask.MODE_BUILD || mode == ITask.MODE_IMPORT ) )
                    {
                        MiningException xcep = new MiningException( SESSION_MODEL_EXISTS,
                            "Session: " + sessionId + " Model " +
                            modelName + "already exists.  User not authorized to overwrite." );

                        xcep.setSessionId( sessionId );
                        xcep.setName( modelName );

                        throw xcep;
                    }
                }

                // check for result
                if ( mode == ITask.MODE_APPLY ||
                     mode == ITask.MODE_TEST )
                {
                    lists   = getObjectList( 4, new String[] { null, sMode }, errors );
                    n     = lists.length / RES_ITEMS.length;

                    for ( i = 0; i < n; i++ )
                    {
                        // A result of the same output name owned by someone else is refused as
                        // well, at offset 5 of the result row.
                        if ( !owner.equals( lists[ i * RES_ITEMS.length + 5 ] ) &&
                             output.equals( lists[ i * RES_ITEMS.length + 0 ] ) )
                        {
                            MiningException xcep = new MiningException( SESSION_RESULT_EXISTS,
                                "Session: " + sessionId + " Result " +
                                output + "already exists.  User not authorized to overwrite." );

                            xcep.setSessionId( sessionId );
                            xcep.setName( output );

                            throw xcep;
                        }
                    }
                }
            }

            // now ready to run the session
            String cubeName = task.getCubeName();

            if ( Util.isTrivial( cubeName ) )
            {
                throw new InvalidTaskException( TASK_PARAMETER_MISSING, "cube name" );
            }

            task.setOwner  ( owner );
            task.setStatus( SESSION_STARTED );
            task.setSessionId(sessionId);

            // Query the task for its own spec
            task.taskToSpec( mode );

            // update the original array
            messages[0] = task.toXml();
            messages[1] = cubeName;

            if ( DEBUG )
            {
                XmlSupport.writeDocumentToFile( XmlSupport.getStringDocument
                                                (messages[0]),
                                                 m_tempPath + File.separator + modelName + ".txt" );
            }

            // create a session file
            String    sessionFile = m_modelPath + sessionId + SESSION_SUFFIX;

            Util.verifyAssertion( !(new File(sessionFile)).exists() );
            task.setContext( CONTEXT_TASK );

            if ( !Util.writeStringToFile( task.toXml(), sessionFile ) )
            {
                throw new FileException( "writing", "session file" );
            }

            // Record the contract and log it
            contract = new Contract( task.getCubeName(), task.getAlgorithmName(), modelName, owner, sessionId, mode, output );
            // dispatch information
            m_contracts.add( contract );

            try
            {
                appendLog( contract );
            }
            catch ( Exception e )
            {
                throw new FileException( "writing", "log file" );
            }
        }
        catch ( Exception e )
        {
            return handleExceptionReturnInt( e, errors );
        }

        // startSession returns 0 on success rather than the id; the id is set on the task before
        // it is serialized into messages[0].
        return ( 0 );
    }

    // Get session status through the request
    // Returns the status, and the session messages in errors[]
    public static int getSessionStatus(int sessionId,
                                       String user,
                                       boolean admin,
                                       byte[] clientInfo,
                                       String[] errors)
    {
        if ( DEBUG )
        {
            System.out.println( "Getting session status for session " + sessionId );
        }

        try
        {
            // A session's presence in the contract list indicates that
            // processing is still underway.
            IContract       contract = getContract( sessionId );

            // A contract still in m_contracts means the session is running, and SESSION_STARTED is
            // returned at once.
            if ( contract != null )
            {
                // process still underway.
                return ( SESSION_STARTED );
            }

            // Not on the contract list, get the task element in the log file, from
            // which we will extract the session status.
            Element     taskElem;
            NodeList    messageElements;
            int         status;
            int         len;

            // A session without a contract is looked up in the log; a missing entry makes
            // getTaskElementFromLog throw SESSION_NOT_FOUND, and a non-numeric status attribute is
            // SESSION_STATUS_UNKNOWN.
            taskElem = getTaskElementFromLog( sessionId );

            // Get the status
            try
            {
                status = Integer.parseInt( taskElem.getAttribute( "status") );
            }
            catch ( Exception e )
            {
                throw new ExecutionException( SESSION_STATUS_UNKNOWN,
                    "Status of session " + sessionId + " unknown", sessionId );
            }

            // A logged SESSION_STARTED with no contract is asked of the miner named by the task's
            // source attribute, and its reply is returned.
            if ( status == SESSION_STARTED )
            {
                // Get the miner to give us a temporary update
                String      miner = taskElem.getAttribute( "source");

                return getTaskStatus( miner, sessionId, clientInfo, errors );
            }
            else
            {
                // The messages are sent back from the elements
                messageElements = taskElem.getElementsByTagName( "message" );
                len = messageElements.getLength();

                // Each message element's text goes into errors in order, so errors must have at
                // least as many slots as the logged task has messages.
                for ( int i=0; i<len; i++ )
                {
                    errors[i] = ((Element)messageElements.item( i )).getAttribute( "text" );
                }

                return status;
            }
        }
        catch ( Exception e )
        {
            return handleExceptionReturnInt( e, errors );
        }
    }

    // Stop session through the request
    public static synchronized int stopSession( int sessionId,
                                                String user,
                                                boolean admin,
                                                byte[] clientInfo,
                                                String[] errors )
    {
        // A client stop always asks the miner first, then closes the session through
        // deleteSession.
        return deleteSession( sessionId, user, admin, true, clientInfo, errors );
    }

    // Delete the session whose id is in the given task specification
    public static synchronized int deleteSession( String sessionTask,
                                                  String user,
                                                  boolean admin,
                                                  byte[] clientInfo,
                                                  String[] errors )
    {
        if ( DEBUG )
        {
            System.out.println( "Deleting mining session" );
        }
        try
        {
            // Only the session attribute of the spec's root element is used; an unparsable spec
            // returns -TASK_SPEC_MISSING, a non-numeric attribute becomes a generic error, and no
            // stop request is sent to the miner.
            Document doc = XmlSupport.getStringDocument( sessionTask );

            if ( doc == null )
            {
                return -TASK_SPEC_MISSING;
            }

            Element el = doc.getDocumentElement();

            return deleteSession( Integer.parseInt( el.getAttribute( "session" ) ),
                                  user, admin, false, clientInfo, errors );
        }
        catch ( Exception e )
        {
            return handleExceptionReturnInt( e, errors );
        }
    }

    // Delete session through the request, optionally asking the miner to
    // stop it first
    public static synchronized int deleteSession( int sessionId,
                                                  String user,
                                                  boolean admin,
                                                  boolean sendStopRequest,
                                                  byte[] clientInfo,
                                                  String[] errors )
    {
        if ( DEBUG )
        {
            System.out.println( "Stopping mining session " + sessionId );
        }

        try
        {
            // Ids outside 1 to m_lastSession can never have been issued and are SESSION_NOT_FOUND;
            // with m_lastSession 7, ids 0 and 8 are both refused.
            if ( sessionId <= 0 ||
                 sessionId > m_lastSession )
            {
                throw new ExecutionException( SESSION_NOT_FOUND,
                    "Session " + sessionId + " not found", sessionId );
            }

            // Get information about the session to do proper clean up and
            // modify the log file
            IContract contract = getContract( sessionId );

            // A session with no contract has already finished; a MiningMessages wrapper around
            // errors is given the id and status, and the positive SESSION_ALREADY_FINISHED is
            // returned.
            if (contract == null)
            {
                if ( DEBUG )
                {
                    System.out.println( "Session " + sessionId + " already finished" );
                }

                MiningMessages msg = new MiningMessages( errors );
                msg.setSessionId( sessionId );
                msg.setStatus( SESSION_ALREADY_FINISHED );

                return ( SESSION_ALREADY_FINISHED );
            }

            // Checking for user authorization
            checkPrivileges( contract.getOwner(), user, admin );

            // Sends a stop request to the miner running the session
            String  source = contract.getContractorName();
            int     status = 0;

            if ( sendStopRequest )
            {
                // stopTask negates the miner's reply, so status < 0 means the miner answered with
                // a positive code. A reply of SESSION_ALREADY_FINISHED or SESSION_NOT_FOUND leaves
                // nothing to stop and closes the session through minerFinished with
                // SESSION_USER_BREAK; any other such reply is returned.
                status = stopTask( source, sessionId, clientInfo, errors );

                if ( status < 0 )
                {
                    if ( status == -SESSION_ALREADY_FINISHED ||
                         status == -SESSION_NOT_FOUND )
                    {
                        // What we wanted
                        return ( minerFinished( sessionId, SESSION_USER_BREAK, errors ) );
                    }

                    // error message is already in the errors table
                    return status;
                }
                else if ( Task.isScore(contract.getTaskMode()) )
                {
                    // A score session acknowledged by the miner is closed at once through
                    // minerFinished with status 0.
                    return ( minerFinished(sessionId, 0, errors ) );
                }
            }

            // remove from contract list
            m_contracts.remove( contract );

            // For the other sessions the contract leaves m_contracts and its log entry is
            // rewritten, keyed on the session id; the session file stays, and a later
            // minerFinished rebuilds the contract from the log.
            String  oldKeys[]       = new String[] { "session" };
            String  newKeys[]       = new String[] { String.valueOf(sessionId) };
            try
            {
                replaceLog(oldKeys, newKeys, contract);
            }
            catch ( Exception e )
            {
                throw new FileException( "writing", "log file" );
            }

            return ( status );
        }
        catch ( Exception e )
        {
            return handleExceptionReturnInt( e, errors );
        }
    }

    // A Miner has finished, the dispatcher is notified
    public static synchronized int minerFinished(int sessionId, int status, String[] messages)
    {
        IContract       contract;
        File            file;
        int             taskMode         = -1;
        String          sessionKey      = String.valueOf(sessionId);
        String          modelName       = null;
        String          timeActive      = "unknown";
        String          sessionFile;
        // The raw table is kept because messages[0] is blanked on success, and the domain sizes
        // below are read from this raw text.
        String          rawMessages     = messages[0];


        if ( DEBUG )
        {
            System.out.println( "Received message: mining finished for session " + sessionId );
        }

        // No message table in case of success
        if ( status == 0 )
        {
            messages[0] = "";
        }

        try
        {
            // Obtain the contract, to get the model name and time active
            contract    = getContract ( sessionId );

            // A stop may have removed it already: take it back from the log
            if ( contract == null )
            {
                // A session already removed by deleteSession is rebuilt from its log entry, so its
                // output file can still be written; a session absent from the log makes
                // getTaskElementFromLog throw SESSION_NOT_FOUND.
                contract = new Contract( getTaskElementFromLog( sessionId ) );
            }

            if ( contract != null )
            {
                // The active time is read before stop, then the contract leaves m_contracts and
                // takes the final messages and status for the log entry.
                timeActive  = Util.formatTime( contract.getTimeActive() );
                contract.stop();

                // remove from the contract list
                m_contracts.remove( contract );

                contract.setMessages( messages );
                contract.setStatus ( status );

                taskMode = contract.getTaskMode();
            }

            // A query session only needs its log entry closed, since queryModel and queryResult
            // write no session file and no output.
            if (taskMode == ITask.MODE_QUERY)
            {
                String  oldKeys[]   = new String[] { "session" };
                String  newKeys[]   = new String[] { sessionKey };

                try
                {
                    replaceLog(oldKeys, newKeys, contract);

                    // it's done!
                    return ( 0 );
                }
                catch ( Exception e )
                {
                    throw new FileException( "writing", "log file" );
                }
            }

            // Fill-in status and time active in the session file
            int     currentTaskMode = contract.getTaskMode();
            // Export, import and score sessions skip the session-file steps: the first two have no
            // session file and score writes no output file.
            if ( currentTaskMode != ITask.MODE_EXPORT &&
                 currentTaskMode != ITask.MODE_IMPORT &&
                 !Task.isScore(currentTaskMode) )
            {
                // open the session file
                sessionFile = m_modelPath + sessionKey + SESSION_SUFFIX;
                Util.verifyAssertion( (new File(sessionFile)).exists() );
                Document    sessionDoc = XmlSupport.getFileDocument( sessionFile );
                Element     sessionEl  = sessionDoc.getDocumentElement();

                // The session file records the final status, the active time and a new created
                // time, which the output file inherits when the document is copied below.
                sessionEl.setAttribute( "status", "" + status );
                sessionEl.setAttribute( "time", timeActive );
                sessionEl.setAttribute( "created", Util.getCurrentTime() );
                String      mode    = sessionEl.getAttribute( "mode" );
                int         iMode   = Util.stringTableIndex( ITask.MODES, mode );

                Util.verifyAssertion( iMode >= 0 );

                if (!XmlSupport.writeDocumentToFile(sessionDoc, sessionFile))
                {
                    throw new FileException( "writing", "session definition file" );
                }

                // Copy the session file into models/apply/test file
                String fName;

                // The output file is chosen from the mode stored in the session file: build and
                // import write <model>.dmm, apply <output>.mra and test <output>.mrt; for example
                // a build of model sales1 writes sales1.dmm.
                if (iMode == ITask.MODE_BUILD || iMode == ITask.MODE_IMPORT)
                {
                    modelName  = sessionEl.getAttribute("model");
                    fName       = m_modelPath + modelName + MODEL_SUFFIX;
                }
                else if (iMode == ITask.MODE_APPLY )
                {
                    String  output = sessionEl.getAttribute( "output" );
                    fName = m_modelPath + output + APPLY_RESULT_SUFFIX;
                }
                else if (iMode == ITask.MODE_TEST )
                {
                    String  output = sessionEl.getAttribute( "output" );
                    fName = m_modelPath + output + TEST_RESULT_SUFFIX;
                }
                else
                {
                    MiningException xcep = new InvalidTaskException( TASK_MODE_INVALID, mode );

                    xcep.setOperation( "Miner finished" );
                    xcep.setSessionId( sessionId );
                    xcep.setName( mode );

                    throw xcep;
                }

                // Only a successful session produces an output: an existing file of that name is
                // deleted first and the updated session document written in its place, while a
                // failed session leaves the old output untouched.
                if (status == 0)
                {
                    // remove old results if needed
                    File    resultFile = new File(fName);

                    if (resultFile.exists())
                    {
                        String      what2 = (iMode==ITask.MODE_BUILD||iMode==ITask.MODE_IMPORT?"model":"result");

                        if ( !resultFile.delete() )
                        {
                            throw new FileException( "deleting", "old " + what2 + " file " + fName );
                        }
                    }

                    // Copy the domain sizes and dimensions reported by the
                    // miner into the output file
                    if ( iMode != ITask.MODE_SCORE_CUBE &&
                         iMode != ITask.MODE_SCORE_DATA )
                    {
                        Element msgElem = XmlSupport.getStringElement( rawMessages );

                        if (msgElem != null)
                        {
                            NodeList domains = msgElem.getElementsByTagName( "domain" );

                            // For each reported domain with a size, the accessor named by its
                            // parent element and the domain of the same name are found in the
                            // session document; the size is filled in only if empty there, and a
                            // non-empty dimension replaces the stored one. For example a reported
                            // domain d of accessor A with size 12 sets size 12 on A/d when it had
                            // none.
                            for ( int i = 0; i < domains.getLength(); i++ )
                            {
                                Element domain = (Element) domains.item( i );
                                String size = domain.getAttribute( "size" );

                                if ( size.equals( "" ) )
                                {
                                    continue;
                                }

                                // get accessor of domain
                                String dimension = domain.getAttribute( "dimension" );
                                String name = domain.getAttribute( "name" );
                                Element parent = (Element) domain.getParentNode();
                                String accName = parent.getAttribute( "name" );

                                // The session file must hold the accessor and domain the miner
                                // names; otherwise getAttribute on a null element throws and the
                                // whole notice ends as an error.
                                Element parent1 = XmlSupport.getElement( sessionEl, "accessor", "name", accName );
                                Element domain1 = XmlSupport.getElement( parent1, "domain", "name", name );

                                String size1 = domain1.getAttribute( "size" );

                                if ( size1.equals( "" ) )
                                {
                                    domain1.setAttribute( "size", size );
                                }

                                if ( !dimension.equals( "" ) )
                                {
                                    domain1.setAttribute( "dimension", dimension );
                                }
                            }

                        }
                    }

                    if ( !XmlSupport.writeDocumentToFile( sessionDoc, fName ) )
                    {
                        throw new FileException( "writing", "output file " + fName );
                    }
                }
            }

            // It's time to update the logfile
            String  oldKeys[]   = new String[] { "session" };
            String  newKeys[]   = new String[] { sessionKey };

            try
            {
                // The log is updated after the output file, keyed on the session id, with the
                // contract's final status and messages.
                replaceLog( oldKeys, newKeys, contract );
            }
            catch ( Exception e )
            {
                throw new FileException( "writing", "log file" );
            }

            // Export mode and import mode have no session file
            if ( contract.getTaskMode() != ITask.MODE_EXPORT &&
                 contract.getTaskMode() != ITask.MODE_IMPORT)
            {
                // Delete the session temp file
                sessionFile = m_modelPath + sessionKey + SESSION_SUFFIX;
                // The session file of every mode except export and import, score included, is
                // deleted last; a failure here is reported even though the output and log are
                // already written.
                file        = new File( sessionFile );

                if ( !file.delete() )
                {
                    throw new FileException( "deleting", "session temp file" );
                }
            }
        }
        catch ( Exception e )
        {
            return handleExceptionReturnInt( e, messages );
        }

        return ( 0 );
    }

    // A Miner has finished the deployment and notifies the dispatcher
    public static synchronized int minerFinishedDeployment(int sessionId, String[] messages)
    {
        IContract       contract;
        String        sessionFile;
        // A deployment notice sets the contract to SESSION_DEPLOYED but keeps it in m_contracts,
        // so the session still counts as running; only minerFinished or deleteSession remove it.
        int             status          = SESSION_DEPLOYED;
        String          sessionKey      = String.valueOf(sessionId);

        if ( DEBUG )
        {
            System.out.println("Received message: deployment finished for session " + sessionId);
        }

        try
        {
            // Obtain the contract and update its status
            contract    = getContract(sessionId);

            // Without a contract the session has been closed already, and SESSION_ALREADY_FINISHED
            // is returned without touching any file.
            if (contract != null)
            {
                contract.setStatus(status);
            }
            else
            {
                // a stop has finished the session already
                return ( SESSION_ALREADY_FINISHED );
            }

            // Fill-in status in the session file
            if (contract.getTaskMode()!=ITask.MODE_EXPORT &&
                contract.getTaskMode()!=ITask.MODE_IMPORT)
            {
                // open the session file
                sessionFile = m_modelPath + sessionKey + SESSION_SUFFIX;
                Util.verifyAssertion((new File(sessionFile)).exists());
                Document    sessionDoc = XmlSupport.getFileDocument(sessionFile);
                Element     sessionEl  = sessionDoc.getDocumentElement();

                sessionEl.setAttribute("status", String.valueOf(status));

                if (!XmlSupport.writeDocumentToFile(sessionDoc, sessionFile))
                {
                    throw new FileException( "writing", "session definition file" );
                }
            }

            // It's time to update the logfile
            String  oldKeys[]   = new String[] { "session" };
            String  newKeys[]   = new String[]
                {
                    sessionKey
                };

            try
            {
                replaceLog(oldKeys, newKeys, contract);
            }
            catch ( Exception e )
            {
                throw new FileException( "writing", "log file" );
            }
        }
        catch ( Exception e )
        {
            return handleExceptionReturnInt( e, messages );
        }

        return ( 0 );
    }

    // A miner is in the middle of a long process and notifies the
    // dispatcher of a new status
    public static synchronized int minerUpdateStatus(int sessionId, int status, String[] messages)
    {
        IContract       contract;
        String          sessionKey      = String.valueOf(sessionId);

        if ( DEBUG )
        {
            System.out.println( "Received message: update status for session " +
                sessionId + ": status = " + status);
        }

        try
        {
            // It's time to update the contract
            contract    = getContract(sessionId);

            // The contract may be gone; the session file and the log are updated either way.
            if (contract != null)
            {
                contract.setStatus(status);
            }

            // Fill-in status in the session file
            // open the session file
            String sessionFile = m_modelPath + sessionKey + SESSION_SUFFIX;
            // The session file must exist for the session, whatever its mode, or
            // Util.verifyAssertion fails and the notice ends as an error.
            Util.verifyAssertion( (new File(sessionFile)).exists() );

            Document    sessionDoc = XmlSupport.getFileDocument( sessionFile );
            Element     sessionEl  = sessionDoc.getDocumentElement();

            sessionEl.setAttribute("status", "" + status);

            if (!XmlSupport.writeDocumentToFile(sessionDoc, sessionFile))
            {
                throw new FileException( "writing", "session definition file" );
            }

            // It's time to update the logfile
            String  oldKeys[]   = new String[] { "session" };
            String  newKeys[]   = new String[]
                {
                    String.valueOf(sessionId)
                };

            try
            {
                replaceLog(oldKeys, newKeys, contract);
            }
            catch ( Exception e )
            {
                throw new FileException( "writing", "log file" );
            }
        }
        catch ( Exception e )
        {
            return handleExceptionReturnInt( e, messages );
        }

        return ( 0 );
    }

    // Query model
    public static synchronized int queryModel( String[] messages,
                                  String[] errors )
    {
        try
        {
            int             sessionId;
            String          modelName;

            // Check input.  messages[0] contains the model name, the following
            // entries the names of the accessors requested ("" for all)

            if ( messages.length < 2 )
            {
                // messages[0] is the model name and messages[1] onward the requested accessor
                // names, with an empty messages[1] asking for all; fewer than two entries or an
                // empty model name is MODEL_QUERY_FAILED.
                throw new MiningException( MODEL_QUERY_FAILED, "Invalid input" );
            }

            modelName = messages[0];

            if ( modelName == null ||
                 modelName.equals("") )
            {
                throw new MiningException( MODEL_QUERY_FAILED, "Invalid input" );
            }

            // check for model existence
            String    modelFile = m_modelPath + modelName + MODEL_SUFFIX;
            File      file      = new File( modelFile );

            if ( !file.exists() )
            {
                throw new MiningException( MODEL_NAME_NOT_FOUND,
                    "Error querying model template for " + modelName + ": model does not exist",
                     modelName );
            }

            // Prepare the abstract task and set mode to query
            String    modelFileString = Util.getFileContents( modelFile );
            ITask task            = TaskFactory.getAbstractTask( modelFileString );
            // The stored model task becomes a query by changing its mode, and its accessors are
            // then trimmed to the requested ones.
            task.setMode(ITask.MODE_QUERY);

            // Delete accessors that were not requested, and delete all that are
            // not model private, plus attributes
            boolean         allAccessors = messages[1].equals( "" );
            ITaskAccessor[] accs         = task.getAccessors();
            ITaskAccessor   acc;

            // Accessors that are not model private and the attributes accessor are always deleted;
            // of the rest, those whose erase flag ends true are kept and switched to MODE_READ,
            // the others deleted. For example messages {m1, A, B} keeps only the model-private
            // accessors A and B.
            for ( int i=0; i<accs.length; ++i )
            {
                acc = accs[i];
                boolean erase = false;
                String name = accs[i].getName();

                if ( !acc.isModelPrivate() )
                {
                    // Not model private, erase it all
                    task.deleteAccessor(acc);
                }
                else if (name.equals(modelName + "_ATTRIBUTES"))
                {
                    // attributes, erase it all
                    task.deleteAccessor(acc);
                }
                else if (allAccessors)
                {
                    // all accessors are requested
                    erase = true;
                }
                else
                {
                    // Is it one of the requested ids ?
                    for (int j=1; j<messages.length; ++j)
                    {
                        if (name.equals(messages[j]))
                        {
                            erase = true;
                            break;
                        }
                    }

                    if (!erase)
                    {
                        // Delete this unrequested accessor
                        task.deleteAccessor(acc);
                    }
                }

                if (erase)
                {
                    // requested accessor: reset its mode
                    acc.setMode( MODE_READ );
                }
            }

            // Nothing left to read, for instance when no requested name matched, is
            // MODEL_QUERY_FAILED before any id is drawn.
            if ( task.getAccessors().length == 0 )
            {
                throw new MiningException( MODEL_QUERY_FAILED, "No model accessors requested" );
            }

            // task is ready, set session and start dispatching session
            sessionId   = getUniqueId();
            task.setSessionId( sessionId );
            messages[0] = task.toXml();
            messages[1] = task.getCubeName();

            String algoName = task.getAlgorithmName();
            // The contract owner is the owner stored in the model, since queryModel receives no
            // caller name.
            String owner    = task.getOwner();

            // Record the contract
            IContract contract =
                new Contract(messages[1], algoName, modelName, owner,
                             sessionId, ITask.MODE_QUERY, "" );
            m_contracts.add( contract );

            // and the logfile
            try
            {
                appendLog(contract);
            }
            catch ( Exception e )
            {
                throw new FileException( "writing", "log file" );
            }

            // Returns the positive session id; minerFinished later closes the query by rewriting
            // its log entry only.
            return ( sessionId );
        }
        catch ( Exception e )
        {
            return handleExceptionReturnInt( e, errors );
        }
    }

    // Query result
    public static synchronized int queryResult( String[] messages,
                                   String[] errors )
    {
        // messages must have at least three entries: result name, mode name, and from messages[2]
        // on the requested accessor names, with an empty messages[2] asking for all; these reads
        // happen before the try, so a shorter table throws to the caller.
        String      modelName = messages[0];
        String      mode      = messages[1];
        boolean     allRAccessors = messages[2].equals( "" );

        try
        {
            int             sessionId;

            // The id is drawn first so that a mode error can carry it.
            sessionId   = getUniqueId();

            // Figure out the result suffix
            int         iMode = Task.getModeId( mode );
            String      suffix;

            if ( iMode == ITask.MODE_APPLY ||
                 iMode == ITask.MODE_TEST )
            {
                suffix = OUTPUT_SUFFICES[ iMode ];
            }
            else
            {
                MiningException xcep = new InvalidTaskException( TASK_MODE_INVALID, mode );
                xcep.setOperation( "Query result" );
                xcep.setSessionId( sessionId );
                xcep.setName( mode );

                throw xcep;
            }

            // Check for existence of the result model
            String  resultFile = m_modelPath + modelName + suffix;
            File    file       = new File( resultFile );

            if ( !file.exists() )
            {
                throw new MiningException( RESULT_NAME_NOT_FOUND,
                    "Error getting model template for " + modelName + ": result does not exist",
                     new String[] { modelName, mode } );
            }

            // Prepare the abstract task and set mode to query
            String        modelFileString = Util.getFileContents( resultFile );
            ITask task            = TaskFactory.getAbstractTask( modelFileString );
            // The model the result was built from is kept for the contract, which records it as
            // the model and the result name as the output.
            String        sourceModel     = task.getModelName();
            task.setMode( ITask.MODE_QUERY );

            // Delete accessors: all if model private, also all externals
            // that were not requested
            ITaskAccessor[] accs  = task.getAccessors();
            ITaskAccessor   acc;

            for ( int i=0; i<accs.length; ++i )
            {
                boolean erase = false;
                acc = accs[i];

                // The selection is the reverse of queryModel: model-private accessors are always
                // deleted, and external ones are kept when requested, or all of them when
                // messages[2] is empty.
                if (acc.isModelPrivate())
                {
                    // model private, erase it all
                    task.deleteAccessor(acc);
                }
                else if (allRAccessors)
                {
                    // all accessors are requested
                    erase = true;
                }
                else
                {
                    String accName = accs[i].getName();

                    for (int j=2; j<messages.length; ++j)
                    {
                        if (accName.equals(messages[j]))
                        {
                            erase = true;
                            break;
                        }
                    }

                    if (!erase)
                    {
                        // Delete this unrequested accessor
                        task.deleteAccessor(acc);
                    }
                }

                if (erase)
                {
                    // a categorical output was written to result storage (Session.deploy): read it there
                    if ( acc.getModeEnum() == MODE_WRITE && acc.getTypeEnum() == TYPE_CATEGORICAL ) acc.setStorage( STORAGE_XML );
                    // requested accessor: reset its mode
                    acc.setMode ( MODE_READ );
                }
            }

            // The accessors are fetched again after the deletions above, so only the kept ones
            // have their domain mappings cleared.
            ITaskAccessor[] naccs = task.getAccessors();

            // delete mapping information, it does not belong in the query task
            for ( int i = 0; i < naccs.length; i++ )
            {
                ITaskDomain[] doms = naccs[i].getDomains();

                for ( int j = 0; j < doms.length; j++ )
                {
                    doms[j].setMapping( false );
                    doms[j].setMaps(null);
                }
            }

            // An empty selection is RESULT_QUERY_FAILED carrying the result name and mode.
            if ( naccs.length == 0 )
            {
                MiningException xcep = new MiningException( RESULT_QUERY_FAILED,
                    "Result " + modelName + " for " + mode + " failed" );

                xcep.setName( modelName );
                xcep.setOperation( mode );

                throw xcep;
            }

            // task is ready, set session and start dispatching session
            task.setSessionId( sessionId );
            messages[0] = task.toXml();
            messages[1] = task.getCubeName();

            String algoName = task.getAlgorithmName();
            String owner    = task.getOwner();

            // Record the contract
            IContract contract = new Contract(messages[1], algoName, sourceModel, owner, sessionId, ITask.MODE_QUERY, modelName );
            m_contracts.add( contract );

            // and the logfile
            try
            {
                appendLog(contract);
            }
            catch ( Exception e )
            {
                throw new FileException( "writing", "log file" );
            }

            return ( sessionId );
        }
        catch ( Exception e )
        {
            return handleExceptionReturnInt( e, errors );
        }
    }

    // Receive request from client: clean up, get session status or stop
    // session
    public static int requestReceived ( int requestId,
                                        int sessionId,
                                        String userName,
                                        int auth,
                                        byte[] clientInfo,
                                        String[] errors )
    {
        if ( DEBUG )
        {
            String res = ""+requestId;

            switch (requestId)
            {
                case REQUEST_GET_STATUS:
                    res = "GET SESSION STATUS";
                    break;

                case REQUEST_STOP_SESSION:
                    res = "STOP SESSION";
                    break;

                case REQUEST_CLEANUP:
                    res = "CLEAN UP";
                    break;

                default:
                    break;
            }

            System.out.println( "Received client request " + res + " for session " + sessionId );
        }

        // auth equal to 3 is the only value passed on as the admin flag; any other value leaves
        // the request without administrative rights.
        boolean     useAuth = ( auth == 3 );

        switch ( requestId )
        {
            case REQUEST_CLEANUP:
                return cleanFramework( userName, useAuth, errors );

            case REQUEST_GET_STATUS:
                return getSessionStatus( sessionId, userName, useAuth, clientInfo, errors );

            case REQUEST_STOP_SESSION:
                return stopSession( sessionId, userName, useAuth, clientInfo, errors );

            default:
                break;
        }

        // An unknown request returns TASK_NOT_SUPPORTED as it is, not negated like the errors of
        // the other paths.
        return ( TASK_NOT_SUPPORTED );
    }

    // A miner has sent a message on the status of an assignment
    public static int requestReceived( int requestId,
                                       String minerId,
                                       int sessionId,
                                       int info,
                                       byte[] clientInfo,
                                       String[] errors )
    {
        if ( DEBUG )
        {
            String res = "" + requestId;

            switch (requestId)
            {
               case REQUEST_MINER_FINISHED_MINING:
                   res = "MINER FINISHED";
                   break;

               case REQUEST_MINER_FINISHED_DEPLOYMENT:
                   res = "MINER FINISHED DEPLOYMENT";
                   break;

               case REQUEST_MINER_UPDATE_STATUS:
                   res = "MINER STATUS UPDATE";
                   break;

               default:
                   break;
            }

            System.out.println( "Received request " + res + " for session " + sessionId );
        }

        // errors[0] carries the miner's packed message text, which is unpacked into the table each
        // handler receives; info is the status for finished and update notices and is not used for
        // deployment.
        switch ( requestId )
        {
            case REQUEST_MINER_FINISHED_MINING:
                return minerFinished( sessionId, info, XmlSupport.unpackMessages( errors[0] ) );

            case REQUEST_MINER_FINISHED_DEPLOYMENT:
                return minerFinishedDeployment( sessionId, XmlSupport.unpackMessages( errors[0] ) );

            case REQUEST_MINER_UPDATE_STATUS:
                return minerUpdateStatus( sessionId, info, XmlSupport.unpackMessages( errors[0] ) );

            default:
                break;
        }

        return ( TASK_NOT_SUPPORTED );
    }

    // File maintenance methods

    protected static synchronized void appendLog(IContract contract) throws MiningException
    {
        // The SaxHandler built from the contract and the temp log path writes the new log while
        // updateLog parses the current one, then updateLog swaps the files.
        updateLog(new SaxHandler(contract, m_tempLogFile));
    }

    protected static synchronized void replaceLog(String[] oldKeys, String[] newKeys, IContract contract) throws MiningException
    {
        // oldKeys names the attributes that identify the task entry and newKeys their values;
        // every caller passes the session attribute and the id, and the contract supplies the new
        // content.
        updateLog( new SaxHandler( "task", oldKeys, newKeys, contract, m_tempLogFile ) );
    }

    /**
     * Runs the handler over the current log, which must leave the complete new log in
     * m_tempLogFile, then rotates: delete the previous old log, rename the current log to the old
     * name, rename the temp file to the current name. If the last rename fails, no current log
     * exists and its previous content is in the old log file.
     */
    protected static synchronized void updateLog(DefaultHandler saxHdlr) throws MiningException
    {
        // Parse the old log file, creating the new one
        if (!XmlSupport.saxParse(m_logFile, saxHdlr))
        {
            throw new FileException( "reading", "log file" );
        }

        // files
        File    oldLogFile = new File(m_logFile);
        File    oldLog     = new File(m_oldLogFile);
        File    file       = new File(m_tempLogFile);

        // delete any previous oldLog file
        if ( oldLog.exists() && !oldLog.delete() )
        {
            throw new FileException( "deleting", "old log file" );
        }

        // current -> old; temp -> current
        if ( !oldLogFile.renameTo( oldLog ) )
        {
            throw new FileException( "renaming", "log file" );
        }

        if ( !file.renameTo(oldLogFile) )
        {
            throw new FileException( "renaming", "log file" );
        }
    }

    // Support methods

    // return the contract if sessionId found, null if not found
    protected static synchronized IContract getContract( int sessionId )
    {
        // Linear search of m_contracts by session id; null when the session has no contract.
        IContract contract;

        int n = m_contracts.size();

        for ( int i = 0; i < n; i++ )
        {
            contract = (IContract) m_contracts.get( i );

            if ( contract.getId() == sessionId )
            {
                return ( contract );
            }
        }

        return null;
    }

    // return the owner of the contract with the given model name and task
    // mode, null if not found
    protected static String getContractOwner(String algoName, int taskMode)
    {
        // algoName is compared with each contract's model name; the first contract with that model
        // and task mode gives the owner.
        IContract contract;

        int n = m_contracts.size();

        for (int i=0; i<n; ++i)
        {
            contract = (IContract) m_contracts.get(i);

            if (contract.getModelName().equals(algoName) &&
                contract.getTaskMode()==taskMode)
            {
                return ( contract.getOwner() );
            }
        }

        return ( null );
    }

    protected static synchronized int getUniqueId()
    {
        // Ids start at 1 after the counter is 0 and are not stored on disk here; deleteSession
        // treats any id above m_lastSession as never issued.
        m_lastSession++;
        return ( m_lastSession );
    }

    protected static boolean setPaths()
    {
        File        file;

        // Every path hangs off the directory in the java home system property, converted with
        // Util.urlPathToPath; a missing property fails setup.
        String      home = System.getProperties().getProperty( "essbase.java.home" );

        if ( home == null )
        {
            if ( DEBUG )
            {
                System.out.println( "Could not determine essbase.java.home" );
            }

            return ( false );
        }

        String homedir = Util.urlPathToPath( home );

        // Our path is the dmf subdirectory
        m_dmfPath = homedir + File.separator + "dmf";

        // Each directory is created if absent, one level at a time, since mkdir creates only the
        // last level; the home directory itself must already exist.
        file = new File( m_dmfPath );

        if ( !file.exists() && !file.mkdir() )
        {
            if ( DEBUG )
            {
                System.out.println( "Could not create dmf directory" );
            }

            return ( false );
        }

        // From here on each path ends in a separator, so directories and file names are formed by
        // plain concatenation; for example a home of /opt/srv/java gives /opt/srv/java/dmf/dmm/ as
        // m_modelPath.
        m_dmfPath = m_dmfPath + File.separator;

        // temporary directory
        m_tempPath = m_dmfPath + "temp";
        file = new File( m_tempPath );

        if ( !file.exists() && !file.mkdir() )
        {
            if ( DEBUG )
            {
                System.out.println( "Could not create temporary directory" );
            }

            return ( false );
        }

        m_tempPath = m_tempPath + File.separator;

        // template directory
        m_templatePath = m_dmfPath + "dmt";
        file = new File( m_templatePath );

        if ( !file.exists() && !file.mkdir() )
        {
            if ( DEBUG )
            {
                System.out.println( "Could not create template directory" );
            }

            return ( false );
        }

        m_templatePath = m_templatePath + File.separator;

        // model directory
        m_modelPath = m_dmfPath + "dmm";
        file        = new File( m_modelPath );

        if ( !file.exists() && !file.mkdir() )
        {
            if ( DEBUG )
            {
                System.out.println( "Could not create model directory" );
            }

            return ( false );
        }

        m_modelPath = m_modelPath + File.separator;

        // pmml directory
        m_pmmlPath  = m_dmfPath + "pmml";
        file        = new File( m_pmmlPath );

        if ( !file.exists() && !file.mkdir() )
        {
            if ( DEBUG )
            {
                System.out.println( "Could not create PMML directory" );
            }

            return ( false );
        }

        m_pmmlPath = m_pmmlPath + File.separator;

        // Local file sources
        m_algorithmDtd          = m_dmfPath + "algorithm.dtd";
        // DTDs, registries and log files sit directly in the dmf directory; only their names are
        // set here, and nothing is created.
        m_transformDtd          = m_dmfPath + "transform.dtd";
        m_algorithmRegistryDtd  = m_dmfPath + "aregistry.dtd";
        m_transformRegistryDtd  = m_dmfPath + "tregistry.dtd";

        // Local file names
        m_algorithmRegistryFile   = m_dmfPath + "algorithms.xml";
        m_transformRegistryFile   = m_dmfPath + "transforms.xml";
        m_logFile               = m_dmfPath + "log.xml";
        m_oldLogFile            = m_dmfPath + "oldlog.xml";
        m_tempLogFile           = m_dmfPath + "echo.xml";

        return true;
    }

    // Register the built-in algorithms; stop at the first failure and
    // return its status.
    protected static synchronized int registerStandardAlgorithms(String[] errors)
    {
        int         status;
        int         iBuiltinAlgorithms = BUILTIN_ALGORITHMS.length;

        for (int i=0; i<iBuiltinAlgorithms; ++i)
        {
            // Each built-in is registered as owner !DM_Dispatcher with admin set but overwrite
            // off, so it succeeds only in a registry that lacks that name; the class name is the
            // algorithms package prefix plus the name, so Cluster becomes the class Cluster in
            // that package.
            status = registerAlgorithm
                (BUILTIN_ALGORITHMS[i],
                 "com.brinera.essbase.algorithms." + BUILTIN_ALGORITHMS[i],
                 "!DM_Dispatcher",
                 false, true, errors);

            if (status < 0)
            {
                return ( status );
            }
        }

        return ( 0 );
    }

    // Register the built-in transformations; stop at the first failure and
    // return its status.
    protected static synchronized int registerStandardTransforms(String[] errors)
    {
        int         status;
        int         iBuiltinTransforms = BUILTIN_TRANSFORMS.length;

        for (int i = 0; i < iBuiltinTransforms; ++i)
        {
            // Transforms follow the same rule with a Transform suffix on the class name, so Log
            // becomes the class LogTransform in the transforms package.
            status = registerTransform
                (BUILTIN_TRANSFORMS[i],
                 "com.brinera.essbase.transforms." + BUILTIN_TRANSFORMS[i] + "Transform",
                 "!DM_Dispatcher",
                 false, true, errors);

            if (status < 0)
            {
                return ( status );
            }
        }

        return ( 0 );
    }

    // Ask the miner for the status of a session
    protected static int getTaskStatus(String minerId, int sessionId, byte[] clientInfo, String[] errors)
    {
        // The miner's reply is returned unchanged as the session status.
        return ( sendMessage (minerId, REQUEST_GET_STATUS,
                            sessionId, clientInfo, errors) );
    }

    // Ask the miner to stop a session
    protected static int stopTask(String minerId, int sessionId, byte[] clientInfo, String[] errors)
    {
        // The miner's reply is negated, so a positive reply code reaches deleteSession as a
        // negative status, while 0 stays 0.
        return ( -sendMessage(minerId, REQUEST_STOP_SESSION, sessionId,
                             clientInfo, errors) );
    }

    protected static int sendMessage(String minerId, int requestCode, int sessionId, byte[] data, String[] errors)
    {
        int         status;
        // The errors table is deflated for the connection and the reply is inflated back into the
        // same table, so callers read the miner's messages from errors.
        String[]    deflated = Util.deflateMessages(errors);
        status = m_connection.sendMessage(minerId, requestCode, sessionId, 0, data, deflated);
        Util.inflateMessages(deflated, errors);

        return ( status );
    }

    // Algorithm signature methods

    // Instantiate an algorithm class by name
    static Algorithm getAlgorithmObject(String className) throws MiningException
    {
        Algorithm   algoObj;

        try
        {
            // Instantiates the class by reflection through its no-argument constructor; a class
            // that is not an Algorithm fails the cast and is ALGORITHM_CLASS_NOT_ALGORITHM, while
            // any other failure, such as a missing class or constructor, is
            // ALGORITHM_CLASS_NOT_FOUND.
            algoObj = (Algorithm)Class.forName(className).newInstance();

            return ( algoObj );
        }
        catch ( ClassCastException e )
        {
            throw new MiningException( ALGORITHM_CLASS_NOT_ALGORITHM,
                                       "Class " + className + " is not a valid data mining algorithm class",
                                        new String[] { className } );

        }
        catch ( Exception e )
        {
            throw new MiningException( ALGORITHM_CLASS_NOT_FOUND,
                                       "Class " + className + " not found",
                                        className );
        }
    }

    // Returns the algorithm's signature, or null if it supplies none; the
    // signature is validated against the DTD when parseAll is set
    protected static ISignature getAlgorithmSignature(Algorithm algoObj, boolean parseAll) throws MiningException
    {
        // In DEBUG mode the algorithm DTD must be readable even when parseAll is false.
        if ( DEBUG && Util.getFileContents( m_algorithmDtd ) == null )
        {
            throw new MiningException( DTD_FILE_NOT_FOUND, "File algorithm.dtd necessary to validate signature not found", "algorithm.dtd" );
        }

        String      sig;

        // get the algorithm signature
        sig = algoObj.getSignature();

        if (sig == null)
        {
            return ( null );
        }

        // Check signature validity
        if (parseAll)
        {
            // A null document from getStringDocument, meaning the signature did not parse against
            // the algorithm DTD, is ALGORITHM_INVALID_SIGNATURE.
            Document doc = XmlSupport.getStringDocument(sig, m_algorithmDtd);

            if ( doc == null )
            {
                throw new MiningException( ALGORITHM_INVALID_SIGNATURE, "Invalid algorithm signature format" );
            }
        }

        // Without parseAll the signature is wrapped unvalidated; the algorithm-task listing and
        // importModel take that path.
        return ( new Signature( sig ) );
    }

    /**
     * Loads the class and always validates its signature against the DTD.
     */
    private static ISignature getAlgorithmSignature(String algoClass) throws MiningException
    {
        return ( getAlgorithmSignature( getAlgorithmObject( algoClass ), true ) );
    }

    // Obtain the algorithm class given the algorithm name
    protected static synchronized String getAlgorithmClass(String algoName) throws MiningException
    {
        // open the registry file.
        Document    registryDoc = XmlSupport.getFileDocument( m_algorithmRegistryFile );

        Util.verifyAssertion( registryDoc != null, "algorithm registry corrupted or missing" );

        // The name is trimmed before the lookup, so a name with leading or trailing spaces still
        // finds its entry; the registry's class attribute is returned.
        Element     registryElem = getAlgorithmElement( registryDoc.getDocumentElement(),
                                                        algoName.trim() );

        if ( registryElem == null )
        {
            throw new MiningException( ALGORITHM_NAME_NOT_FOUND, "Algorithm " + algoName + " not found", algoName );
        }

        return ( registryElem.getAttribute( "class" ) );
    }

    static ISignature getSignature(String algorithm)
    {
        // Any MiningException, such as an unknown name or an invalid signature, gives null instead
        // of an error.
        try
        {
            return ( getAlgorithmSignature( getAlgorithmClass( algorithm ) ) );
        }
        catch ( MiningException e )
        {
            return null;
        }
    }

    // Returns the algorithm element, taking the registry
    // document element as input
    protected static Element getAlgorithmElement( Element algoRoot,
                                                  String algoName )
    {
        Element functionElem = null;
        Element elem;

        // Searches every function element and every algorithm element below it, returning the
        // first whose name matches exactly; the comparison is case sensitive.
        NodeList    funcNodes = algoRoot.getElementsByTagName( "function" );
        NodeList    algoNodes;
        int         i, n, j, m;

        n = funcNodes.getLength();

        for ( i = 0; i < n; ++i )
        {
            functionElem    = (Element) funcNodes.item( i );
            algoNodes       = functionElem.getElementsByTagName( "algorithm" );
            m               = algoNodes.getLength();

            for ( j = 0; j < m; ++j )
            {
                elem = (Element) algoNodes.item( j );

                if ( elem.getAttribute( "name" ).equals( algoName ) )
                {
                    return ( elem );
                }
            }
        }

        return ( null );
    }

    // Returns the function element, taking the registry
    // document element as input
    protected static Element getFunctionElement( Element algoRoot,
                                                 String functionName )
    {
        Element functionElem = null;

        // Returns the first function element whose name matches exactly, or null.
        NodeList    funcNodes = algoRoot.getElementsByTagName( "function" );
        int         i, n;

        n = funcNodes.getLength();

        for ( i = 0; i < n; ++i )
        {
            functionElem = (Element) funcNodes.item( i );

            if ( functionElem.getAttribute( "name" ).equals( functionName ) )
            {
                return ( functionElem );
            }
        }

        return ( null );
    }

    // Remove the algorithm element, and its function element if that
    // becomes empty
    protected static void removeAlgorithmElement( Element algoRoot,
                                                  Element algoElem )
    {
        // The algorithm's parent is taken as its function element; once that has no child nodes
        // left it is removed from the root as well.
        Element     functionElem = (Element) algoElem.getParentNode();

        functionElem.removeChild( algoElem );

        if ( !functionElem.hasChildNodes() )
        {
            algoRoot.removeChild( functionElem );
        }
    }

    // Check for alteration or deletion of an algorithm
    protected static void checkAlgorithmPrivileges( Element algo,
                                                    String algoName,
                                                    boolean overwrite,
                                                    String owner,
                                                    boolean admin ) throws MiningException
    {
        String      oldOwner;

        // Checks run in order: overwrite must be set; an entry owned by !DM_Dispatcher can be
        // changed only by that same owner, even by an administrator; any other entry by its owner
        // or an administrator. For example admin u1 replacing a built-in is refused, while
        // replacing an entry of u2 is allowed.
        oldOwner = algo.getAttribute( "owner" );

        // there is an algorithm with the same name.
        // check whether there is authorization to replace it.
        if ( !overwrite )
        {
            throw new MiningException( ALGORITHM_NAME_EXISTS, "Algorithm with name " + algoName + " already exists" , algoName );
        }

        if ( oldOwner.equals( "!DM_Dispatcher" ) )
        {
            if ( !owner.equals( "!DM_Dispatcher" ) )
            {
                throw new MiningException( ALGORITHM_BUILT_IN,
                                           "Built-in algorithm " + algoName + " cannot be modified",
                                           algoName );
            }
        }
        else if ( !admin )
        {
            if ( !owner.equals( oldOwner ) )
            {
                throw new MiningException( ALGORITHM_INVALID_PRIVILEGES,
                    "User " + owner + " is not authorized to perform this operation",
                     owner );
            }
        }
    }

    // Returns the transform element, taking the registry
    // document element as input
    protected static Element getTransformElement(Element transformRoot, String transformName)
    {
        Element     xformElem = null;

        // Matches transforms by exact name among all transform elements of the registry; the first
        // match wins.
        NodeList    xformNodes = transformRoot.getElementsByTagName("transform");
        int         n = xformNodes.getLength();

        for (int i=0; i<n; ++i)
        {
            xformElem = (Element) xformNodes.item(i);

            if (xformElem.getAttribute("name").equals(transformName))
            {
                return ( xformElem );
            }
        }

        return ( null );
    }

    // Remove the transform element from the registry
    protected static void removeTransformElement(Element transformRoot,
                                                 Element transformElem)
    {
        // Registered transforms are direct children of the root, since registerTransform appends
        // them there.
        transformRoot.removeChild(transformElem);
    }

    // Check for alteration or deletion of a transformation
    protected static void checkTransformPrivileges(Element transformElem,
                                                   String transformName,
                                                   boolean overwrite,
                                                   String owner,
                                                   boolean admin) throws MiningException
    {
        String          oldOwner;

        // Same three-step rule as checkAlgorithmPrivileges, with the transform error codes.
        oldOwner = transformElem.getAttribute("owner");

        // there is a transform with the same name.
        // check whether there is authorization to replace it.
        if (!overwrite)
        {
            throw new MiningException(TRANSFORM_NAME_EXISTS,
                "Transform with name " + transformName + " already exists" , transformName);
        }

        if (oldOwner.equals("!DM_Dispatcher"))
        {
            if (!owner.equals("!DM_Dispatcher"))
            {
                throw new MiningException(TRANSFORM_BUILT_IN,
                    "Built-in transform " + transformName + " cannot be modified",
                     transformName);
            }
        }
        else if (!admin)
        {
            if (!owner.equals(oldOwner))
            {
                throw new MiningException(TRANSFORM_INVALID_PRIVILEGES,
                    "User " + owner + " is not authorized to perform this operation",
                     owner);
            }
        }
    }

    // Obtain the transform class given the transform name
    protected static synchronized String getTransformClass(String transformName) throws InvalidTaskException
    {
        // open the registry file.
        Document registryDoc = XmlSupport.getFileDocument( m_transformRegistryFile );
        Util.verifyAssertion( registryDoc != null, "transform registry corrupted or missing" );

        // The name is trimmed before the lookup; an unknown transform is an InvalidTaskException
        // with TASK_PARAMETER_INVALID.
        Element registryElem = getTransformElement( registryDoc.getDocumentElement(), transformName.trim() );

        if ( registryElem == null )
        {
            throw new InvalidTaskException( TASK_PARAMETER_INVALID, "transform " + transformName );
        }

        return ( registryElem.getAttribute("class"));
    }

    // Instantiate a transform class by name
    protected static Transform getTransformObject(String className) throws MiningException
    {
        Transform   transObj;

        try
        {
            // Reflection as for algorithms: a class that is not a Transform is
            // TRANSFORM_CLASS_NOT_TRANSFORM, and any other failure is TRANSFORM_CLASS_NOT_FOUND.
            transObj = (Transform) Class.forName( className ).newInstance();
            return ( transObj );
        }
        catch ( ClassCastException e )
        {
            throw new MiningException( TRANSFORM_CLASS_NOT_TRANSFORM,
                "Class " + className + " is not a valid data transform class",
                 new String[] { className } );
        }
        catch ( Exception e )
        {
            throw new MiningException( TRANSFORM_CLASS_NOT_FOUND,
                "Class " + className + " not found", className );
        }
    }

    public static Transform getTransform(String transformName)
    {
        try
        {
            // Every failure, lookup or loading, is rethrown as DataMiningException, which needs no
            // throws clause here and so is unchecked.
            String className = getTransformClass(transformName);
            Transform transform = getTransformObject(className);

            return transform;
        }
        catch ( Exception e )
        {
            throw new DataMiningException("Undefined transformation: " + transformName);
        }
    }

    // Check whether the user authorizations are ok
    protected static void checkPrivileges(String oldOwner,
                                          String owner,
                                          boolean admin) throws MiningException
    {
        // admin skips the check; otherwise the caller must equal the recorded owner exactly, and a
        // null recorded owner never matches.
        if (!admin)
        {
            if (!owner.equals(oldOwner))
            {
                throw new MiningException(INVALID_PRIVILEGES,
                    "User " + owner + " is not authorized to perform this operation",
                     owner);
            }
        }
    }

    // Check for alteration or deletion of a template
    protected static void checkTemplatePrivileges(String templateName,
                                                  String oldOwner,
                                                  String owner,
                                                  boolean overwrite,
                                                  boolean admin) throws MiningException
    {
        // there is a template with the same name.
        // check whether there is authorization to replace it.
        if (!overwrite)
        {
            throw new MiningException(TEMPLATE_NAME_EXISTS,
                "Template with name " + templateName + " already exists" , templateName);
        }

        // After overwrite has been required, the owner must match unless admin is set.
        if (!admin)
        {
            if (!owner.equals(oldOwner))
            {
                throw new MiningException(INVALID_PRIVILEGES,
                    "User " + owner + " is not authorized to perform this operation",
                     owner);
            }
        }
    }

    // Transform an exception into an error message in the return vector

    protected static int handleExceptionReturnInt(Exception e, String[] errors)
    {
        if (DEBUG)
        {
            System.out.println(e.getMessage());
        }

        // A MiningException fills errors with its own information and returns its status negated,
        // so a status of 40 becomes -40.
        if (e instanceof MiningException)
        {
            MiningException xcep = (MiningException) e;
            xcep.extractInformation(errors);

            return (-xcep.getStatus());
        }

        // Any other exception puts a fixed code string in errors[0] and its message in the last
        // slot, so a one-slot table ends up holding only the message; the return value is
        // -GENERIC_ERROR.
        errors[0] = "1203100";
        errors[errors.length - 1] = e.getMessage();

        return (-GENERIC_ERROR);
    }

    protected static String handleExceptionReturnNull(Exception e, String[] errors)
    {
        if (DEBUG)
        {
            System.out.println(e.getMessage());
        }

        // Same filling of errors as handleExceptionReturnInt, but the caller gets null instead of
        // a status.
        if (e instanceof MiningException)
        {
            MiningException xcep = (MiningException) e;
            xcep.extractInformation(errors);

            return null;
        }

        errors[0] = "1203100";
        errors[errors.length - 1] = e.getMessage();

        return null;
    }

    protected static String[] handleExceptionReturnNullArray(Exception e, String[] errors)
    {
        if (DEBUG)
        {
            System.out.println(e.getMessage());
        }

        // Same filling of errors as handleExceptionReturnInt, returning null for the
        // array-returning callers.
        if (e instanceof MiningException)
        {
            MiningException xcep = (MiningException) e;
            xcep.extractInformation(errors);

            return null;
        }

        errors[0] = "1203100";
        errors[errors.length - 1] = e.getMessage();

        return null;
    }

    // Problems handling methods

    /**
     * Retrieve the saved task element from the log file.
     */
    protected static synchronized Element getTaskElementFromLog(int sessionId) throws MiningException
    {
        // retrieve the log file and get the task element with this session id
        Document doc = XmlSupport.newDocument("log");
        // The SaxHandler is given the session key with the id as its value, the clone option and
        // the new document; the matching task element is read back from its m_clone field, and a
        // parse failure and a missing match are both SESSION_NOT_FOUND.
        String  oldKeys[]   = new String[] { "session" };
        String  newKeys[]   = new String[] { "" + sessionId };

        DefaultHandler saxHdlr = new SaxHandler("task", oldKeys, newKeys, "clone", doc);

        if (!XmlSupport.saxParse(m_logFile, saxHdlr))
        {
            throw new ExecutionException(SESSION_NOT_FOUND,
                "Mining session " + sessionId + " not found", sessionId);
        }

        // get the cloned task element
        Element taskElem = ((SaxHandler)saxHdlr).m_clone;

        if (taskElem == null)
        {
            throw new ExecutionException(SESSION_NOT_FOUND,
                "Mining session " + sessionId + " not found", sessionId);
        }

        return (taskElem);
    }

    // Retrieve the task object from the file
    protected static ITask getTaskFromFile(String fileName) throws MiningException
    {
        String          modelFileString = Util.getFileContents( fileName );

        // A leading XML declaration in exactly this form is removed before parsing; a declaration
        // written any other way is passed to TaskFactory as it is.
        if (modelFileString.startsWith("<?xml version='1.0' encoding='utf-8'?>"))
        {
            modelFileString = modelFileString.substring("<?xml version='1.0' encoding='utf-8'?>".length());
        }

        ITask task = TaskFactory.getAbstractTask( modelFileString );
        return ( task );
    }

    // Recreate the contract of a session from its session file
    protected static synchronized IContract restoreContract( int sessionId,
                                                             int newStatus,
                                                             String[] errors ) throws MiningException
    {
        IContract   contract;
        Document    doc;
        Element     elem;

        // Rebuilds a contract from the session file <id>.dms and adds it to m_contracts, so the
        // session counts as running again; errors become its messages, and the file is rewritten
        // only when newStatus differs from the status the new contract reports.
        String sessionFile = m_modelPath + sessionId + SESSION_SUFFIX;
        contract    = new Contract(sessionFile);
        contract.setMessages(errors);
        m_contracts.add(contract);

        if (newStatus!=contract.getStatus())
        {
            contract.setStatus(newStatus);

            // open the session file
            doc = XmlSupport.getFileDocument(sessionFile);
            elem = doc.getDocumentElement();
            elem.setAttribute( "status", String.valueOf(newStatus) );

            if (!XmlSupport.writeDocumentToFile(doc, sessionFile))
            {
                throw new FileException( "writing", "session definition file" );
            }
        }

        return ( contract );
    }

    // Build a contract for a session that is no longer running and settle
    // its session file
    protected static synchronized IContract fakeContract( int sessionId,
                                                          int newStatus,
                                                          String[] errors ) throws MiningException
    {
        IContract   contract;
        Document    doc;
        Element     elem;

        String sessionFile = m_modelPath + sessionId + SESSION_SUFFIX;
        File file = new File(sessionFile);

        // Returns null when the session file is gone; the contract built here is not added to
        // m_contracts.
        if (!file.exists())
        {
            return ( null );
        }

        contract    = new Contract( sessionFile );
        contract.setMessages( errors );
        contract.setStatus( newStatus );

        // open the session file
        doc = XmlSupport.getFileDocument(sessionFile);
        elem = doc.getDocumentElement();

        // status and time
        elem.setAttribute( "status", String.valueOf( newStatus ) );
        elem.setAttribute( "time", "unknown" );

        String      mode    = elem.getAttribute("mode");
        int         iMode   = Util.stringTableIndex( ITask.MODES, mode );

        Util.verifyAssertion( iMode >= 0 );

        // On success the session file becomes the output file; otherwise it
        // is just deleted.
        if (newStatus==0)
        {
            // On success the session file is deleted and the in-memory document, carrying the new
            // status and time unknown, is written as the output file; the name comes from output
            // for apply and test and from model otherwise, so a build of sales1 becomes
            // sales1.dmm.
            if (!file.delete())
            {
                throw new FileException("deleting", "session definition file");
            }

            String  ext;
            String  name;

            if (iMode==ITask.MODE_BUILD)
            {
                ext = MODEL_SUFFIX;
            }
            else if (iMode==ITask.MODE_APPLY)
            {
                ext = APPLY_RESULT_SUFFIX;
            }
            else if (iMode==ITask.MODE_TEST)
            {
                ext = TEST_RESULT_SUFFIX;
            }
            else
            {
                ext = "fake";
            }

            name = elem.getAttribute((iMode==ITask.MODE_APPLY || iMode==ITask.MODE_TEST) ? "output" : "model");
            String  sessionFile2 = m_modelPath + name + ext;
            File    modelFile = new File(sessionFile2);

            if (!XmlSupport.writeDocumentToFile(doc, sessionFile2))
            {
                throw new FileException("writing", "model definition file " + name);
            }
        }
        else
        {
            // A non-zero status produces no output file; the session file is only deleted.
            if (!file.delete())
            {
                throw new FileException("deleting", "session definition file");
            }
        }

        return ( contract );
    }

    protected static synchronized void cleanup(int sessionId)
    {
        // First see whether the file still exists
        String  sessionFile = m_modelPath + sessionId + SESSION_SUFFIX;
        File    file = new File(sessionFile);

        // Deletes the session file of sessionId if present; the result of the deletion is not
        // checked.
        if (!file.exists())
        {
            return; // already deleted
        }

        // delete the session file
        file.delete();
    }

    // Delete the session files whose id is above the last session id or is
    // not a number
    protected static synchronized void cleanGarbage()
    {
        String      fileName;
        String      baseName;
        File        file;
        int         n;
        String      names[];

        // model directory
        File mdir = new File(m_modelPath);
        // Only session files are considered: a file whose name is a number no greater than
        // m_lastSession is kept, while a larger number or a non-numeric name is deleted. For
        // example with m_lastSession 7, 5.dms stays while 9.dms and abc.dms are removed.
        names = mdir.list(new SuffixFilter(SESSION_SUFFIX));

        if (names==null)
        {
            return;
        }

        n      = names.length;
        file   = null;

        for (int i=0; i<n; ++i)
        {
            fileName    = m_modelPath + names[i];
            baseName    = Util.stripFileSuffix(names[i]);

            try
            {
                int  taskId = Integer.parseInt(baseName);

                if (taskId <= m_lastSession)
                {
                    continue;
                }
            }
            catch (Exception e)
            {
                // not a session id: delete the file
            }

            file = new File(fileName);

            // A failed deletion is reported only in DEBUG mode and does not stop the loop.
            if (!file.delete() && DEBUG)
            {
                System.out.println("Cannot delete session file " + fileName);
            }
        }
    }

    /**
     * Retrieve the algorithm class behind an object of the given kind. The
     * mode selects among results and templates of the same name; "" is
     * returned when the object is not found.
     */
    public static String getClassName(String name, int iType, String mode)
    {
        try
        {
            if (iType == KIND_ALGORITHM)
            {
                return ( getAlgorithmClass(name) );
            }
            else if (iType == KIND_MODEL)
            {
                // Models are read from their own file, so the class recorded at build time is
                // returned even if the registry entry changed since.
                String modelFileName = m_modelPath + File.separator + name + MODEL_SUFFIX;
                File modelFile = new File(modelFileName);

                if (!modelFile.exists())
                {
                    return ( "" );
                }

                ITask task = TaskFactory.getAbstractTask(Util.getFileContents(modelFileName));

                return ( task.getAlgorithmClass() );
            }
            else if (iType == KIND_TRANSFORM)
            {
                return ( getTransformClass(name) );
            }
            else if (iType == KIND_RESULT)
            {
                // Check for allowed modes, and figure out the result suffix
                int iMode = Task.getModeId( mode );
                String suffix;

                // Results accept only apply and test; any other mode returns "" rather than an
                // error.
                if (iMode == ITask.MODE_APPLY ||
                    iMode == ITask.MODE_TEST)
                {
                    suffix = OUTPUT_SUFFICES[iMode];
                }
                else
                {
                    return ( "" );
                }

                String resultFileName = m_modelPath + name + suffix;
                File resultFile = new File(resultFileName);

                if (!resultFile.exists())
                {
                    return ( "" );
                }

                ITask task = TaskFactory.getAbstractTask(Util.getFileContents(resultFileName));

                return ( task.getAlgorithmClass() );
            }
            else if (iType == KIND_EXEC_TEMPLATE)
            {
                // For the exec, export and save kinds, name is the task XML itself rather than a
                // file name; an unparsable spec ends in the catch and gives "".
                return ( TaskFactory.getExecTask(name).getAlgorithmClass() );
            }
            else if (iType == KIND_EXPORT_TEMPLATE)
            {
                return ( TaskFactory.getExportTask(name).getAlgorithmClass() );
            }
            else if (iType == KIND_TASK_TEMPLATE)
            {
                // Check first for allowed modes
                int iMode = Util.stringTableIndex(ITask.MODES, mode.toLowerCase());
                String suffix;

                // Task templates are found by name and lowercased mode, the same way
                // getTaskTemplate finds them.
                if ( iMode < 0 )
                {
                    return ( "" );
                }

                suffix = ""+MODE_SUFFICES[iMode];

                String templateFileName = m_templatePath + name + suffix;
                File templateFile = new File(templateFileName);

                if (!templateFile.exists())
                {
                    return ( "" );
                }

                ITask task = TaskFactory.getAbstractTask(Util.getFileContents(templateFileName));

                return ( task.getAlgorithmClass() );
            }
            else if (iType == KIND_SAVE_TEMPLATE)
            {
                return ( TaskFactory.getAbstractTask(name).getAlgorithmClass() );
            }
        }
        catch ( Exception e )
        {
            // unknown object: fall through to ""
        }

        // Every failure and every kind not listed above end here with an empty string.
        return ( "" );
    }

    // Miscellaneous support methods

    private static double getVersion(String vstr)
    {
        try
        {
            // Parses the version attribute as a decimal; an empty or non-numeric string gives 0.0,
            // which instantiate treats as older than 2.0.
            return ( Double.parseDouble( vstr ) );
        }
        catch ( Exception e )
        {
            // not a number
        }

        return ( 0.0 );
    }
}
