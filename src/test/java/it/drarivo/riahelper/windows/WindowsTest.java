package it.drarivo.riahelper.windows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.config.ServerConfig;

import it.drarivo.riahelper.util.ClientUtil;
import it.drarivo.riahelper.util.ClientUtilWindows;
import it.drarivo.riahelper.util.NetworkSetupWindows;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/**
 * The Windows proxy bypass, its main and the Windows JRE detection, in a JVM started with -Dos.name=Windows over the
 * RIAHelperLib stand-in.
 */
public class WindowsTest
{
    private static final String SETTINGS = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";
    private static final String JRE_KEY = "Software\\JavaSoft\\Java Runtime Environment";

    static
    {
        // This JDK starts processes only under its own platform's name, read once: start one under
        // it, then the program sees Windows.
        String windows = System.getProperty("os.name");
        System.setProperty("os.name", "Linux");
        try { new ProcessBuilder("true").start().waitFor(); } catch (Exception e) { throw new RuntimeException(e); }
        System.setProperty("os.name", windows);
    }

    /** An executable shell script at a Windows-style path, which is a plain file name here. */
    private static File script(String path, String body) throws Exception
    {
        File f = new File(path);
        Files.writeString(f.toPath(), "#!/bin/sh\n" + body + "\n");
        f.setExecutable(true);
        return f;
    }

    @Test
    public void localhostBypassIsAddedToTheProxyOverride() throws Exception
    {
        assertTrue(ClientUtil.isWindows());
        ClientUtilWindows.setHKStringValueContent(0, 1, SETTINGS + "\\ZoneMap", "ProxyBypass", "1");
        NetworkSetupWindows.main(new String[0]);
        assertEquals("localhost.drarivo.it; <local>", ClientUtilWindows.getHKStringValueContent(0, 1, SETTINGS, "ProxyOverride"));
        assertNull(ClientUtilWindows.getHKStringValueContent(0, 1, SETTINGS + "\\ZoneMap", "ProxyBypass"));

        ClientUtilWindows.setHKStringValueContent(0, 1, SETTINGS, "ProxyOverride", "*.corp;localhost.drarivo.it");
        NetworkSetupWindows.addLocalhostBypass();
        assertEquals("*.corp;localhost.drarivo.it", ClientUtilWindows.getHKStringValueContent(0, 1, SETTINGS, "ProxyOverride"));
    }

    @Test
    public void installedAndEmbeddedJresAreDetectedAndChosenByPolicy() throws Exception
    {
        ServerConfig config = new ServerConfig();
        assertEquals(64, ClientUtil.getOsProperties().get("osBits"));

        String javaHome = Files.createTempDirectory("jre").toString();
        script(javaHome + "\\bin\\java", "echo 'java version \"1.8.0_31\"' >&2");
        ClientUtilWindows.setHKStringValueContent(2, 2, JRE_KEY, "CurrentVersion", "1.8");
        ClientUtilWindows.setHKStringValueContent(2, 2, JRE_KEY + "\\1.8", "JavaHome", javaHome);
        ClientUtil.detectInstalledJre();

        // The embedded JRE is found in the install folder; its javaws switches the expiration
        // check off once.
        String embedded = ClientUtil.getInstallDir() + "\\jre\\bin\\java";
        script(embedded + ".exe", "");
        File userConfig = new File(javaHome, "userConfig");
        script(embedded + "ws", "echo \"$*\" >> '" + userConfig + "'");
        ClientUtil.detectEmbeddedJre();
        ClientUtil.detectEmbeddedJre();
        assertEquals(List.of("-userConfig deployment.expiration.check.enabled false"), Files.readAllLines(userConfig.toPath()));

        config.setPolicyJre(2);
        HashMap<String, Object> best = ClientUtil.getBestJreProps(config);
        assertEquals(javaHome + "\\bin\\java", best.get("jreJavaCmd"));
        assertEquals(javaHome + "\\bin\\javaws", best.get("jreJavaWSCmd"));
        assertEquals(Boolean.TRUE, best.get("jreInstalled"));
        assertEquals("1.8.0_31", best.get("jreShortVer"));
        assertEquals(64, best.get("jreBits"));

        config.setPolicyJre(1);
        assertEquals(embedded + "ws", ClientUtil.getBestJreProps(config).get("jreJavaWSCmd"));
        config.setPolicyJre(0);
        assertEquals(Boolean.FALSE, ClientUtil.getBestJreProps(config).get("jreInstalled"));

        // An installed JRE of the embedded one's version and bits is taken whatever the policy.
        script(javaHome + "\\bin\\java", "echo 'java version \"" + System.getProperty("java.version") + "\"' >&2");
        ClientUtil.detectInstalledJre();
        config.setPolicyJre(1);
        assertEquals(Boolean.TRUE, ClientUtil.getBestJreProps(config).get("jreInstalled"));

        // An installed JRE whose version cannot be read leaves the choice to the policy.
        script(javaHome + "\\bin\\java", "exit 1");
        ClientUtil.detectInstalledJre();
        assertEquals(Boolean.FALSE, ClientUtil.getBestJreProps(config).get("jreInstalled"));
    }
}
