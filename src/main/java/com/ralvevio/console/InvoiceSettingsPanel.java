/*
 * Builds a Swing panel for invoice output: printer, copies and soft-copy directory on the left,
 * and on the right a choice between a factory header with a logo image and a custom header picked
 * as a layout group plus layout. Printer options are read from the "defaultInvoicePrinter"
 * PrinterSpex held by LayoutSpexManager. Each printer control writes its option back as soon as it
 * changes, by fetching the spex, setting one field and storing it. Header choice, logo and layout
 * selection are loaded from InvoiceSettings at construction and written back only when the save
 * button is pressed. The panel is the listener for the controls it watches and dispatches by event
 * source or action command.
 */
package com.ralvevio.console;

import com.ralvevio.action.InvoiceSettings;
import com.ralvevio.action.ShippingSettings;
import com.ralvevio.console.actions.LayoutSpexManager;
import com.ralvevio.core.PrinterSpex;
import com.ralvevio.util.AppUtils;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;

/**
 * The panel registers itself on each control it watches, so the three callbacks below each tell
 * controls apart by event source or action command rather than through separate listener objects.
 */
public class InvoiceSettingsPanel extends JPanel implements ItemListener, ActionListener, ChangeListener {

    /**
     * Localized texts and icon resource paths are looked up here by key. Field initializers run
     * before the constructor body, so initComponents can already use it.
     */
    private ResourceBundle resourceMap = AppUtils.getScreenLabels();
    /**
     * Chooser kept for logo selection in changeImage and created on first use; setSoftCopyFile
     * builds its own local chooser instead.
     */
    private JFileChooser fc;
    private JLabel appliedLabel;
    private JPanel configPanel;
    private JPanel designPanel;
    private JPanel layoutControls;
    private JComboBox layoutGroups;
    private JComboBox layouts;
    private JToolBar mnuLayout;
    private JButton saveLayout;
    private JPanel factoryHeader;
    private JComboBox shippingServices;
    /**
     * Set while updateLayouts is clearing and refilling the layouts box.
     */
    private boolean editingLayouts = false;
    /**
     * Source of printer options and layout names, and the place where printer options are stored.
     */
    private LayoutSpexManager spexManager = new LayoutSpexManager();
    private ShippingSettings settings = new ShippingSettings();
    private JCheckBox printLabelChk;
    private JTextField copiesTxt;
    private JLabel copiesLbl;
    private JComboBox printers;
    private JCheckBox softCopyChk;
    private JTextField fileNameTxt;
    private JButton browseBtn;
    private JLabel printerLbl;
    private JRadioButton factoryOption;
    private JRadioButton customOption;
    private JTable imageTable;
    private JButton changeImage;
    private JButton removeImage;

    /**
     * Order matters: components must exist before printers and layouts are filled, and stored
     * settings are applied last so they override the first group and layout that initLayouts
     * selects.
     */
    public InvoiceSettingsPanel() {
        initComponents();
        initPrinters();

        init();
        initSettings();
    }

    public void init() {
        // Reload the layout groups, keeping the current selection
        Object layG = layoutGroups.getSelectedItem();
        Object layout = layouts.getSelectedItem();
        initLayouts();
        // Selecting a group fires an item event that rebuilds the layout list, so the group has to
        // be restored before the layout. A non-editable combo box ignores a name that is no longer
        // listed.
        // Nothing was selected on the first call, from the constructor, so the first group and
        // layout that initLayouts selected stay.
        if (layG != null) layoutGroups.setSelectedItem(layG);
        if (layout != null) layouts.setSelectedItem(layout);
    }

    private void initComponents() {
        configPanel = new JPanel();
        printLabelChk = new JCheckBox();
        copiesTxt = new JTextField();
        copiesLbl = new JLabel();
        printers = new JComboBox<>();
        softCopyChk = new JCheckBox();
        fileNameTxt = new JTextField();
        browseBtn = new JButton();
        printerLbl = new JLabel();
        designPanel = new JPanel();
        layoutControls = new JPanel();
        layoutGroups = new JComboBox<>();
        layouts = new JComboBox<>();
        shippingServices = new JComboBox<>();
        mnuLayout = new JToolBar();
        saveLayout = new JButton();
        appliedLabel = new JLabel();

        configPanel.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        configPanel.setName("configPanel");
        printLabelChk.setText(resourceMap.getString("printLabelChk.text"));
        printLabelChk.setName("printLabelChk");
        copiesTxt.setHorizontalAlignment(SwingConstants.CENTER);
        copiesTxt.setName("copiesTxt");
        copiesLbl.setText(resourceMap.getString("copiesLbl.text"));
        copiesLbl.setName("copiesLbl");
        printers.setName("printers");
        softCopyChk.setText(resourceMap.getString("softCopyChk.text"));
        softCopyChk.setName("softCopyChk");
        fileNameTxt.setEditable(false);
        fileNameTxt.setName("fileNameTxt");
        browseBtn.setText(resourceMap.getString("browseBtn.text"));
        browseBtn.setActionCommand("browse");
        browseBtn.addActionListener(this);
        browseBtn.setName("browseBtn");
        printerLbl.setText(resourceMap.getString("printerLbl.text"));
        printerLbl.setName("printerLbl");
        GroupLayout configPanelLayout = new GroupLayout(configPanel);
        configPanel.setLayout(configPanelLayout);
        // The size triple (PREFERRED_SIZE, 31, PREFERRED_SIZE) fixes the copies field at 31 pixels
        // wide.
        configPanelLayout.setHorizontalGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(configPanelLayout.createSequentialGroup().addContainerGap().addGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING).addGroup(GroupLayout.Alignment.LEADING, configPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false).addComponent(softCopyChk, GroupLayout.Alignment.LEADING).addComponent(printerLbl, GroupLayout.Alignment.LEADING).addComponent(printers, GroupLayout.Alignment.LEADING, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addGroup(GroupLayout.Alignment.LEADING, configPanelLayout.createSequentialGroup().addComponent(printLabelChk).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(copiesTxt, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(copiesLbl)).addComponent(fileNameTxt, GroupLayout.Alignment.LEADING).addComponent(browseBtn, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))).addContainerGap()));
        // Vertically the left column is a fixed stack: a 28 px top gap, the print row aligned on
        // its baseline, then the printer label and box, a 27 px gap, and the soft-copy controls.
        configPanelLayout.setVerticalGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(configPanelLayout.createSequentialGroup().addGap(28, 28, 28).addGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(printLabelChk).addComponent(copiesTxt, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(copiesLbl)).addGap(8, 8, 8).addComponent(printerLbl).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(printers, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(27, 27, 27).addComponent(softCopyChk).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(fileNameTxt, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(browseBtn)));
        // The titled borders get empty titles. The radio buttons at the top of each box take the
        // title's place, and they reuse this border's title font so they match it.
        TitledBorder panelBorder = BorderFactory.createTitledBorder("");
        layoutControls.setBorder(panelBorder);
        layoutControls.setName("layoutControls");
        // Grouping factoryOption and customOption makes them exclusive; on a grouped button
        // setSelected(false) does not clear it, so only setSelected(true) changes which one is
        // chosen.
        ButtonGroup options = new ButtonGroup();
        customOption = new JRadioButton();
        customOption.setText(resourceMap.getString("InvoicePlugin.header.custom.text"));
        Font font = panelBorder.getTitleFont();
        customOption.setFont(font);
        options.add(customOption);
        layoutGroups.setName("layoutGroups");
        // Item events from layoutGroups drive updateLayouts. layouts also reports to this panel,
        // but itemStateChanged ignores it.
        layoutGroups.addItemListener(this);
        layouts.setName("layouts");
        layouts.addItemListener(this);
        GroupLayout layoutControlsLayout = new GroupLayout(layoutControls);
        layoutControls.setLayout(layoutControlsLayout);
        layoutControlsLayout.setHorizontalGroup(layoutControlsLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(customOption).addGroup(layoutControlsLayout.createSequentialGroup().addGap(36, 36, 36).addComponent(layoutGroups, GroupLayout.PREFERRED_SIZE, 105, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(layouts, GroupLayout.PREFERRED_SIZE, 160, GroupLayout.PREFERRED_SIZE)));
        layoutControlsLayout.setVerticalGroup(layoutControlsLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layoutControlsLayout.createSequentialGroup().addComponent(customOption).addGap(48, 48, 48).addGroup(layoutControlsLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(layoutGroups, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(layouts, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))));
        factoryOption = new JRadioButton();
        factoryOption.setText(resourceMap.getString("InvoicePlugin.header.factory.text"));
        factoryOption.setFont(font);
        options.add(factoryOption);
        // One column and one row: cell (0,0) holds the logo and starts as null, and every logo
        // method below uses only that cell.
        imageTable = new JTable(new DefaultTableModel(new String[]{"Logo"}, 1));
        imageTable.setDefaultRenderer(Object.class, new IconTableCellRenderer());
        imageTable.setPreferredSize(new Dimension(100, 100));
        // Row height matches the 100 px preferred size, so the single cell fills the table.
        imageTable.setRowHeight(100);
        changeImage = new JButton();
        changeImage.setText(resourceMap.getString("InvoicePlugin.header.image.change.text"));
        changeImage.setActionCommand("changeImage");
        changeImage.addActionListener(this);
        removeImage = new JButton();
        removeImage.setIcon(new ImageIcon(getClass().getResource(resourceMap.getString("InvoicePlugin.header.image.remove.icon"))));
        removeImage.setActionCommand("removeImage");
        removeImage.addActionListener(this);
        // The false argument turns off double buffering for these holder panels.
        JPanel fieldPanel = new JPanel(false);
        fieldPanel.add(imageTable);
        JPanel namePanel = new JPanel(false);
        GroupLayout namePanelLayout = new GroupLayout(namePanel);
        namePanel.setLayout(namePanelLayout);
        namePanelLayout.setHorizontalGroup(namePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(factoryOption).addGroup(namePanelLayout.createSequentialGroup().addGap(36, 36, 36).addComponent(changeImage).addComponent(removeImage)));
        namePanelLayout.setVerticalGroup(namePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(namePanelLayout.createSequentialGroup().addComponent(factoryOption).addGap(48, 48, 48).addGroup(namePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(removeImage).addComponent(changeImage, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE))));
        factoryHeader = new JPanel(false);
        factoryHeader.setBorder(BorderFactory.createTitledBorder(""));
        GroupLayout factoryHeaderLayout = new GroupLayout(factoryHeader);
        factoryHeader.setLayout(factoryHeaderLayout);
        factoryHeaderLayout.setHorizontalGroup(factoryHeaderLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(factoryHeaderLayout.createSequentialGroup().addComponent(namePanel).addComponent(fieldPanel)));
        factoryHeaderLayout.setVerticalGroup(factoryHeaderLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(namePanel).addComponent(fieldPanel));
        mnuLayout.setFloatable(false);
        mnuLayout.setRollover(true);
        mnuLayout.setName("mnuLayout");
        saveLayout.setText(resourceMap.getString("InvoicePlugin.save.text"));
        saveLayout.setIcon(new ImageIcon(getClass().getResource(resourceMap.getString("labelSpex.default.icon"))));
        saveLayout.setActionCommand("saveLayout");
        saveLayout.addActionListener(this);
        saveLayout.setName("saveLayout");
        JLabel headingLayout = new JLabel();
        headingLayout.setFont(font);
        headingLayout.setText(resourceMap.getString("InvoicePlugin.header.select.text"));
        GroupLayout toolPaneLayout = new GroupLayout(mnuLayout);
        mnuLayout.setLayout(toolPaneLayout);
        toolPaneLayout.setHorizontalGroup(toolPaneLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(toolPaneLayout.createSequentialGroup().addContainerGap().addComponent(saveLayout).addGap(102, 102, 102).addComponent(headingLayout).addContainerGap()));
        toolPaneLayout.setVerticalGroup(toolPaneLayout.createParallelGroup(GroupLayout.Alignment.CENTER).addGroup(toolPaneLayout.createSequentialGroup().addGroup(toolPaneLayout.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(saveLayout).addComponent(headingLayout))));
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // The right column stacks the toolbar, factory header box, layout box and design panel.
        // The two option boxes are fixed at 360 px wide, and the config panel keeps its preferred
        // width.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addComponent(configPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(factoryHeader, GroupLayout.PREFERRED_SIZE, 360, GroupLayout.PREFERRED_SIZE).addComponent(layoutControls, GroupLayout.PREFERRED_SIZE, 360, GroupLayout.PREFERRED_SIZE).addComponent(mnuLayout, GroupLayout.DEFAULT_SIZE, 564, Short.MAX_VALUE).addComponent(designPanel, GroupLayout.DEFAULT_SIZE, 526, GroupLayout.PREFERRED_SIZE)).addContainerGap()));
        // The config panel sits in parallel with the whole right-hand sequence, so it stretches to
        // the full height. The option boxes are fixed at 150 px tall and the design panel takes
        // the rest.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addGap(18, 18, 18).addComponent(mnuLayout, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(factoryHeader, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(layoutControls, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(designPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addComponent(configPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
    }

    /**
     * Applies stored header, logo and layout choices. A null map means nothing is stored; the
     * group and layout from init then stay, and only the factory header is forced.
     */
    private void initSettings() {
        Map<String, String> settings = InvoiceSettings.getInstance().fetchSettings();
        if (settings != null) {
            // Boolean.parseBoolean gives false for a missing key. Because the buttons are grouped,
            // a false value has no effect; only true selects.
            factoryOption.setSelected(Boolean.parseBoolean(settings.get("defaultHeader")));
            
            String imgUri= settings.get("logoImage");
            if(imgUri != null && imgUri.length() > 0 ){
                ImageIcon imgIcon = new ScalableImageIcon(imgUri, imageTable, 0,0);
                imageTable.setValueAt(imgIcon, 0,0);
            }
            
            // Set after the factory flag, so if both keys are "true" the custom header wins. If
            // both are false or missing, neither is selected until the check below.
            customOption.setSelected(Boolean.parseBoolean(settings.get("customHeader")));
            
            // Group before layout, as in init; a stored name that is not in the current lists is
            // ignored.
            String layG = settings.get("layoutGroup");
            if(layG != null) layoutGroups.setSelectedItem(layG);
            
            String layout = settings.get("layout");
            if(layout != null) layouts.setSelectedItem(layout);
        }
        
        // Ensures one header option is selected: with no stored map, or with neither flag true,
        // the factory header is chosen.
        if(!customOption.isSelected()) factoryOption.setSelected(true);
    }
    
    /**
     * Runs only from the save button. All four keys are written every time, with "" for an empty
     * cell or no selection, so initSettings finds empty values rather than missing ones.
     */
    private void saveSettings(){
        Map<String, Object> settings = new HashMap<>();
            settings.put("defaultHeader", String.valueOf(factoryOption.isSelected()));
            // The cell holds an ImageIcon after changeImage or loading, "" after removeImage, or
            // null before any logo. The stored text is its toString, and an empty string is
            // skipped when loading.
            Object logo = imageTable.getValueAt(0, 0);
            logo = logo == null ? "" : logo;
            settings.put("logoImage",logo.toString());
            
            settings.put("customHeader", String.valueOf(customOption.isSelected()));
            
            // The casts hold because both boxes are filled only with Strings from spexManager.
            String layG = (String) layoutGroups.getSelectedItem();
            layG = layG == null ? "" : layG;
            settings.put("layoutGroup", layG);
            
            String layout = (String) layouts.getSelectedItem();
            layout = layout == null ? "" : layout;
            settings.put("layout", layout);
            
            InvoiceSettings.getInstance().saveSettings(settings);
    }

    /**
     * Fills the printer box and the print, copies and soft-copy controls from the stored spex.
     * Listeners are attached only after the stored values are set, so loading does not write them
     * straight back.
     */
    private void initPrinters() {
        printers.removeAllItems();
        // Index 0 is the localized default-printer entry. itemStateChanged maps index 0 back to
        // the stored value "default", so the label itself is not saved. Adding it to the empty box
        // also selects it.
        printers.addItem(resourceMap.getString("defaultPrinter.text"));
        // Null flavor and attributes ask for every installed print service; each one is listed by
        // name after the default entry.
        PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
        for (PrintService service : printServices) {
            printers.addItem(service.getName());
        }
        PrinterSpex spex = spexManager.getPrinterSpex("defaultInvoicePrinter");
        if ("default".equals(spex.getTargetPrinter())) {
            printers.setSelectedItem(0);
        } else {
            // A stored name that is no longer an installed service is not in the box. A
            // non-editable combo box ignores it, so the default entry stays selected.
            printers.setSelectedItem(spex.getTargetPrinter());
        }
        printers.addItemListener(this);
        printLabelChk.setSelected(spex.isPrintRequired());
        printLabelChk.addChangeListener(this);
        copiesTxt.setText(spex.getCopies());
        copiesTxt.addActionListener(this);
        softCopyChk.setSelected(spex.isSoftCopyRequired());
        softCopyChk.addChangeListener(this);
        fileNameTxt.setText(spex.getFilename());
    }

    /**
     * The chooser accepts only directories, so the stored filename is a directory path. Nothing is
     * stored when the chooser is cancelled or no directory comes back.
     */
    private void setSoftCopyFile() {
        // A fresh chooser each time, so it does not remember the directory picked last time.
        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int option = fc.showDialog(this, resourceMap.getString("softCopy.selectFile.text"));
        File selectedFile = option == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null;
        if (selectedFile != null) {
            fileNameTxt.setText(selectedFile.getAbsolutePath());
            // Stored in the spex right away, like the other printer options, not on save.
            PrinterSpex spex = spexManager.getPrinterSpex("defaultInvoicePrinter");
            spex.setFilename(fileNameTxt.getText());
            spexManager.setPrinterSpex(spex);
        }
    }
    
    private void removeImage(){
        final int row = 0;
        final int col = 0;
        // Stores "" rather than null, so saveSettings writes an empty logo path and initSettings
        // then leaves the cell empty.
        imageTable.setValueAt("", row, col);
    }
    
    private void changeImage(){
        final int row = 0;
        final int col = 0;
        // Kept in the field so later calls reuse the same chooser, but its directory is reset
        // below on each call.
        if(fc == null) fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // A relative path, resolved against the process working directory.
        fc.setCurrentDirectory(new File("resources"));
        fc.setDialogType(JFileChooser.OPEN_DIALOG);
        int option = fc.showDialog(this, resourceMap.getString("softCopy.selectFile.text"));
        if (option == JFileChooser.APPROVE_OPTION) {
            File imageFile = fc.getSelectedFile();
            if (imageFile != null) {
                try {
                    // The canonical path resolves relative parts and links, so the logo path
                    // passed on is absolute. If it cannot be resolved, the IOException leaves the
                    // cell's previous value in place.
                    ImageIcon imgIcon = new ScalableImageIcon(imageFile.getCanonicalPath(), imageTable, row, col);
                    imageTable.setValueAt(imgIcon, row, col);
                } catch (IOException ex) {
                    
                }
            }
        }
    }

    /**
     * Clearing the group box and then adding the first group to the empty box selects that group.
     * That fires SELECTED, and updateLayouts fills layouts for it; later groups are added without
     * changing the selection. With no groups, both boxes stay empty.
     */
    private void initLayouts(){
        layouts.removeAllItems();
        layoutGroups.removeAllItems();
        for (String groupname : spexManager.getLayoutGroups()) {
            layoutGroups.addItem(groupname);
        }
    }
    
    /**
     * Replaces the layouts list with the names spexManager gives for the group named by item; the
     * first name added becomes selected.
     */
    private void updateLayouts(Object item) {
        /* Skip re-entrant calls while the layout list is being rebuilt */
        if (!editingLayouts) {
            editingLayouts = true;
            layouts.removeAllItems();
            for (String layoutname : spexManager.getLayouts(item.toString())) {
                layouts.addItem(layoutname);
            }
            editingLayouts = false;
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // A group change fires DESELECTED for the old group and SELECTED for the new one. Only
        // SELECTED rebuilds the layouts, so the list matches the newly chosen group.
        if (e.getSource().equals(layoutGroups)) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                updateLayouts(e.getItem());
            }
        } else if (e.getSource().equals(printers)) {
            // This branch runs for both the DESELECTED and the SELECTED event. It reads the box's
            // current selection each time, so both writes store the same target.
            PrinterSpex spex = spexManager.getPrinterSpex("defaultInvoicePrinter");
            if (printers.getSelectedIndex() == 0) {
                spex.setTargetPrinter("default");
            } else {
                spex.setTargetPrinter((String) printers.getSelectedItem());
            }
            spexManager.setPrinterSpex(spex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Button events are matched by action command. The copies field has no command set, so
        // JTextField sends its own text as the command; that is why it is matched last, by source,
        // and only when Enter is pressed.
        if ("saveLayout".equals(e.getActionCommand())) {
            saveSettings();
        } else if ("changeImage".equals(e.getActionCommand())) {
            changeImage();
        } else if ("removeImage".equals(e.getActionCommand())) {
            removeImage();
        } else if ("browse".equals(e.getActionCommand())) {
            setSoftCopyFile();
        } else if (e.getSource().equals(copiesTxt)) {
            PrinterSpex spex = spexManager.getPrinterSpex("defaultInvoicePrinter");
            // The text is stored as typed; no number check is made here.
            spex.setCopies(copiesTxt.getText());
            spexManager.setPrinterSpex(spex);
        }
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // A checkbox ChangeListener fires for rollover, press and arm changes too, not just for
        // selection. Each event rewrites the spex with the current selected state, so repeated
        // events store the same value.
        if (e.getSource().equals(printLabelChk)) {
            PrinterSpex spex = spexManager.getPrinterSpex("defaultInvoicePrinter");
            spex.setPrintRequired(printLabelChk.isSelected());
            spexManager.setPrinterSpex(spex);
        }
        if (e.getSource().equals(softCopyChk)) {
            PrinterSpex spex = spexManager.getPrinterSpex("defaultInvoicePrinter");
            spex.setSoftCopyRequired(softCopyChk.isSelected());
            spexManager.setPrinterSpex(spex);
        }
    }
    
}
