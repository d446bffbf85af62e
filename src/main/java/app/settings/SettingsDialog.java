/*
 * Shows a Swing dialog that edits the application settings held in the ServerConfig singleton: the
 * JRE selection policy, JRE options, file logging and the update check. The constructor builds the
 * widgets and then copies the current config values into them. OK copies the widget values back,
 * asks the config to save, and passes the logging choices to Logger. Cancel or closing the window
 * discards any edits. Every visible label comes from a ZipResources key, so the wording is changed
 * through that lookup rather than in this code.
 */
package app.settings;

import app.config.ServerConfig;

import it.drarivo.riahelper.util.Logger;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

public class SettingsDialog extends JDialog {
    /**
     * modal is passed straight to JDialog, so when it is true, showing the dialog later blocks the
     * caller until OK or Cancel disposes it.
     */
    public SettingsDialog(Frame parent, boolean modal) {
        super(parent, modal);
        
        // The widgets must exist before anything below touches them, because every field starts
        // null. initComponents also calls pack, so the dialog already has its final size when it
        // is centred.
        initComponents();
        
        this.setIconImage(new ImageIcon(getClass().getResource("/it/drarivo/riahelper/images/Icon.png")).getImage());
        // Centring on the owner relies on the size that pack set inside initComponents.
        this.setLocationRelativeTo(this.getOwner());
        // This runs last so that config values replace the widget defaults set in initComponents,
        // such as the log-to-file box starting checked.
        loadSettings();
    }
    
    // JRE policy: 1 = prefer embedded, 2 = prefer installed, anything else = prefer newest
    private void loadSettings() {
        // Each branch reads getPolicyJre again from the singleton. Any value other than 1 or 2,
        // for example 0 or 5, falls through to the newest option, so exactly one radio button is
        // selected after loading.
        if(ServerConfig.getInstance().getPolicyJre() == 1)
            preferEmbeddedRadio.setSelected(true);
        else if(ServerConfig.getInstance().getPolicyJre() == 2)
            preferInstalledRadio.setSelected(true);
        else
            preferNewestRadio.setSelected(true);
        
        disableExpirationCheckBox.setSelected(ServerConfig.getInstance().isDisableJreExpChecks());
        
        openGlCheckBox.setSelected(ServerConfig.getInstance().isOpenGlPipeline());
        otherParamsField.setText(ServerConfig.getInstance().getOtherJreParams());
        
        logToFileBox.setSelected(ServerConfig.getInstance().isLogToFile());
        // The path field is read-only, so after this only the Browse chooser can change it.
        logFilePathField.setText(ServerConfig.getInstance().getLogFilePath());
        
        checkUpdatesBox.setSelected(ServerConfig.getInstance().isCheckForUpdates());
    }
    
    /**
     * Copies every widget value into the ServerConfig singleton regardless of the flag. The flag
     * only decides whether the config is then written out and the logging choices are pushed to
     * Logger. With false, the new values exist only in memory.
     */
    private void saveSettings(boolean applyLogSettings) {
        // The radios are tested in order, and the newest option is stored as 0. A policy loaded as
        // 5 is therefore rewritten as 0 once the dialog is confirmed.
        if(preferEmbeddedRadio.isSelected())
            ServerConfig.getInstance().setPolicyJre(1);
        else if(preferInstalledRadio.isSelected())
            ServerConfig.getInstance().setPolicyJre(2);
        else
            ServerConfig.getInstance().setPolicyJre(0);
        
        ServerConfig.getInstance().setDisableJreExpChecks(disableExpirationCheckBox.isSelected());
        ServerConfig.getInstance().setOpenGlPipeline(openGlCheckBox.isSelected());
        // The text goes to the config exactly as typed; this dialog does no trimming or validation
        // of the extra parameters.
        ServerConfig.getInstance().setOtherJreParams(otherParamsField.getText());
        
        ServerConfig.getInstance().setLogToFile(logToFileBox.isSelected());
        ServerConfig.getInstance().setLogFilePath(logFilePathField.getText());
        
        ServerConfig.getInstance().setCheckForUpdates(checkUpdatesBox.isSelected());
        
        if(applyLogSettings) {
            // A failed save is reported to the user and not retried. The in-memory config keeps
            // the new values either way.
            if(!ServerConfig.getInstance().save()) {
                javax.swing.JOptionPane.showMessageDialog(this, 
                        ZipResources.getInstance().getText("settings.failedToSave"),
                        ZipResources.getInstance().getText("generic.error"),
                        javax.swing.JOptionPane.ERROR_MESSAGE);
            }
            
            // Logger is updated even when saving failed, so the running session follows the new
            // choices. Both values are read back from the config, so Logger receives exactly what
            // was set above.
            Logger.setFileLogging(ServerConfig.getInstance().isLogToFile());
            Logger.setLogFile(ServerConfig.getInstance().getLogFilePath());
        }
    }
    
    /**
     * Uses a save-style chooser so the user can pick a log file that does not exist yet. The
     * field's current path is preselected, and the field changes only when the user approves, so
     * cancelling leaves it as it was.
     */
    private void chooseFile(JTextField field) {
        JFileChooser c = new JFileChooser();
        c.setFileSelectionMode(JFileChooser.FILES_ONLY);
        c.setSelectedFile(new File(field.getText()));
        
        int rVal = c.showSaveDialog(this);
        if(rVal == JFileChooser.APPROVE_OPTION)
            field.setText(c.getSelectedFile().getAbsolutePath());
    }
    
    /**
     * Creates every widget, sets its localized text, wires the three buttons to their handlers,
     * and lays everything out in two GroupLayouts: one for the settings panel and one for the
     * content pane holding that panel and the buttons.
     */
    private void initComponents() {
        buttonGroup = new ButtonGroup();
        panel = new JPanel();
        logToFileBox = new JCheckBox();
        logFilePathLabel = new JLabel();
        logFilePathField = new JTextField();
        browseButton = new JButton();
        jreSelPolicyLabel = new JLabel();
        preferEmbeddedRadio = new JRadioButton();
        preferInstalledRadio = new JRadioButton();
        preferNewestRadio = new JRadioButton();
        jreOptionsLabel = new JLabel();
        openGlCheckBox = new JCheckBox();
        otherParamsLabel = new JLabel();
        otherParamsField = new JTextField();
        disableExpirationCheckBox = new JCheckBox();
        checkUpdatesBox = new JCheckBox();
        cancelButton = new JButton();
        okButton = new JButton();

        // Closing through the window frame disposes the dialog without calling saveSettings, which
        // has the same effect as Cancel.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(ZipResources.getInstance().getText("settings.title"));

        panel.setBorder(BorderFactory.createTitledBorder(ZipResources.getInstance().getText("settings.title")));

        // This is only a starting value; loadSettings replaces it with the value from the config.
        logToFileBox.setSelected(true);
        logToFileBox.setText(ZipResources.getInstance().getText("settings.enableLogToFile"));

        logFilePathLabel.setText(ZipResources.getInstance().getText("settings.logFilePathname"));

        // The field is not editable, so the path can only come from the config or from the Browse
        // chooser.
        logFilePathField.setEditable(false);

        browseButton.setText(ZipResources.getInstance().getText("generic.browse"));
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onBrowseClicked(evt);
            }
        });

        jreSelPolicyLabel.setText(ZipResources.getInstance().getText("settings.jreSelPolicy"));

        // The group keeps the three policy radios mutually exclusive, which is what lets
        // saveSettings test them one after another with if/else.
        buttonGroup.add(preferEmbeddedRadio);
        preferEmbeddedRadio.setText(ZipResources.getInstance().getText("settings.jrePreferEmbedded"));

        buttonGroup.add(preferInstalledRadio);
        preferInstalledRadio.setText(ZipResources.getInstance().getText("settings.jrePreferInstalled"));

        buttonGroup.add(preferNewestRadio);
        preferNewestRadio.setText(ZipResources.getInstance().getText("settings.jrePreferNewest"));

        jreOptionsLabel.setText(ZipResources.getInstance().getText("settings.jreOptions"));

        openGlCheckBox.setText(ZipResources.getInstance().getText("settings.jreEnableOpenGL"));

        otherParamsLabel.setText(ZipResources.getInstance().getText("settings.jreOtherRuntimeParams"));

        disableExpirationCheckBox.setText(ZipResources.getInstance().getText("settings.jreDisableExpirationCheck"));
        
        checkUpdatesBox.setText(ZipResources.getInstance().getText("settings.checkForUpdates"));

        // GroupLayout needs every component placed in both the horizontal and the vertical group.
        // A component added to only one of them causes an error when the layout is computed.
        GroupLayout panelLayout = new GroupLayout(panel);
        panel.setLayout(panelLayout);
        // Horizontally, the update box sits alone. The log-path row is indented 21 pixels, and its
        // field has a preferred width of 349 and can grow. The radios are indented 10 pixels under
        // their label, and the JRE option rows are indented 10 pixels. Gaps with a zero minimum
        // and Short.MAX_VALUE maximum push spare width to the right of the shorter rows.
        panelLayout.setHorizontalGroup(
            panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(panelLayout.createSequentialGroup()
                        .addComponent(checkUpdatesBox)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(panelLayout.createSequentialGroup()
                        .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(panelLayout.createSequentialGroup()
                                .addGap(21, 21, 21)
                                .addComponent(logFilePathLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(logFilePathField, GroupLayout.DEFAULT_SIZE, 349, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(browseButton))
                            .addGroup(panelLayout.createSequentialGroup()
                                .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addGroup(panelLayout.createSequentialGroup()
                                        .addGap(10, 10, 10)
                                        .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                            .addComponent(preferNewestRadio)
                                            .addComponent(preferInstalledRadio)
                                            .addComponent(preferEmbeddedRadio)))
                                    .addComponent(logToFileBox)
                                    .addComponent(jreSelPolicyLabel)
                                    .addComponent(jreOptionsLabel))
                                .addGap(0, 0, Short.MAX_VALUE)))
                        .addContainerGap())
                    .addGroup(panelLayout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(panelLayout.createSequentialGroup()
                                .addComponent(disableExpirationCheckBox)
                                .addGap(0, 0, Short.MAX_VALUE))
                            .addGroup(panelLayout.createSequentialGroup()
                                .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addGroup(panelLayout.createSequentialGroup()
                                        .addComponent(otherParamsLabel)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(otherParamsField))
                                    .addComponent(openGlCheckBox))
                                .addGap(10, 10, 10)))))
            )
        );
        // Vertically, the sections run top to bottom as policy, JRE options, logging and update
        // check, with 18-pixel gaps between them. Label-and-field rows align on their text
        // baseline.
        panelLayout.setVerticalGroup(
            panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jreSelPolicyLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(preferEmbeddedRadio)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(preferInstalledRadio)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(preferNewestRadio)
                .addGap(18, 18, 18)
                .addComponent(jreOptionsLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(disableExpirationCheckBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(openGlCheckBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(otherParamsLabel)
                    .addComponent(otherParamsField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(logToFileBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(logFilePathLabel)
                    .addComponent(logFilePathField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(browseButton))
                .addGap(18, 18, 18)
                .addComponent(checkUpdatesBox)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        cancelButton.setText(ZipResources.getInstance().getText("generic.cancel"));
        // Anonymous listeners only forward the event, so the button behaviour lives in the named
        // handler methods below.
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onCancelClicked(evt);
            }
        });

        okButton.setText(ZipResources.getInstance().getText("generic.ok"));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onOkClicked(evt);
            }
        });

        GroupLayout mainLayout = new GroupLayout(getContentPane());
        getContentPane().setLayout(mainLayout);
        // The stretchable gap of 0 to 464 pixels pushes OK and then Cancel to the right edge,
        // while the panel takes the full width.
        mainLayout.setHorizontalGroup(
            mainLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(mainLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(mainLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, mainLayout.createSequentialGroup()
                        .addGap(0, 464, Short.MAX_VALUE)
                        .addComponent(okButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cancelButton))
                    .addComponent(panel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // The panel is held at its preferred height, and any extra height goes into the gap above
        // the buttons, which stay at the bottom on a shared baseline.
        mainLayout.setVerticalGroup(
            mainLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, mainLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(panel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(mainLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(cancelButton)
                    .addComponent(okButton))
                .addContainerGap())
        );

        // pack sizes the dialog from the layouts above.
        pack();
    }

    private void onBrowseClicked(ActionEvent evt) {                                         
        chooseFile(logFilePathField);
    }

    /**
     * Saves and then always disposes, even after a failed save was reported, so the dialog never
     * stays open for a retry.
     */
    private void onOkClicked(ActionEvent evt) {                                         
        saveSettings(true);
        dispose();
    }

    /**
     * Disposes without touching ServerConfig, so any edits in the widgets are dropped. The current
     * values are loaded again only when a new dialog is constructed.
     */
    private void onCancelClicked(ActionEvent evt) {                                             
        dispose();
    }

    /**
     * All widget fields are assigned only in initComponents and stay null until it runs.
     */
    private JButton cancelButton;
    private JCheckBox checkUpdatesBox;
    private JCheckBox disableExpirationCheckBox;
    private JCheckBox logToFileBox;
    private JLabel jreOptionsLabel;
    private JRadioButton preferEmbeddedRadio;
    private JRadioButton preferInstalledRadio;
    private JRadioButton preferNewestRadio;
    private ButtonGroup buttonGroup;
    private JLabel jreSelPolicyLabel;
    private JButton browseButton;
    private JLabel logFilePathLabel;
    private JTextField logFilePathField;
    private JButton okButton;
    private JCheckBox openGlCheckBox;
    private JLabel otherParamsLabel;
    private JTextField otherParamsField;
    private JPanel panel;
}
