/*
 * Stand-in for the sign-in and provisioning service itself: users with passwords, groups, and
 * roles per application are read from the directory file that the system property css.directory
 * names (the directory argument of getInstance is not used). One entry a line, fields split by |:
 *   user|<name>|<password>|<identity>
 *   group|<name>
 *   role|<user or group>|<application>|<role>
 * Blank lines and lines starting with # are skipped. Searches match names, * standing for any run
 * of characters.
 */
package com.brinera.css;

import com.brinera.css.common.CSSGroupIF;
import com.brinera.css.common.CSSPrincipalIF;
import com.brinera.css.common.CSSProvisionedGroupIF;
import com.brinera.css.common.CSSProvisionedUserIF;
import com.brinera.css.common.CSSUserIF;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class CSSSystem implements CSSUserProvisioningAPIIF
{
  private static CSSSystem instance;

  private final Map<String, Entry> users = new LinkedHashMap<String, Entry>();
  private final Map<String, Entry> groups = new LinkedHashMap<String, Entry>();
  private final Map<String, Map<String, List<String>>> roles = new HashMap<String, Map<String, List<String>>>();

  public static CSSSystem getInstance(Map config, String dir) throws CSSException
  {
    String file = System.getProperty("css.directory");
    if (file == null)
      throw new CSSException("The system property css.directory names no directory file");
    try
    {
      instance = new CSSSystem(Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8));
    }
    catch (IOException e)
    {
      throw new CSSException("Cannot read the directory file " + file + ": " + e);
    }
    return instance;
  }

  public static CSSSystem getManager() throws CSSException
  {
    if (instance == null)
      throw new CSSException("The sign-in service is not initialised");
    return instance;
  }

  private CSSSystem(List<String> lines) throws CSSException
  {
    for (String line : lines)
    {
      if (line.trim().isEmpty() || line.startsWith("#"))
        continue;
      String[] f = line.split("\\|", -1);
      if (f[0].equals("user") && f.length >= 3)
        users.put(f[1], new Entry(f[1], f[2]));
      else if (f[0].equals("group") && f.length >= 2)
        groups.put(f[1], new Entry(f[1], null));
      else if (f[0].equals("role") && f.length == 4)
      {
        Map<String, List<String>> byApp = roles.get(f[1]);
        if (byApp == null)
          roles.put(f[1], byApp = new HashMap<String, List<String>>());
        List<String> list = byApp.get(f[2]);
        if (list == null)
          byApp.put(f[2], list = new ArrayList<String>());
        list.add(f[3]);
      }
      else
        throw new CSSException("Bad line in the directory file: " + line);
    }
  }

  public CSSSystem getCSSAPIIF()
  {
    return this;
  }

  public CSSUserProvisioningAPIIF getCSSUserProvisioningAPIIF()
  {
    return this;
  }

  public CSSUserIF authenticate(Map config, String user, String password) throws CSSException
  {
    Entry entry = users.get(user);
    if (entry == null || !entry.password.equals(password))
      throw new CSSException("Sign-in failed for user " + user + ": wrong user name or password");
    return entry;
  }

  public CSSUserIF[] getUsers(Map config, CSSPrincipalIF caller, String search, String accessType, String filter)
  {
    return find(users, search).toArray(new CSSUserIF[0]);
  }

  public CSSGroupIF[] getGroups(Map config, CSSPrincipalIF caller, String search, String accessType, String filter)
  {
    return find(groups, search).toArray(new CSSGroupIF[0]);
  }

  public CSSProvisionedUserIF getProvisioningInfoForUser(Map config, CSSPrincipalIF caller, CSSUserIF user,
    String[] apps)
  {
    return new Provisioned(roles.get(((Entry) user).name), apps);
  }

  public CSSProvisionedGroupIF getProvisioningInfoForGroup(Map config, CSSPrincipalIF caller, CSSGroupIF group,
    String[] apps)
  {
    return new Provisioned(roles.get(((Entry) group).name), apps);
  }

  private static List<Entry> find(Map<String, Entry> entries, String search)
  {
    String[] parts = search.split("\\*", -1);
    StringBuilder regex = new StringBuilder(Pattern.quote(parts[0]));
    for (int i = 1; i < parts.length; i++)
      regex.append(".*").append(Pattern.quote(parts[i]));
    Pattern pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
    List<Entry> found = new ArrayList<Entry>();
    for (Entry entry : entries.values())
      if (pattern.matcher(entry.name).matches())
        found.add(entry);
    return found;
  }

  private static class Entry implements CSSUserIF, CSSGroupIF, CSSPrincipalIF
  {
    final String name;
    final String password;

    Entry(String name, String password)
    {
      this.name = name;
      this.password = password;
    }

    public CSSPrincipalIF getPrincipal()
    {
      return this;
    }
  }

  private static class Provisioned implements CSSProvisionedUserIF, CSSProvisionedGroupIF
  {
    private final Map<String, String[]> byApp = new HashMap<String, String[]>();

    Provisioned(Map<String, List<String>> held, String[] apps)
    {
      for (int i = 0; held != null && i < apps.length; i++)
        if (held.get(apps[i]) != null)
          byApp.put(apps[i], held.get(apps[i]).toArray(new String[0]));
    }

    public String[] getRoles(String app)
    {
      return byApp.get(app);
    }
  }
}
