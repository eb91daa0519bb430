/*
 * Stand-in for the host's diagnostic logging configuration class, named by the property
 * java.util.logging.config.class: it reads the java.util.logging properties file that the
 * property oracle.core.ojdl.logging.config.file names, where that file exists, and otherwise
 * keeps the default configuration.
 */
package oracle.core.ojdl.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.logging.LogManager;

public class LoggingConfiguration
{
  public LoggingConfiguration() throws Exception
  {
    File file = new File(System.getProperty("oracle.core.ojdl.logging.config.file", "logging.xml"));
    if (file.isFile())
    {
      InputStream in = new FileInputStream(file);
      try
      {
        LogManager.getLogManager().readConfiguration(in);
      }
      finally
      {
        in.close();
      }
    }
  }
}
