/*
 * Checks the macOS parts of the program: NetworkSetupMac adding the bypass host to each network
 * service listed under /tmp/networksetup, a run-once start with os.name set to Mac OS X doing the
 * same, and MacOSXAppEventsListener handling open-URI and quit events. The events are built
 * without running their constructors, and the open-URI subclass answers a URI taken from a static
 * field the test sets. The last test passes a command file to startupPerformed and waits for the
 * javaws call that follows.
 */
package it.drarivo.riahelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.apple.eawt.AppEvent;
import com.apple.eawt.QuitResponse;

import it.drarivo.riahelper.util.NetworkSetupMac;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** macOS proxy bypass, macOS application events, startup notification. */
public class MacOsTest
{
    /**
     * The services file in this folder lists the network services, and the bypass folder holds one
     * file per service, with one entry per line.
     */
    private static final File NETWORKSETUP = new File("/tmp/networksetup");
    /**
     * A test sets this before building the event, and OpenUriEvent answers it.
     */
    private static URI openedUri;

    /** Apple's events take their source from the running application, which only macOS has. */
    static class OpenUriEvent extends AppEvent.OpenURIEvent
    {
        @Override
        public URI getURI() { return openedUri; }
    }

    /** An event made without its constructor, which asks Apple's application for the source. */
    private static <T extends AppEvent> T event(Class<T> type) throws Exception
    {
        // Unsafe's single instance is taken from its private field by reflection.
        Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        return type.cast(((sun.misc.Unsafe) f.get(null)).allocateInstance(type));
    }

    @BeforeClass
    public static void startService() throws Exception
    {
        TestSupport.startService("<CheckForUpdates>false</CheckForUpdates>");
    }

    private static void networkServices(String... lines) throws Exception
    {
        // The previous test's files are removed, so each test starts with Ethernet having no
        // bypass file and Wi-Fi holding only the given lines.
        Process p = new ProcessBuilder("rm", "-rf", NETWORKSETUP.getPath()).start();
        p.waitFor();
        new File(NETWORKSETUP, "bypass").mkdirs();
        Files.write(new File(NETWORKSETUP, "services").toPath(), Arrays.asList("Ethernet", "Wi-Fi"));
        Files.write(new File(NETWORKSETUP, "bypass/Wi-Fi").toPath(), Arrays.asList(lines));
    }

    private static List<String> bypass(String service) throws Exception
    {
        return Files.readAllLines(new File(NETWORKSETUP, "bypass/" + service).toPath());
    }

    private static boolean javawsCalledWith(int calls, File jnlp) throws Exception
    {
        String call = TestSupport.nextStubCall("javaws", calls);
        return call != null && call.endsWith(" " + jnlp.getAbsolutePath());
    }

    @Test
    public void bypassIsAddedToEveryServiceOnce() throws Exception
    {
        // Wi-Fi starts with two entries and Ethernet with none.
        networkServices("*.local", "169.254/16");
        assertTrue(NetworkSetupMac.addLocalhostDrariVoBypassForAllAdapters());
        // The second call must not add the host again: each list ends with a single copy, placed
        // after any entries already there.
        assertTrue(NetworkSetupMac.addLocalhostDrariVoBypassForAllAdapters());
        assertEquals(Arrays.asList("localhost.drarivo.it"), bypass("Ethernet"));
        assertEquals(Arrays.asList("*.local", "169.254/16", "localhost.drarivo.it"), bypass("Wi-Fi"));
    }

    @Test
    public void runOnceOnMacOsAddsTheBypass() throws Exception
    {
        networkServices();
        // The child JVM runs as Mac OS X, so the settings file is also copied to this shared Mac
        // location.
        File config = new File("/Users/Shared/ExampleVendor/RIAHelper/Config/RIAHelper.xml");
        config.getParentFile().mkdirs();
        Files.copy(TestSupport.CONFIG.toPath(), config.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // rhjnlp:nop gives a run that launches nothing, so the check is only on the bypass step,
        // and exit code 0 means it succeeded.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dos.name=Mac OS X", "-jar",
            new File(TestSupport.INSTALL_DIR, "RIAHelper.jar").getPath(), "-launchjnlp", "rhjnlp:nop").inheritIO().start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        assertEquals(Arrays.asList("localhost.drarivo.it"), bypass("Ethernet"));
    }

    @Test
    public void openUriLaunchesTheCommandsJnlp() throws Exception
    {
        File jnlp = File.createTempFile("open-uri-", ".jnlp");
        String json = "{\"msgType\":\"MSG_LAUNCHJNLP_RQ\",\"dataMap\":{\"jnlpURL\":\"" + jnlp.getAbsolutePath() + "\"}}";
        // The JSON command is URL-encoded once and placed after the rhjnlp: scheme.
        openedUri = URI.create("rhjnlp:" + URLEncoder.encode(json, "utf-8"));
        AppEvent.OpenURIEvent event = event(OpenUriEvent.class);

        int calls = TestSupport.stubCalls("javaws").size();
        // Because the subclass overrides getURI, the listener reads the URI set above.
        MacOSXAppEventsListener.getInstance().openURI(event);
        assertTrue(javawsCalledWith(calls, jnlp));
    }

    @Test
    public void quitRequestPerformsTheQuit() throws Exception
    {
        // An array element is used so the anonymous response can record the call.
        final boolean[] quit = { false };
        AppEvent.QuitEvent event = event(AppEvent.QuitEvent.class);
        MacOSXAppEventsListener.getInstance().handleQuitRequestWith(event, new QuitResponse()
        {
            @Override
            public void performQuit() { quit[0] = true; }
        });
        // handleQuitRequestWith must have called performQuit before it returned.
        assertTrue(quit[0]);
    }

    @Test
    public void startupNotificationReadsTheCommandFileOnItsOwnThread() throws Exception
    {
        File jnlp = File.createTempFile("startup-", ".jnlp");
        File command = File.createTempFile("startup-", ".rhjnlpcmd");
        // Only the first line names the JNLP; the second line is extra text.
        Files.writeString(command.toPath(), jnlp.getAbsolutePath() + "\nsecond line\n");
        int calls = TestSupport.stubCalls("javaws").size();
        // The file is read on another thread, so javawsCalledWith waits up to ten seconds for the
        // call; after that, the file must be gone and its path must appear in the console output.
        RIAHelper.getInstance().startupPerformed(command.getPath());
        assertTrue(javawsCalledWith(calls, jnlp));
        assertFalse(command.exists());
        assertTrue(TestSupport.console().contains("Reading cmd file: " + command.getPath()));
    }
}
