/*
 * Runs the service in this JVM with OpenGL enabled in its settings and talks to its WebSocket
 * endpoint through the JDK HttpClient, checking pings, closing, the info requests, and both good
 * and bad JNLP launches. The request helper opens a new connection for each message and checks
 * that the reply type is the request type with _RQ turned into _RSP. Launches are checked through
 * the javaws call log that TestSupport.stubCalls reads. One test calls WebSocketFrame.read
 * directly on an in-memory stream, with no network involved.
 */
package app.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.config.JsonMessage;

import it.drarivo.riahelper.TestSupport;
import it.drarivo.riahelper.TestSupport.Ws;

import java.io.File;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** The WebSocket endpoint of the service, through a real connection. */
public class WebSocketRequestHandlerTest
{
    private static int port;
    private static String wsUri;

    @BeforeClass
    public static void startService() throws Exception
    {
        // This extra element is why the javaws command line checked below starts with the OpenGL
        // flag.
        port = TestSupport.startService("<EnableOpenGLPipeline>true</EnableOpenGLPipeline>");
        wsUri = "ws://127.0.0.1:" + port + "/RIAHelper/RIAHelperWS";
    }

    /**
     * The data argument becomes the body of dataMap; for example, MSG_GETOSINFO_RQ with "" sends
     * {"msgType":"MSG_GETOSINFO_RQ","dataMap":{}} and must get MSG_GETOSINFO_RSP back.
     */
    private static Map<String, Object> request(String msgType, String data) throws Exception
    {
        Ws ws = Ws.connect(HttpClient.newHttpClient(), wsUri);
        JsonMessage response = JsonMessage.fromJson(ws.request("{\"msgType\":\"" + msgType + "\",\"dataMap\":{" + data + "}}"));
        assertEquals(msgType.replace("_RQ", "_RSP"), response.getMsgType());
        return response.getDataMap();
    }

    @Test
    public void pingsGetPongsAndACloseFrameEndsTheExchange() throws Exception
    {
        Ws ws = Ws.connect(HttpClient.newHttpClient(), wsUri);
        // The pong must carry the ping's payload unchanged, and the zero-length ping below checks
        // the empty case.
        ws.socket.sendPing(ByteBuffer.wrap("abc".getBytes())).get(10, TimeUnit.SECONDS);
        ByteBuffer pong = ws.pongs.poll(10, TimeUnit.SECONDS);
        assertNotNull(pong);
        assertEquals(ByteBuffer.wrap("abc".getBytes()), pong);
        ws.socket.sendPing(ByteBuffer.allocate(0)).get(10, TimeUnit.SECONDS);
        pong = ws.pongs.poll(10, TimeUnit.SECONDS);
        assertNotNull(pong);
        assertEquals(0, pong.remaining());

        // This counts the onClose() lines printed so far: with limit -1, split keeps trailing
        // empty strings, so the length is the number of occurrences plus one, and the wait below
        // needs one more than that.
        int closed = TestSupport.console().split("onClose\\(\\)", -1).length;
        ws.socket.sendClose(WebSocket.NORMAL_CLOSURE, "");
        assertTrue(TestSupport.waitFor(() -> TestSupport.console().split("onClose\\(\\)", -1).length > closed, 10000));
    }

    @Test
    public void aFrameTakesMemoryForTheBytesThatCameNotForItsDeclaredLength() throws Exception
    {
        // The stream ends right after these bytes, so read is expected to throw EOFException; what
        // the test measures is the memory taken, not the result.
        byte[] header = { (byte) 0x82, 127, 0, 0, 0, 0, 0x7F, (byte) 0xFF, (byte) 0xFF, 0, 'a', 'b', 'c' };
        com.sun.management.ThreadMXBean threads = (com.sun.management.ThreadMXBean) java.lang.management.ManagementFactory.getThreadMXBean();
        // The count covers only this thread's allocations, so work done on the service's threads
        // does not count against the 10 MB limit.
        long before = threads.getCurrentThreadAllocatedBytes();
        try { new app.websocket.WebSocketFrame().read(new java.io.ByteArrayInputStream(header), null); }
        catch (java.io.EOFException e) { }
        assertTrue(threads.getCurrentThreadAllocatedBytes() - before < 10_000_000);
    }

    @Test
    public void appInfo() throws Exception
    {
        Map<String, Object> data = request("MSG_GETAPPINFO_RQ", "");
        assertEquals("OK", data.get("status"));
        assertEquals("ExampleVendor", data.get("appManufacturer"));
        assertEquals("RIAHelper", data.get("appShortName"));
        assertEquals("1.0.14", data.get("appVersion"));
    }

    @Test
    public void osInfo() throws Exception
    {
        Map<String, Object> data = request("MSG_GETOSINFO_RQ", "");
        assertEquals("OK", data.get("status"));
        assertEquals(System.getProperty("os.name"), data.get("osName"));
        assertEquals(System.getProperty("os.version"), data.get("osVersion"));
    }

    @Test
    public void javaInfoLeavesOutTheLocalCommands() throws Exception
    {
        Map<String, Object> data = request("MSG_GETJAVAINFO_RQ", "");
        assertEquals("OK", data.get("status"));
        // The response must leave out the local command entries while still reporting the OS
        // fields.
        assertFalse(data.containsKey("jreJavaCmd"));
        assertFalse(data.containsKey("jreJavaWSCmd"));
        assertEquals(System.getProperty("os.name"), data.get("osName"));
    }

    @Test
    public void launchJnlpDownloadsTheUrlAndRunsJavaws() throws Exception
    {
        // The file goes under docroot so that the service's own HTTP server serves it at the URL
        // below.
        File jnlp = new File(TestSupport.INSTALL_DIR, "docroot/ws-test.jnlp");
        jnlp.getParentFile().mkdirs();
        Files.writeString(jnlp.toPath(), "<jnlp/>");
        String url = "http://127.0.0.1:" + port + "/ws-test.jnlp";

        // The number of calls logged before the request lets the test find the new call by its
        // index, whatever earlier tests have logged.
        int calls = TestSupport.stubCalls("javaws").size();
        assertEquals("OK", request("MSG_LAUNCHJNLP_RQ", "\"jnlpURL\":\"" + url + "\"").get("status"));
        List<String> javaws = TestSupport.stubCalls("javaws");
        assertEquals(calls + 1, javaws.size());
        String call = javaws.get(calls);
        // The command starts with the OpenGL flag, then the default other JRE parameters, and ends
        // with the downloaded file's path, taken as the text after the last space.
        assertTrue(call, call.startsWith("-J-Dsun.java2d.opengl=True -J-XX:+UseConcMarkSweepGC -J-XX:MaxGCPauseMillis=100 "));
        File downloaded = new File(call.substring(call.lastIndexOf(' ') + 1));
        // The download is saved with the .re9jnlp extension and with the served bytes unchanged.
        assertTrue(downloaded.getName().endsWith(".re9jnlp"));
        assertEquals("<jnlp/>", Files.readString(downloaded.toPath()));
        // The DownloadSession dialog shown during the download must be closed within five seconds.
        assertTrue(TestSupport.waitFor(() -> java.util.Arrays.stream(java.awt.Window.getWindows())
            .noneMatch(w -> w instanceof app.settings.DownloadSession && w.isShowing()), 5000));

        // With a shortcut name the file lands in the desktop folder, and nowhere else.
        File home = Files.createTempDirectory("home").toFile();
        // user.home is pointed at a fresh temporary folder, so the desktop shortcut is written
        // inside it.
        System.setProperty("user.home", home.getPath());
        Map<String, Object> data = request("MSG_LAUNCHJNLP_RQ", "\"jnlpURL\":\"" + url + "\",\"shortcutName\":\"MyApp\",\"shortcutExt\":\"jnlp\"");
        assertEquals("OK", data.get("status"));
        File shortcut = new File(home, "Desktop/MyApp.jnlp");
        assertEquals("<jnlp/>", Files.readString(shortcut.toPath()));
        assertTrue(TestSupport.stubCalls("javaws").get(calls + 1).endsWith(shortcut.getAbsolutePath()));

        // A shortcut name that climbs out of the folder answers KO, writes no file and starts no
        // javaws, so the log stays at two calls more than before.
        data = request("MSG_LAUNCHJNLP_RQ", "\"jnlpURL\":\"" + url + "\",\"shortcutName\":\"../x\"");
        assertEquals("KO", data.get("status"));
        assertFalse(new File(home, "x.re9jnlp").exists());
        assertEquals(calls + 2, TestSupport.stubCalls("javaws").size());
    }

    @Test
    public void launchJnlpOfNeitherAFileNorAUrlAnswersKo() throws Exception
    {
        // A value that is neither an existing file nor a URL answers KO, and statusDetails says
        // why.
        Map<String, Object> data = request("MSG_LAUNCHJNLP_RQ", "\"jnlpURL\":\"no such jnlp\"");
        assertEquals("KO", data.get("status"));
        assertTrue(((String) data.get("statusDetails")).contains("neither a valid local path nor a URL"));
    }
}
