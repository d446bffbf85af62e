/*
 * Shows a modal information dialog with a title, a manufacturer block and a small table of runtime
 * facts read from system properties and the JVM. The constructor builds the widgets in
 * initComponents, then populateInfo fills placeholders and values, then it sets the window icon
 * and centres the dialog on its owner. Layout is two nested GroupLayouts: the content pane stacks
 * the title label over infoPanel, and infoPanel arranges separators, the contact row, two
 * label/value rows and the OK button. When infoPanel changes size, the whole dialog is re-packed
 * and re-centred; OK disposes it.
 */
package app.settings;

import it.drarivo.riahelper.util.DecimalFormatter;
import it.drarivo.riahelper.util.StringUtil;

public class AboutDialog extends javax.swing.JDialog {
	private javax.swing.JLabel maxHeapLabel;
	private javax.swing.JLabel maxHeapValue;
	private javax.swing.JLabel jreVersionLabel;
	private javax.swing.JLabel jreVersionValue;
	private javax.swing.JPanel infoPanel;
	private javax.swing.JLabel manufacturerIcon;
	private javax.swing.JLabel addressLabel;
	private javax.swing.JLabel contactLabel;
	private javax.swing.JButton okButton;
	private javax.swing.JLabel osNameLabel;
	private javax.swing.JLabel osNameValue;
	private javax.swing.JLabel osVersionLabel;
	private javax.swing.JLabel osVersionValue;
	private javax.swing.JSeparator middleSeparator;
	private javax.swing.JLabel systemInfoLabel;
	private javax.swing.JSeparator topSeparator;
	private javax.swing.JLabel titleLabel;

	@SuppressWarnings("deprecation")
	public AboutDialog(java.awt.Frame parent) {
		// DOCUMENT_MODAL blocks input only to windows that share the owner's top-level document
		// root, not to every window in the application.
		super(parent, java.awt.Dialog.ModalityType.DOCUMENT_MODAL);

		// Order matters: populateInfo rewrites text that initComponents set, so swapping the calls
		// would leave the placeholders in place. An exception from either is printed, and the
		// dialog still gets its icon and position, possibly with incomplete contents.
		try {
			this.initComponents();
			this.populateInfo();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// set the window icon
		this.setIconImage(new javax.swing.ImageIcon(this.getClass().getResource(
			"/it/drarivo/riahelper/images/Icon.png")).getImage());
		// This runs after the pack inside initComponents, so the final size is known when the
		// dialog is centred on its owner.
		this.setLocationRelativeTo(this.getOwner());
	}

	@SuppressWarnings("deprecation")
	private final void populateInfo() {
		// Each call reads the label's current text and writes back the substituted version. The
		// second call works on the result of the first, so both placeholders end up replaced in
		// the same HTML string.
		this.titleLabel.setText(StringUtil.replaceAll(this.titleLabel.getText(), "X.Y.Z", "1.0.14"));
		this.titleLabel.setText(StringUtil.replaceAll(this.titleLabel.getText(), "_COPYRIGHTNOTICE_",
			"Copyright 2002-2023, Acme. All rights reserved."));

		this.osNameValue.setText(System.getProperty("os.name"));
		this.osVersionValue.setText(System.getProperty("os.version"));
		// maxMemory returns a long, so the division is integer division: 268435456 bytes gives
		// 256, and 268959744 bytes (256.5 MB) also gives 256. The fraction is dropped before
		// formatDouble sees the value. When the JVM has no heap limit, maxMemory returns
		// Long.MAX_VALUE.
		this.maxHeapValue.setText(DecimalFormatter.formatDouble((Runtime.getRuntime().maxMemory() / (1024 * 1024)), 1) + " MB");
		// Appends the CPU architecture in parentheses after the Java version.
		this.jreVersionValue.setText(System.getProperty("java.version") + " (" + System.getProperty("os.arch") + ")");
	}

	private void initComponents() {
		this.titleLabel = new javax.swing.JLabel();
		this.infoPanel = new javax.swing.JPanel();
		this.topSeparator = new javax.swing.JSeparator();
		this.manufacturerIcon = new javax.swing.JLabel();
		this.addressLabel = new javax.swing.JLabel();
		this.contactLabel = new javax.swing.JLabel();
		this.middleSeparator = new javax.swing.JSeparator();
		this.systemInfoLabel = new javax.swing.JLabel();
		this.osNameLabel = new javax.swing.JLabel();
		this.osNameValue = new javax.swing.JLabel();
		this.osVersionLabel = new javax.swing.JLabel();
		this.osVersionValue = new javax.swing.JLabel();
		this.maxHeapLabel = new javax.swing.JLabel();
		this.maxHeapValue = new javax.swing.JLabel();
		this.jreVersionLabel = new javax.swing.JLabel();
		this.jreVersionValue = new javax.swing.JLabel();
		this.okButton = new javax.swing.JButton();

		// Closing from the title bar releases the window in the same way the OK button does,
		// instead of only hiding it.
		this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		// A ZipResources must already exist, because getInstance returns the last one created and
		// returns null before any has been built. An exception here ends initComponents early and
		// is caught in the constructor.
		this.setTitle(ZipResources.getInstance().getText("about.title"));
		this.setResizable(false);

		// The two placeholder tokens in this HTML are exactly what populateInfo searches for. If
		// one is renamed only here, it stays visible in the dialog.
		this.titleLabel
			.setText("<html> <strong>Acme RIA Helper, version X.Y.Z</strong><br/>Rich internet applications helper utility<br/>_COPYRIGHTNOTICE_<br/></html>");

		// The listener watches infoPanel, not the dialog. Its handler re-packs the dialog when the
		// panel's size changes.
		this.infoPanel.addComponentListener(new java.awt.event.ComponentAdapter() {
			@Override
			public void componentResized(java.awt.event.ComponentEvent evt) {
				AboutDialog.this.onResized(evt);
			}
		});

		this.manufacturerIcon.setIcon(new javax.swing.ImageIcon(this.getClass().getResource(
			"/it/drarivo/riahelper/images/Manufacturer.png")));

		this.addressLabel
			.setText("<html>\nAcme s.r.l.<br/>\nExample Street, 1<br/>\n00000 - Example Town<br/>\nItaly</html>");
		this.contactLabel
			.setText("<html>\nContact Acme at:<br/>\n<a href='mailto:info@acme.example'>info@acme.example</a><br/>\n<a href='https://www.acme.example'>https://www.acme.example<br/>\n</html>");
		this.systemInfoLabel.setText("<html><b>System information</b></html>");
		this.osNameLabel.setText("OS name:");
		this.osVersionLabel.setText("OS version:");
		this.maxHeapLabel.setText("Max heap size:");
		this.jreVersionLabel.setText("JRE version:");

		this.okButton.setText("OK");
		this.okButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				AboutDialog.this.onOkClicked(evt);
			}
		});

		// Horizontally, a container gap sits on each side. Both separators span the full width,
		// and the OK button is pushed to the right by a gap that can grow without bound while the
		// button stays 100 pixels wide. The rows put 18 pixels between a label and its value and
		// 50 pixels between column pairs. The trailing gap after the rows prefers 377 pixels,
		// which widens the panel past its content.
		javax.swing.GroupLayout infoPanelLayout = new javax.swing.GroupLayout(this.infoPanel);
		this.infoPanel.setLayout(infoPanelLayout);
		infoPanelLayout
			.setHorizontalGroup(infoPanelLayout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
					infoPanelLayout
						.createSequentialGroup()
						.addContainerGap()
						.addGroup(
							infoPanelLayout
								.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addComponent(this.middleSeparator)
								.addComponent(this.topSeparator, javax.swing.GroupLayout.Alignment.TRAILING)
								.addGroup(
									javax.swing.GroupLayout.Alignment.TRAILING,
									infoPanelLayout.createSequentialGroup().addGap(0, 0, Short.MAX_VALUE)
										.addComponent(this.okButton, javax.swing.GroupLayout.PREFERRED_SIZE, 100,
											javax.swing.GroupLayout.PREFERRED_SIZE))
								.addGroup(
									infoPanelLayout
										.createSequentialGroup()
										.addGroup(
											infoPanelLayout
												.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
												.addComponent(this.systemInfoLabel,
													javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
													javax.swing.GroupLayout.PREFERRED_SIZE)
												.addGroup(
													infoPanelLayout
														.createSequentialGroup()
														.addComponent(this.manufacturerIcon)
														.addGap(18, 18, 18)
														.addComponent(this.addressLabel,
															javax.swing.GroupLayout.PREFERRED_SIZE,
															javax.swing.GroupLayout.DEFAULT_SIZE,
															javax.swing.GroupLayout.PREFERRED_SIZE).addGap(50, 50, 50)
														.addComponent(this.contactLabel,
															javax.swing.GroupLayout.PREFERRED_SIZE,
															javax.swing.GroupLayout.DEFAULT_SIZE,
															javax.swing.GroupLayout.PREFERRED_SIZE))
												.addGroup(
													infoPanelLayout
														.createSequentialGroup()
														.addComponent(this.osNameLabel)
														.addGap(18, 18, 18)
														.addComponent(this.osNameValue)
														.addGap(50, 50, 50)
														.addComponent(this.maxHeapLabel)
														.addGap(18, 18, 18)
														.addComponent(this.maxHeapValue))
												.addGroup(
													infoPanelLayout
														.createSequentialGroup()
														.addComponent(this.osVersionLabel)
														.addGap(18, 18, 18)
														.addComponent(this.osVersionValue)
														.addGap(50, 50, 50)
														.addComponent(this.jreVersionLabel)
														.addGap(18, 18, 18)
														.addComponent(this.jreVersionValue))).addGap(0, 377, Short.MAX_VALUE)))
						.addContainerGap()));

		// Linking sizes gives each pair the width of its wider member, so the second column starts
		// at the same x in both rows.
		infoPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] { this.maxHeapValue,
			this.jreVersionValue });

		infoPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] { this.osNameValue,
			this.osVersionValue });

		infoPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] { this.osNameLabel,
			this.osVersionLabel });

		infoPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] { this.maxHeapLabel,
			this.jreVersionLabel });

		// Vertically, the top separator is fixed at 2 pixels and blocks are spaced 18 pixels
		// apart. The address and contact labels share a baseline beside the icon, and a growable
		// gap above OK keeps the button at the bottom.
		infoPanelLayout
			.setVerticalGroup(infoPanelLayout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
					infoPanelLayout
						.createSequentialGroup()
						.addGap(0, 0, 0)
						.addComponent(this.topSeparator, javax.swing.GroupLayout.PREFERRED_SIZE, 2,
							javax.swing.GroupLayout.PREFERRED_SIZE)
						.addGap(18, 18, 18)
						.addGroup(
							infoPanelLayout
								.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addGroup(
									infoPanelLayout
										.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(this.addressLabel, javax.swing.GroupLayout.PREFERRED_SIZE,
											javax.swing.GroupLayout.DEFAULT_SIZE,
											javax.swing.GroupLayout.PREFERRED_SIZE)
										.addComponent(this.contactLabel, javax.swing.GroupLayout.PREFERRED_SIZE,
											javax.swing.GroupLayout.DEFAULT_SIZE,
											javax.swing.GroupLayout.PREFERRED_SIZE))
								.addComponent(this.manufacturerIcon))
						.addGap(18, 18, 18)
						.addComponent(this.middleSeparator, javax.swing.GroupLayout.PREFERRED_SIZE,
							javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addGap(18, 18, 18)
						.addComponent(this.systemInfoLabel, javax.swing.GroupLayout.PREFERRED_SIZE,
							javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(
							infoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addComponent(this.osNameLabel).addComponent(this.osNameValue)
								.addComponent(this.maxHeapLabel).addComponent(this.maxHeapValue))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(
							infoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addComponent(this.osVersionLabel).addComponent(this.osVersionValue)
								.addComponent(this.jreVersionLabel).addComponent(this.jreVersionValue))
						.addGap(18, 18, Short.MAX_VALUE).addComponent(this.okButton).addContainerGap()));

		// All eight row cells share one height, so both rows are equally tall whatever their text.
		infoPanelLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] { this.maxHeapLabel,
			this.maxHeapValue, this.jreVersionLabel, this.jreVersionValue, this.osNameLabel, this.osNameValue,
			this.osVersionLabel, this.osVersionValue });

		// The content pane shows infoPanel at its preferred width and the title indented by a
		// container gap. Vertically, the title sits on top with a gap of at least 18 pixels that
		// can grow, and infoPanel touches the bottom edge.
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this.getContentPane());
		this.getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addComponent(this.infoPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
				javax.swing.GroupLayout.PREFERRED_SIZE)
			.addGroup(
				layout.createSequentialGroup().addContainerGap()
					.addComponent(this.titleLabel, javax.swing.GroupLayout.PREFERRED_SIZE,
						javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)));
		layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
			javax.swing.GroupLayout.Alignment.TRAILING,
			layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(this.titleLabel, javax.swing.GroupLayout.PREFERRED_SIZE,
					javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE).addGap(18, 18, Short.MAX_VALUE)
				.addComponent(this.infoPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
					javax.swing.GroupLayout.PREFERRED_SIZE).addGap(0, 0, 0)));

		// pack uses the preferred sizes at this point, before populateInfo fills in the
		// placeholders and values. onResized packs again when infoPanel's size changes.
		this.pack();
	}

	private void onOkClicked(java.awt.event.ActionEvent evt) {
		this.dispose();
	}

	/**
	 * Runs when infoPanel's size changes, for example after its labels receive longer text. pack
	 * recomputes the dialog size and revalidate lays it out again. Centring is repeated because
	 * pack can change the size, which would leave the old position off-centre.
	 */
	private void onResized(java.awt.event.ComponentEvent event) {
		this.pack();
		this.revalidate();
		this.setLocationRelativeTo(this.getOwner());
		this.repaint();
	}
}
