/*
 * JNI bindings to a Windows native library: checking for a 64-bit OS and reading, writing and
 * deleting registry string values. The static block loads the library only when ClientUtil reports
 * Windows, first by name from the library path, then from one fixed absolute path. Failures are
 * only logged, so the class still initializes, and a native method then fails when called.
 */
package it.drarivo.riahelper.util;

public class ClientUtilWindows
{
  static
  {
    if ( ClientUtil.isWindows() )
    {
      boolean isLoaded = false;
      try
      {
        Logger.info("Trying to load RIAHelperLib from library path...");
        System.loadLibrary("RIAHelperLib");
        Logger.info("RIAHelperLib loaded from library path.");
        isLoaded = true;
      }
      catch (Throwable t)
      {
        Logger.error("Failed to load RIAHelperLib from library path.");
        t.printStackTrace();
      }
      if ( !isLoaded )
      {
        try
        {
          Logger.info("Trying to load RIAHelperLib from custom path...");
          System.load("C:\\ExampleVendorProjects\\RemotEyeViewer_v9.1\\RIAHelperLib\\x64\\Release\\RIAHelperLib.dll");
          Logger.info("RIAHelperLib loaded from custom path.");
          isLoaded = true;
        }
        catch (Throwable t)
        {
          Logger.error("Failed to load RIAHelperLib from custom path.");
          t.printStackTrace();
        }
      }
    }
  }

  // ----- JNI library methods
  public native static boolean isWindows64Bit();

  public native static String getHKStringValueContent(int hkRootKey,
      int hkRedirNode,
      String key, String value);

  public native static boolean setHKStringValueContent(int hkRootKey,
      int hkRedirNode,
      String key,
      String value,
      String newContent);

  public native static boolean deleteHKValue(int hkRootKey,
      int hkRedirNode,
      String key, String value);

}
