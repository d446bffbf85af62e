/*
 * Runs the service once in this JVM and drives its tray menu, dialogs and background jobs the way
 * a user would, checking what each leaves on screen and on disk. pick posts a menu action to the
 * event queue, showing waits for the resulting window, find walks that window's components, and
 * click presses a button on the event thread. All tests share one service, one tray icon and the
 * config file on disk, so a save made in one test stays for the tests that run after it.
 */
package it.drarivo.riahelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.settings.AboutDialog;
import app.settings.SettingsDialog;

import it.drarivo.riahelper.TestSupport.Ws;

import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** Tray icon, menu and dialogs, JNLP purger, auto-updater: the service in this JVM, under a display with a tray. */
public class TrayTest
{
    /**
     * Port returned by startService, used to open the WebSocket in the busy-icon test.
     */
    private static int port;
    /**
     * Lives in a fresh temporary folder; the config names it but leaves file logging off until the
     * settings test switches it on.
     */
    private static File logFile;
    /**
     * The single tray icon; after a dialog closes, tests wait for menu item 0 to be enabled again
     * before going on.
     */
    private static TrayIcon icon;

    @BeforeClass
    public static void startService() throws Exception
    {
        logFile = new File(Files.createTempDirectory("logs").toFile(), "RIAHelper.log");
        // Policy 2 and -J-Xmx512m are the values the settings test expects to find preselected in
        // the dialog.
        port = TestSupport.startService("<PolicyJRE>2</PolicyJRE><OtherJRERuntimeParams>-J-Xmx512m</OtherJRERuntimeParams>"
            + "<LogConfiguration><LogToFileEnabled>false</LogToFileEnabled><LogFilePathname>" + logFile + "</LogFilePathname></LogConfiguration>");
        // The icon appears asynchronously, so this waits up to 10 s for exactly one tray icon
        // before reading it.
        assertTrue(TestSupport.waitFor(() -> SystemTray.getSystemTray().getTrayIcons().length == 1, 10000));
        icon = SystemTray.getSystemTray().getTrayIcons()[0];
    }

    /** Picks the tray menu item as a person would, on the event thread. */
    private static void pick(String label)
    {
        PopupMenu menu = icon.getPopupMenu();
        for (int i = 0; i < menu.getItemCount(); i++)
        {
            MenuItem item = menu.getItem(i);
            if (item.getLabel().equals(label))
            {
                // Posting an ActionEvent with the item as its source makes the event thread
                // deliver it to the item's listeners, as a real click would; this returns once
                // posted, not once handled, so callers wait with showing.
                Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, label));
                return;
            }
        }
        // An unknown label fails at once instead of letting a later wait time out.
        throw new AssertionError("no menu item " + label);
    }

    private static <T extends Window> T showing(Class<T> type, Predicate<T> which) throws Exception
    {
        // A one-slot array lets the lambda pass the matched window out; if waitFor times out it
        // stays null and the assertion below reports, e.g., "no AboutDialog showing".
        Object[] found = new Object[1];
        TestSupport.waitFor(() -> {
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing() && which.test(type.cast(w))) { found[0] = w; return true; }
            return false;
        }, 10000);
        assertNotNull("no " + type.getSimpleName() + " showing", found[0]);
        return type.cast(found[0]);
    }

    /**
     * Depth-first search in getComponents order, returning the first match and null if none; a
     * matching container is returned without searching inside it.
     */
    private static <T extends Component> T find(Container in, Class<T> type, Predicate<T> which)
    {
        for (Component c : in.getComponents())
        {
            if (type.isInstance(c) && which.test(type.cast(c))) return type.cast(c);
            if (c instanceof Container)
            {
                T t = find((Container) c, type, which);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static void click(Container in, String text) throws Exception
    {
        AbstractButton button = find(in, AbstractButton.class, b -> text.equals(b.getText()));
        assertNotNull(text, button);
        // invokeAndWait returns only after the button's listeners have run, so a dialog closed by
        // the click is already disposed when the caller checks isDisplayable.
        SwingUtilities.invokeAndWait(button::doClick);
    }

    private static JDialog optionPane(String message) throws Exception
    {
        // Matches the dialog holding a JOptionPane whose message equals the given text exactly.
        return showing(JDialog.class, d -> find(d, JOptionPane.class, p -> message.equals(p.getMessage())) != null);
    }

    @Test
    public void aboutShowsTheVersionAndOkClosesIt() throws Exception
    {
        pick("About...");
        AboutDialog about = showing(AboutDialog.class, d -> true);
        assertEquals("About RIA Helper", about.getTitle());
        assertNotNull(find(about, JLabel.class, l -> l.getText().contains("version 1.0.14")));
        assertNotNull(find(about, JLabel.class, l -> l.getText().equals(System.getProperty("os.name"))));
        click(about, "OK");
        // Not displayable means the dialog was disposed, not merely hidden.
        assertFalse(about.isDisplayable());
        assertTrue(TestSupport.waitFor(() -> icon.getPopupMenu().getItem(0).isEnabled(), 5000));
    }

    @Test
    public void settingsShowCancelAndSave() throws Exception
    {
        // Snapshot of the config bytes, compared after Cancel to prove nothing was written.
        byte[] stored = Files.readAllBytes(TestSupport.CONFIG.toPath());
        pick("Settings...");
        SettingsDialog settings = showing(SettingsDialog.class, d -> true);
        // Policy 2 from the startup config shows up as "Prefer the installed JRE" being selected.
        assertTrue(find(settings, AbstractButton.class, b -> "Prefer the installed JRE".equals(b.getText())).isSelected());
        JTextField params = find(settings, JTextField.class, f -> f.getText().equals("-J-Xmx512m"));
        assertNotNull(params);
        // The edit is made on the event thread; Cancel must drop it, which the reopened dialog
        // confirms by still showing -J-Xmx512m.
        SwingUtilities.invokeAndWait(() -> params.setText("-J-Xmx1g"));
        click(settings, "Cancel");
        assertFalse(settings.isDisplayable());
        assertArrayEquals(stored, Files.readAllBytes(TestSupport.CONFIG.toPath()));

        pick("Settings...");
        // Requiring a different instance keeps the first, cancelled dialog from being matched.
        SettingsDialog again = showing(SettingsDialog.class, d -> d != settings);
        assertNotNull(find(again, JTextField.class, f -> f.getText().equals("-J-Xmx512m")));
        click(again, "Enable logging to file");
        // Choosing "Prefer the newest JRE" is saved as policy 0.
        click(again, "Prefer the newest JRE");
        click(again, "OK");
        assertFalse(again.isDisplayable());
        String saved = Files.readString(TestSupport.CONFIG.toPath());
        assertTrue(saved, saved.contains("<LogToFileEnabled>true</LogToFileEnabled>") && saved.contains("<PolicyJRE>0</PolicyJRE>"));
        it.drarivo.riahelper.util.Logger.info("line after the settings were saved");
        // The new log setting takes effect as soon as OK is pressed: a line logged right
        // afterwards is already in the file.
        assertTrue(Files.readString(logFile.toPath()).contains("line after the settings were saved"));
    }

    @Test
    public void failedSaveShowsTheFailureMessage() throws Exception
    {
        File moved = new File(TestSupport.CONFIG.getPath() + ".kept");
        // Replacing the config with a same-named folder makes the save fail; the finally block
        // removes the folder and puts the original file back even if an assertion fails.
        assertTrue(TestSupport.CONFIG.renameTo(moved));
        assertTrue(TestSupport.CONFIG.mkdir());
        try
        {
            pick("Settings...");
            SettingsDialog settings = showing(SettingsDialog.class, d -> true);
            AbstractButton ok = find(settings, AbstractButton.class, b -> "OK".equals(b.getText()));
            // invokeLater, not click: the error pane is modal and blocks doClick until it closes,
            // so invokeAndWait would never return on this thread.
            SwingUtilities.invokeLater(ok::doClick);
            JDialog failure = optionPane("The settings could not be saved.");
            assertEquals("Error", failure.getTitle());
            click(failure, "OK");
            // The settings dialog still closes after the error has been acknowledged.
            assertTrue(TestSupport.waitFor(() -> !settings.isDisplayable(), 5000));
        }
        finally
        {
            TestSupport.CONFIG.delete();
            moved.renameTo(TestSupport.CONFIG);
        }
    }

    @Test
    public void openLogsFolderHandsTheFolderToTheOpener() throws Exception
    {
        // Counting earlier calls lets nextStubCall wait for the one this pick causes, expected to
        // be the log folder as a file URI.
        int calls = TestSupport.stubCalls("xdg-open").size();
        pick("Open logs folder");
        assertEquals(logFile.getParentFile().toURI().toString(), TestSupport.nextStubCall("xdg-open", calls));
    }

    @Test
    public void exitAsksFirstAndNoKeepsItRunning() throws Exception
    {
        pick("Exit");
        JDialog confirm = optionPane("Do you really want to exit RIA Helper?");
        click(confirm, "No");
        assertTrue(TestSupport.waitFor(() -> icon.getPopupMenu().getItem(0).isEnabled(), 5000));
        // After No the service keeps its one tray icon.
        assertEquals(1, SystemTray.getSystemTray().getTrayIcons().length);
    }

    @Test
    public void aRequestShowsTheBusyIconForASecond() throws Exception
    {
        // Compared by reference: the icon switches to another Image and back to this same object.
        Image standard = icon.getImage();
        Ws.connect(HttpClient.newHttpClient(), "ws://127.0.0.1:" + port + "/RIAHelper/RIAHelperWS").request("{\"msgType\":\"MSG_GETOSINFO_RQ\"}");
        assertTrue(TestSupport.waitFor(() -> icon.getImage() != standard, 2000));
        // Timed from when the change was seen, which may lag the switch, so the bound below is 700
        // ms rather than a full second.
        long busy = System.currentTimeMillis();
        assertTrue(TestSupport.waitFor(() -> icon.getImage() == standard, 5000));
        assertTrue(System.currentTimeMillis() - busy >= 700);
    }

    @Test
    public void purgerDeletesOldJnlpFilesOnly() throws Exception
    {
        // The purger scans this folder under the system temp directory.
        File dir = new File(System.getProperty("java.io.tmpdir"), "RIAHelper");
        dir.mkdirs();
        File old = new File(dir, "purge-old.re9jnlp"), fresh = new File(dir, "purge-fresh.re9jnlp"), other = new File(dir, "purge-old.txt");
        for (File f : new File[] { old, fresh, other }) Files.writeString(f.toPath(), "x");
        // Back-dated by 120000 ms (two minutes); the .txt file is just as old, so only the
        // extension separates the two, and the fresh file keeps the current time.
        old.setLastModified(System.currentTimeMillis() - 120000);
        other.setLastModified(System.currentTimeMillis() - 120000);
        // Waits up to 15 s for a purge pass.
        assertTrue(TestSupport.waitFor(() -> !old.exists(), 15000));
        assertTrue(fresh.exists());
        assertTrue(other.exists());
    }

    @Test
    public void autoUpdaterLaunchesTheUpdateCheckerAfterAMinute() throws Exception
    {
        // Allows 75 s, the one-minute delay plus margin, for the update-checker launch to appear
        // on the console.
        assertTrue(TestSupport.waitFor(() -> TestSupport.console().contains("launchApplicationInProcess(1949, FRAME)"), 75000));
    }
}
