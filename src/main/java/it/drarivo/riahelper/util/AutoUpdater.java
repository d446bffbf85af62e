/*
 * Runs a periodic update check in the background. startThread starts a thread on this object that
 * waits one minute and then loops. On each pass it launches an install4j updater in process if the
 * server configuration enables update checks, then sleeps an hour. Launch failures are logged and
 * the loop goes on. An interrupt during either sleep sets the thread's interrupt flag again, and
 * the loop tests that flag before each pass, so interrupting the thread ends it.
 */
package it.drarivo.riahelper.util;

import app.config.ServerConfig;

import com.install4j.api.launcher.ApplicationLauncher;

public class AutoUpdater implements Runnable
{
  public final static long MILLIS_ONE_MIN = 1000L * 60L;
  // Singleton pattern implementation.
  private static AutoUpdater theInstance = null;

  /**
   * Creates the single shared instance on first use; synchronized so that two threads calling at
   * once cannot each create one.
   */
  public synchronized static AutoUpdater getInstance()
  {
    if ( theInstance == null )
    {
      theInstance = new AutoUpdater();
    }
    return theInstance;
  }

  @Override
  public void run()
  {
    // Sleep for a minute. An interrupt is kept, so that the loop below ends.
    try
    {
      Thread.sleep(MILLIS_ONE_MIN);
    }
    catch (Exception e)
    {
      Thread.currentThread().interrupt();
    }

    while ( true )
    {
      // Without the interrupt() calls in the sleep catches this check would never see an
      // interrupt, because catching InterruptedException clears the flag.
      if (Thread.currentThread().isInterrupted()) break;

      try
      {
        if (ServerConfig.getInstance().isCheckForUpdates())
        {
          Logger.info("Checking if new RIA Helper versions are available...");
          ApplicationLauncher.launchApplicationInProcess("1949", null, new ApplicationLauncher.Callback()
          {
            public void exited(int exitValue)
            {
              Logger.info("AutoUpdater.ApplicationLauncher.Callback.exited()");
            }

            public void prepareShutdown()
            {
              Logger.info("AutoUpdater.ApplicationLauncher.Callback.prepareShutdown()");
            }

          }, ApplicationLauncher.WindowMode.FRAME, null);
        }
      }
      catch (Throwable t)
      {
        Logger.error("Exception while launching update checker: " + t.toString()
            + " [" + t.getMessage() + "]");
        t.printStackTrace();
      }

      // Wait for one hour.
      try
      {
        Thread.sleep(MILLIS_ONE_MIN * 60L);
      }
      catch (Exception e)
      {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Each call starts another thread on the same instance, so calling this twice runs two check
   * loops.
   */
  public void startThread()
  {
    Thread autoUpdaterThread = new Thread(this, "AutoUpdater");
    autoUpdaterThread.setPriority(Thread.NORM_PRIORITY);
    autoUpdaterThread.start();
  }
}
