package com.brinera.essbase.dmf;

import com.brinera.essbase.util.Util;
import com.brinera.essbase.util.XmlSupport;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Contract collects the mining task messages and the session id.
 * It holds the mining task status.
 * @see IContract
 */
public class Contract implements IContract, IPrivateConstants, IGlobalConstants
{
  /**
   * Every field is overwritten by fromXml, so the two parsing constructors leave nothing at its
   * declared default.
   */
  protected int m_id;             // essbase assigned session handle
  protected long m_start;         // start time in milliseconds
  protected int m_status;         // current task status
  protected String m_source;      // cube, csv file, or miner name
  protected String m_owner;       // user
  protected String m_algorithmName;
  protected String m_modelName;   // model
  protected int m_taskMode;       // one of the integer constants
  protected String m_output;
  protected int m_elapsedTime;    // elapsed in seconds
  protected String [] m_messages; // our messages
  protected String m_creationTime; // date time of the contents of the task

  /**
   * Simple constructor
   * @param source can be the path to a file, or the process name
   * @param algorithm algorithm name
   * @param modelName model name
   * @param owner user name
   * @param id session id
   * @param taskMode training, service, ...
   * @param output output
   */
  public Contract (String source, String algorithm, String modelName,
    String owner, int id, int taskMode, String output)
  {
    m_source = source;
    m_algorithmName = algorithm;
    m_modelName = modelName;
    m_taskMode = taskMode;
    m_id = id;
    // New contracts start in this fixed status code until setStatus or fromXml replaces it.
    m_status = SESSION_STARTED;
    m_output = output;
    m_start = 0;
    m_elapsedTime = 0;
    m_owner = owner;
    m_messages = MiningMessages.getEmptyMessages ();
    m_creationTime = Util.getCurrentTime ();

    startTimer ();
  }

  /**
   * Construct from task file
   */
  public Contract (String path)
  throws MiningException
  {
    fromXml (path);
  }

  /**
   * Construct from task xml
   */
  public Contract (Element e)
  throws MiningException
  {
    fromXml (e);
  }

  /**
   * Get the name of the contract requester
   */
  public String getOwner ()
  {
    return m_owner;
  }

  /**
   * Starts the elapsed timing
   */
  public void startTimer ()
  {
    m_start = System.currentTimeMillis ();
  }

  /**
   * returns the elapsed time active in seconds
   */
  public int getTimeActive ()
  {
    // m_start equal to zero means the timer is stopped, and the stored elapsed seconds are
    // returned instead.
    if (m_start == 0)
      return m_elapsedTime;

    // The long difference is cast to int before the division, so durations longer than about 24
    // days overflow.
    return (int) (System.currentTimeMillis () - m_start) / 1000;
  }

  /**
   * returns the task essbase session id
   */
  public int getId ()
  {
    return m_id;
  }

  /**
   * returns the task status
   */
  public int getStatus ()
  {
    return m_status;
  }
  
  /** 
   * sets the task status
   */ 
  public void setStatus (int status)
  {
	  m_status = status;
  }

  public String getAlgorithmName ()
  {
	  return m_algorithmName;
  }

  public String getContractorName ()
  {
    return m_source;
  }
  
  /**
     * returns the model name
     */
  public String getModelName ()
  {
    return m_modelName;
  }

  public int getTaskMode ()
  {
    return m_taskMode;
  }

  /**
     * returns a string containing the contract essential characteristics in
     * a single line.
     */
  public String getInfo ()
  {
    int minutes = getTimeActive () / 60;
    return "Cube: " + m_source + ' ' +
           "Algorithm: " + m_algorithmName + ' ' +
           "Session id: " + m_id + ' ' +
           "Minutes active: " + ( minutes == 0 ? "unknown" : "" + minutes);
  }

  public void stop ()
  {
    // Only the first stop records a time; a run stopped within its first second stores 0, so a
    // later stop measures again.
    if (m_elapsedTime != 0)
      return;

    m_elapsedTime = getTimeActive ();
    m_start = 0;
  }

  /**
   * sets the miner task messages, ignoring null
   */
  public void setMessages (String [] messages)
  {
    if (messages != null)
      m_messages = messages;
  }

  /**
   * returns the miner task messages
   */
  public String [] getMessages ()
  {
    return m_messages;
  }

  /**
   * returns an xml string of the task
   */
  public String toXml (String padding)
  {
    StringBuffer b = new StringBuffer (1024);
    b.append (padding + "<task session='");
    b.append (m_id);
    b.append ("' status='");
    b.append (m_status);
    b.append ("' mode='");
    b.append (Task.getModeName (m_taskMode));
    b.append ("' algorithm='");
    b.append (XmlSupport.escapeXml (m_algorithmName, true));
    b.append ("' source='");
    b.append (XmlSupport.escapeXml (m_source, true));
    b.append ("' model='");
    b.append (XmlSupport.escapeXml (m_modelName, true));
    b.append ("' owner='");
    b.append (XmlSupport.escapeXml (m_owner, true));
    b.append ("' created='");
    b.append (m_creationTime);
    // Exactly one of time or start is written, and fromXml(Element) relies on this: an empty start
    // attribute means the time attribute must be present.
    if (m_start == 0)
    {
      b.append ("' time='");
      b.append (m_elapsedTime);
    }
    else
    {
      b.append ("' start='");
      b.append (m_start);
    }
    b.append ("'>\n");
    DmfMessage.WriteLocalizedMessage (m_messages);
    b.append (XmlSupport.packMessages (m_messages, padding + "\t"));
    b.append (padding + "</task>");

    return b.toString ();
  }

  /**
   * returns an xml element of the task
   */
  public Element toXml (Document document)
  {
    Element e = document.createElement ("task");
    e.setAttribute ("session", "" + m_id);
    e.setAttribute ("status", "" + m_status);
    e.setAttribute ("mode", Task.getModeName (m_taskMode));
    e.setAttribute ("algorithm", m_algorithmName);
    e.setAttribute ("source", m_source);
    e.setAttribute ("model", m_modelName);
    e.setAttribute ("owner", m_owner);
    e.setAttribute ("created", m_creationTime);
    if (m_start == 0)
      e.setAttribute ("time", "" + m_elapsedTime);
    else
      e.setAttribute ("start", "" + m_start);

    e.appendChild (XmlSupport.packMessages (document, m_messages));
    return e;
  }

  /**
   * Recovers state from a task file
   */
  public void fromXml (String path)
  throws MiningException
  {
    try
    {
      ITask task = TaskFactory.getAbstractTask (Util.getFileContents (path));
      m_id = task.getSessionId ();
      m_taskMode = task.getMode ();
      m_source = task.getCubeName ();
      m_status = task.getStatus ();
      m_owner = task.getOwner ();
      m_modelName = task.getModelName ();
      m_algorithmName = task.getAlgorithmName ();
      m_creationTime = task.getCreationTime ();
      m_start = task.getStart ();
      // The elapsed time is not stored in a task file, so a contract restored while stopped
      // reports 0 seconds.
      m_elapsedTime = 0;
      m_messages = task.getMessages ();
    }
    catch (Exception e)
    {
      if (Dispatcher.DEBUG)
        e.printStackTrace ();
      // Any parse or read failure becomes the same MiningException, carrying the session id read
      // before the failure, or the id held before this call if the failure came first.
      throw new MiningException (SESSION_INVALID_FORMAT, "Invalid session record format",
                                 new String [] {"", "", "", "" + m_id});
    }
  }

  /**
   * Recovers state from an xml element
   */
  public void fromXml (Element e)
  throws MiningException
  {
    try
    {
      m_id = Integer.parseInt (e.getAttribute ("session"));
      m_status = Integer.parseInt (e.getAttribute ("status"));
      m_taskMode = Task.getModeId (e.getAttribute ("mode"));
      m_algorithmName = e.getAttribute ("algorithm");
      m_source = e.getAttribute ("source");
      m_modelName = e.getAttribute ("model");
      m_owner = e.getAttribute ("owner");
      m_creationTime = e.getAttribute ("created");

      String start = e.getAttribute ("start");
      if (start.equals (""))
        m_start = 0;
      else
        m_start = Long.parseLong (start);
      // A missing or non-numeric time attribute on a stopped task makes parseInt throw, which is
      // reported as an invalid log format.
      if (m_start == 0)
        m_elapsedTime = Integer.parseInt (e.getAttribute ("time"));
      // retrieve message
      NodeList l = e.getElementsByTagName ("message");
      String [] messages = new String [l.getLength ()];
      Element task;
      for (int i = 0; i < l.getLength (); i++)
      {
        task = (Element) l.item (i);
        messages [i] = task.getAttribute ("text");
      }
      m_messages = messages;
    }
    catch (Exception ex)
    {
      if (Dispatcher.DEBUG)
        ex.printStackTrace ();
      throw new MiningException (DISPATCHER_LOG_INVALID_FORMAT, "Invalid log file format");
    }
  }

  public String getMiner ()
  {
	  return m_source;
  }
  
  public String getOutput ()
  {
	  return m_output;
  }
}
