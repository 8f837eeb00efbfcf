/*
 * Swing panel for shipping settings. It edits one printer spex (print on or off, copies, target
 * printer, soft-copy directory), a pass code, and a table that maps shipping services to label
 * layouts picked from group and layout combo boxes. The constructor builds the widgets, then init
 * creates the LayoutSpexManager and fills the services and layout groups, and only then does
 * initPrinters read the printer spex, because it needs the manager. Every widget reports its
 * events to this object, which dispatches by source or action command and writes changes straight
 * to the LayoutSpexManager or ShippingSettings. Clicking the status icon marks a layout as the
 * chosen one.
 */
package com.ralvevio.console;

import com.ralvevio.action.ShippingSettings;
import com.ralvevio.console.actions.LayoutSpexManager;
import com.ralvevio.core.JComSpex;
import com.ralvevio.core.PrinterSpex;
import com.ralvevio.util.AppUtils;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.LayoutStyle;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ShippingSettingsPanel extends JPanel implements ItemListener,
		ActionListener, ChangeListener,MouseListener {
	/**
	 * Key under which the label printer spex is read and written in the LayoutSpexManager. Every
	 * printer handler uses this same key, so they all edit one record.
	 */
	public static final String ID_PSPEX_LABEL = "defaultPrinter";
	/**
	 * Screen-label bundle that supplies all captions, tooltips, icon resource paths and the
	 * default pass code text.
	 */
	private ResourceBundle resourceMap = AppUtils.getScreenLabels();
	private JTable labelTable;
	private JScrollPane innerView;
	private JButton delLayout;
	private JLabel appliedLabel;
	private JPanel configPanel;
	private JPanel designPanel;
	private JTextField passCodeTxt;
	private JPanel layoutControls;
	private JComboBox layoutGroups;
	private JComboBox layouts;
	private JToolBar mnuLayout;
	private JLabel passCodeLbl;
	private JButton savePassCode;
	private JButton saveLayout;
	private JPanel sizeControls;
	private JComboBox shippingServices;
	
	/**
	 * Set while updateLayouts rebuilds the layouts combo. Each add or remove there fires item
	 * events, and this flag makes updateSpex ignore them, so the status icon is refreshed once,
	 * after the list is complete.
	 */
	private boolean editingLayouts = false;
	
	/**
	 * Known service names shown in the editable services combo. Being a HashSet, duplicates
	 * collapse and the combo order follows hash order, not insertion order. It is only added to,
	 * never cleared.
	 */
	private Set<String> services = new HashSet<String>();
	/**
	 * Null until init runs. Each call to init replaces it with a new manager, so no spex object
	 * should be kept across calls to init.
	 */
	private LayoutSpexManager spexManager = null;
	private ShippingSettings settings = new ShippingSettings();
	private JCheckBox printLabelChk;
	private JTextField copiesTxt;
	private JLabel copiesLbl;
	private JComboBox printers;
	private JCheckBox softCopyChk;
	private JTextField fileNameTxt;
	private JButton browseBtn;
	private JLabel printerLbl;


	/**
	 * The order matters: init fills combos that initComponents creates, and initPrinters
	 * dereferences spexManager, which init creates.
	 */
	public ShippingSettingsPanel() {		
		initComponents();
		init();
		initPrinters();
	}
	
	/**
	 * Also called again when a tabbed pane selects this panel (see stateChanged), to reload the
	 * manager, the service list and the layout groups.
	 */
	public void init() {
		spexManager = new LayoutSpexManager();				
		initServices();
		initLayouts();
	}
		

	/**
	 * Creates every widget first, then wires listeners and builds nested GroupLayouts: a pass-code
	 * sub-panel inside configPanel, the group/layout and service boxes, the toolbar, the mapping
	 * table, and last the outer layout with configPanel on the left and the rest stacked on the
	 * right.
	 */
	private void initComponents() {

		configPanel = new JPanel();
		printLabelChk = new JCheckBox();
		copiesTxt = new JTextField();
		copiesLbl = new JLabel();
		printers = new JComboBox();
		softCopyChk = new JCheckBox();
		fileNameTxt = new JTextField();
		browseBtn = new JButton();
		printerLbl = new JLabel();
		passCodeTxt = new JTextField();
		passCodeLbl = new JLabel();
		savePassCode = new JButton();
		designPanel = new JPanel();
		layoutControls = new JPanel();
		layoutGroups = new JComboBox();
		layouts = new JComboBox();
		sizeControls = new JPanel();
		shippingServices = new JComboBox();
		mnuLayout = new JToolBar();
		saveLayout = new JButton();
		delLayout = new JButton();
		appliedLabel = new JLabel();
		
		// The label acts as a button: clicking it toggles whether the selected layout is the
		// chosen one (see mouseClicked).
		appliedLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		appliedLabel.addMouseListener(this);

		configPanel.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		configPanel.setName("configPanel"); // NOI18N

		printLabelChk.setText(resourceMap.getString("printLabelChk.text")); // NOI18N
		printLabelChk.setName("printLabelChk"); // NOI18N

		copiesTxt.setHorizontalAlignment(SwingConstants.CENTER);
		copiesTxt.setName("copiesTxt"); // NOI18N

		copiesLbl.setText(resourceMap.getString("copiesLbl.text")); // NOI18N
		copiesLbl.setName("copiesLbl"); // NOI18N

		printers.setName("printers"); // NOI18N

		softCopyChk.setText(resourceMap.getString("softCopyChk.text")); // NOI18N
		softCopyChk.setName("softCopyChk"); // NOI18N

		// Read-only; its text changes only through the directory chooser opened by the browse
		// button.
		fileNameTxt.setEditable(false);
		fileNameTxt.setName("fileNameTxt"); // NOI18N

		browseBtn.setText(resourceMap.getString("browseBtn.text")); // NOI18N
		browseBtn.setActionCommand("browse");
		browseBtn.addActionListener(this);
		browseBtn.setName("browseBtn"); // NOI18N

		printerLbl.setText(resourceMap.getString("printerLbl.text")); // NOI18N
		printerLbl.setName("printerLbl"); // NOI18N

		passCodeLbl.setText(resourceMap.getString("passCode.text"));

		// A stored pass code wins; when there is none (null), the bundle's default text is shown
		// instead.
		String passcode = settings.getPassCode();
		if(passcode==null)passcode = resourceMap.getString("passCode.default.text"); 
		
		passCodeTxt.setText(passcode);
		savePassCode.setText(resourceMap.getString("passCode.save.text")); // NOI18N
		savePassCode.setActionCommand("savePassCode");
		savePassCode.addActionListener(this);
		
		JPanel passcodePanel = new JPanel();
		GroupLayout layout = new GroupLayout(passcodePanel);
		passcodePanel.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING)
				.addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(Alignment.TRAILING)
						.addGroup(Alignment.LEADING, layout.createParallelGroup(Alignment.TRAILING, false)
								.addComponent(passCodeLbl, Alignment.LEADING).addComponent(passCodeTxt)
								.addComponent(savePassCode, Alignment.TRAILING))).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING)
				.addGroup(layout.createSequentialGroup().addGap(28, 28, 28).addComponent(passCodeLbl).addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(passCodeTxt, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.RELATED).addComponent(savePassCode, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)));
		
		

		GroupLayout configPanelLayout = new GroupLayout(configPanel);
		configPanel.setLayout(configPanelLayout);
		configPanelLayout
				.setHorizontalGroup(configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
						configPanelLayout.createSequentialGroup().addContainerGap().addGroup(configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
								.addComponent(passcodePanel, Alignment.LEADING)
								.addGroup(javax.swing.GroupLayout.Alignment.LEADING, configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
										.addComponent(softCopyChk, javax.swing.GroupLayout.Alignment.LEADING)
										.addComponent(printerLbl, javax.swing.GroupLayout.Alignment.LEADING)
										.addComponent(printers, javax.swing.GroupLayout.Alignment.LEADING, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addGroup(javax.swing.GroupLayout.Alignment.LEADING, configPanelLayout.createSequentialGroup().addComponent(printLabelChk).addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(copiesTxt,
												javax.swing.GroupLayout.PREFERRED_SIZE, 31, javax.swing.GroupLayout.PREFERRED_SIZE)
												.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(copiesLbl))
										.addComponent(fileNameTxt, javax.swing.GroupLayout.Alignment.LEADING)
										.addComponent(browseBtn, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))).addContainerGap()));
		configPanelLayout
				.setVerticalGroup(configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
						configPanelLayout.createSequentialGroup().addGap(28, 28, 28).addGroup(
								configPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(printLabelChk).addComponent(copiesTxt, javax.swing.GroupLayout.PREFERRED_SIZE,
												javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(copiesLbl)).addGap(
								8, 8, 8).addComponent(printerLbl).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(printers,
								javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE).addGap(
								27, 27, 27).addComponent(softCopyChk).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED).addComponent(
								fileNameTxt, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
								javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(browseBtn)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED).addComponent(passcodePanel, javax.swing.GroupLayout.DEFAULT_SIZE,
										229, Short.MAX_VALUE)));

		layoutControls.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap
				.getString("ShippingLayouts.border.title")));
		layoutControls.setName("layoutControls");

		layoutGroups.setName("layoutGroups");
		// The group listener is attached before init fills this combo. Adding the first group
		// selects it, which already triggers updateLayouts and fills the layouts combo.
		layoutGroups.addItemListener(this);

		layouts.setName("layouts");
		layouts.addItemListener(this);

		GroupLayout layoutControlsLayout = new GroupLayout(layoutControls);
		layoutControls.setLayout(layoutControlsLayout);
		layoutControlsLayout.setHorizontalGroup(layoutControlsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				layoutControlsLayout.createSequentialGroup().addComponent(layoutGroups, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(
						javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(layouts, javax.swing.GroupLayout.PREFERRED_SIZE, 130, javax.swing.GroupLayout.PREFERRED_SIZE).addGap(10, 10, 10).addComponent(
						appliedLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE)).addGroup(
				javax.swing.GroupLayout.Alignment.TRAILING,
				layoutControlsLayout.createSequentialGroup().addContainerGap()));
		layoutControlsLayout.setVerticalGroup(layoutControlsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				layoutControlsLayout.createSequentialGroup().addGroup(
						layoutControlsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(layoutGroups, javax.swing.GroupLayout.PREFERRED_SIZE,
								javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(layouts, javax.swing.GroupLayout.PREFERRED_SIZE,
								javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(appliedLabel, javax.swing.GroupLayout.PREFERRED_SIZE,
								javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED).addGroup(
						layoutControlsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)).addContainerGap(3, Short.MAX_VALUE)));

		sizeControls.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap
				.getString("ShippingServices.border.title")));
		sizeControls.setName("sizeControls");

		// Editable so that a service name not yet known can be typed in; saveLayout then adds that
		// name to services.
		shippingServices.setEditable(true);
		shippingServices.setName("sizes");
		shippingServices.setActionCommand("sizechanged");

		GroupLayout sizeControlsLayout = new GroupLayout(sizeControls);
		sizeControls.setLayout(sizeControlsLayout);
		sizeControlsLayout.setHorizontalGroup(sizeControlsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				sizeControlsLayout.createSequentialGroup().addComponent(shippingServices, javax.swing.GroupLayout.PREFERRED_SIZE, 200, javax.swing.GroupLayout.PREFERRED_SIZE).addGap(
						159, 159, 159)));
		sizeControlsLayout.setVerticalGroup(sizeControlsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				sizeControlsLayout.createSequentialGroup().addGroup(
						sizeControlsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(shippingServices, javax.swing.GroupLayout.PREFERRED_SIZE,
								javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 11,
						Short.MAX_VALUE).addGroup(sizeControlsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE))));

		mnuLayout.setFloatable(false);
		mnuLayout.setRollover(true);
		mnuLayout.setName("mnuLayout");

		saveLayout.setText(resourceMap.getString("ShippingManager.addMapping.text"));
		saveLayout.setActionCommand("saveLayout");
		saveLayout.addActionListener(this);
		saveLayout.setFocusable(false);
		saveLayout.setHorizontalTextPosition(SwingConstants.CENTER);
		saveLayout.setName("saveLayout");
		saveLayout.setVerticalTextPosition(SwingConstants.BOTTOM);
		

		delLayout.setText(resourceMap.getString("ShippingManager.delMapping.text")); // NOI18N
		delLayout.setActionCommand("delLayout");
		delLayout.addActionListener(this);
		delLayout.setFocusable(false);
		delLayout.setHorizontalTextPosition(SwingConstants.CENTER);
		delLayout.setName("delLayout");
		delLayout.setVerticalTextPosition(SwingConstants.BOTTOM);
		

		GroupLayout toolPaneLayout = new GroupLayout(mnuLayout);
		mnuLayout.setLayout(toolPaneLayout);
		toolPaneLayout.setHorizontalGroup(toolPaneLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				toolPaneLayout.createSequentialGroup().addContainerGap().addComponent(saveLayout).addGap(12, 12, 12).addComponent(delLayout).addContainerGap()));
		toolPaneLayout.setVerticalGroup(toolPaneLayout.createParallelGroup(GroupLayout.Alignment.CENTER).addGroup(
				toolPaneLayout.createSequentialGroup().addGroup(toolPaneLayout.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(saveLayout).addComponent(
						delLayout))));

		// Builds the mapping table inside designPanel, which must exist before the outer layout
		// below places it.
		buildTable();

		GroupLayout layout2 = new GroupLayout(this);
		setLayout(layout2);
		layout2.setHorizontalGroup(layout2.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				layout2.createSequentialGroup().addComponent(configPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
						javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(
						layout2.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
								layout2.createSequentialGroup().addComponent(sizeControls, javax.swing.GroupLayout.PREFERRED_SIZE, 224, javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(
										javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(layoutControls, javax.swing.GroupLayout.PREFERRED_SIZE, 298,
										javax.swing.GroupLayout.PREFERRED_SIZE)).addComponent(mnuLayout, javax.swing.GroupLayout.DEFAULT_SIZE, 564, Short.MAX_VALUE).addComponent(
								designPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 526, javax.swing.GroupLayout.PREFERRED_SIZE)).addContainerGap()));
		layout2.setVerticalGroup(layout2.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				layout2.createSequentialGroup().addGap(18, 18, 18).addComponent(mnuLayout, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE).addPreferredGap(
						LayoutStyle.ComponentPlacement.UNRELATED).addGroup(
						layout2.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false).addComponent(sizeControls, javax.swing.GroupLayout.DEFAULT_SIZE,
								javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(layoutControls, javax.swing.GroupLayout.DEFAULT_SIZE,
								javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(
						designPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addComponent(configPanel,
				javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));

	}
	
	/**
	 * Runs after init. It reads the label printer spex and loads each widget from it, adding each
	 * listener only after that widget's value is set, so that loading does not write the values
	 * straight back to the manager.
	 */
	private void initPrinters() {
		printers.removeAllItems();
		// Entry 0 is the localized default-printer label; itemStateChanged stores index 0 as the
		// value "default" rather than as this text.
		printers.addItem(resourceMap.getString("defaultPrinter.text"));
		// Null flavor and null attributes ask for every print service the platform knows.
		PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
		for (PrintService service: printServices) {
			printers.addItem(service.getName());
		}
		
		PrinterSpex spex = spexManager.getPrinterSpex(ID_PSPEX_LABEL);
		if("default".equals(spex.getTargetPrinter())) {
			printers.setSelectedItem(0);
		} else {
			printers.setSelectedItem(spex.getTargetPrinter());
		}
		printers.addItemListener(this);
		
		printLabelChk.setSelected(spex.isPrintRequired());
		// A ChangeListener on a check box fires on any button-model change, such as press, arm or
		// rollover, not only on selection. Each of those events writes the current selected state
		// back.
		printLabelChk.addChangeListener(this);
		
		copiesTxt.setText(spex.getCopies());
		// The action fires when Enter is pressed in the field; actionPerformed matches it by
		// source.
		copiesTxt.addActionListener(this);
				
		softCopyChk.setSelected(spex.isSoftCopyRequired());
		softCopyChk.addChangeListener(this);
		
		fileNameTxt.setText(spex.getFilename());
	}

	/**
	 * Opens a directory-only chooser. The soft-copy file name stored in the spex is the absolute
	 * path of the chosen directory.
	 */
	private void setSoftCopyFile() {
		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int option = fc.showDialog(this, resourceMap.getString("softCopy.selectFile.text"));
		File selected = option == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null;
		// When cancelled or with no selection the field and the stored spex are left unchanged.
		if(selected!=null) {
			fileNameTxt.setText(selected.getAbsolutePath());
			// The spex is fetched fresh, changed and stored back, the same read-modify-write
			// pattern that every printer handler uses.
			PrinterSpex spex = spexManager.getPrinterSpex(ID_PSPEX_LABEL);
			spex.setFilename(fileNameTxt.getText());
			spexManager.setPrinterSpex(spex);
		}
	}
	
	/**
	 * The table model starts from the mappings held in ShippingSettings. The two column titles
	 * reuse the service and layout border captions.
	 */
	private void buildTable() {							
		Map<String,Object[]> mappings = settings.getMappings();		
		String [] columns = new String[] {resourceMap.getString("ShippingServices.border.title"), 
											resourceMap.getString("ShippingLayouts.border.title") };
		MappingTableModel tm = new MappingTableModel(columns, mappings);
		
		labelTable = new JTable(tm);
		labelTable.setColumnSelectionAllowed(false);
		// Single-row selection matches delLayout, which acts on one selected row.
		labelTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Drops land on an existing row instead of inserting between rows; the transfer handler
		// decides what a drop does.
		labelTable.setDropMode(DropMode.ON);
		labelTable.setDragEnabled(true);
		labelTable.setTransferHandler(new LabelTransferHandler());
		labelTable.setRowHeight(32);
		
		innerView = new JScrollPane(labelTable);

		designPanel.setBorder(BorderFactory.createTitledBorder(""));
		designPanel.setName("designPanel"); // NOI18N
		// Cleared before the new layout so that a repeated call would not leave the old scroll
		// pane in the panel.
		designPanel.removeAll();
						
		GroupLayout layout = new GroupLayout(designPanel);
		designPanel.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap().addComponent(innerView, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap().addComponent(innerView, GroupLayout.PREFERRED_SIZE, 100, Short.MAX_VALUE).addContainerGap()));				
							
		
	}
	
	/**
	 * Merges the services from ShippingSettings into the set, then rebuilds the combo from the
	 * whole set, so names added earlier by saveLayout survive a reload.
	 */
	private void initServices() {
		services.addAll(ShippingSettings.getServices());
		shippingServices.removeAllItems();
		for(String service:services) {
			shippingServices.addItem(service);
		}
	}
	
	/**
	 * Only the groups are listed here; updateLayouts fills the layouts combo when a group gets
	 * selected.
	 */
	private void initLayouts() {
		layouts.removeAllItems();
		layoutGroups.removeAllItems();
		for(String groupname:spexManager.getLayoutGroups()) {
			layoutGroups.addItem(groupname);
		}
	}
	
	/**
	 * Refills the layouts combo with the given group's layouts, then refreshes the status icon for
	 * the new selection. The flag also makes any nested call during the rebuild return at once.
	 */
	private void updateLayouts(Object item) {
		if(!editingLayouts) {
			editingLayouts = true;
			layouts.removeAllItems();
			for(String layoutname:spexManager.getLayouts(item.toString())) {
				layouts.addItem(layoutname);
			}
			editingLayouts = false;
			updateSpex();
		}
	}
	
	private void updateSpex() {
		// Skips the item events fired while updateLayouts is still rebuilding the list.
		if(editingLayouts)return;
		
		Object group = layoutGroups.getSelectedItem();
		Object layout = layouts.getSelectedItem();
		if(group!=null && layout!=null) {
			JComSpex spex = spexManager.getSpex(group.toString(), layout.toString());
			// With no spex for the pair, the icon keeps whatever it showed before.
			if(spex!=null) {
				showAppliedStatus(spex.isTheChosenOne());
			}				
		}						
	}
	
	/**
	 * The icon paths come from the bundle and are loaded as class-path resources. The tooltip
	 * offers the opposite action: removing the default when the layout is the chosen one, applying
	 * it otherwise.
	 */
	private void showAppliedStatus(boolean theChosenOne) {
		if(theChosenOne) {
			appliedLabel.setIcon(new ImageIcon(getClass().getResource(resourceMap.getString("labelSpex.default.icon"))));
			appliedLabel.setToolTipText(resourceMap.getString("ShippingManager.removeDefaultLayout.tooltip"));
		} else {
			appliedLabel.setIcon(new ImageIcon(getClass().getResource(resourceMap.getString("labelSpex.rest.icon"))));
			appliedLabel.setToolTipText(resourceMap.getString("ShippingManager.applyDefaultLayout.tooltip"));
		}									
	}
	

	@Override
	public void itemStateChanged(ItemEvent e) {
		// Only SELECTED events on the group combo reload the layouts, so the DESELECTED event for
		// the old group does nothing.
		if (e.getSource().equals(layoutGroups)) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				updateLayouts(e.getItem());							 
			}
		} else if(e.getSource().equals(layouts)) {
			// Any event on the layouts combo, selected or deselected, just refreshes the status
			// icon.
			updateSpex();	
		} else if(e.getSource().equals(printers)) {
			// Printer events are not filtered by state, so one change of printer writes the spex
			// once per event, each time with the current selection.
			PrinterSpex spex = spexManager.getPrinterSpex(ID_PSPEX_LABEL);
			// Index 0 is the localized default label, so it is stored as "default"; initPrinters
			// reads that value back.
			if(printers.getSelectedIndex()==0) {
				spex.setTargetPrinter("default");
			} else {
				spex.setTargetPrinter((String)printers.getSelectedItem());
			}				
			spexManager.setPrinterSpex(spex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if ("saveLayout".equals(e.getActionCommand())) {
			// The editable combo may hold a typed name. It is read here, before initServices
			// rebuilds the combo below.
			Object service = shippingServices.getSelectedItem();			
			if (service != null) {
				Object group = layoutGroups.getSelectedItem();
				Object name = layouts.getSelectedItem();				
				// Without a group and a layout there is nothing to map the service to.
				if (group == null || name == null) return;
				// The value that ShippingSettings returns is what the second column shows for the
				// new row.
				String value = settings.addMapping(service.toString(), group.toString(), name.toString());
				if(!services.contains(service.toString())) {
					services.add(service.toString());
					initServices();
				}
				Object[] entry = new Object[] {service, value};
				MappingTableModel tm = (MappingTableModel) labelTable.getModel();
				tm.addRow(entry);				
			}			
		} else if ("delLayout".equals(e.getActionCommand())) {
			int row = labelTable.getSelectedRow();
			if(row>=0) {
				MappingTableModel tm = (MappingTableModel) labelTable.getModel();				
				// The service name in column 0 is the mapping key. The mapping is removed from
				// settings before the row leaves the model.
				settings.removeMapping((String)tm.getValueAt(row, 0));
				tm.removeRow(row);
			}
		} else if("savePassCode".equals(e.getActionCommand())) {
			// The text is saved exactly as typed, an empty string included.
			settings.savePassCode(passCodeTxt.getText());
		} else if ("browse".equals(e.getActionCommand())) {
			setSoftCopyFile();
		} else if(e.getSource().equals(copiesTxt)) {
			PrinterSpex spex = spexManager.getPrinterSpex(ID_PSPEX_LABEL);
			spex.setCopies(copiesTxt.getText());
			spexManager.setPrinterSpex(spex);
		}
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		if(e.getSource().equals(printLabelChk)) {
			PrinterSpex spex = spexManager.getPrinterSpex(ID_PSPEX_LABEL);
			spex.setPrintRequired(printLabelChk.isSelected());
			spexManager.setPrinterSpex(spex);
		} else if(e.getSource().equals(softCopyChk)) {
			PrinterSpex spex = spexManager.getPrinterSpex(ID_PSPEX_LABEL);
			spex.setSoftCopyRequired(softCopyChk.isSelected());
			spexManager.setPrinterSpex(spex);
		} else if (e.getSource() instanceof JTabbedPane) {
			JTabbedPane pane = (JTabbedPane) e.getSource();
			Component selected = pane.getSelectedComponent();						
			if (selected == this) {
				init();
			}
			
		}		
	}

	/**
	 * Only clicks on the status label matter; the mouse methods below exist only to satisfy
	 * MouseListener.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.getSource().equals(appliedLabel)) {
			toggleDefaultStatus();
		}	
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		
	}

	@Override
	public void mouseExited(MouseEvent e) {
		
	}

	@Override
	public void mousePressed(MouseEvent e) {
		
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		
	}

	/**
	 * Flips the chosen-one flag on the spex for the selected group and layout, and saves through
	 * one manager session. Setting the flag also clears the spex that the manager reports as
	 * active, so after both saves succeed one layout at most carries the flag.
	 */
	private void toggleDefaultStatus() {		
			// The casts assume the combos hold strings, which is what initLayouts and
			// updateLayouts put there. With no selection, the lookup receives nulls.
			JComSpex spex = spexManager.getSpex((String)layoutGroups.getSelectedItem(), (String)layouts.getSelectedItem());
			if(spex!=null) {								
				LayoutSpexManager.Session session = spexManager.newSession();
				JComSpex activeSpex = null;
				if(spex.isTheChosenOne()) {
					spex.setTheChosenOne(false);
				} else {							
					spex.setTheChosenOne(true);
					activeSpex = spexManager.getActiveSpex();							
				}
				// The icon is updated before any save, so it shows the new state whatever the
				// saves return.
				showAppliedStatus(spex.isTheChosenOne());				
				// the previously active layout is cleared and saved before the new one
				if(activeSpex!=null) {
					activeSpex.setTheChosenOne(false);
					// The new spex is saved only if saving the cleared old one succeeded, so a
					// failed first save leaves the new choice unsaved.
					if(session.save(activeSpex, true)) {
						session.save(spex, true);
					}
				} else {
					session.save(spex, true);
				}							
			}				
	}
	
	

}
