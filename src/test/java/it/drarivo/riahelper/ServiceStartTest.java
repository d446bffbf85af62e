/*
 * Starts RIAHelper.jar in child JVMs the way users run it: as a service with a JNLP or command
 * file argument, without a settings file, and as a one-shot -launchjnlp run whose exit code is the
 * result; it also runs ClientUtil's main. Each test writes the settings on a port that is free at
 * that moment. It then checks the service's HTTP answers, the javaws calls recorded in the log,
 * the child's exit code or its console output.
 */
package it.drarivo.riahelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The program's starts, as their users run them. */
public class ServiceStartTest
{
    /**
     * This is the jar in the install folder, whose docroot the tests write into.
     */
    private static final String JAR = new File(TestSupport.INSTALL_DIR, "RIAHelper.jar").getPath();

    /** Runs java with the arguments; its output goes to the console unless it is to be read. */
    private static Process java(boolean readOutput, String... args) throws Exception
    {
        // Element 0 is the java launcher from this JVM's own runtime, and the arguments follow it
        // unchanged.
        String[] command = new String[args.length + 1];
        command[0] = System.getProperty("java.home") + "/bin/java";
        System.arraycopy(args, 0, command, 1, args.length);
        // Standard error is merged into standard output, so reading the output stream sees both.
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        return (readOutput ? pb : pb.redirectOutput(ProcessBuilder.Redirect.INHERIT)).start();
    }

    private static int runOnce(String arg) throws Exception
    {
        // Runs the jar once with -launchjnlp and the argument, and fails the test if the run takes
        // longer than 60 seconds.
        Process p = java(false, "-jar", JAR, "-launchjnlp", arg);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return p.exitValue();
    }

    @Test
    public void serviceAnswersOnTheNextPortWhenItsPortIsBusy() throws Exception
    {
        int port = TestSupport.freePort();
        TestSupport.writeConfig(port, "<CheckForUpdates>false</CheckForUpdates>");
        File txt = new File(TestSupport.INSTALL_DIR, "docroot/service.txt");
        txt.getParentFile().mkdirs();
        Files.writeString(txt.toPath(), "service");

        File jnlp = File.createTempFile("service-", ".jnlp");
        int calls = TestSupport.stubCalls("javaws").size();
        Process service = null;
        // Holding the configured port with a listener pushes the service onto the next port: with
        // 8123 taken, it answers on 8124.
        try (ServerSocket busy = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")))
        {
            service = java(false, "-jar", JAR, jnlp.getPath());
            final URL page = new URL("http://127.0.0.1:" + (port + 1) + "/");
            // Polls for up to 20 seconds until the page answers with content, because the child
            // needs time to start.
            assertTrue(TestSupport.waitFor(() -> { try { return page.openStream().readAllBytes().length > 0; } catch (Exception e) { return false; } }, 20000));

            HttpURLConnection c = (HttpURLConnection) page.openConnection();
            // The root serves the install page as text/html, while a .txt file in docroot is
            // served as text/plain.
            assertEquals("text/html", c.getContentType());
            assertTrue(new String(c.getInputStream().readAllBytes(), "utf-8").contains("RIA Helper v1.0.14</font> has been correctly installed"));

            c = (HttpURLConnection) new URL(page, "/service.txt").openConnection();
            assertEquals("text/plain", c.getContentType());
            assertEquals("service", new String(c.getInputStream().readAllBytes(), "utf-8"));

            // The JNLP given as the argument is launched once the service is up.
            String call = TestSupport.nextStubCall("javaws", calls);
            assertTrue(call, call != null && call.endsWith(" " + jnlp.getAbsolutePath()));
        }
        finally
        {
            // destroy ends the child even when an assertion fails, which frees the port.
            if (service != null) service.destroy();
        }
    }

    @Test
    public void serviceStartsWithAnEmptyCommandFile() throws Exception
    {
        int port = TestSupport.freePort();
        TestSupport.writeConfig(port, "<CheckForUpdates>false</CheckForUpdates>");
        // createTempFile makes an empty file with the command file suffix.
        File command = File.createTempFile("service-", ".rhjnlpcmd");
        Process service = java(false, "-jar", JAR, command.getPath());
        try
        {
            final URL page = new URL("http://127.0.0.1:" + port + "/");
            assertTrue(TestSupport.waitFor(() -> { try { return page.openStream().readAllBytes().length > 0; } catch (Exception e) { return false; } }, 20000));
            // The service deletes the command file even when the file holds nothing.
            assertFalse(command.exists());
        }
        finally
        {
            service.destroy();
        }
    }

    @Test
    public void serviceStopsWithoutItsSettingsFile() throws Exception
    {
        TestSupport.writeConfig(TestSupport.freePort(), "");
        // The settings are moved aside rather than deleted, and they are moved back in the finally
        // block.
        File moved = new File(TestSupport.CONFIG.getPath() + ".kept");
        assertTrue(TestSupport.CONFIG.renameTo(moved));
        try
        {
            Process p = java(true, "-jar", JAR);
            // All output is read before waitFor, so the child cannot block on a full output pipe.
            String out = new String(p.getInputStream().readAllBytes(), "utf-8");
            assertTrue(p.waitFor(30, TimeUnit.SECONDS));
            // The output itself is the failure message if this check fails.
            assertTrue(out, out.contains("ERR") && out.contains("Unable to load settings XML file"));
        }
        finally
        {
            moved.renameTo(TestSupport.CONFIG);
        }
    }

    @Test
    public void runOnceLaunchesTheJnlpAndExitsWithTheResult() throws Exception
    {
        TestSupport.writeConfig(TestSupport.freePort(), "");
        File jnlp = File.createTempFile("run-once-", ".jnlp");
        int calls = TestSupport.stubCalls("javaws").size();
        // Exit code 0 means the file was launched, and the log grows by one call that ends with
        // the JNLP's absolute path.
        assertEquals(0, runOnce(jnlp.getPath()));
        List<String> javaws = TestSupport.stubCalls("javaws");
        assertEquals(calls + 1, javaws.size());
        assertTrue(javaws.get(calls).endsWith(" " + jnlp.getAbsolutePath()));

        // 255 is -1 as a process exit status, keeping its low eight bits; it is the failure answer
        // for an argument that is neither a file nor a URL.
        assertEquals(255, runOnce("neither-a-file-nor-a-url"));
        // rhjnlp:nop exits with 0 but launches nothing, so the log is still just one call longer
        // than before.
        assertEquals(0, runOnce("rhjnlp:nop"));
        assertEquals(calls + 1, TestSupport.stubCalls("javaws").size());
    }

    @Test
    public void runOnceReadsADoubleEncodedJsonCommand() throws Exception
    {
        TestSupport.writeConfig(TestSupport.freePort(), "");
        File jnlp = File.createTempFile("run-once-json-", ".jnlp");
        String json = "{\"msgType\":\"MSG_LAUNCHJNLP_RQ\",\"dataMap\":{\"jnlpURL\":\"" + jnlp.getAbsolutePath() + "\"}}";
        int calls = TestSupport.stubCalls("javaws").size();
        // The JSON is URL-encoded twice after re9jnlp:, so a quote becomes %22 and then %2522, and
        // the run must undo both encodings.
        assertEquals(0, runOnce("re9jnlp:" + URLEncoder.encode(URLEncoder.encode(json, "utf-8"), "utf-8")));
        assertTrue(TestSupport.stubCalls("javaws").get(calls).endsWith(" " + jnlp.getAbsolutePath()));
    }

    @Test
    public void clientUtilMainPrintsTheBestJreProperties() throws Exception
    {
        TestSupport.writeConfig(TestSupport.freePort(), "");
        // Using -cp with a class name runs ClientUtil's main instead of the jar's main class.
        Process p = java(true, "-cp", JAR, "it.drarivo.riahelper.util.ClientUtil");
        try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream())))
        {
            StringBuilder seen = new StringBuilder();
            String line;
            // Collects the lines up to the one starting with "bestJREProps = ", which is left in
            // line for the last check; null means the output ended first.
            while ((line = out.readLine()) != null && !line.startsWith("bestJREProps = "))
                seen.append(line).append('\n');
            // The lines before it must report a 64-bit JRE with this JVM's own version.
            assertTrue(seen.toString(), seen.toString().contains("64-bit JRE\nEmbedded JRE version: " + System.getProperty("java.version")));
            assertTrue(line, line.contains("jreJavaWSCmd=javaws"));
        }
        finally
        {
            // The child may still be running after the reader closes, so it is destroyed here.
            p.destroy();
        }
    }
}
