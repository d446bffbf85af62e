package app.config;

import it.drarivo.riahelper.util.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Association between a file type and a mime type
 */
public class MimeTypeAssociation {

	/**
	 * The Multipurpose Internet Mail Extensions type, for example 'text/html'
	 */
	private String mimeType = "";

	/**
	 * The file extension, for example '.html'
	 */
	private String extension = "";

	/**
	 * Enabled status
	 */
	private boolean enabled = false;

	/**
	 * Constructor
	 */
	public MimeTypeAssociation() {
	}

	/**
	 * Constructor
	 * 
	 * @param mimeType The MIME type
	 * @param extension The extension
	 * @param enabled The enabled status
	 */
	public MimeTypeAssociation(String mimeType, String extension, boolean enabled) {
		this.mimeType = mimeType;
		this.extension = extension;
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public String getMimeType() {
		return this.mimeType;
	}

	public String getExtension() {
		return this.extension;
	}

	/**
	 * Read association from XML
	 */
	public void readXml(Element node) {
		// A null node leaves the current values unchanged.
		if (node == null)
			return;

		// Missing children fall back to an empty string. The enabled flag is not read here, so
		// associations parsed from XML keep enabled=false.
		this.extension = XmlUtil.getChildText(node, "Extension", "");
		this.mimeType = XmlUtil.getChildText(node, "MimeType", "");
	}

	/**
	 * Write association to XML
	 */
	public Element toXml(Document document, Element parent) {
		// The child names must match the ones readXml reads. The enabled flag is not written.
		Element element = XmlUtil.appendElement(document, parent, "MimeTypeAssociation", null);

		XmlUtil.appendElement(document, element, "Extension", this.extension);
		XmlUtil.appendElement(document, element, "MimeType", this.mimeType);

		return element;
	}
}
