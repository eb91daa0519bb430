/*
 * Runs the mining side of a server connection entirely through static state. instantiate stores
 * the connection, derives the application path from the essbase.java.home system property and, for
 * each cube, prepares a dmf directory with an XML log, rewriting sessions that an earlier run left
 * in progress. Later calls deploy, execute, score, query, export or import sessions and record
 * each status change in the cube log through updateLog, which rewrites the whole log through an
 * echo file and two renames. Sessions from deploySession stay in m_sessions and are found by id
 * for execution, scoring, status and stop requests. Dispatcher messages go through the stored
 * connection, so instantiate must run before any call that sends one.
 */
package com.brinera.essbase.dmf;

import com.brinera.essbase.util.Util;
import com.brinera.essbase.util.XmlSupport;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Miner
    implements IGlobalConstants, IPrivateConstants, IAccessorTypes, IRequestTypes
{
    /**
     * Returned unchanged by storage_size().
     */
    static final int STORAGE_SIZE = 1048576;

    /**
     * Holds the cube name most recently passed to setupCube.
     */
    static String m_minerName = "";

    /**
     * Sessions added by deploySession and removed when executeSession, stopMiner or an error
     * closes them; getSession scans it by id and casts each element to Session.
     */
    static List m_sessions = new ArrayList();
    /**
     * Connection given to instantiate; sendDispatcherMessage and sendMessage both send through it.
     */
    static IConnection1 m_connection = null;
    /**
     * Non-null once instantiate has constructed a Miner, which makes every later instantiate call
     * return 0 at once.
     */
    static Miner m_miner = null;
    /**
     * Ends with a separator and holds one subdirectory per application; instantiate sets it to the
     * parent of the java home directory plus app.
     */
    static String m_appPath = null;
    /**
     * Path of specification.dtd inside the dmf directory under the java home, set by instantiate.
     */
    static String m_specDtd = null;
    /**
     * When true, progress and errors are printed to standard output; instantiate sets it from its
     * debug argument and passes the same flag to XmlSupport.
     */
    public static boolean DEBUG = false;

    private Miner()
    {
        m_miner = null;
    }

    /**
     * Construction registers this instance as m_miner and stores the connection; instantiate
     * discards the new reference and relies only on these two assignments.
     */
    private Miner(IConnection1 conn)
    {
        m_miner = this;
        m_connection = conn;
    }

    /**
     * Prepares the dmf directory of one cube named app.db and returns the log, echo and old log
     * file names in that order, or null if the directory, a log or a storage file cannot be
     * handled. With m_appPath /srv/app/ and name Sample.Basic on a slash-separator system, the
     * directory is /srv/app/Sample/Basic/dmf and the log is /srv/app/Sample/Basic/dmf/log.dmf.
     */
    static protected String[] setupCube(String name)
    {
        m_minerName = name;

        // Only the first dot becomes a separator, so a.b.c maps to a/b.c; a name with no dot fails
        // the assertion.
        StringBuffer dmf = new StringBuffer(name);
        int index = name.indexOf('.');
        Util.verifyAssertion(index >= 0);
        dmf.replace(index, index + 1, File.separator);
        String dmfPath = m_appPath + dmf.toString() +
                         File.separator + "dmf";
        File dmfDir = new File(dmfPath);

        // mkdir creates only the last level, so the application and database directories must
        // already exist.
        if (!dmfDir.exists() && !dmfDir.mkdir())
        {
            if (DEBUG)
            {
                System.out.println("Cannot create database dmf directory");
            }
            return null;
        }
        String cn = "dmf";
        String dmfFile = dmfPath + File.separator;
        String logFileName = dmfFile + "log." + cn;
        String logOldName = dmfFile + "oldlog." + cn;
        String logEchoName = dmfFile + "echo." + cn;

        if (DEBUG)
        {
            System.out.println("Log file: " + logFileName);
        }
        File logFile = new File(logFileName);

        // A missing log is created empty, and an empty old log is written only when none exists
        // yet, so an existing old log survives a lost current log.
        if (!logFile.exists())
        {
            File logOldFile = new File(logOldName);

            if (!logOldFile.exists())
            {
                Document oldLog = XmlSupport.newDocument("log");

                if (!XmlSupport.writeDocumentToFile(oldLog, logOldFile))
                {
                    return null;
                }
            }
            Document newLog = XmlSupport.newDocument("log");

            XmlSupport.writeDocumentToFile(newLog, logFile);
        }
        else
        {
            // A log that exists but does not parse is replaced by an empty one, and the old log is
            // overwritten with the same empty document.
            Document log = XmlSupport.getFileDocument(logFileName);

            if (log == null)
            {
                Document newLog = XmlSupport.newDocument("log");

                if (!XmlSupport.writeDocumentToFile(newLog, logFile))
                {
                    return null;
                }
                if (!XmlSupport.writeDocumentToFile(newLog, logOldName))
                {
                    return null;
                }
            }
        }
        // Every setup deletes the files ending in .sto or .que in the dmf directory; the first one
        // that cannot be deleted makes the method return null.
        File dmfDirectory = new File(dmfPath);
        File[] junk = dmfDirectory.listFiles(
            new JunkFilter());
        boolean deleted;

        for (int i = 0; i < junk.length; i ++)
        {
            deleted = junk[i].delete();
            if (!deleted)
            {
                if (DEBUG)
                {
                    System.out.println("Cannot delete storage file: " + junk[i]);
                }
                return null;
            }
        }
        return new String[] {logFileName, logEchoName, logOldName};
    }

    /**
     * Accepts by name suffix alone, so a directory with one of these suffixes is matched as well.
     */
    static class JunkFilter
        implements FileFilter {
        public boolean accept(File f)
        {
            String name = f.getName();

            return name.endsWith(".sto") || name.endsWith(".que");
        }
    }

    /**
     * Returns 0 on success or when already instantiated, -GENERIC_ERROR for a null connection,
     * null or empty cube list, or a failed log read or rewrite, and -FILE_ERROR when the home
     * property is missing or a cube cannot be set up. Synchronized so that two callers cannot both
     * get past the m_miner check.
     */
    public synchronized static int instantiate(IConnection1 conn,
                                               boolean debug,
                                               String[] cubes)
    {
        if (conn == null || cubes == null || cubes.length == 0)
        {
            return -GENERIC_ERROR;
        }
        // A repeat call keeps the first connection and debug flag and prepares none of the cubes
        // it is given.
        if (m_miner != null)
        {
            return 0;
        }
        // Runs before the property check, so an instance already counts as created if a later step
        // fails.
        new Miner(conn);

        DEBUG = debug;
        XmlSupport.setDebug(debug);

        int i;
        String homeDir = null;

        Properties props = System.getProperties();
        // The java home property is the root of every path used by the miner: the DTD sits under
        // it and the application directory beside it.
        String jhome = props.getProperty(
            "essbase.java.home");

        if (jhome == null)
        {
            if (DEBUG)
            {
                System.out.println("Could not determine essbase.java.home");
            }
            return -FILE_ERROR;
        }
        // Converted from URL form to a plain file path before any separator arithmetic.
        jhome = Util.urlPathToPath(jhome);
        homeDir = jhome;
        m_specDtd = homeDir + File.separator + "dmf" + File.separator +
                    "specification.dtd";
        // Cutting after the last separator keeps the parent directory: /opt/srv/java gives index
        // 8, homeDir /opt/srv/ and m_appPath /opt/srv/app/. A home ending in a separator would
        // keep the whole string instead.
        int last = homeDir.lastIndexOf(File.separator);

        homeDir = homeDir.substring(0, last + 1);
        m_appPath = homeDir + "app" + File.separator;
        // Cubes are handled in order, and the first failure returns at once, leaving earlier cubes
        // already prepared.
        for (int j = 0; j < cubes.length; j ++)
        {
            String[] logs = setupCube(cubes[j]);

            if (logs == null)
            {
                return -FILE_ERROR;
            }
            String logFileName = logs[0];
            String logEchoName = logs[1];
            String logOldName = logs[2];

            try
            {
                Document doc = XmlSupport.getFileDocument(logFileName);

                if (doc == null)
                {
                    throw new FileException("reading", "log file");
                }
                // Each session element carries id and status attributes, written by updateLog.
                Element log = doc.getDocumentElement();
                NodeList sessions = log.getElementsByTagName("session");
                int numSessions = sessions.getLength();
                boolean modified = false;
                String p = null;
                int status = -1;

                // Sessions whose status attribute is not an integer are skipped and left as they
                // are.
                for (i = 0; i < numSessions; i ++)
                {
                    Element session = (Element)sessions.item(i);
                    p = session.getAttribute("status");
                    try
                    {
                        status = Integer.parseInt(p);
                    }
                    catch (Exception exc2)
                    {
                        continue;
                    }
                    // sessions left in progress are marked as corrupted
                    if (status == SESSION_STARTED || status == SESSION_DEPLOYING ||
                        status == SESSION_DEPLOYED || status == SESSION_EXECUTING)
                    {
                        // Only the four in-progress states are rewritten; finished, failed and
                        // score-ready sessions keep their status.
                        session.setAttribute("status",
                                             "1203055");
                        modified = true;
                    }
                }
                // The repaired log goes to the echo file first; then the current log becomes the
                // old log and the echo file takes its place, so the log file is replaced whole and
                // never written partly in place.
                if (modified)
                {
                    if (!XmlSupport.writeDocumentToFile(doc, logEchoName))
                    {
                        throw new FileException("writing", "temp file");
                    }

                    File log_file = new File(logFileName);
                    File old_log_file = new File(logOldName);
                    File new_log_file = new File(logEchoName);

                    // File.renameTo is platform dependent and may not replace an existing target,
                    // so the old log is deleted before the rename.
                    if (old_log_file.exists() &&
                        !old_log_file.delete())
                    {
                        throw new FileException("deleting", "old log file");
                    }
                    if (!log_file.renameTo(old_log_file))
                    {
                        throw new FileException("renaming", "log file");
                    }
                    if (!new_log_file.renameTo(log_file))
                    {
                        throw new FileException("renaming", "log file");
                    }
                }
            }
            catch (Exception e)
            {
                if (DEBUG)
                {
                    System.out.println(e.getMessage());
                }
                return -GENERIC_ERROR;
            }
        }
        return 0;
    }

    public static IConnection1 getConnection()
    {
        return m_connection;
    }

    /**
     * Parses the task specification, copies its session id, model and mode into messages, checks
     * the user level, then deploys a new Session and logs DEPLOYING followed by DEPLOYED or the
     * negated deployment failure. Returns the session id on success, the non-zero deploy status on
     * failure, and a negated status when an exception is caught.
     */
    public static int deploySession(String modelDef,
                                    String userId, int userL,
                                    String appHome,
                                    byte[] context,
                                    String[] messages)
    {
        try
        {
            Document doc = XmlSupport.getStringDocument(modelDef);

            if (doc == null)
            {
                return -TASK_SPEC_MISSING;
            }
            Element e = doc.getDocumentElement();
            String sessId = e.getAttribute("session");

            // A missing or non-integer session attribute throws here and ends in the generic error
            // path with -GENERIC_ERROR.
            MiningMessages.setSessionId(messages, Integer.parseInt(sessId));
            MiningMessages.setName(messages, e.getAttribute("model"));
            MiningMessages.setTaskName(messages, e.getAttribute("mode"));

            String mode = messages[3];
            // The mode is read back from messages[3] as the setters left it, not from the mode
            // attribute directly.
            int modeId = Task.getModeId(mode);

            int session_num = Integer.parseInt(sessId);

            // some task modes need a higher user level
            if (userL < 1 ||
                ((modeId == ITask.MODE_BUILD ||
                  modeId == ITask.MODE_IMPORT ||
                  modeId == ITask.MODE_EXPORT) &&
                 userL < 2))
            {
                // A level below 1 is refused for every mode, while build, import and export need
                // at least 2; with userL 1 and a build mode the dispatcher is told the mining
                // finished with INVALID_PRIVILEGES, then the exception becomes
                // -INVALID_PRIVILEGES.
                sendDispatcherMessage(REQUEST_MINER_FINISHED_MINING, session_num,
                                      INVALID_PRIVILEGES, context,
                                      MiningMessages.getEmptyMessages());
                throw new MiningException(
                    INVALID_PRIVILEGES, "User " + userId +
                    " is not authorized to perform this operation",
                    userId);
            }
            ISession session = new Session(context, appHome);

            // Listed before deploy runs, so getSession finds it even when deploy then reports a
            // failure status.
            m_sessions.add(session);

            // isNew true appends a new session element to the cube log; every later update finds
            // that element by id.
            updateLog(session.getPath(), sessId,
                      SESSION_DEPLOYING, true);
            // Deploy returns 0 for success; any other value is logged as
            // -SESSION_FAILED_DEPLOYMENT and returned unchanged.
            int status = session.deploy(modelDef);

            updateLog(session.getPath(), sessId,
                      status == 0 ? SESSION_DEPLOYED :
                      -SESSION_FAILED_DEPLOYMENT, false);
            if (status != 0)
            {
                return status;
            }
            return Integer.parseInt(sessId);
        }
        catch (Exception e)
        {
            if (DEBUG)
            {
                System.out.println(e.getMessage());
                e.printStackTrace();
            }
            if (e instanceof MiningException)
            {
                MiningException me = (MiningException) e;

                // A MiningException copies its own details into messages; any other exception puts
                // a fixed code in the first slot and its text in the last.
                me.extractInformation(messages);
                return -me.getStatus();
            }
            else
            {
                messages[0] = "1203100";
                messages[messages.length - 1] = e.getMessage();
                return -GENERIC_ERROR;
            }
        }
    }

    /**
     * Runs a session that deploySession listed. A score-mode session stays open while execute
     * returns 0 or SESSION_SCORE_READY so scoreRecord can use it; any other outcome closes the
     * session, removes it from m_sessions and logs the result. Exceptions close the session as
     * well and return the negated status.
     */
    public static int executeSession(int id, byte[] context)
    {
        ISession session = getSession(id);
        String path = null;

        try
        {
            if (session == null)
            {
                throw new MiningException(SESSION_NOT_FOUND, "Session " + id +
                                          " not found",
                                          new String[]
                                          {"", "", "", id + ""});
            }
            path = session.getPath();
            // Score sessions are logged as score-ready before execution, not as executing.
            if (Task.isScore(session.getTaskMode()))
            {
                updateLog(path, id + "", SESSION_SCORE_READY, false);
                int ret = session.execute();

                if (ret == 0 || ret == SESSION_SCORE_READY)
                {
                    return ret;
                }
                session.close(false);
                m_sessions.remove(session);
                updateLog(path, id + "", ret, false);
                return ret;
            }
            // Non-score sessions run once and are always closed and removed afterwards, whatever
            // execute returns.
            updateLog(path, id + "", SESSION_EXECUTING, false);

            int ret = session.execute();

            session.close(false);
            m_sessions.remove(session);
            updateLog(path, id + "", ret, false);
            return ret;
        }
        catch (Exception e)
        {
            if (DEBUG)
            {
                System.out.println(e.getMessage());
                e.printStackTrace();
            }
            if (session != null)
            {
                session.close(false);
                m_sessions.remove(session);
            }
            if (e instanceof MiningException)
            {
                MiningException me = (MiningException) e;

                // Log failures are swallowed so the original status is still returned; path is
                // null when the session was not found, and updateLog then does nothing.
                try
                {
                    updateLog(path, id + "", -me.getStatus(), false);
                }
                catch (MiningException me2)
                {
                }
                return -((MiningException) e).getStatus();
            }
            else
            {
                try
                {
                    updateLog(path, id + "", -GENERIC_ERROR, false);
                }
                catch (MiningException me2)
                {
                }
                return -GENERIC_ERROR;
            }
        }
    }

    /**
     * Sets the session's break flag, which scoreRecord checks before each record; a score session
     * is also closed at once with the stop context, removed and logged with status 0. Returns
     * positive SESSION_NOT_FOUND for an unknown id and 0 otherwise.
     */
    public static int stopMiner(int id, byte[] context, String[] messages)
    {
        Session session = getSession(id);

        if (session == null)
        {
            return SESSION_NOT_FOUND;
        }
        session.m_break = true;
        if (Task.isScore(session.getTaskMode()))
        {
            session.setContext(context);
            session.close(true);
            m_sessions.remove(session);
            try
            {
                updateLog(session.getPath(), id + "", 0, false);
            }
            catch (Exception e)
            {
            }
        }
        return 0;
    }

    /**
     * Answers with the session's own status; synchronized like instantiate and updateLog.
     */
    public synchronized static int getStatus(String dimension, int id,
                                             String[] messages)
    {
        ISession session = getSession(id);

        if (session == null)
        {
            // An unknown session returns the positive code 1203040, as stopMiner does.
            return SESSION_NOT_FOUND;
        }
        return session.getStatus();
    }

    /**
     * Writes the XML into the temp directory under the java home dmf directory, naming the file
     * with the prefix query. and the suffix .xmla.
     */
    private static void sendXmlToTempFile(String xml)
    {
        String jhome = System.getProperties().getProperty("essbase.java.home");

        jhome = Util.urlPathToPath(jhome);
        Util.xmlToDateFile(xml, "query.", ".xmla",
                      jhome + File.separator + "dmf" +
                      File.separator + "temp");
    }

    /**
     * Deploys a Session from the XMLA request and returns its query result; the session is never
     * added to m_sessions. Once the XML parses, the dispatcher gets a finished message with status
     * 0 on success and failure alike, and failures return null with m filled; a non-integer
     * session attribute leaves session_num at 0 in that message.
     */
    public static String query(String xmla, String appHome,
                               byte[] context, String[] m)
        throws MiningException
    {
        Element root = XmlSupport.getStringElement(xmla); //strip off xml tag

        // XML that does not parse returns null without logging or messaging.
        if (root == null)
        {
            return null;
        }
        String session_id = root.getAttribute("session");
        Session session = new Session(context, appHome);
        String path = session.getPath();
        String cubeName = root.getAttribute(
            "model");
        int session_num = 0;

        try
        {
            session_num = Integer.parseInt(session_id);
            updateLog(path, session_id,
                      SESSION_DEPLOYING, true);

            // A failed deploy closes the session here because the error path below does not close
            // it.
            int status = session.deploy(xmla);

            if (status != 0)
            {
                session.close(false);
                throw new MiningException(status,
                    "Session id " + session_id + " failed",
                    new String[]
                    {"", "", "", session_id});
            }
            updateLog(path, session_id, SESSION_DEPLOYED, false);
            String result = session.query();

            if (result == null)
            {
                throw new MiningException(MODEL_QUERY_FAILED,
                                          "Model " + cubeName + " failed",
                                          cubeName);
            }
            updateLog(path, session_id, 0, false);
            sendDispatcherMessage(REQUEST_MINER_FINISHED_MINING, session_num, 0, context, m);
            return result;
        }
        catch (Exception e)
        {
            if (DEBUG)
            {
                System.out.println(e.getMessage());
                e.printStackTrace();
            }
            if (e instanceof MiningException)
            {
                MiningException me = (MiningException)e;
                // updateLog may throw in this handler, which leaves the method through its throws
                // clause before the dispatcher message is sent.
                updateLog(path, session_id, me.getStatus(), false);
                me.extractInformation(m);
            }
            else
            {
                m[0] = "1203100";
                m[m.length - 1] = e.getMessage();
            }
            sendDispatcherMessage(REQUEST_MINER_FINISHED_MINING, session_num, 0, context, m);
            return null;
        }
    }

    /**
     * Scores one record with a session that executeSession left open, logging EXECUTING before and
     * SCORE_READY after each record. A session whose break flag stopMiner set raises
     * UserBreakException. Failures log the negated SCORE_FAILED status and return null with
     * messages filled.
     */
    public static String scoreRecord(int sessionId, String recordString,
                                     byte[] context,
                                     String[] messages)
    {
        Session session = getSession(sessionId);
        String path = null;

        try
        {
            if (session == null)
            {
                throw new MiningException(SESSION_NOT_FOUND,
                    "Session " + sessionId + " not found",
                    new String[]
                    {"", "", "", sessionId + ""});
            }
            if (session.m_break)
            {
                throw new UserBreakException();
            }
            path = session.getPath();
            updateLog(path, sessionId + "", SESSION_EXECUTING, false);

            // The per-record context is passed with the record, so each call can carry its own
            // context.
            String result = session.score(recordString, context);

            updateLog(path, sessionId + "", SESSION_SCORE_READY, false);

            return result;
        }
        catch (Exception e)
        {
            // path is still null when the session was not found, so this update does nothing in
            // that case.
            try
            {
                updateLog(path, sessionId + "", -SESSION_SCORE_FAILED, false);
            }
            catch (MiningException me)
            {
                if (DEBUG)
                {
                    System.out.println("Miner: update log error");
                }
            }
            if (e instanceof MiningException)
            {
                ((MiningException) e).extractInformation(messages);
            }
            else
            {
                messages[0] = "1203100";
                messages[1] = e.getMessage();
            }
            return null;
        }
    }

    /**
     * Deploys a Session from the XMLA and returns its PMML export, closing the session on both
     * paths. As in query, the dispatcher gets a finished message with status 0 whatever happens,
     * and failures return null with m filled.
     */
    public static String exportModel(String xmla, String appHome,
                                     byte[] context, String[] m)
        throws MiningException
    {
        String session_id = "", path = "";
        int session_num = 0;
        Session session = null;

        try
        {
            // first strip off xml tag
            Element root = XmlSupport.getStringElement(xmla);

            if (root == null)
            {
                throw new MiningException(TASK_INVALID_SPEC_FORMAT,
                                          "");
            }
            session_id = root.getAttribute("session");

            // session_id and path stay empty until these steps succeed, which the error path uses
            // to decide whether to touch the log.
            session = new Session(context, appHome);
            path = session.getPath();
            session_num = Integer.parseInt(session_id);
            updateLog(path, session_id,
                      SESSION_DEPLOYING, true);

            int status = session.deploy(xmla);

            if (status != 0)
            {
                throw new MiningException(status,
                                          "", new String[]
                                          {"", "", "", session_id});
            }
            updateLog(path, session_id, SESSION_DEPLOYED, false);

            String result = session.exportPmml(xmla);

            if (result == null)
            {
                throw new MiningException(SESSION_EXPORT_FAILED,
                                          "Session " + session_id +
                                          " export failed", new String[]
                                          {"", "", "", session_id});
            }
            updateLog(path, session_id, 0, false);
            sendDispatcherMessage(REQUEST_MINER_FINISHED_MINING, session_num, 0, context, m);
            session.close(false);
            return result;
        }
        catch (Exception e)
        {
            if (DEBUG)
            {
                System.out.println(e.getMessage());
                e.printStackTrace();
            }
            // If closing fails, that exception replaces the original one for logging and messages.
            if (session != null)
            {
                try
                {
                    session.close(false);
                }
                catch (Exception ex)
                {
                    e = ex;
                }
            }
            if (e instanceof MiningException)
            {
                MiningException me = (MiningException)e;
                // Failures before a path and session id exist leave the log alone; an empty
                // session attribute also skips the update.
                if (path.length() > 0 && session_id.length() > 0)
                {
                    updateLog(path, session_id, me.getStatus(), false);
                }
                me.extractInformation(m);
            }
            else
            {
                m[0] = "1203100";
                m[m.length - 1] = e.getMessage();
            }
            sendDispatcherMessage(REQUEST_MINER_FINISHED_MINING, session_num, 0, context, m);
            return null;
        }
    }

    /**
     * Follows the same deploy, log and message sequence as exportModel, but the PMML import
     * reports a boolean. Returns 0 on success and -SESSION_IMPORT_FAILED after any failure,
     * whatever its cause.
     */
    public static int importModel(String xmla, String appHome,
                                  byte[] context, String[] m)
        throws MiningException
    {
        String path = null, session_id = null;
        int session_num = 0;
        Session session = null;

        try
        {
            // first strip off xml tag
            Element root = XmlSupport.getStringElement(xmla);

            if (root == null)
            {
                throw new InvalidTaskException(TASK_INVALID_SPEC_FORMAT);
            }
            session_id = root.getAttribute("session");
            session = new Session(context, appHome);
            path = session.getPath();
            session_num = Integer.parseInt(session_id);

            updateLog(path, session_id, SESSION_DEPLOYING, true);

            int status = session.deploy(xmla);

            if (status != 0)
            {
                throw new MiningException(status,
                                          "", new String[]
                                          {"", "", "", session_id});
            }
            updateLog(path, session_id, SESSION_DEPLOYED, false);
            // importPmml takes no argument; the spec it needs was already given to deploy.
            if (!session.importPmml())
            {
                throw new MiningException(SESSION_IMPORT_FAILED,
                                          "Session " + session_id +
                                          " import failed", new String[]
                                          {"", "", "", session_id});
            }
            updateLog(path, session_id, 0, false);
            sendDispatcherMessage(REQUEST_MINER_FINISHED_MINING, session_num, 0, context, m);
            session.close(false);
            return 0;
        }
        catch (Exception e)
        {
            if (DEBUG)
            {
                System.out.println(e.getMessage());
                e.printStackTrace();
            }
            if (session != null)
            {
                session.close(false);
            }
            if (e instanceof MiningException)
            {
                MiningException me = (MiningException)e;
                int code = me.getStatus();
                // Both stay null until the spec parses and the session exists, so earlier failures
                // do not touch the log.
                if (path != null && session_id != null)
                {
                    updateLog(path, session_id, code, false);
                }
                me.extractInformation(m);
            }
            else
            {
                m[0] = "1203100";
                m[m.length - 1] = e.getMessage();
            }
            sendDispatcherMessage(REQUEST_MINER_FINISHED_MINING, session_num, 0, context, m);
        }
        return -SESSION_IMPORT_FAILED;
    }

    /**
     * Handles only status and stop requests from the dispatcher and returns REQUEST_NOT_SUPPORTED
     * for any other code; modelDef is passed to getStatus as its dimension argument.
     */
    public static int requestReceived(int request, String modelDef,
                                      int sessionId, int version, byte[] context,
                                      String[] messages)
    {
        if (DEBUG)
        {
            // The printed name falls back to the numeric request code for unlisted requests.
            String req_name = request + "";

            switch (request)
            {
                case REQUEST_GET_STATUS:
                    req_name = "GET SESSION STATUS";
                    break;
                case REQUEST_STOP_SESSION:
                    req_name = "STOP SESSION";
                    break;
            }
            System.out.println("Received dispatcher request " +
                               req_name + " for session " + sessionId);
        }
        switch (request)
        {
            case REQUEST_GET_STATUS:
                return getStatus(modelDef, sessionId, messages);
            case REQUEST_STOP_SESSION:
                return stopMiner(sessionId, context, messages);

            default:
                return REQUEST_NOT_SUPPORTED;
        }
    }

    /**
     * Linear search in list order; the first session with the id wins if ids repeat, and null
     * means none matched.
     */
    protected static Session getSession(int sessionId)
    {
        for (int i = 0; i < m_sessions.size(); i ++)
        {
            Session s = (Session) m_sessions.get(i);

            if (s.getId() == sessionId)
            {
                return s;
            }
        }
        return null;
    }

    /**
     * Applies the same dot-to-separator rule as setupCube and ends with a separator so file names
     * can be appended; Sample.Basic gives m_appPath plus Sample/Basic/dmf/ on a slash-separator
     * system.
     */
    protected static String getPath(String name)
    {
        StringBuffer dmf = new StringBuffer(name);
        int index = name.indexOf('.');
        Util.verifyAssertion(index >= 0);
        dmf.replace(index, index + 1, File.separator);
        return m_appPath + dmf.toString() + File.separator +
               "dmf" + File.separator;
    }

    /**
     * Records one session's status in the cube log under path, which must end with a separator.
     * Synchronized because every update reads and rewrites the whole file. A null path does
     * nothing; a log that does not parse is replaced by an empty one, in which a non-new update
     * then finds no session element.
     */
    protected synchronized static void updateLog(String path, String session_id,
                                                 int status, boolean isNew)
        throws MiningException
    {
        if (path == null)
        {
            return;
        }
        String cn = "dmf";
        String logFileName = path + "log." + cn;
        String logOldName = path + "oldlog." + cn;
        String logEchoName = path + "echo." + cn;

        Document doc = XmlSupport.getFileDocument(logFileName);

        if (doc == null)
        {
            File log_file = new File(logFileName);

            if (log_file.exists())
            {
                if (!log_file.delete())
                {
                    throw new FileException("deleting",
                                            "log file");
                }
            }
            doc = XmlSupport.newDocument("log");
            if (!XmlSupport.writeDocumentToFile(doc, log_file))
            {
                throw new FileException("writing",
                                        "log file");
            }
        }
        Element root = doc.getDocumentElement();

        // New entries are appended without checking for an existing id, so repeating isNew for the
        // same id leaves duplicate elements.
        if (isNew)
        {
            Element session = doc.createElement("session");

            session.setAttribute("id", session_id);
            session.setAttribute("status",
                                 String.valueOf(status));
            root.appendChild(session);
        }
        else
        {
            Element session = XmlSupport.getElement(root, "session", "id",
                session_id);

            Util.verifyAssertion(session != null);
            session.setAttribute("status",
                                 String.valueOf(status));
        }
        // The echo file is written first, so a failed write leaves the current log untouched.
        if (!XmlSupport.writeDocumentToFile(doc, logEchoName))
        {
            throw new FileException("writing", "temp file");
        }

        File log_file = new File(logFileName);
        File old_log_file = new File(logOldName);
        File new_log_file = new File(logEchoName);

        // current log becomes the old log, the echo file becomes the current log
        if (old_log_file.exists() && !old_log_file.delete())
        {
            throw new FileException("deleting", "old log file");
        }
        if (!log_file.renameTo(old_log_file))
        {
            throw new FileException("renaming", "log file");
        }
        if (!new_log_file.renameTo(log_file))
        {
            throw new FileException("renaming", "log file");
        }
    }

    /**
     * Sends to the fixed recipient $DM_APP$.$DM_DB$ through the stored connection, deflating the
     * messages for the call and inflating the deflated array back into m afterwards. Returns the
     * connection's result unchanged.
     */
    protected static int sendDispatcherMessage(int type, int sessionId, int status,
                                               byte[] context,
                                               String[] m)
    {
        String[] deflated = Util.deflateMessages(m);

        if (DEBUG)
        {
            System.out.println("Miner: sending message to dispatcher");
            if (deflated == null)
            {
                System.out.println("messages = null");
            }
            else
            {
                for (int i = 0, N = deflated.length; i < N; i ++)
                {
                    System.out.println("message[" + i + "]=" + deflated[i]);
                }
            }
        }
        // m_connection is null until instantiate runs.
        int result = m_connection.sendMessage(
            "$DM_APP$.$DM_DB$", type,
            sessionId, status, context, deflated);

        if (DEBUG)
        {
            System.out.println("Miner: sent message to dispatcher");
            if (deflated == null)
            {
                System.out.println("messages = null");
            }
            else
            {
                for (int i = 0, N = deflated.length; i < N; i ++)
                {
                    System.out.println("message[" + i + "]=" + deflated[i]);
                }
            }
        }
        Util.inflateMessages(deflated, m);
        if (DEBUG)
        {
            System.out.println("Inflated messages");
        }
        return result;
    }

    /**
     * Uses the same deflate, send and inflate sequence for any recipient, without debug output.
     */
    protected static int sendMessage(String recipient, int type, int sessionId,
                                     int status, byte[] context, String[] m)
    {
        String[] deflated = Util.deflateMessages(m);
        int result = m_connection.sendMessage(recipient,
            type, sessionId, status, context, deflated);

        Util.inflateMessages(deflated, m);
        return result;
    }

    public static int storage_size()
    {
        return STORAGE_SIZE;
    }
}
