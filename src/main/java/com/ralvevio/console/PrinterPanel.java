/*
 * Form for one printer setup: whether to print and how many copies, which printer, and whether to
 * save a soft copy to a chosen folder. The constructor stores the setup ID before building the
 * controls, because initPrinters uses it to load the saved PrinterSpex from LayoutSpexManager and
 * fill the form. setPrinterSpex reads the form back into a new PrinterSpex, stores it through the
 * same manager and returns it, so the next panel for that ID opens with these values. The first
 * printer entry stands for the system default and is stored as "default".
 */
package com.ralvevio.console;

import com.ralvevio.console.actions.LayoutSpexManager;
import com.ralvevio.core.PrinterSpex;
import com.ralvevio.util.AppUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

public class PrinterPanel extends JPanel implements ActionListener {
    private JCheckBox printLabelChk;
    /**
     * Copies are kept as text and handed to PrinterSpex without parsing.
     */
    private JTextField copiesTxt;
    private JLabel copiesLbl;
    /**
     * Index 0 is the localized default-printer entry; the later entries are print service names.
     */
    private JComboBox printers;
    private JCheckBox softCopyChk;
    /**
     * Read-only, so only the folder chooser behind browseBtn changes it.
     */
    private JTextField fileNameTxt;
    private JButton browseBtn;

    private ResourceBundle resourceMap = AppUtils.getScreenLabels();
    private JLabel printerLbl;
    /**
     * Loads and stores printer setups by ID; each panel creates its own manager.
     */
    private LayoutSpexManager spexManager = new LayoutSpexManager();

    private String pspexId = "";

    public PrinterPanel(String pspexId) {
        setPspexId(pspexId);
        initComponents();
        initPrinters();
    }

    private void initComponents() {
        printLabelChk = new JCheckBox();
        printerLbl = new JLabel();
        copiesTxt = new JTextField();
        copiesLbl = new JLabel();
        printers = new JComboBox();
        softCopyChk = new JCheckBox();
        fileNameTxt = new JTextField();
        browseBtn = new JButton();

        printLabelChk.setText(resourceMap.getString("print.text"));
        printLabelChk.setName("printLabelChk");

        printerLbl.setText(resourceMap.getString("printerLbl.text"));
        printerLbl.setName("printerLbl");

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

        GroupLayout configPanelLayout = new GroupLayout(this);
        this.setLayout(configPanelLayout);
        // Horizontal layout: a single column with the print checkbox, a 31-pixel copies field and
        // its label side by side, and the printer, soft-copy and path controls below.
        configPanelLayout.setHorizontalGroup(configPanelLayout
                .createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(configPanelLayout
                        .createSequentialGroup()
                        .addContainerGap()
                        .addGroup(configPanelLayout
                                .createParallelGroup(GroupLayout.Alignment.TRAILING)
                                .addGroup(
                                        GroupLayout.Alignment.LEADING,
                                        configPanelLayout
                                                .createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                                .addComponent(softCopyChk, GroupLayout.Alignment.LEADING)
                                                .addComponent(printerLbl, GroupLayout.Alignment.LEADING)
                                                .addComponent(printers, GroupLayout.Alignment.LEADING,
                                                        0, GroupLayout.DEFAULT_SIZE,
                                                        Short.MAX_VALUE)
                                                .addGroup(
                                                        GroupLayout.Alignment.LEADING,
                                                        configPanelLayout
                                                                .createSequentialGroup()
                                                                .addComponent(printLabelChk)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(copiesTxt, GroupLayout.PREFERRED_SIZE,
                                                                        31,
                                                                        GroupLayout.PREFERRED_SIZE)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(copiesLbl))
                                .addComponent(fileNameTxt, GroupLayout.Alignment.LEADING)
                                .addComponent(browseBtn, GroupLayout.DEFAULT_SIZE,
                                        GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))).addContainerGap()));
        // Vertical layout: 28 pixels above the print row, 8 above the printer label and 27 above
        // the soft-copy checkbox.
        configPanelLayout.setVerticalGroup(configPanelLayout
                .createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(configPanelLayout
                        .createSequentialGroup()
                        .addGap(28, 28, 28)
                        .addGroup(
                                configPanelLayout
                                        .createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(printLabelChk).addComponent(copiesTxt,
                                                GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.PREFERRED_SIZE).addComponent(copiesLbl))
                        .addGap(8, 8, 8)
                        .addComponent(printerLbl)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(printers, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                GroupLayout.PREFERRED_SIZE)
                        .addGap(27, 27, 27)
                        .addComponent(softCopyChk)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(fileNameTxt, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(browseBtn)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)));
    }

    /**
     * Lists the default entry plus every print service the platform reports, then applies the
     * saved setup for pspexId.
     */
    private void initPrinters() {
        printers.removeAllItems();
        printers.addItem(resourceMap.getString("defaultPrinter.text"));
        // Passing no flavor and no attributes returns all services; with none installed, only the
        // default entry is listed.
        PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
        for (PrintService service : printServices) {
            printers.addItem(service.getName());
        }

        PrinterSpex spex = spexManager.getPrinterSpex(pspexId);
        if ("default".equals(spex.getTargetPrinter())) {
            printers.setSelectedItem(0);

        } else {
            // A saved printer name that is no longer among the services is not in this
            // non-editable combo, so the selection stays on the first entry.
            printers.setSelectedItem(spex.getTargetPrinter());
        }
        printLabelChk.setSelected(spex.isPrintRequired());
        // The copies text comes straight from the stored setup, and this panel's listener acts
        // only on the browse command.
        copiesTxt.setText(spex.getCopies());
        copiesTxt.addActionListener(this);

        softCopyChk.setSelected(spex.isSoftCopyRequired());
        fileNameTxt.setText(spex.getFilename());
    }

    // handle select from filesystem action from spex panel.
    @Override
    public void actionPerformed(ActionEvent e) {
        if ("browse".equals(e.getActionCommand())) {
            setSoftCopyFile();
        }
    }

    private void setSoftCopyFile() {
        JFileChooser fc = new JFileChooser();
        // Only folders can be chosen, so the soft-copy path is always a directory.
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int option = fc.showDialog(this, resourceMap.getString("softCopy.selectFile.text"));
        File selectedFile = option == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null;
        // The field changes only when the chooser is approved with a selection; it is read-only
        // otherwise.
        if (selectedFile != null) {
            fileNameTxt.setText(selectedFile.getAbsolutePath());
        }
    }

    private void setPspexId(String pspexId) {
        this.pspexId = pspexId;
    }

    public String getPspexId() {
        return pspexId;
    }

    /**
     * Builds a fresh PrinterSpex from the current control values, saves it through spexManager
     * under pspexId and returns it; PrintDialog calls it only after the user confirms.
     */
    public PrinterSpex setPrinterSpex() {
        PrinterSpex spex = new PrinterSpex();
        spex.setId(pspexId);
        spex.setPrintRequired(printLabelChk.isSelected());
        spex.setCopies(copiesTxt.getText());
        spex.setSoftCopyRequired(softCopyChk.isSelected());
        spex.setFilename(fileNameTxt.getText());
        // Index 0 maps to "default", the value initPrinters checks for when reloading a saved
        // setup.
        if (printers.getSelectedIndex() == 0) {
            spex.setTargetPrinter("default");

        } else {
            spex.setTargetPrinter(printers.getSelectedItem().toString());
        }
        spexManager.setPrinterSpex(spex);
        return spex;
    }
}
