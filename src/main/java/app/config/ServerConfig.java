package app.config;

import it.drarivo.riahelper.util.ClientUtil;
import it.drarivo.riahelper.util.XmlUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * RIAHelper server configuration. This is stored in an XML file called 'RIAHelper.xml'
 * under the 'Config' folder of the application data directory.
 * <p>
 * The configuration is reloaded from disk when the last load is older than one minute.
 * <p>
 * Access to the List&lt;MimeTypeAssociation&gt; object is guarded by a lock, so that
 * concurrent calls during a re-load do not see inconsistent results.
 */
public class ServerConfig {

	/**
	 * Both fields are transient and are not part of buildDocument, so they never reach the XML
	 * file.
	 */
	protected transient boolean loaded = false;
	protected transient long lastLoadTime = 0; // when the object has been last loaded from disk

	/**
	 * These initial values are also the fallbacks applyDocument uses when the file lacks an
	 * element.
	 */
	private int policyJre = 1;

	private boolean openGlPipeline = false;
	private boolean disableJreExpChecks = true;
	private boolean checkForUpdates = true;

	private String otherJreParams = "-J-XX:+UseConcMarkSweepGC -J-XX:MaxGCPauseMillis=100";

	private boolean sslEnabled = false;
	private String listeningAddress = "";
	private int listeningPort = 80;
	private String documentRoot = "";

	// lock of the mime types list
	private final transient Object lock = new Object();
	/**
	 * Order matters: getMimeType returns the first suffix match. Extensions are unique here,
	 * compared case-insensitively by addMimeType.
	 */
	private List<MimeTypeAssociation> mimeTypes = new ArrayList<MimeTypeAssociation>();

	private boolean logToFile = false;
	private String logFilePath = "";

	// singleton instance, the last one created
	private static ServerConfig instance;

	/**
	 * Every new instance replaces the static one. The defaults are registered here so getMimeType
	 * answers before any load.
	 */
	public ServerConfig() {
		ServerConfig.instance = this;
		
		// register the built-in mime types
		this.registerDefaultMimeTypes();
	}
	
	public static ServerConfig getInstance() {
		return instance;
	}

	/**
	 * Reload the configuration from disk if the last load is older than one minute.
	 */
	private synchronized void reloadIfStale() {
		// lastLoadTime starts at 0, so the first call always loads. It is only updated after a
		// parse, so a missing file is retried on every call.
		if (System.currentTimeMillis() - lastLoadTime > 60000L) {
			this.load();
		}
	}

	/**
	 * Load the configuration from disk.
	 * 
	 * @return true if the configuration could be correctly loaded, false otherwise
	 */
	public synchronized boolean load() {
		FileInputStream is = null;
		try {
			String filename = ClientUtil.getAppDataDir() + "/Config/" + "RIAHelper" + ".xml";
			is = new FileInputStream(filename);

			Document document = XmlUtil.getDocumentBuilder().parse(is);
			// A document without exactly one ServerConfiguration element sets loaded to false, but
			// lastLoadTime is still updated below, so that file is not read again for a minute.
			this.loaded = applyDocument(document);
			is.close();

			this.lastLoadTime = System.currentTimeMillis();
			return this.loaded;
		}
		catch (Exception e) {
			// On any failure the fields keep their previous values and loaded is left as it was.
			e.printStackTrace();
			if (is != null)
				try {
					is.close();
				}
				catch (Exception e2) {
				}

			return false;
		}
	}

	/**
	 * Save the configuration to disk.
	 * 
	 * @return true if the configuration was correctly saved, false otherwise
	 */
	public synchronized boolean save() {
		try {
			// The Config folder must already exist. If it does not, FileOutputStream throws and
			// save returns false.
			String filename = ClientUtil.getAppDataDir() + "/Config/" + "RIAHelper" + ".xml";
			Document document = this.buildDocument();

			FileOutputStream fos = new FileOutputStream(filename);
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			// Namespaced output keys are ignored by transformers that do not know them. Setting
			// both gives a 2-space indent with either Xalan-based transformer and does not throw.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");

			DOMSource source = new DOMSource(document);
			StreamResult result = new StreamResult(fos);
			transformer.transform(source, result);
			fos.close();

			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Build the XML document to be saved on disk
	 * 
	 * @return the XML document to be saved on disk
	 */
	private Document buildDocument() {
		Document document = XmlUtil.createDocument();
		Element root = document.createElement("ServerConfiguration");
		// applyDocument does not check FormatVersion.
		root.setAttribute("FormatVersion", "1.0");
		document.appendChild(root);

		XmlUtil.appendElement(document, root, "CheckForUpdates", "" + this.checkForUpdates);
		XmlUtil.appendElement(document, root, "PolicyJRE", "" + this.policyJre);
		XmlUtil.appendElement(document, root, "DisableJREExpChecks", "" + this.disableJreExpChecks);
		XmlUtil.appendElement(document, root, "EnableOpenGLPipeline", "" + this.openGlPipeline);
		XmlUtil.appendElement(document, root, "OtherJRERuntimeParams", this.otherJreParams);

		Element webServerElem = XmlUtil.appendElement(document, root, "WebServer", null);
		XmlUtil.appendElement(document, webServerElem, "EnableSSL", "" + this.sslEnabled);
		XmlUtil.appendElement(document, webServerElem, "ListeningIPAddress", this.listeningAddress);
		XmlUtil.appendElement(document, webServerElem, "ListeningPort", "" + this.listeningPort);
		XmlUtil.appendElement(document, webServerElem, "DocumentRoot", this.documentRoot);

		Element mimeTypesElem = XmlUtil.appendElement(document, webServerElem, "MimeTypeAssociations", null);

		// The defaults carry enabled=true and are registered again on every load, so only
		// associations read from the file, which have enabled=false, are written back.
		synchronized (this.lock) {
			// all the rules except those which are marked as 'enabled'
			for (int ii = 0; ii < this.mimeTypes.size(); ++ ii) {
				MimeTypeAssociation association = this.mimeTypes.get(ii);
				if (!association.isEnabled()) {
					association.toXml(document, mimeTypesElem);
				}
			}
		}

		// log options
		Element logConfigElem = XmlUtil.appendElement(document, root, "LogConfiguration", null);
		XmlUtil.appendElement(document, logConfigElem, "LogToFileEnabled", "" + this.logToFile);
		XmlUtil.appendElement(document, logConfigElem, "LogFilePathname", "" + this.logFilePath);

		return document;
	}

	/**
	 * Update the configuration with the values parsed from the XML document
	 * 
	 * @param document The XML document
	 * @return true if the configuration values could be correctly applied, false otherwise
	 */
	private boolean applyDocument(Document document) {
		// getElementsByTagName searches the whole tree, so the element is found even when it is
		// nested. It must occur exactly once.
		NodeList list = document.getElementsByTagName("ServerConfiguration");
		if (list.getLength() != 1)
			return false;

		Node rootElem = list.item(0);

		// Each read passes the current value as its default, so absent elements keep what is in
		// memory.
		this.checkForUpdates = XmlUtil.getChildBoolean(rootElem, "CheckForUpdates", this.checkForUpdates);
		this.policyJre = XmlUtil.getChildInt(rootElem, "PolicyJRE", this.policyJre);
		this.disableJreExpChecks = XmlUtil.getChildBoolean(rootElem, "DisableJREExpChecks",
			this.disableJreExpChecks);
		this.openGlPipeline = XmlUtil.getChildBoolean(rootElem, "EnableOpenGLPipeline", this.openGlPipeline);
		this.otherJreParams = XmlUtil.getChildText(rootElem, "OtherJRERuntimeParams", this.otherJreParams);

		// Clearing, re-registering and reading happen under one lock, so readers holding the lock
		// never see a partial list. The defaults go in first, and addMimeType rejects duplicate
		// extensions, so a file entry for a default extension such as .html is dropped.
		synchronized (this.lock) {
			// clear current rules
			this.mimeTypes.clear();

			// always register the defaults (so that if they are not in the config file, they will be added...)
			this.registerDefaultMimeTypes();

			Node node = XmlUtil.getChild(rootElem, "WebServer");
			if (node != null) {
				final String defaultRoot = ClientUtil.getInstallDir() + "/docroot";

				this.sslEnabled = XmlUtil.getChildBoolean(node, "EnableSSL", this.sslEnabled);
				this.listeningAddress = XmlUtil.getChildText(node, "ListeningIPAddress", this.listeningAddress);
				this.listeningPort = XmlUtil.getChildInt(node, "ListeningPort", this.listeningPort);
				// Unlike the other fields, DocumentRoot falls back to the install docroot rather
				// than the current value. This happens only when a WebServer element exists.
				this.documentRoot = XmlUtil.getChildText(node, "DocumentRoot", defaultRoot);

				Node mimeTypesElem = XmlUtil.getChild(node, "MimeTypeAssociations");
				if (mimeTypesElem != null) {
					NodeList mimes = mimeTypesElem.getChildNodes();
					// The child list also holds whitespace text nodes. Only elements carry this
					// node name, so the cast below holds.
					for (int ii = 0; ii < mimes.getLength(); ++ ii) {
						Node mimeAssoc = mimes.item(ii);
						String name = mimeAssoc.getNodeName();
						if (name.equals("MimeTypeAssociation")) {
							MimeTypeAssociation association = new MimeTypeAssociation();
							association.readXml((Element) mimeAssoc);
							// addMimeType takes the same lock again. Java monitors are reentrant,
							// so this nested acquisition does not block.
							this.addMimeType(association);
						}
					}
				}
			}
		}

		// log options
		Node logConfigNode = XmlUtil.getChild(rootElem, "LogConfiguration");
		if (logConfigNode != null) {
			this.logToFile = XmlUtil.getChildBoolean(logConfigNode, "LogToFileEnabled", this.logToFile);
			this.logFilePath = XmlUtil.getChildText(logConfigNode, "LogFilePathname", this.logFilePath);
		}

		return true;
	}

	/**
	 * Ensures that the configuration object is loaded and not stale. Used by the
	 * listening address and port getters.
	 */
	private void ensureLoaded() {
		// If this load fails, lastLoadTime stays unchanged and reloadIfStale immediately tries
		// once more.
		if (!this.loaded)
			this.load();

		// Reload from disk when older than one minute
		this.reloadIfStale();
	}

	/**
	 * @return the listeningAddress
	 */
	public String getListeningAddress() {
		this.ensureLoaded();
		return this.listeningAddress;
	}

	/**
	 * @return the listeningPort
	 */
	public int getListeningPort() {
		this.ensureLoaded();
		return this.listeningPort;
	}

	/**
	 * @param name the file name, or partial file name, for which the mime type is to be retrieved.
	 * @return the mime type which is associated to a certain file type. The file type
	 * is determined based on the file extension.
	 */
	public String getMimeType(String name) {
		int ii;
		// This is a suffix test on the lowercased name, and it does not call ensureLoaded. For
		// example, "Photo.JPG" matches ".jpg" and gives image/jpeg. An association with an empty
		// extension matches every name. The lock keeps a reload from emptying the list meanwhile.
		synchronized (this.lock) {
			for (ii = 0; ii < this.mimeTypes.size(); ++ ii) {
				MimeTypeAssociation association = this.mimeTypes.get(ii);
				if (name.toLowerCase().endsWith(association.getExtension().toLowerCase()))
					return association.getMimeType();
			}
		}

		// This is the fallback when no extension matches.
		return "application/octet-stream";
	}

	/**
	 * @return the logFilePath
	 */
	public String getLogFilePath() {
		return this.logFilePath;
	}

	/**
	 * @return the policyJre
	 */
	public int getPolicyJre() {
		return this.policyJre;
	}

	/**
	 * @return the checkForUpdates
	 */
	public boolean isCheckForUpdates() {
		return this.checkForUpdates;
	}

	/**
	 * @return the openGlPipeline
	 */
	public boolean isOpenGlPipeline() {
		return this.openGlPipeline;
	}

	/**
	 * @return the disableJreExpChecks
	 */
	public boolean isDisableJreExpChecks() {
		return this.disableJreExpChecks;
	}

	/**
	 * @return the otherJreParams
	 */
	public String getOtherJreParams() {
		return this.otherJreParams;
	}

	/**
	 * @return the logToFile
	 */
	public boolean isLogToFile() {
		return this.logToFile;
	}

	/**
	 * @param logToFile the logToFile to set
	 */
	public void setLogToFile(boolean logToFile) {
		this.logToFile = logToFile;
	}

	/**
	 * @param logFilePath the logFilePath to set
	 */
	public void setLogFilePath(String logFilePath) {
		this.logFilePath = logFilePath;
	}

	/**
	 * @param checkForUpdates the checkForUpdates to set
	 */
	public void setCheckForUpdates(boolean checkForUpdates) {
		this.checkForUpdates = checkForUpdates;
	}

	/**
	 * @param policyJre the policyJre to set
	 */
	public void setPolicyJre(int policyJre) {
		this.policyJre = policyJre;
	}

	/**
	 * @param disableJreExpChecks the disableJreExpChecks to set
	 */
	public void setDisableJreExpChecks(boolean disableJreExpChecks) {
		this.disableJreExpChecks = disableJreExpChecks;
	}

	/**
	 * @param openGlPipeline the openGlPipeline to set
	 */
	public void setOpenGlPipeline(boolean openGlPipeline) {
		this.openGlPipeline = openGlPipeline;
	}

	/**
	 * @param otherJreParams the otherJreParams to set
	 */
	public void setOtherJreParams(String otherJreParams) {
		this.otherJreParams = otherJreParams;
	}

	/**
	 * Check if a mime type with the same extension is already used in this configuration.
	 * Algorithm is concurrent-aware.
	 * 
	 * @param name The extension to check
	 * @return true if a mime type with the same extension is found, false otherwise
	 */
	public boolean containsMimeType(String name) {
		synchronized (this.lock) {
			for (int ii = 0; ii < this.mimeTypes.size(); ++ ii) {
				MimeTypeAssociation association = this.mimeTypes.get(ii);
				// This is whole-string equality, ignoring case, which differs from the suffix test
				// in getMimeType.
				if (association.getExtension().toLowerCase().equals(name.toLowerCase()))
					return true;
			}

			return false; // not found
		}
	}

	/**
	 * Add a mime type association to this configuration, if a mime type with the same
	 * extension is not already present.
	 * <p>
	 * Algorithm is concurrent-aware.
	 * 
	 * @param association The mime type association
	 * @return true if the mime type is added correctly, false otherwise
	 */
	public boolean addMimeType(MimeTypeAssociation association) {
		synchronized (this.lock) {
			// This re-enters the lock already held, so the check and the add form one step.
			if (!this.containsMimeType(association.getExtension())) {
				this.mimeTypes.add(association);
				return true;
			}
			else
				return false;
		}
	}

	/**
	 * Register default mime types for web browsing
	 */
	public final void registerDefaultMimeTypes() {
		// The method is final because the constructor calls it, and a subclass override would run
		// before the subclass is initialised. Repeated calls add nothing, since duplicate
		// extensions are rejected.
		this.addMimeType(new MimeTypeAssociation("text/html", ".htm", true));
		this.addMimeType(new MimeTypeAssociation("text/html", ".html", true));
		this.addMimeType(new MimeTypeAssociation("application/javascript", ".js", true));
		this.addMimeType(new MimeTypeAssociation("application/json", ".json", true));
		this.addMimeType(new MimeTypeAssociation("image/gif", ".gif", true));
		this.addMimeType(new MimeTypeAssociation("image/jpeg", ".jpg", true));
		this.addMimeType(new MimeTypeAssociation("image/jpeg", ".jpeg", true));
		this.addMimeType(new MimeTypeAssociation("image/png", ".png", true));
		this.addMimeType(new MimeTypeAssociation("text/xml", ".xml", true));
		this.addMimeType(new MimeTypeAssociation("application/pdf", ".pdf", true));
		this.addMimeType(new MimeTypeAssociation("application/x-java-jnlp-file", ".jnlp", true));
		this.addMimeType(new MimeTypeAssociation("application/dicom", ".dcm", true));
		this.addMimeType(new MimeTypeAssociation("text/plain", ".txt", true));
		this.addMimeType(new MimeTypeAssociation("image/x-icon", ".ico", true));
		this.addMimeType(new MimeTypeAssociation("text/css", ".css", true));
		this.addMimeType(new MimeTypeAssociation("image/svg+xml", ".svg", true));
	}
}
