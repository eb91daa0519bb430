/*
 * Stand-in for the host's diagnostic logging library: an ODLLogger is a java.util.logging
 * Logger with a resource bundle, nothing more.
 */
package oracle.core.ojdl.logging;

import java.util.logging.Logger;

public class ODLLogger extends Logger
{
  protected ODLLogger(String name, String bundle)
  {
    super(name, bundle);
  }

  public static ODLLogger getODLLogger(String name, String bundle)
  {
    ODLLogger logger = new ODLLogger(name, bundle);
    logger.setParent(Logger.getLogger(name));
    return logger;
  }
}
