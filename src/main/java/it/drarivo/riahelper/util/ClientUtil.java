/*
 * Client helpers for launching Java Web Start applications: OS flags set once at class load,
 * per-OS folders, opening a browser, and choosing which Java runtime to run. Two shared maps
 * describe the JRE installed on the machine and the JRE bundled in the install folder.
 * detectInstalledJre and detectEmbeddedJre refill them, a thread from startJrePropsUpdater
 * refreshes both every five minutes, and getBestJreProps picks one while holding jreLock,
 * detecting first if a map is still null. launchJnlp turns its argument into a local JNLP file,
 * downloading it when it is a remote URL, and waits for the chosen javaws to run on it.
 */
package it.drarivo.riahelper.util;

import app.config.ServerConfig;

import app.settings.DownloadSession;

import it.drarivo.riahelper.RIAHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientUtil
{
  /**
   * First three characters of the running java.version, e.g. "1.8" for "1.8.0_31"; empty when the
   * property is missing or shorter than three characters.
   */
  private static String javaVersionPrefix = "";
  /**
   * The three OS flags are set only by the static block below; Windows and Mac need a prefix match
   * of the lowercased os.name, Linux only a substring, and all three can be false.
   */
  private static boolean isWindowsOs;
  private static boolean isLinuxOs;
  private static boolean isMacOs;
  /**
   * The detection methods, getBestJreProps and the refresh thread all synchronize on this, so the
   * two maps are never read while half rebuilt.
   */
  private static final Object jreLock = new Object();
  // Properties relative to the detected, installed JRE.
  // {jreBits: 32 | 64, jreJavaCmd: <cmd>, jreJavaWSCmd: <cmd>, jreInstalled: true | false, jreShortVer: <vers>)}.
  // jreShortVer is like: 1.8.0_31
  private static HashMap<String, Object> installedJreProps = null;
  // Properties relative to embedded JRE (installed by installer).
  // {jreBits: 32 | 64, jreJavaCmd: <cmd>, jreJavaWSCmd: <cmd>, jreInstalled: true | false, jreShortVer: <vers>)}.
  private static HashMap<String, Object> embeddedJreProps = null;
  /**
   * Set once javaws -userConfig has run, so the expiration-check setting is written at most once
   * per process.
   */
  private static boolean javawsConfigApplied = false;

  static
  {
    String javaVersion = System.getProperty("java.version");
    if ( javaVersion == null )
      javaVersionPrefix = "";
    else if ( javaVersion.length() >= 3 )
    {
      javaVersionPrefix = javaVersion.substring(0, 3);
    }
    else
      javaVersionPrefix = "";

    String operatingSystem = System.getProperty("os.name");
    if ( operatingSystem.toLowerCase().startsWith("windows") )
      isWindowsOs = true;
    else
      isWindowsOs = false;
    if ( operatingSystem.toLowerCase().startsWith("mac os") )
      isMacOs = true;
    else
      isMacOs = false;
    if ( operatingSystem.toLowerCase().indexOf("linux") >= 0 )
      isLinuxOs = true;
    else
      isLinuxOs = false;
  }


  // the refresh period is 5 minutes.
  public static void startJrePropsUpdater()
  {
    // The loop has no exit. If detection throws, the Throwable is printed and the next pass starts
    // at once, because the five-minute sleep sits after the detection in the same try. An
    // interrupt of the sleep is caught the same way and does not stop the thread.
    Runnable r = new Runnable()
    {
      @Override
      public void run()
      {
        while ( true )
        {
          try
          {
            Logger.info("Updating detected JRE properties...");
            // Both maps are rebuilt within one hold of the lock, so getBestJreProps never sees one
            // map refreshed and the other not yet.
            synchronized (jreLock)
            {
              detectInstalledJre();
              detectEmbeddedJre();
            }
            Thread.sleep(5 * 60 * 1000L);
          }
          catch (Throwable t)
          {
            t.printStackTrace();
          }
        }
      }
    };
    Thread t = new Thread(r, "JREPropsUpdater");
    t.setPriority(Thread.NORM_PRIORITY);
    t.start();
    return;
  }


  /**
   * Matches os.name by substring ("win"), unlike the flags set at class load. On Windows the
   * folder comes from the AllUsersProfile environment variable, and on an unrecognised system it
   * falls back to the user's home folder.
   */
  public static String getAppDataDir()
  {
    String dir = "";
    String os = System.getProperty("os.name").toLowerCase();
    if ( os.indexOf("win") != -1 )
      dir = System.getenv("AllUsersProfile") + "/" + "ExampleVendor" + "/" + "RIAHelper";
    else if ( os.indexOf("mac os") != -1 )
    {
      dir = "/Users/Shared/ExampleVendor/RIAHelper";
    }
    else if ( os.indexOf("linux") != -1 )
    {
      dir = "/opt/ExampleVendor/RIAHelper";
    }
    else
    {
      dir = System.getProperty("user.home") + "/" + "ExampleVendor" + "/" + "RIAHelper";
    }
    return dir;
  }


  public static String getDesktopDir()
  {
    return System.getProperty("user.home") + "/Desktop";
  }


  /**
   * Finds the folder that holds RIAHelper.jar from the path of the RIAHelper class resource, e.g.
   * a path "file:/opt/x/RIAHelper.jar!/..." is cut to "file:/opt/x/", turned into a URI and then
   * into "/opt/x/". It returns empty when the class is not loaded from that jar or when any step
   * throws.
   */
  public static String getInstallDir()
  {
    String installDir = "";
    try
    {
      String classesDirStr = RIAHelper.class.getResource(RIAHelper.getClassFileName()).getPath();
      if ( classesDirStr.lastIndexOf("RIAHelper.jar") == -1 )
      { // No install path found.
        return "";
      }
      classesDirStr = classesDirStr.substring(0, classesDirStr.lastIndexOf("RIAHelper.jar"));
      installDir = Paths.get(new URI(classesDirStr)).toString();
      if ( !installDir.endsWith(File.separator) )
        installDir = installDir + File.separator;
    }
    catch (Throwable t)
    {
      installDir = "";
    }
    return installDir;
  }


  // -----------------
  // URL/Process utils
  // -----------------
  public static void openInBrowser(URL url)
  {
    // Mac uses open, and Windows passes rundll32 one command string with the URL appended. Other
    // systems run the first listed program that which finds. Every error, including finding no
    // browser, is only printed and never reaches the caller.
    try
    {
      if ( isMacOs() )
      {
        Runtime.getRuntime().exec(new String[] { "open", url.toString() });
      }
      else if ( isWindows() )
      {
        Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url.toString());
      }
      else
      { // Linux
        // Do a best guess on unix until we get a platform independent way
        String[] browsers = { "xdg-open", "firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
        String browser = null;
        // Stops at the first candidate whose which process exits with 0.
        for ( int count = 0; count < browsers.length && browser == null; count++ )
          if ( Runtime.getRuntime().exec(new String[] { "which", browsers[count] }).waitFor() == 0 )
            browser = browsers[count];
        if ( browser == null )
          // Couldn't find a browser...
          throw new Exception("Could not find web browser");
        else
          // ...but we were able to find a browser
          Runtime.getRuntime().exec(new String[] { browser, url.toString() });
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return;
  }

  // -----------------
  // OS utils
  // -----------------
  public static boolean isWindows()
  {
    return isWindowsOs;
  }

  public static boolean isMacOs()
  {
    return isMacOs;
  }

  /**
   * osBits is set only on Windows, from the native check, and on Mac, where it is always 64. On
   * other systems the map holds just osName and osVersion.
   */
  public static HashMap getOsProperties()
  {
    HashMap res = new HashMap();
    res.put("osName", System.getProperty("os.name"));
    res.put("osVersion", System.getProperty("os.version"));
    if ( isWindows() )
    {
      if ( ClientUtilWindows.isWindows64Bit() )
        res.put("osBits", new Integer(64));
      else
        res.put("osBits", new Integer(32));
    }
    else if ( isMacOs() )
    {
      res.put("osBits", new Integer(64));
    }
    return res;
  }


  // ----------------------
  // JRE related utilities.
  // ----------------------

  // <jreBits, jreJavaCmd, jreJavaWSCmd>
  public static void detectInstalledJre()
  {
    // Clears and reuses the shared installedJreProps map, so the map is never null after this
    // call. Windows fills it from the registry, Mac from the browser-plugin JRE path, and Linux
    // with just the bare java and javaws commands.
    synchronized (jreLock)
    {
      Logger.info("Detecting installed JRE properties...");
      if ( installedJreProps == null ) installedJreProps = new HashMap<String, Object>();
      HashMap<String, Object> jreProps = installedJreProps;
      jreProps.clear();
      if ( isWindows() )
      {
        boolean jreFound = false;
        // Registry root key: 2 on 64 bit Windows, 1 otherwise.
        int majorKey = 1;
        boolean searchIn64BitRegistry = ClientUtilWindows.isWindows64Bit();
        if ( searchIn64BitRegistry )
        {
          majorKey = 2;
          jreProps.put("jreBits", new Integer(64));
        }
        else
        {
          jreProps.put("jreBits", new Integer(32));
        }
        int curVerMinorKey = 2;
        String curVerStr = ClientUtilWindows.getHKStringValueContent(majorKey, curVerMinorKey,
            "Software\\JavaSoft\\Java Runtime Environment", "CurrentVersion");
        // The CurrentVersion value is appended to the key path to read that version's JavaHome,
        // and the java and javaws commands are built from its bin folder.
        if ( curVerStr != null && !curVerStr.isEmpty() )
        {
          // Look up the JavaHome of the current JRE version.
          String javaHomeStr = ClientUtilWindows.getHKStringValueContent(majorKey, curVerMinorKey,
              "Software\\JavaSoft\\Java Runtime Environment\\" + curVerStr, "JavaHome");
          if ( javaHomeStr != null && !javaHomeStr.isEmpty() )
          {
            jreFound = true;
            // Runs that java with -version; an empty string comes back if it cannot be run or
            // parsed.
            String jreShortVer = getJavaVersion(javaHomeStr + "\\bin\\java");
            jreProps.put("jreJavaCmd", javaHomeStr + "\\bin\\java");
            jreProps.put("jreJavaWSCmd", javaHomeStr + "\\bin\\javaws");
            jreProps.put("jreInstalled", Boolean.TRUE);
            jreProps.put("jreShortVer", jreShortVer);
          }
        }
        // On 64 bit Windows, also try to find a 32 bit JRE and take it
        // if its version is more recent.
        if ( searchIn64BitRegistry )
        {
          majorKey = 1;
          curVerMinorKey = 2;
          curVerStr = ClientUtilWindows.getHKStringValueContent(majorKey, curVerMinorKey, "Software\\JavaSoft\\Java Runtime Environment", "CurrentVersion");
          if ( curVerStr != null && !curVerStr.isEmpty() )
          {
            // Look up the JavaHome of the 32 bit JRE.
            String javaHomeStr = ClientUtilWindows.getHKStringValueContent(majorKey, curVerMinorKey,
                "Software\\JavaSoft\\Java Runtime Environment\\" + curVerStr, "JavaHome");
            if ( javaHomeStr != null && !javaHomeStr.isEmpty() )
            {
              jreFound = true;
              String jreShortVer = getJavaVersion(javaHomeStr + "\\bin\\java");
              // The 32-bit JRE replaces the one found above only if that one has no version or
              // compareJreVersions ranks the 32-bit one strictly newer, e.g. 1.8.0_45 over
              // 1.8.0_31. On equal versions the 64-bit entry stays.
              String alternativeJreShortVer = (String) jreProps.get("jreShortVer");
              if ( alternativeJreShortVer == null || alternativeJreShortVer.isEmpty()
                  || ClientUtil.compareJreVersions(jreShortVer, alternativeJreShortVer) > 0 )
              {
                jreProps.put("jreBits", new Integer(32));
                jreProps.put("jreJavaCmd", javaHomeStr + "\\bin\\java");
                jreProps.put("jreJavaWSCmd", javaHomeStr + "\\bin\\javaws");
                jreProps.put("jreInstalled", Boolean.TRUE);
                jreProps.put("jreShortVer", jreShortVer);
              }
            }
          }
        }

        // jreBits is put before any lookup, so when nothing was found the map is cleared to leave
        // it empty rather than holding only jreBits.
        if ( jreFound )
        {
          Logger.info("Detected props for installed JRE: " + describeJreProps(installedJreProps));
          return;
        }
        else
        {
          jreProps.clear();
        }
      }
      else if ( isMacOs() )
      {
        String jrePath = "/Library/Internet Plug-Ins/JavaAppletPlugin.plugin/Contents/Home/bin/java";
        File f = new File(jrePath);
        if ( f.exists() )
        {
          jreProps.put("jreBits", new Integer(64)); // Assuming 64bit
          jreProps.put("jreJavaCmd", jrePath);
          // Appending "ws" to the java path gives the javaws path in the same bin folder.
          jreProps.put("jreJavaWSCmd", jrePath + "ws");
          jreProps.put("jreInstalled", Boolean.TRUE);
          String jreShortVer = getJavaVersion((String) jreProps.get("jreJavaCmd"));
          jreProps.put("jreShortVer", jreShortVer);
          Logger.info("Detected props for installed JRE: " + describeJreProps(installedJreProps));
          return;
        }
        else
        {
          // Without the plugin JRE the Mac map stays empty, and getBestJreProps then counts no
          // installed JRE.
          jreProps.clear();
        }
      }
      else
      { // Linux
        // This map has no jreShortVer, jreBits or jreInstalled but is not empty. Because
        // detectEmbeddedJre fills nothing on Linux, getBestJreProps returns this map there.
        jreProps.put("jreJavaCmd", "java");
        jreProps.put("jreJavaWSCmd", "javaws");
      }
    }
    Logger.info("Detected props for installed JRE: " + describeJreProps(installedJreProps));
    return;
  }


  /**
   * Formats the five known keys in a fixed order for logging; a missing key prints as null.
   */
  private static String describeJreProps(HashMap m)
  {
    if ( m == null ) return "[]";
    StringBuffer b = new StringBuffer();
    b.append("[");
    b.append("jreBits=").append(m.get("jreBits")).append(", ");
    b.append("jreJavaCmd=").append(m.get("jreJavaCmd")).append(", ");
    b.append("jreJavaWSCmd=").append(m.get("jreJavaWSCmd")).append(", ");
    b.append("jreInstalled=").append(m.get("jreInstalled")).append(", ");
    b.append("jreShortVer=").append(m.get("jreShortVer"));
    b.append("]");
    return b.toString();
  }


  // <jreBits, jreJavaCmd, jreJavaWSCmd>
  public static void detectEmbeddedJre()
  {
    // Refills embeddedJreProps only on Windows and Mac, and only if the bundled java exists under
    // the install folder. The version, and on Windows the bits, come from the running JVM rather
    // than from that binary. jreInstalled is false, which sets these entries apart from the
    // installed map.
    synchronized (jreLock)
    {
      Logger.info("Detecting embedded JRE properties...");
      // Properties relative to embedded JRE (installed by installer).
      if ( embeddedJreProps == null ) embeddedJreProps = new HashMap<String, Object>();
      HashMap<String, Object> jreProps = embeddedJreProps;
      jreProps.clear();

      if ( isWindows() )
      {
        String jrePath = getInstallDir() + "\\jre\\bin\\java";
        // On Windows the existence check needs the .exe suffix, while the stored commands omit it.
        File f = new File(jrePath + ".exe");
        // Check that the embedded JRE exists.
        if ( f.exists() )
        {
          if ( System.getProperty("os.arch").indexOf("64") >= 0 )
            jreProps.put("jreBits", new Integer(64));
          else
            jreProps.put("jreBits", new Integer(32));
          jreProps.put("jreJavaCmd", jrePath);
          jreProps.put("jreJavaWSCmd", jrePath + "ws");
          jreProps.put("jreInstalled", Boolean.FALSE);
          jreProps.put("jreShortVer", System.getProperty("java.version").trim());
        }
      }
      else if ( isMacOs() )
      {
        String jrePath = getInstallDir() + "/.install4j/jre.bundle/Contents/Home/jre/bin/java";
        File f = new File(jrePath);
        if ( f.exists() )
        {
          jreProps.put("jreBits", new Integer(64));
          jreProps.put("jreJavaCmd", jrePath);
          jreProps.put("jreJavaWSCmd", jrePath + "ws");
          jreProps.put("jreInstalled", Boolean.FALSE);
          jreProps.put("jreShortVer", System.getProperty("java.version").trim());
        }
      }
      Logger.info("Detected props for embedded JRE: " + describeJreProps(embeddedJreProps));

      // Disable JRE expiration checks once, unless the installed JRE is 1.6.
      boolean installedIs16 = (installedJreProps != null
          && installedJreProps.get("jreShortVer") != null
          && ((String) installedJreProps.get("jreShortVer")).startsWith("1.6"));
      // Only an exception leaves javawsConfigApplied false, so the next refresh tries again. Any
      // exit value, even a nonzero one, counts as applied. A missing embedded javaws skips the
      // step and also leaves the flag false.
      if ( !javawsConfigApplied && !installedIs16 && ServerConfig.getInstance().isDisableJreExpChecks() )
      {
        String javaWsStr = (String) embeddedJreProps.get("jreJavaWSCmd");
        if ( javaWsStr != null && !javaWsStr.isEmpty() )
        {
          try
          {
            Logger.info("Launching process [\"" + javaWsStr + "\" -userConfig deployment.expiration.check.enabled false]...");
            Process p = Runtime.getRuntime().exec(new String[] { javaWsStr, "-userConfig", "deployment.expiration.check.enabled", "false" });
            int javawsExitVal = p.waitFor();
            // Wait until the process is executed.
            Logger.info("javaws [-userConfig] exited with exit value [" + javawsExitVal + "]");
            javawsConfigApplied = true;
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      }
    }
    return;
  }

  // Gets the best JRE properties map, based on server policies and detected JREs on the local machine.
  // <jreBits, jreJavaCmd, jreJavaWSCmd, jreInstalled, jreShortVer>.
  public static HashMap<String, Object> getBestJreProps(ServerConfig serverConfig)
  {
    // Each return is a shallow clone, so callers can change the map without touching the shared
    // state. An empty map means no JRE was found on either side.
    synchronized (jreLock)
    {
      // Only perform detection of "installedJre" and "embeddedJre",
      // not already detected. Otherwise, use previously detected values.
      if ( installedJreProps == null )
      {
        ClientUtil.detectInstalledJre();
      }
      if ( embeddedJreProps == null )
      {
        ClientUtil.detectEmbeddedJre();
      }

      boolean atLeastOneInstalled = (installedJreProps != null && !installedJreProps.isEmpty());
      boolean atLeastOneEmbedded = (embeddedJreProps != null && !embeddedJreProps.isEmpty());

      if ( !atLeastOneInstalled && !atLeastOneEmbedded )
      { // Mandatory installation required.
        return new HashMap<String, Object>(); // Not possible to launch!
      }
      else if ( atLeastOneInstalled && !atLeastOneEmbedded )
      { // 'installed' is the 'best' by default.
        return (HashMap<String, Object>) installedJreProps.clone();
      }
      else if ( atLeastOneEmbedded && !atLeastOneInstalled )
      { // 'embedded' is the 'best' by default.
        return (HashMap<String, Object>) embeddedJreProps.clone();
      }
      // Move ahead with 'best' choice, because both installed and embedded are
      // not null
      String installedJreShortVer = (String) installedJreProps.get("jreShortVer");
      // Both maps are non-empty only on Windows or Mac, where each filled map carries a
      // jreShortVer string, though it may be empty after a failed java -version.
      Integer installedJreBits = (Integer) installedJreProps.get("jreBits");
      String embeddedJreShortVer = (String) embeddedJreProps.get("jreShortVer");
      Integer embeddedJreBits = (Integer) embeddedJreProps.get("jreBits");

      if ( installedJreShortVer.equalsIgnoreCase(embeddedJreShortVer)
          && ObjectUtil.equalsNullSafe(installedJreBits, embeddedJreBits) )
      {
        // Same version, same bits.
        return (HashMap<String, Object>) installedJreProps.clone();
      }

      // Installed JRE more recent than 1.8 (lexicographical order): use the embedded one.
      if ( installedJreShortVer.substring(0, Math.min(3, installedJreShortVer.length())).compareTo("1.8") > 0 )
      {
        // E.g. installed "11.0.2" gives the prefix "11.", which compares above "1.8", so the
        // embedded map is used. "1.8.0_31" gives "1.8", which is equal, so the policy below
        // decides.
        return (HashMap<String, Object>) embeddedJreProps.clone();
      }
      // Policy 0: choose the more recent JRE, the installed one when not older.
      if ( serverConfig.getPolicyJre() == 0 )
      {
        // A tie goes to the installed JRE, e.g. 1.8.0_31 against 1.8.0_31 with different bits.
        if ( compareJreVersions(installedJreShortVer, embeddedJreShortVer) >= 0 )
          return (HashMap<String, Object>) installedJreProps.clone();
        return (HashMap<String, Object>) embeddedJreProps.clone();
      }

      // Policy 2: always launch the installed JRE.
      if ( serverConfig.getPolicyJre() == 2 )
      {
        return (HashMap<String, Object>) installedJreProps.clone();
      }
      // Any other policy: launch the embedded JRE.
      return (HashMap<String, Object>) embeddedJreProps.clone();
    }
  }

  /**
   * Runs the given java with -version and reads its error stream, where that output appears,
   * before waiting for the exit. It returns the text between the first two double quotes of the
   * first line, e.g. 1.8.0_31 from the sample below. It returns empty on a nonzero exit or any
   * Throwable.
   */
  private static String getJavaVersion(String javaCmd)
  {
    //     java -version
    //     java version "1.8.0_31"
    //     Java(TM) SE Runtime Environment (build 1.8.0_31-b08)
    //     Java HotSpot(TM) 64-Bit Server VM (build 25.31-b07, mixed mode)

    try
    {
      String javaShortVersion = "";
      Process p = Runtime.getRuntime().exec(new String[] { javaCmd, "-version" });
      if ( p == null ) return "";
      String output = readProcessOutput(p, true);
      int exitValue = p.waitFor();
      if ( exitValue == 0 )
      {
        String lines[] = output.split("[\\r\\n]");
        if ( lines != null && lines.length > 0 )
        {
          // If the first line has no quote, the whole line is kept; the second indexOf then gives
          // -1 and substring throws, which the catch turns into an empty result.
          int offset = lines[0].indexOf("\"");
          javaShortVersion = lines[0].substring(offset + 1);
          offset = javaShortVersion.indexOf("\"");
          javaShortVersion = javaShortVersion.substring(0, offset);
        }
        else
        {
          javaShortVersion = "";
        }
      }
      else
      {
        Logger.error("java -version exited with abnormal exit value: " + exitValue);
        javaShortVersion = "";
      }
      return javaShortVersion;
    }
    catch (Throwable t)
    {
      Logger.error("Exception while getting java version: " + t.toString()
          + " [" + t.getMessage() + "]");
      t.printStackTrace();
      return "";
    }
  }


  /**
   * Tries jnlpPathOrUrl as an existing local path first, then as a URL, and treats file: URLs as
   * local. A remote URL is downloaded to a desktop file named from desktopJnlpName and
   * desktopJnlpExt, or else to a unique temp file. javaws from getBestJreProps is then run on the
   * file and waited for. Returns 0 after javaws exits, whatever its exit value, with status OK in
   * info. Returns -1 with status KO and statusDetails in info. The special value nop returns 0
   * without touching info.
   */
  public static int launchJnlp(ServerConfig serverConfig, String jnlpPathOrUrl,
      Map<String, Object> info, String desktopJnlpName, String desktopJnlpExt)
  {
    if ( jnlpPathOrUrl.equalsIgnoreCase("nop") )
    { // Special "nop" url invocation, must do nothing.
      Logger.info("The 'nop' JNLP URL has been invoked. Do nothing.");
      return 0;
    }
    Logger.info("launchJnlp invoked [jnlpPathOrURL=" + jnlpPathOrUrl
        + ", desktopShortcutName=" + desktopJnlpName
        + ", desktopShortcutExt" + desktopJnlpExt + "]");
    boolean detectedUrl = false;
    boolean detectedLocalFile = false;

    URL jnlpUrl = null;
    String localJnlpPath;
    File jnlpFile = null;
    try
    { // Let's try first if jnlpPathOrUrl is a local path...
      jnlpFile = new File(jnlpPathOrUrl);
      if ( jnlpFile.exists() )
        detectedLocalFile = true;
      else
        jnlpFile = null;
    }
    catch (Exception e)
    {
      jnlpFile = null;
      detectedLocalFile = false;
    }
    if ( !detectedLocalFile )
    { // Let's try if jnlpPathOrUrl is an URL ...
      try
      {
        jnlpUrl = new URL(jnlpPathOrUrl);
        detectedUrl = true;

        // These lines only log the proxy settings and the proxies the default selector picks for
        // this URI; proxyList is not passed to the download below.
        Logger.info("Use system proxy: " + System.getProperty("java.net.useSystemProxies"));
        Logger.info("proxySet: " + System.getProperty("proxySet"));
        Logger.info("proxyHost: " + System.getProperty("proxyHost"));
        Logger.info("proxyPort: " + System.getProperty("proxyPort"));
        Logger.info("proxyAuth: " + System.getProperty("proxyAuth"));
        Logger.info("proxyAuthUser: " + System.getProperty("proxyAuthUser"));
        // The password itself is never logged.
        String proxyAuthPassword = System.getProperty("proxyAuthPassword");
        Logger.info("proxyAuthPassword: " + (proxyAuthPassword != null ? "********" : null));

        Logger.info("Detecting Proxies for " + jnlpPathOrUrl);
        ProxySelector defaultProxySelector = ProxySelector.getDefault();
        List<Proxy> proxyList = null;

        try
        {
          proxyList = defaultProxySelector.select(new URI(jnlpPathOrUrl));
        }
        catch (URISyntaxException e)
        {
          e.printStackTrace();
        }

        Logger.info(String.valueOf(proxyList));

        if ( proxyList != null )
        {

          for ( Proxy proxy : proxyList )
          {

            Logger.info("proxy type: " + proxy.type());
            // A DIRECT entry has no address and is logged as No Proxy.
            InetSocketAddress addr = (InetSocketAddress) proxy.address();
            if ( addr == null )
            {
              Logger.info("No Proxy");
            }
            else
            {
              Logger.info("proxy hostname: " + addr.getHostName());
              Logger.info("proxy port: " + addr.getPort());
            }
          }
          Logger.info("proxy.nonProxyHosts: " + System.getProperty("http.nonProxyHosts") + " (system prop)");

        }

      }
      catch (Exception e)
      {
        // A malformed URL, or any exception from the logging above, resets both flags, which leads
        // to the error return below.
        jnlpUrl = null;
        detectedUrl = false;
      }
    }
    if ( detectedUrl )
    { // Maybe it is a "file" protocol based URL: in this case handle it as a
      // local file.
      try
      {
        // A file: URL is launched as a local file instead of being downloaded.
        if ( jnlpUrl.getProtocol().equalsIgnoreCase("file") )
        {
          jnlpFile = new File(jnlpUrl.toURI());
          detectedUrl = false;
          detectedLocalFile = true;
        }
      }
      catch (Exception e)
      { // Is not a file url.
        detectedLocalFile = false;
        jnlpFile = null;
      }
    }
    if ( !detectedLocalFile && !detectedUrl )
    { // Nothing detected...
      Logger.error("The passed JNLP [" + jnlpPathOrUrl + "] is neither a valid local path nor a URL.");
      info.put("status", "KO");
      info.put("statusDetails", "The passed JNLP [" + jnlpPathOrUrl
          + "] is neither a valid local path nor a URL.");
      return -1;
    }
    else if ( detectedUrl )
    { // Download the URL into a temporary jnlp file...
      Logger.info("Downloading JNLP from " + jnlpUrl.toString() + "...");
      DownloadSession downloadSession = new DownloadSession(null, true);
      try
      {
        downloadSession.open();
        // E.g. name App with no extension gives <user.home>/Desktop/App.re9jnlp.
        if ( desktopJnlpName != null && !desktopJnlpName.isEmpty() )
        {
          String jnlpExt = null;
          if ( desktopJnlpExt != null && !desktopJnlpExt.isEmpty() )
            jnlpExt = desktopJnlpExt;
          else
            jnlpExt = "re9jnlp";
          String desktopDir = getDesktopDir();
          localJnlpPath = desktopDir + "/" + desktopJnlpName + "." + jnlpExt;
          // Both paths are made canonical, so a name with .. or separators that resolves outside
          // the desktop folder, or to the folder itself, is refused. E.g. ../x throws, and the
          // catch reports it as a download failure.
          File desktopBase = new File(desktopDir).getCanonicalFile();
          File desktopJnlpFile = new File(localJnlpPath).getCanonicalFile();
          if ( desktopJnlpFile.equals(desktopBase)
              || !desktopJnlpFile.toPath().startsWith(desktopBase.toPath()) )
            throw new Exception("Desktop shortcut [" + desktopJnlpName + "." + jnlpExt
                + "] is outside the desktop folder");
        }
        else
        { // No desktop jnlp name provided. Use a temporary file instead...
          // The unique id gives each download without a desktop name its own file under a
          // RIAHelper folder in the system temp directory.
          String appDataTmpDir = System.getProperty("java.io.tmpdir");
          localJnlpPath = appDataTmpDir + "/" + "RIAHelper" + "/"
              + "TmpJnlp" + "_" + StringUtil.nextUniqueId() + ".re9jnlp";
        }
        jnlpFile = new File(localJnlpPath);
        // A false result clears jnlpFile, so the KO branch at the end handles it rather than the
        // catch.
        if ( !FileDownloader.downloadFile(jnlpUrl.toString(), jnlpFile.getAbsolutePath()) )
          jnlpFile = null;
      }
      catch (Exception e)
      {
        e.printStackTrace();
        String tmpJnlpFilePath = "";
        if ( jnlpFile != null )
          tmpJnlpFilePath = jnlpFile.getAbsolutePath();
        Logger.error("Unable to fully download temporary JNLP [" + tmpJnlpFilePath
            + "] to local [" + e.getMessage() + "]");
        info.put("status", "KO");
        info.put("statusDetails", "Unable to download temporary JNLP to local [" + e.getMessage() + "]");
        return -1;
      }
      finally
      {
        // This block also runs after the return in the catch, so the session is closed on every
        // path once it has been created.
        Logger.info("JNLP downloaded from " + jnlpUrl.toString() + ".");
        downloadSession.close();
      }
    }

    // jnlpFile is null here if the JNLP could not be downloaded.
    if ( jnlpFile != null )
    {
      // Launch JNLP
      String jreJavaWs = (String) ClientUtil.getBestJreProps(serverConfig).get("jreJavaWSCmd");
      // If no JRE was found, the map is empty and jreJavaWs is null; exec then throws and the
      // catch reports KO.
      try
      {
        // The command is javaws, then the optional OpenGL flag, then each non-blank
        // space-separated word of otherJreParams, then the JNLP path. E.g. "-J-Xmx512m  -verbose"
        // adds two arguments, because the empty word between the two spaces is skipped.
        ArrayList commandArgs = new ArrayList();
        commandArgs.add(jreJavaWs);
        if ( serverConfig.isOpenGlPipeline() )
          commandArgs.add("-J-Dsun.java2d.opengl=True");
        String otherJreParams = serverConfig.getOtherJreParams();
        String[] jreParams = otherJreParams.split(" ");
        for ( int i = 0; i < jreParams.length; i++ )
        {
          if ( jreParams[i].trim().isEmpty() )
            continue;
          commandArgs.add(jreParams[i]);
        }
        commandArgs.add(jnlpFile.getAbsolutePath());
        String[] commandArray = new String[commandArgs.size()];
        commandArgs.toArray(commandArray);
        StringBuilder b = new StringBuilder();
        for ( int i = 0; i < commandArray.length; i++ )
        {
          if ( i > 0 ) b.append(" ");
          b.append(commandArray[i]);
        }
        Logger.info("Launching process [" + b.toString() + "]...");
        Process p = Runtime.getRuntime().exec(commandArray);
        int javawsExitVal = p.waitFor(); // Wait until the process is executed.
        Logger.info("javaws exited with exit value [" + javawsExitVal + "]");
        info.put("status", "OK");
        return 0;
      }
      catch (Exception e)
      {
        e.printStackTrace();
        info.put("status", "KO");
        info.put("statusDetails", "Unable to launch javaws [" + e.getMessage() + "]");
        return -1;
      }
    }
    else
    {
      info.put("status", "KO");
      info.put("statusDetails", "Unable to download or save temporary JNLP to local");
      return -1;
    }
  }


  /**
   * Splits each version at underscores. The part before the first underscore is compared as a
   * string, and only when those parts are equal is the second part compared as an integer, counted
   * as 0 if missing or not a number. E.g. 1.8.0_45 vs 1.8.0_101: the prefixes match and 45 < 101
   * gives -1. 1.7.0_80 vs 1.8.0_5 returns the negative string difference without reading the
   * numbers. Callers use only the sign.
   */
  public static int compareJreVersions(String s1, String s2)
  {
    String s1Alpha = "";
    int s1Num = 0;
    String s2Alpha = "";
    int s2Num = 0;

    String[] s1Parts = s1.split("_");
    String[] s2Parts = s2.split("_");
    if ( s1Parts != null && s1Parts.length >= 1 )
      s1Alpha = s1Parts[0];
    if ( s1Parts != null && s1Parts.length >= 2 )
    {
      try
      {
        s1Alpha = s1Parts[0];
        s1Num = Integer.parseInt(s1Parts[1]);
      }
      catch (Exception e)
      {
        s1Num = 0;
      }
    }
    if ( s2Parts != null && s2Parts.length >= 1 )
      s2Alpha = s2Parts[0];
    if ( s2Parts != null && s2Parts.length >= 2 )
    {
      try
      {
        s2Alpha = s2Parts[0];
        s2Num = Integer.parseInt(s2Parts[1]);
      }
      catch (Exception e)
      {
        s2Num = 0;
      }
    }

    int cmpAlpha = s1Alpha.compareTo(s2Alpha);
    if ( cmpAlpha != 0 ) return cmpAlpha;

    // Number case.
    if ( s1Num < s2Num ) return -1;
    if ( s1Num > s2Num ) return 1;
    return 0;
  }


  // -------------------
  // Generic utils
  // -------------------

  public static String readProcessOutput(Process process, boolean readErrStream)
  {
    // Reads the chosen stream to its end, trims each line, drops blank lines and joins the rest
    // with \n. Returns null for a null process or when reading throws.
    String buffer = null;
    if ( process == null )
      return null;
    try
    {
      buffer = "";
      BufferedReader inReader = null;

      if ( readErrStream )
        inReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
      else
        inReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

      String lineStr = null;
      while ( (lineStr = inReader.readLine()) != null )
      {
        lineStr = lineStr.trim();
        if ( lineStr.length() == 0 )
          continue;
        while ( lineStr.charAt(lineStr.length() - 1) == '\r' ||
            lineStr.charAt(lineStr.length() - 1) == '\n' )
          lineStr = lineStr.substring(0, lineStr.length() - 1);
        if ( !buffer.isEmpty() )
          buffer = buffer + "\n";
        buffer = buffer + lineStr;
      }
      inReader.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      buffer = null;
    }
    return buffer;
  }


  /**
   * Manual check: starts the refresh thread, prints the running JVM's bitness and version, loads a
   * ServerConfig, then prints the chosen JRE map 100 times one second apart. The refresh thread is
   * not a daemon and never ends, so the process keeps running after this returns.
   */
  public static void main(String[] args)
  {
    try
    {
      startJrePropsUpdater();
      // Calculate best JRE.

      if ( System.getProperty("os.arch").indexOf("64") >= 0 )
      {
        System.out.println("64-bit JRE");
      }
      else
      {
        System.out.println("32-bit JRE");
      }
      System.out.println("Embedded JRE version: " + System.getProperty("java.version"));

      ServerConfig serverConfig = new ServerConfig();
      serverConfig.load();
      for (int i = 0; i < 100; i++)
      {
        HashMap<String, Object> bestJREProps = getBestJreProps(serverConfig);
        System.out.println("bestJREProps = " + bestJREProps);
        Thread.sleep(1000);
      }
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
    return;
  }


}
