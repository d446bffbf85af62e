/*
 * Checks that ServerConfig saves settings and reads them back, that MIME types from the file add
 * to the built-in table, that a load keeps values for elements the file omits, and that getters
 * re-read a file older than a minute. Each test rewrites the shared settings file through
 * TestSupport.writeConfig before using it, so each one starts from a known file.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.drarivo.riahelper.TestSupport;

import java.nio.file.Files;

import org.junit.Test;

/** The settings file. */
public class ServerConfigTest
{
    @Test
    public void savedSettingsLoadBack() throws Exception
    {
        // The file holds only the address and port 8123, and the setters below fill in everything
        // else before the save.
        TestSupport.writeConfig(8123, "");
        ServerConfig config = new ServerConfig();
        assertTrue(config.load());
        config.setPolicyJre(2);
        config.setOpenGlPipeline(true);
        config.setOtherJreParams("-J-Xmx1g");
        config.setLogToFile(true);
        config.setLogFilePath("/tmp/riahelper-test/RIAHelper.log");
        config.setCheckForUpdates(false);
        assertTrue(config.save());

        // A second instance shows the values came back from the file and not from the first
        // object's fields; the address and port are kept through the save.
        ServerConfig loaded = new ServerConfig();
        assertTrue(loaded.load());
        assertEquals(2, loaded.getPolicyJre());
        assertTrue(loaded.isOpenGlPipeline());
        assertEquals("-J-Xmx1g", loaded.getOtherJreParams());
        assertTrue(loaded.isLogToFile());
        assertEquals("/tmp/riahelper-test/RIAHelper.log", loaded.getLogFilePath());
        assertFalse(loaded.isCheckForUpdates());
        assertEquals("127.0.0.1", loaded.getListeningAddress());
        assertEquals(8123, loaded.getListeningPort());
    }

    @Test
    public void fileMimeTypesAddToTheDefaultsWithoutReplacingThem() throws Exception
    {
        TestSupport.writeConfig(8123, "");
        // Two associations go in just before the closing WebServer tag: one that maps .html to
        // text/plain, and a new .abc type.
        String xml = Files.readString(TestSupport.CONFIG.toPath()).replace("</WebServer>",
            "<MimeTypeAssociations><MimeTypeAssociation><Extension>.html</Extension><MimeType>text/plain</MimeType></MimeTypeAssociation>"
            + "<MimeTypeAssociation><Extension>.abc</Extension><MimeType>application/x-abc</MimeType></MimeTypeAssociation></MimeTypeAssociations></WebServer>");
        Files.writeString(TestSupport.CONFIG.toPath(), xml);
        ServerConfig config = new ServerConfig();
        assertTrue(config.load());
        // The match ignores case and the directory part, and .HTML still answers the default
        // text/html rather than the file's text/plain.
        assertEquals("text/html", config.getMimeType("/docroot/Index.HTML"));
        assertEquals("application/x-abc", config.getMimeType("f.abc"));
        // An extension found in neither the defaults nor the file falls back to
        // application/octet-stream.
        assertEquals("application/octet-stream", config.getMimeType("f.unknown"));

        // A reload on another thread never hides the defaults from a reader.
        Thread reloads = new Thread(() -> { for (int i = 0; i < 300; i++) config.load(); });
        reloads.start();
        // The reads keep going for as long as the 300 loads run, so some of them land in the
        // middle of a reload.
        while (reloads.isAlive())
            assertEquals("image/svg+xml", config.getMimeType("f.svg"));

        // The save writes back the .abc entry the file added but not its .html entry.
        assertTrue(config.save());
        String saved = Files.readString(TestSupport.CONFIG.toPath());
        assertTrue(saved.contains("<Extension>.abc</Extension>"));
        assertFalse(saved.contains("<Extension>.html</Extension>"));
    }

    @Test
    public void elementsTheFileLacksKeepTheirValues() throws Exception
    {
        // The file sets PolicyJRE to 2 and leaves OtherJreParams out, so OtherJreParams keeps its
        // built-in value.
        TestSupport.writeConfig(8123, "<PolicyJRE>2</PolicyJRE>");
        ServerConfig config = new ServerConfig();
        assertTrue(config.load());
        assertEquals(2, config.getPolicyJre());
        assertEquals("-J-XX:+UseConcMarkSweepGC -J-XX:MaxGCPauseMillis=100", config.getOtherJreParams());
        // Reloading a file without PolicyJRE keeps the 2 from the previous load rather than
        // resetting it.
        TestSupport.writeConfig(8124, "");
        assertTrue(config.load());
        assertEquals(2, config.getPolicyJre());

        // A file whose root element is not ServerConfiguration makes load answer false.
        Files.writeString(TestSupport.CONFIG.toPath(), "<Other/>");
        assertFalse(config.load());
    }

    @Test
    public void settingsAreReReadWhenOlderThanAMinute() throws Exception
    {
        TestSupport.writeConfig(8123, "");
        ServerConfig config = new ServerConfig();
        assertEquals(8123, config.getListeningPort());
        TestSupport.writeConfig(8124, "");
        // Within a minute of the last load, the getter does not read the rewritten file yet.
        assertEquals(8123, config.getListeningPort());
        // Moving lastLoadTime back by 61000 ms puts it past the one-minute limit, so the next
        // getter re-reads the file and sees 8124.
        config.lastLoadTime -= 61000;
        assertEquals(8124, config.getListeningPort());
    }
}
