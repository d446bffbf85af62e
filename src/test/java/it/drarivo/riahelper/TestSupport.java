package it.drarivo.riahelper;

import it.drarivo.riahelper.util.ClientUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Shared by the tests: settings file, the service started in this JVM, console and stand-in records. */
public final class TestSupport
{
    public static final File CONFIG = new File(ClientUtil.getAppDataDir(), "Config/RIAHelper.xml");
    public static final File INSTALL_DIR = new File(ClientUtil.getInstallDir());
    public static final File STUBS_LOG = new File("/tmp/riahelper-stubs");

    private static final ByteArrayOutputStream console = new ByteArrayOutputStream();

    static
    {
        // Everything printed to the console is kept for the tests to read, and still printed.
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream()
        {
            public void write(int b) { synchronized (console) { console.write(b); } out.write(b); }
        }, true));
    }

    public static String console()
    {
        synchronized (console) { return new String(console.toByteArray(), StandardCharsets.UTF_8); }
    }

    public static int freePort() throws Exception
    {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /** Writes the settings file: the web server on 127.0.0.1 and port, plus extra root elements. */
    public static void writeConfig(int port, String extra) throws Exception
    {
        CONFIG.getParentFile().mkdirs();
        Files.writeString(CONFIG.toPath(), "<ServerConfiguration FormatVersion=\"1.0\">" + extra
            + "<WebServer><ListeningIPAddress>127.0.0.1</ListeningIPAddress><ListeningPort>" + port
            + "</ListeningPort></WebServer></ServerConfiguration>");
    }

    /**
     * Writes the settings on a free port, starts the service in this JVM as main does, waits until
     * it has started its last part, and answers the port.
     */
    public static int startService(String extraConfig) throws Exception
    {
        int port = freePort();
        writeConfig(port, extraConfig);
        Thread t = new Thread(() -> RIAHelper.main(new String[0]), "service");
        t.setDaemon(true);
        t.start();
        waitFor(() -> { try (Socket s = new Socket("127.0.0.1", port)) { return true; } catch (Exception e) { return false; } }, 20000);
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("AutoUpdater")), 20000);
        return port;
    }

    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(100);
        }
        return true;
    }

    /** The calls a stand-in command recorded, one a line. */
    public static List<String> stubCalls(String command) throws Exception
    {
        File f = new File(STUBS_LOG, command + ".log");
        return f.exists() ? Files.readAllLines(f.toPath()) : new ArrayList<String>();
    }

    /** Waits for a stand-in's call after its first calls, and answers it, or null if none came. */
    public static String nextStubCall(String command, int calls) throws Exception
    {
        waitFor(() -> { try { return stubCalls(command).size() > calls; } catch (Exception e) { return false; } }, 10000);
        List<String> all = stubCalls(command);
        return all.size() > calls ? all.get(calls) : null;
    }

    /** A WebSocket client that keeps the texts and pongs it receives. */
    public static class Ws implements WebSocket.Listener
    {
        public final BlockingQueue<String> texts = new LinkedBlockingQueue<String>();
        public final BlockingQueue<ByteBuffer> pongs = new LinkedBlockingQueue<ByteBuffer>();
        public WebSocket socket;
        private final StringBuilder part = new StringBuilder();

        public static Ws connect(HttpClient client, String uri) throws Exception
        {
            Ws ws = new Ws();
            ws.socket = client.newWebSocketBuilder().buildAsync(URI.create(uri), ws).get(10, TimeUnit.SECONDS);
            return ws;
        }

        public String request(String json) throws Exception
        {
            socket.sendText(json, true).get(10, TimeUnit.SECONDS);
            return texts.poll(20, TimeUnit.SECONDS);
        }

        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last)
        {
            part.append(data);
            if (last) { texts.add(part.toString()); part.setLength(0); }
            webSocket.request(1);
            return null;
        }

        public CompletionStage<?> onPong(WebSocket webSocket, ByteBuffer message)
        {
            ByteBuffer copy = ByteBuffer.allocate(message.remaining()).put(message);
            pongs.add(copy.flip());
            webSocket.request(1);
            return null;
        }
    }
}
