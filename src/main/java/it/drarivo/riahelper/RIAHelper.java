/*
 * Runs a desktop helper in one of two modes: it stays resident as a local web service with a tray
 * icon, or it launches one JNLP and exits with the launch result. main loads settings, sets up
 * logging and parses the arguments into the static jnlpPath and shortcut fields, then picks
 * runService or runOnce from launchMode. In service mode the HTTPS server and then the HTTP server
 * each bind within the same five-port range. Each routes the web service path to
 * RiaWebServiceHandler and every other path to DocRootHandler. Later install4j startup
 * notifications launch further JNLPs, each on its own thread. The static instance must be set in
 * main before anything reaches it through getInstance.
 */
package it.drarivo.riahelper;

import app.config.JsonMessage;
import app.config.ServerConfig;
import app.exchange.WebSocketRequestHandler;
import app.settings.AboutDialog;
import app.settings.SettingsDialog;
import app.settings.ZipResources;

import com.install4j.api.launcher.StartupNotification;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import it.drarivo.riahelper.util.AutoUpdater;
import it.drarivo.riahelper.util.CertificateTrustManager;
import it.drarivo.riahelper.util.ClientUtil;
import it.drarivo.riahelper.util.FileDownloader;
import it.drarivo.riahelper.util.JnlpFilesPurger;
import it.drarivo.riahelper.util.KeystoreChecker;
import it.drarivo.riahelper.util.Logger;
import it.drarivo.riahelper.util.NetworkSetupMac;
import it.drarivo.riahelper.util.NetworkSetupWindows;
import it.drarivo.riahelper.util.ObjectUtil;

import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

import web.handlers.DocRootHandler;
import web.handlers.RiaWebServiceHandler;

/**
 * Implements StartupNotification.Listener so that install4j can pass the arguments of later
 * launches to the already running process through startupPerformed.
 */
public class RIAHelper implements StartupNotification.Listener
{
    /**
     * Assigned once at the top of main; getInstance returns null before that.
     */
    private static RIAHelper instance = null;
    
    /**
     * 0 means resident service and 1 means launch once and exit; processArguments sets it and main
     * reads it.
     */
    private static int       launchMode = 0;
    /**
     * The last parsed target: a path or URL, "nop", or empty when there was nothing to parse or
     * parsing failed. runService launches only when this is non-empty.
     */
    private static String    jnlpPath   = "";
    /**
     * Filled only from the JSON command's data map; null for plain paths, "nop" and parse
     * failures.
     */
    private static String    shortcutName = null;
    private static String    shortcutExt  = null;
    
    /* Settings del server ***************************************************/
    
    private ServerConfig settings;
    
    /* Fields relative alla TrayIcon *****************************************/
    
    private Timer       restoreTimer;
    /**
     * showBusyIcon swaps these two images, and restoreTimer swaps them back.
     */
    private ImageIcon   trayIconStd;
    private ImageIcon   trayIconBusy;
    private TrayIcon    trayIcon;
    private PopupMenu   popupMenu;
    private MenuItem    aboutItem;
    private MenuItem    settingsItem;
    private MenuItem    openLogsItem;
    private MenuItem    exitItem;
    
    /**
     * Shared by every tray menu item; applySystemLookAndFeel replaces it with the look and feel's
     * label font when there is one.
     */
    public static Font font = new Font("Tahoma", Font.PLAIN, 11);
    
    /* Look and feel *********************************************************/
    
    private void applySystemLookAndFeel()
    {
        try
        {
            // Runs before initTrayIcon builds any menu item, so the items pick up the replaced
            // font. On any failure the Tahoma default stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            Font f = UIManager.getLookAndFeelDefaults().getFont("Label.font");
            if (f != null) font = f;
        }
        catch (Throwable t) { t.printStackTrace(); }
    }
    
    /* HTTP server ***********************************************************/
    
	public void startHttpServer()
    {
        try
        {
        	// Created unbound so that binding can be retried port by port inside the loop below.
        	HttpServer httpServer = HttpServer.create(null, 0);
			int port = settings.getListeningPort();
			boolean tryNextPort = true;
			// Tries at most five ports, starting at the configured one, and stops at the first
			// bind that succeeds. For example, a configured port of 5000 tries 5000 up to 5004.
			while (tryNextPort && port < settings.getListeningPort() + 5)
			{
				try
				{
		            Logger.info("Trying to bind HTTP server to " + settings.getListeningAddress() + " port " + port + "...");
					// A null or empty address binds to the wildcard address, which covers all
					// interfaces.
					if (settings.getListeningAddress() != null && settings.getListeningAddress().length() > 0)
			            httpServer.bind(new InetSocketAddress(settings.getListeningAddress(), port), 0);
					else
			            httpServer.bind(new InetSocketAddress(port), 0);
			        Logger.info("HTTP server bound to " + settings.getListeningAddress() + " port " + port);
			        tryNextPort = false;
				}
				catch (Exception e)
				{
					Logger.error("Failed to bind HTTP server to " + settings.getListeningAddress() + " port " + port);
					// A failed bind, for example because the port is already taken, moves on to
					// the next port in the range.
					port++;
				}			
			}
			
      		// Requests on the web service path reach RiaWebServiceHandler, which passes them to
      		// this WebSocketRequestHandler registered as its listener.
      		WebSocketRequestHandler requestHandler = new WebSocketRequestHandler();
			
            RiaWebServiceHandler rwsHandler = new RiaWebServiceHandler();
            rwsHandler.addListener(requestHandler);
			
        	httpServer.createContext("/RIAHelper/RIAHelperWS", rwsHandler);
			
        	// The HttpServer chooses the context with the longest matching path prefix, so
        	// requests under the web service path do not fall through to this catch-all docroot
        	// handler.
        	httpServer.createContext("/", new DocRootHandler());
			
        	// A cached pool adds threads as needed, so a slow or long-lived exchange does not hold
        	// up the others.
        	httpServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        	httpServer.start();
        	
        	// The docroot path is only built here to appear in the startup log line.
        	final Path filePath = Paths.get(ClientUtil.getInstallDir(), "docroot");
        	Logger.info("RIA Helper (HTTP) started [docroot = " + filePath + "]");
        }
        catch(Exception ex)
        {
            // Any failure only leaves the helper without this server; runService continues with
            // its other startup steps.
            Logger.logException(ex);
        }
    }
	
	/* HTTPS server **********************************************************/
	
	public void startHttpsServer()
    {
        try
        {
            // Without a loadable keystore there is no HTTPS server, and runService still goes on
            // to start HTTP.
            if (!KeystoreChecker.isKeystoreLoadable()) return;
			
        	// One keystore supplies both the server's key and the certificates that clients are
        	// checked against.
        	final KeyStore ks = KeyStore.getInstance("JKS");
            final char[] passphrase = "revAgnt201909Pwd".toCharArray();
	    	// The keystore lives in the SSL subfolder of the application data directory.
	    	String keyStoreFilePath = ClientUtil.getAppDataDir() + "/SSL/RIAHelper" + "KS.ks";
			try (FileInputStream keyStoreFile = new FileInputStream(keyStoreFilePath))
			{
				ks.load(keyStoreFile, passphrase);
			}
			
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, passphrase);

            // Trust comes from the same keystore, so a client certificate must chain to an entry
            // stored in it.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
            tmf.init(ks);
			
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);	

        	HttpsServer httpsServer = HttpsServer.create(null, 0);
			// Uses the same range as HTTP, and runService starts HTTPS first. With a configured
			// port of 5000, both servers on the same address and the range otherwise free, HTTPS
			// gets 5000 and HTTP's bind to 5000 fails, so HTTP lands on 5001.
			int port = settings.getListeningPort();
			boolean tryNextPort = true;
			while (tryNextPort && port < settings.getListeningPort() + 5)
			{
				try
				{
	                Logger.info("Trying to bind HTTPS server to " + settings.getListeningAddress() + " port " + port + "...");
					if (settings.getListeningAddress() != null && settings.getListeningAddress().length() > 0)
						httpsServer.bind(new InetSocketAddress(settings.getListeningAddress(), port), 0);
					else
						httpsServer.bind(new InetSocketAddress(port), 0);
					Logger.info("HTTPS server bound to " + settings.getListeningAddress() + " port " + port);
					tryNextPort = false;
				}
				catch (Exception e)
				{
					Logger.error("Failed to bind HTTPS server to " + settings.getListeningAddress() + " port " + port);
					port++;
				}
			}
			
			// configure is called for each new connection and sets up that handshake.
			httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext)
			{
				@Override
				public void configure(HttpsParameters params)
				{
					params.getClientAddress();
					SSLContext c = getSSLContext();
					SSLParameters sslparams = c.getDefaultSSLParameters();
					// Each handshake requires a client certificate. The context's default
					// parameters keep its protocols and cipher suites.
					params.setNeedClientAuth(true);
					params.setSSLParameters(sslparams);
				}
			});
			
        	WebSocketRequestHandler requestHandler = new WebSocketRequestHandler();

            RiaWebServiceHandler rwsHandler = new RiaWebServiceHandler();
            rwsHandler.addListener(requestHandler);
            
            httpsServer.createContext("/RIAHelper/RIAHelperWS", rwsHandler);
			
        	httpsServer.createContext("/", new DocRootHandler());
			
        	httpsServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        	httpsServer.start();
        	
        	final Path filePath = Paths.get(ClientUtil.getInstallDir(), "docroot");
        	Logger.info("RIA Helper (HTTP) started [docroot = " + filePath + "]");
        } 
        catch(Exception ex)
        {
            Logger.logException(ex);
        }
    }
    
	/* Getters vari **********************************************************/
    
    public static RIAHelper getInstance()
	{
		// Null until main assigns it.
		return instance;
	}
    
    public ServerConfig getSettings()
	{
		return settings;
	}
    
    /* Visualizzazione e gestione dell'icona dalla tray **********************/    
    
	private void setMenuItemsEnabled(final boolean enabled)
	{
		// Used to block reopening a dialog while a modal one is shown. openLogsItem is not touched
		// and stays enabled.
		aboutItem.setEnabled(enabled);
		settingsItem.setEnabled(enabled);
		exitItem.setEnabled(enabled);
	}
	
	private void removeTrayIcon()
	{
		// Clearing the field makes later showBusyIcon calls do nothing.
		if (trayIcon != null)
		{
			SystemTray.getSystemTray().remove(trayIcon);
			trayIcon = null;
		}
	}
    
    private void initTrayIcon()
    {
        // Without tray support no icon or menu is built. trayIcon then stays null, and
        // showBusyIcon skips its work.
        if (SystemTray.isSupported())
		{
        	try
			{
				// The icons are loaded from the classpath next to this package.
				URL iconURLStd = RIAHelper.class.getResource("/it/drarivo/riahelper/images/TrayIconStd.png");
				URL iconURLBusy = RIAHelper.class.getResource("/it/drarivo/riahelper/images/TrayIconBusy.png");

				trayIconStd = new ImageIcon(iconURLStd);
				trayIconBusy = new ImageIcon(iconURLBusy);
				
				trayIcon = new TrayIcon(trayIconStd.getImage());
				trayIcon.setImageAutoSize(true);
				trayIcon.setToolTip("RIA Helper");
				popupMenu = new PopupMenu("RIA Helper");
				// The labels come from ZipResources, which runService constructs before it calls
				// initTrayIcon.
				aboutItem = new MenuItem(ZipResources.getInstance().getText("tray.about"));
				aboutItem.setFont(font);
				aboutItem.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { showAboutDialog(); }});

				settingsItem = new MenuItem(ZipResources.getInstance().getText("tray.settings"));
				settingsItem.setFont(font);
				settingsItem.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { showSettingsDialog(); }});
				
				openLogsItem = new MenuItem(ZipResources.getInstance().getText("tray.openLogsFolder"));
				openLogsItem.setFont(font);
				openLogsItem.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { openLogsFolder(); }});

				exitItem = new MenuItem(ZipResources.getInstance().getText("tray.exit"));
				exitItem.setFont(font);
				exitItem.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { confirmExit(); }});
				
				popupMenu.add(aboutItem);
				popupMenu.addSeparator();
				popupMenu.add(settingsItem);
				popupMenu.add(openLogsItem);
				popupMenu.addSeparator();
				popupMenu.add(exitItem);
				trayIcon.setPopupMenu(popupMenu);
				
				SystemTray.getSystemTray().add(trayIcon);
				
				// Timer che ripristina l'icona normale dopo la visualizzazione di quella busy
				
				ActionListener restoreTimerPerformer = new ActionListener()
				{
					public void actionPerformed(ActionEvent e) 
					{
						trayIcon.setImage(trayIconStd.getImage()); 
					}
                };
				// A one-shot one-second timer. Because showBusyIcon calls restart, repeated calls
				// keep the busy icon shown until one second after the last call.
				restoreTimer = new Timer(1000, restoreTimerPerformer);
				restoreTimer.setRepeats(false);
			}
            catch (Exception ex)
			{
				Logger.logException(ex);
			}
		}
    }
	
	public void showAboutDialog() throws SecurityException
	{
		// The toolkit-modal setVisible blocks until the dialog closes, so the menu items are
		// re-enabled only afterwards.
		setMenuItemsEnabled(false);
		AboutDialog dialog = new AboutDialog(null);
		dialog.setModalityType(java.awt.Dialog.ModalityType.TOOLKIT_MODAL);
        dialog.setAlwaysOnTop(true);
        dialog.setVisible(true);
		setMenuItemsEnabled(true);
	}
	
	public void showSettingsDialog() throws SecurityException
	{
		// setVisible blocks as in showAboutDialog; the items come back once the settings dialog is
		// closed.
		setMenuItemsEnabled(false);
		SettingsDialog dialog = new SettingsDialog(null, true);
		dialog.setModalityType(java.awt.Dialog.ModalityType.TOOLKIT_MODAL);
        dialog.setAlwaysOnTop(true);
        dialog.setVisible(true);
		settingsItem.setEnabled(true);
		setMenuItemsEnabled(true);
	}
    
    public void openLogsFolder()
    {
        try
        {
            // The folder opened is the parent of the configured log file, handed to openInBrowser
            // as a file URL. Exceptions are only logged.
            String path = ServerConfig.getInstance().getLogFilePath();
            File logFile = new File(path);
            File folder = logFile.getParentFile();
            
            if (folder.exists())
                ClientUtil.openInBrowser(folder.toURI().toURL());
        }
        catch (Exception ex) { Logger.logException(ex); }
    }
	
	public boolean confirmExit() throws HeadlessException, SecurityException
	{
		setMenuItemsEnabled(false);

		// A warning dialog with Yes and No buttons, built from the localized text.
		JOptionPane pane = new JOptionPane(ZipResources.getInstance().getText("tray.exit.confirm"), JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_OPTION);
		JDialog dialog = pane.createDialog(null, "RIA Helper");
		dialog.setLocationRelativeTo(null);
        dialog.setAlwaysOnTop(true);
		dialog.setModalityType(java.awt.Dialog.ModalityType.TOOLKIT_MODAL);
		dialog.setVisible(true);
		
		// getValue returns the clicked button's Integer. Closing the dialog yields a value that
		// does not equal YES_OPTION, so closing counts as No.
		if (ObjectUtil.equalsNullSafe(pane.getValue(), new Integer(JOptionPane.YES_OPTION)))
		{
			removeTrayIcon();
			setMenuItemsEnabled(true);
			// Exiting runs the shutdown hook registered in runService, which logs the shutdown.
			System.exit(0);
			return true;
		}
		setMenuItemsEnabled(true);
        return false;
	}
	
	/** Visualizza temporaneamente l'icona busy nella tray. */
	public void showBusyIcon()
	{
		try
		{
			Runnable setBusyImage = new Runnable()
			{
				public void run()
				{					
					// trayIcon is checked inside the runnable because it may be removed, or may
					// never have been created, by the time this runs.
					if (trayIcon != null)
					{
						trayIcon.setImage(trayIconBusy.getImage());
						restoreTimer.restart();
					}
				}
			};
			// Calls arrive from the service thread and from startup threads, so the image change
			// is moved onto the event dispatch thread when needed.
			if (SwingUtilities.isEventDispatchThread()) setBusyImage.run();
			else SwingUtilities.invokeLater(setBusyImage);
		}
		catch (Throwable e)
		{
			Logger.logException(e);
		}
	}
    
    /* Installazione dei default SSL *****************************************/
    
    public static synchronized void installTrustDefaults()
    {
        try
        {
            // Installa il trust manager di default, che delega a quello della piattaforma
            
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null keystore makes the factory use the platform's default trust store.
            tmf.init((KeyStore) null);
            // Wraps the first manager of the default factory, cast to X509TrustManager.
            CertificateTrustManager certTrustManager = new CertificateTrustManager((X509TrustManager) tmf.getTrustManagers()[0], null);
            TrustManager[] trustManagers = new TrustManager[] { certTrustManager };

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, null);

            // Affects HttpsURLConnection instances created after this point anywhere in the
            // process.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		}
		catch (Exception e) { Logger.logException(e); }
	}
    
    /* Main e launchJnlp *****************************************************/

    public static String getClassFileName()
    {
        // For example, "it.drarivo.riahelper.RIAHelper" becomes "RIAHelper", which yields
        // "RIAHelper.class".
        String cn = RIAHelper.class.getName();        
        int i = cn.lastIndexOf(".");
        String cfn = cn.substring(i + 1, cn.length());
        return cfn + ".class";
    }
    
	private static void runService() throws InterruptedException, Exception
    {
        // The constructor is called only for its effect; the tray menu later reads labels through
        // ZipResources.getInstance.
        String iniPath = ClientUtil.getInstallDir() + "GUILabels.properties";
        new ZipResources(iniPath);
        installTrustDefaults();
                
        Runtime.getRuntime().addShutdownHook(new Thread()
		{
			@Override
			public void run()
			{
				Logger.info("RIA Helper v1.0.14 shut down");
			}
		});

		// Stampa il banner iniziale
		final String banner = ">>>         RIA Helper, v1.0.14, ExampleCorp (c)         <<<";
        StringBuffer sb = new StringBuffer();
        // Builds a line of dashes exactly as long as the banner, used to frame it.
        for (int i = 0; i < banner.length(); i++)
        {
            sb.append('-');
        }
		String hyphens = sb.toString();
        Logger.printRaw(hyphens);
		Logger.printRaw(banner);
        Logger.printRaw(hyphens);
        Logger.printRaw(" ");

        // Stampa la quantità di memoria massima allocabile
        double maxMem = Runtime.getRuntime().maxMemory() / (1024.0d * 1024);
        Logger.printRaw("Max VM memory (MB) = " + maxMem);

        // Stampa varie informazioni del client
        Logger.printRaw("os.name = "  + System.getProperty("os.name"));
		Logger.printRaw("user.home = "  + System.getProperty("user.home"));
        Logger.printRaw(" ");
        
        // Avvia l'aggiornamento delle proprietà delle JRE
        ClientUtil.startJrePropsUpdater();
        
        // Se eseguito su Windows o su Mac OS X, configura il proxy perché venga bypassato per l'host locale
        if (ClientUtil.isWindows() || ClientUtil.isMacOs())
        {
            Logger.info("Fixing proxy configuration to bypass localhost.examplecorp.example...");
            // Windows and Mac use separate setup code; on Mac it is applied to every adapter. A
            // failure is only logged as a warning.
            boolean success = ClientUtil.isWindows() ? NetworkSetupWindows.addLocalhostBypass() : NetworkSetupMac.addLocalhostDrariVoBypassForAllAdapters();
            if (success) { Logger.info("Proxy configuration successfully fixed."); }
            else Logger.warn("Unable to fix proxy configuration.");
        }
        
		// HTTPS starts first so it gets the first free port of the range. The tray comes after the
		// servers.
		getInstance().startHttpsServer(); // HTTPS ...
		getInstance().startHttpServer(); // ... e poi HTTP
		getInstance().initTrayIcon();
		
		// Registra il listener per le notifiche di avvio install4j

        StartupNotification.registerStartupListener(getInstance());
        
        // Installa gli handler specifici di Mac OS X
        
        try
        {
            if (ClientUtil.isMacOs())
            {
                Logger.info("Registering Mac OS X-specific handlers...");
                MacOSXAppEventsListener.getInstance().registerAsListener();
                Logger.info("Mac OS X-specific handlers registered.");
            }
        }
        catch (Throwable t)
        {
            Logger.error("Exception setting URI Handler: " + t.toString());
        }
        
        // Avvia la pulizia dei file JNLP temporanei
        
        String tmpJWSFolder = System.getProperty("java.io.tmpdir") + "/" + "RIAHelper";
        // Starts a thread that purges the temporary JNLP files kept in this folder under the
        // system temp directory.
        new JnlpFilesPurger(tmpJWSFolder).start();
        
        // Avvia il thread di autoupdate RIAHelper
        
        AutoUpdater.getInstance().startThread();
        
        // Se ci risulta una richiesta di avvio di JNLP pendente, eseguila
        if (jnlpPath != null && !jnlpPath.isEmpty())
        {
            getInstance().showBusyIcon();
            Map<String,Object> launchInfo = new HashMap<String,Object>();
            ClientUtil.launchJnlp(instance.getSettings(), jnlpPath, launchInfo, shortcutName, shortcutExt);
        }
        
        // Loop senza fine
		while (true)
		{
			// Aggiorna periodicamente le impostazioni di logging su file
            Thread.sleep(60000);
			// Every minute the file logging settings are re-applied, so changes made in the
			// settings dialog take effect within about a minute. The loop never ends, which keeps
			// the main thread alive.
			Logger.setFileLogging(getInstance().getSettings().isLogToFile());
			Logger.setLogFile(getInstance().getSettings().getLogFilePath());
		}
    }
    
    private static int runOnce() throws InterruptedException, Exception
    {
        String iniPath = ClientUtil.getInstallDir() + "GUILabels.properties";
        new ZipResources(iniPath);
        
        // In one-shot mode logging goes only to the console.
        Logger.setFileLogging(false);
                
        // Applica il cambiamento dei trust di default
        
        installTrustDefaults();
        
        // Rileva le JRE installate ed embedded
        
        ClientUtil.detectInstalledJre();
        // Installed and embedded JREs are detected right here, while service mode starts
        // startJrePropsUpdater instead.
        ClientUtil.detectEmbeddedJre();
        
        // Se eseguito su Windows o su Mac OS X, configura il proxy perché venga bypassato per l'host locale
        
        if (ClientUtil.isWindows() || ClientUtil.isMacOs())
        {
            Logger.info("Fixing proxy configuration to bypass localhost.examplecorp.example...");
            boolean success = ClientUtil.isWindows() ? NetworkSetupWindows.addLocalhostBypass() : NetworkSetupMac.addLocalhostDrariVoBypassForAllAdapters();
            if (success) { Logger.info("Proxy configuration successfully fixed."); }
            else Logger.warn("Unable to fix proxy configuration.");
        }
        
        // Esegui il JNLP e restituisci l'esito al chiamante
        
        Map<String,Object> launchInfo = new HashMap<String,Object>();
        // The launch result becomes the process exit code through System.exit in main.
        return ClientUtil.launchJnlp(instance.getSettings(), jnlpPath, launchInfo, shortcutName, shortcutExt);
    }
    
    private static void processArguments(String[] args)
    {
        /* Con un solo argomento (o nessuno) l'applicazione viene eseguita come servizio.
           Con "-launchjnlp <arg>" viene lanciato il JNLP e si esce restituendo l'esito del lancio. */
        
        launchMode = 0;
        
        // A single argument means service mode, possibly with a pending launch. A .rhjnlpcmd file
        // is replaced by its first line. With no arguments, launchMode stays 0 and jnlpPath stays
        // at its initial empty value.
        if (args.length == 1)
        {
            launchMode = 0;
            String s = args[0];
            if (s.toLowerCase().endsWith(".rhjnlpcmd")) s = readCommandFile(s);
            processArgument(s);
        }
        else
        if (args.length >= 2 && args[0].trim().toLowerCase().equals("-launchjnlp"))
        {
            // "-launchjnlp" is matched after trimming and ignoring case; any arguments after the
            // second are ignored. Two or more arguments without it fall to service mode with no
            // pending launch.
            launchMode = 1;
            processArgument(args[1]);
        }
    }
    
    private static void processArgument(String s)
    {
        Logger.info("Processing main argument [" + s + "]...");
        
        // Strips every leading and trailing double quote; for example, "\"\"x.jnlp\"" becomes
        // "x.jnlp".
        String arg = s;
        while (arg.startsWith("\"")) arg = arg.substring(1);
        while (arg.endsWith("\"")) arg = arg.substring(0, arg.length() - 1);
        
        String cmdLine = "";
        
        // The prefix "rhjnlp:" is 7 characters long and "re9jnlp:" is 8, so only the payload is
        // kept; for example, "rhjnlp:nop" gives "nop".
        if (arg.startsWith("rhjnlp:")) cmdLine = arg.substring(7);
        else
        if (arg.startsWith("re9jnlp:")) cmdLine = arg.substring(8);
       
        // With no recognized prefix, or an empty payload, the whole argument is taken as a JNLP
        // path or URL.
        if (cmdLine == null || cmdLine.isEmpty())
        {
            jnlpPath = arg;
            shortcutName = null;
            shortcutExt = null;
        }
        else
        {
            // "nop" is compared ignoring case but is always stored in lowercase.
            if (cmdLine.equalsIgnoreCase("nop")) // Nessuna operazione
            {
                jnlpPath = "nop";
                shortcutName = null;
                shortcutExt = null;
            }
            else
            {
                try
                {
                    Logger.info("Parsing JSON command...");
                    // Decoded once. If the result still holds the encoded quotes around msgType,
                    // the text was encoded twice, so it is decoded again.
                    String cmdLineDec = java.net.URLDecoder.decode(cmdLine, "utf-8");
                    if (cmdLineDec.contains("%22msgType%22"))
                    {
                        Logger.info("Double encoded command, performing 2nd decoding");
                        cmdLineDec = java.net.URLDecoder.decode(cmdLineDec, "utf-8");
                    }
                    JsonMessage msg = JsonMessage.fromJson(cmdLineDec);
                    Map<String,Object> params = msg.getDataMap();
                    // A value that is not a String throws ClassCastException, which the catch
                    // below handles by clearing all three fields.
                    jnlpPath = (String) params.get("jnlpURL");
                    shortcutName = (String) params.get("shortcutName");
                    shortcutExt  = (String) params.get("shortcutExt");
                    Logger.info("Parsed: [jnlpPathOrURL=" + jnlpPath + ", jnlpDesktopShortcutName=" + shortcutName + ", jnlpDesktopShortcutExt=" + shortcutExt + "]");
                }
                catch (Throwable t)
                {
                    Logger.error("Unable to parse JSON command. Exception: " + t.toString());
                    // An empty jnlpPath means that service mode launches nothing.
                    jnlpPath = "";
                    shortcutName = null;
                    shortcutExt  = null;
                }
            }
        }
    }
    
    private static String readCommandFile(String commandFilePath)
    {
        String cmdLine = "";
        
        try
        {
            Logger.info("Reading cmd file: " + commandFilePath);
            File commandFile = new File(commandFilePath);
            try (FileReader fr = new FileReader(commandFile); BufferedReader br = new BufferedReader(fr))
            {
                // Only the first line of the file is used as the command.
                cmdLine = br.readLine();
            }
            // An empty file has no line, and so no command.
            if (cmdLine == null) cmdLine = "";
            Logger.info("  > " + cmdLine);
            
            // The file is deleted after reading, even when it is empty; a failed delete is only
            // logged.
            boolean delOK = commandFile.delete();
            if (delOK) Logger.info("Cmd file " + commandFilePath + " successfully deleted.");
            else Logger.warn("Unabled to delete cmd file " + commandFilePath + ".");
        }
        catch (Exception ex)
        {
            // On error an empty command is returned, which processArgument stores as an empty
            // jnlpPath, so nothing is launched.
            cmdLine = "";
            Logger.error("Failed to read command file: " + commandFilePath + " - Exception: " + ex.toString());
        }
        
        return cmdLine;
    }
    
    @Override
    public void startupPerformed(final String argument)
    {
        // Il lancio del JNLP avviene in un thread separato
        
        Logger.info("startupPerformed(\"" + argument + "\") has been invoked.");
        
        // The busy icon is shown before the thread starts, so the user sees feedback at once.
        getInstance().showBusyIcon();
        Thread startupPerformedThread = new Thread(){public void run()
        {
            String arg = argument;
            // The command file is read outside the lock; only parsing and copying the fields need
            // it.
            if (arg.toLowerCase().endsWith(".rhjnlpcmd")) arg = readCommandFile(arg);
            String path, name, ext;
            // processArgument leaves its results in the static fields, which a notification on
            // another thread would overwrite: they are taken together under the class lock.
            synchronized (RIAHelper.class)
            {
                processArgument(arg);
                path = jnlpPath;
                name = shortcutName;
                ext = shortcutExt;
            }
            // The launch happens outside the lock, so launches from several notifications can run
            // at the same time.
            Map<String,Object> launchInfo = new HashMap<String,Object>();
            ClientUtil.launchJnlp(instance.getSettings(), path, launchInfo, name, ext);
        }};
        startupPerformedThread.setName("startupPerformedThread");
        startupPerformedThread.setPriority(Thread.NORM_PRIORITY);
        startupPerformedThread.start();
    }

    public static void main(String[] args)
    {
        try
        {
            // Order matters: look and feel first, then settings, then logging from those settings.
            instance = new RIAHelper();
            instance.applySystemLookAndFeel();
            instance.settings = new ServerConfig();
            
            // Carica le impostazioni prima di configurare il logging su file
            if (!instance.getSettings().load())
            {
                // Without settings the method returns without starting any server, and nothing is
                // written to the log file.
                Logger.error("Unable to load settings XML file");
                return;
            }
            
            Logger.setFileLogging(instance.getSettings().isLogToFile());
            Logger.setLogFile(instance.getSettings().getLogFilePath());

            // Logga i parametri di avvio
            
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < args.length; i++)
            {
                if (i > 0) sb.append(", ");
                sb.append(args[i]);
            }
            Logger.info("RIAHelper launched. Args=[" + sb.toString() + "]");

            // Imposta lo user agent per i download
            
            FileDownloader.setUserAgent("RIAHelper v1.0.14/" + System.getProperty("os.name") + " v" + System.getProperty("os.version") + "/");
            
            // Processa gli argomenti e decidi la modalità di esecuzione
            
            processArguments(args);
            
            // processArguments only ever sets 0 or 1.
            if (launchMode == 0)
            {
                runService();
            }
            else
            if (launchMode == 1)
            {
                // The exit code is the value returned by launchJnlp.
                System.exit(runOnce());
            }
        }
        catch (Exception ex)
        {
            Logger.error("Main - Exception: " + ex.toString());
            ex.printStackTrace();
        }
    }
}
