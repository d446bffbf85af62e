/*
 * Routes macOS application events to the RIAHelper singleton: open-URI requests start the helper
 * with the URI text, About shows its about dialog, and quit requests are accepted at once. A
 * single shared instance is created lazily under a class lock. registerAsListener must be called
 * to install that instance as all three handlers.
 */
package it.drarivo.riahelper;

import com.apple.eawt.AboutHandler;
import com.apple.eawt.AppEvent;
import com.apple.eawt.Application;
import com.apple.eawt.OpenURIHandler;
import com.apple.eawt.QuitHandler;
import com.apple.eawt.QuitResponse;

import it.drarivo.riahelper.util.Logger;

public class MacOSXAppEventsListener implements AboutHandler, OpenURIHandler, QuitHandler
{
  private static MacOSXAppEventsListener theInstance = null;
  
  public static synchronized MacOSXAppEventsListener getInstance()
  {
    if(theInstance == null)
    {
      theInstance = new MacOSXAppEventsListener();
    }
    
    return theInstance;
  }
  
  public void registerAsListener()
  {
    Application.getApplication().setAboutHandler(this);
    Application.getApplication().setOpenURIHandler(this);
    Application.getApplication().setQuitHandler(this);
  }
  
  @Override
  public void openURI(AppEvent.OpenURIEvent event)
  {
    Logger.info("OpenURIHandler.openURI() invoked.");
    
    // The URI reaches startupPerformed as its string form.
    RIAHelper.getInstance().startupPerformed(event.getURI().toString());
  }

  @Override
  public void handleQuitRequestWith(AppEvent.QuitEvent event, QuitResponse response)
  {
    Logger.info("OpenURIHandler.handleQuitRequestWith() invoked [QuitEvent=" + event.toString() + ", QuitEvent.source=" + event.getSource() + "].");
    
    // The quit is never cancelled; performQuit lets the application exit right away.
    response.performQuit();   
  }
  
  @Override
  public void handleAbout(AppEvent.AboutEvent event)
  {
    Logger.info("OpenURIHandler.handleAbout() invoked.");
    
    RIAHelper.getInstance().showAboutDialog();
  }
}
