package app.settings;

import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Tells the user that a JNLP is being downloaded, from open() until close().
 */
public class DownloadSession extends JDialog {
    public DownloadSession(Frame parent, boolean modal) {
        super(parent, modal);
        
        initComponents();
        
        this.setIconImage(new ImageIcon(getClass().getResource("/it/drarivo/riahelper/images/Icon.png")).getImage());
        this.setLocationRelativeTo(this.getOwner());
    }
    
    /**
     * Shows the dialog on the event thread, so that a modal dialog does not hold up the caller's
     * download.
     */
    public void open() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setVisible(true);
            }
        });
    }
    
    /**
     * Queued after open(), so the dialog goes away even when the download ends before it has
     * appeared.
     */
    public void close() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                dispose();
            }
        });
    }
    
    private void initComponents() {
        messageLabel = new JLabel();
        
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle(ZipResources.getInstance().getText("downloadSession.title"));
        setAlwaysOnTop(true);
        setResizable(false);
        
        messageLabel.setText(ZipResources.getInstance().getText("downloadSession.message"));
        messageLabel.setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));
        getContentPane().add(messageLabel);
        
        pack();
    }
    
    private JLabel messageLabel;
}
