/*
 * Generates a self-signed RSA key pair into the app data keystore, has the JVM trust that same
 * store, and starts the service, which then answers over HTTPS and WSS on its port. launchJnlp is
 * checked against two servers. Downloading from the service, whose certificate is trusted, runs
 * javaws. Downloading from a second HTTPS server with a fresh key of its own answers -1 and KO and
 * makes no javaws call. The keystore is deleted after the class.
 */
package it.drarivo.riahelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.config.JsonMessage;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import it.drarivo.riahelper.TestSupport.Ws;
import it.drarivo.riahelper.util.ClientUtil;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.http.HttpClient;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The HTTPS server with the app data keystore, and the trust of HTTPS downloads. */
public class HttpsTest
{
    private static final String PASSWORD = "revAgnt201909Pwd";
    private static final File KEYSTORE = new File(ClientUtil.getAppDataDir(), "SSL/RIAHelperKS.ks");
    private static int port;

    /**
     * Runs the JDK's keytool to make a new JKS store holding one key, valid for two days, with a
     * subject alternative name for the loopback address so the hostname check passes; it then
     * loads the store. The file is deleted first because keytool fails when the alias already
     * exists.
     */
    private static KeyStore keystore(File file) throws Exception
    {
        file.getParentFile().mkdirs();
        file.delete();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
            "-alias", "riahelper", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "JKS",
            "-keystore", file.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
        // Waits up to 60 seconds, because the load below needs the finished file.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(new FileInputStream(file), PASSWORD.toCharArray());
        return ks;
    }

    @BeforeClass
    public static void startService() throws Exception
    {
        keystore(KEYSTORE);
        // The downloads trust what this store trusts: the service's own certificate.
        System.setProperty("javax.net.ssl.trustStore", KEYSTORE.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        // The trust properties are set before the service starts, because the default SSL context
        // reads them when it is first built.
        port = TestSupport.startService("<CheckForUpdates>false</CheckForUpdates>");
    }

    @AfterClass
    public static void removeKeystore()
    {
        KEYSTORE.delete();
    }

    @Test
    public void serviceAnswersOverHttpsAndWss() throws Exception
    {
        // This uses the default SSL context, which trusts the keystore through the properties set
        // at startup.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + port + "/").openConnection();
        assertEquals(200, c.getResponseCode());
        assertTrue(new String(c.getInputStream().readAllBytes(), "utf-8").contains("RIA Helper v1.0.14"));

        // The HttpClient gets its own SSL context, built with the same keystore as its trust
        // store, for the WSS connection.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(new FileInputStream(KEYSTORE), PASSWORD.toCharArray());
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        Ws ws = Ws.connect(HttpClient.newBuilder().sslContext(ssl).build(), "wss://127.0.0.1:" + port + "/RIAHelper/RIAHelperWS");
        JsonMessage response = JsonMessage.fromJson(ws.request("{\"msgType\":\"MSG_GETAPPINFO_RQ\"}"));
        assertEquals("MSG_GETAPPINFO_RSP", response.getMsgType());
        assertEquals("OK", response.getDataMap().get("status"));
    }

    @Test
    public void jnlpFromATrustedServerLaunches() throws Exception
    {
        // The file goes in the service's docroot, so the service serves it at the HTTPS URL used
        // below.
        TestSupport.INSTALL_DIR.toPath().resolve("docroot").toFile().mkdirs();
        java.nio.file.Files.writeString(TestSupport.INSTALL_DIR.toPath().resolve("docroot/https-download.jnlp"), "<jnlp/>");
        int calls = TestSupport.stubCalls("javaws").size();
        Map<String, Object> info = new HashMap<String, Object>();
        // launchJnlp answers 0 on success and sets status to OK in the info map.
        assertEquals(0, ClientUtil.launchJnlp(RIAHelper.getInstance().getSettings(), "https://127.0.0.1:" + port + "/https-download.jnlp", info, null, null));
        assertEquals("OK", info.get("status"));
        assertEquals(calls + 1, TestSupport.stubCalls("javaws").size());
    }

    @Test
    public void jnlpFromAnUntrustedServerIsRefused() throws Exception
    {
        // A new keystore that is not in the trusted store gives this server a certificate the
        // download must reject.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keystore(File.createTempFile("untrusted", ".ks")), PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 0 takes any free port, and the port is read back below to build the URL.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // The server answers any path with seven bytes of JNLP text, so a refusal can only come
        // from the certificate check.
        server.createContext("/", exchange -> { exchange.sendResponseHeaders(200, 7); exchange.getResponseBody().write("<jnlp/>".getBytes()); exchange.close(); });
        server.start();
        try
        {
            int calls = TestSupport.stubCalls("javaws").size();
            Map<String, Object> info = new HashMap<String, Object>();
            String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/app.jnlp";
            // The failed TLS check makes launchJnlp answer -1 with status KO and start no javaws.
            assertEquals(-1, ClientUtil.launchJnlp(RIAHelper.getInstance().getSettings(), url, info, null, null));
            assertEquals("KO", info.get("status"));
            assertEquals(calls, TestSupport.stubCalls("javaws").size());
        }
        finally
        {
            // The server is stopped at once, whatever the assertions did.
            server.stop(0);
        }
    }
}
