/*
 * Starts the service with update checks off, writes docroot/pages/index.html under the install
 * folder, and then requests it over HTTP. The tests cover redirection from a folder to its index,
 * 404 for missing files, 403 for paths that climb out of the docroot, and If-Modified-Since
 * handling.
 */
package web.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.drarivo.riahelper.TestSupport;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

/** Files under the install folder's docroot. */
public class DocRootHandlerTest
{
    private static int port;

    @BeforeClass
    public static void startService() throws Exception
    {
        port = TestSupport.startService("<CheckForUpdates>false</CheckForUpdates>");
        // Written after the service has started, so the handler must look files up on each
        // request.
        File index = new File(TestSupport.INSTALL_DIR, "docroot/pages/index.html");
        index.getParentFile().mkdirs();
        Files.writeString(index.toPath(), "<html/>");
    }

    private static HttpURLConnection get(String path) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // Redirects are not followed, so the 301 status and its Location header stay visible.
        c.setInstanceFollowRedirects(false);
        return c;
    }

    @Test
    public void folderWithAnIndexRedirectsToIt() throws Exception
    {
        HttpURLConnection c = get("/pages/");
        assertEquals(301, c.getResponseCode());
        assertEquals("/pages/index.html", c.getHeaderField("Location"));
        // A folder without a trailing slash redirects as well, and the query string is carried
        // over to the index URL.
        assertEquals("/pages/index.html?a=1", get("/pages?a=1").getHeaderField("Location"));
    }

    @Test
    public void missingFileIsNotFound() throws Exception
    {
        assertEquals(404, get("/pages/missing.html").getResponseCode());
    }

    @Test
    public void pathOutOfDocrootIsForbidden() throws Exception
    {
        try (Socket s = new Socket("127.0.0.1", port))
        {
            // A raw socket keeps "/pages/../.." unchanged; the HTTP/1.0 request makes the server
            // close the connection, so readAllBytes ends.
            s.getOutputStream().write("GET /pages/../../RIAHelper.jar HTTP/1.0\r\n\r\n".getBytes());
            String status = new String(s.getInputStream().readAllBytes(), "us-ascii");
            assertTrue(status, status.startsWith("HTTP/1.1 403"));
        }
    }

    @Test
    public void freshIfModifiedSinceIsNotModified() throws Exception
    {
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        File index = new File(TestSupport.INSTALL_DIR, "docroot/pages/index.html");

        HttpURLConnection c = get("/pages/index.html");
        // One second after the file's modification time counts as fresh, giving 304, since HTTP
        // dates carry whole seconds only.
        c.setRequestProperty("If-Modified-Since", http.format(new Date(index.lastModified() + 1000)));
        assertEquals(304, c.getResponseCode());

        c = get("/pages/index.html");
        // Five seconds earlier counts as stale, so the full file comes back with its HTML content
        // type.
        c.setRequestProperty("If-Modified-Since", http.format(new Date(index.lastModified() - 5000)));
        assertEquals(200, c.getResponseCode());
        assertEquals("text/html", c.getContentType());
        assertEquals("<html/>", new String(c.getInputStream().readAllBytes(), "utf-8"));
    }
}
