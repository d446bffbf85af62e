package app.settings;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipResources extends TextBundle {
	private static ZipResources instance;

	public ZipResources(String filename) throws Exception {
		// supports zip format in addition to .properties format
		if (filename.toLowerCase().endsWith(".zip")) {
			InputStream fis = new FileInputStream(filename);
			ZipInputStream zis = new ZipInputStream(fis);
			try {
				ZipEntry entry = zis.getNextEntry();
				if (entry != null) {
					// we will read only one file, the first one...
					if (!entry.isDirectory()) {
						this.entries.load(zis);
					}

					zis.closeEntry();
				}
			}
			finally {
				zis.close();
				fis.close();
			}
		}
		else {
			InputStream fis = new FileInputStream(filename);
			try {
				this.entries.load(fis);
			}
			finally {
				fis.close();
			}
		}

		// singleton instance, the last one created
		ZipResources.instance = this;
	}

	public static ZipResources getInstance() {
		return ZipResources.instance;
	}
}
