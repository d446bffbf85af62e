/*
 * Checks that ZipResources reads labels from a .properties file or from only the first entry of a
 * zip, trims the values, falls back to built-in texts for keys the file lacks, and answers null
 * for unknown keys. Constructing an instance also makes it the one that getInstance returns.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** GUI labels from a .properties file or the first entry of a .zip, over the defaults. */
public class ZipResourcesTest
{
    @Test
    public void labelsFromAPropertiesFile() throws Exception
    {
        File f = File.createTempFile("labels", ".properties");
        // The spaces around Quit check that values are trimmed, and sr.patientIDLabel is left out
        // so that its default comes through.
        Files.writeString(f.toPath(), "tray.exit=  Quit  \nsr.patientLabel=Person:\n");
        ZipResources labels = new ZipResources(f.getPath());
        assertSame(labels, ZipResources.getInstance());
        assertEquals("Quit", labels.getText("tray.exit"));
        assertEquals("Person:", labels.getText("sr.patientLabel"));
        assertEquals("Patient ID:", labels.getText("sr.patientIDLabel"));
        assertEquals(null, labels.getText("no.such.key"));
    }

    @Test
    public void labelsFromTheFirstEntryOfAZip() throws Exception
    {
        // The upper-case .ZIP suffix still makes the file be read as a zip.
        File f = File.createTempFile("labels", ".ZIP");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f)))
        {
            zip.putNextEntry(new ZipEntry("first.properties"));
            zip.write("tray.exit=Quit\n".getBytes("ISO-8859-1"));
            zip.putNextEntry(new ZipEntry("second.properties"));
            zip.write("tray.about=About it\n".getBytes("ISO-8859-1"));
        }
        ZipResources labels = new ZipResources(f.getPath());
        assertEquals("Quit", labels.getText("tray.exit"));
        // The key from the second entry answers null, because only the first entry is read.
        assertEquals(null, labels.getText("tray.about"));
    }
}
