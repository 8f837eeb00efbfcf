/*
 * Modal prompt that shows a PrinterPanel for one printer setup ID and, when the user confirms,
 * keeps the PrinterSpex the panel saved. The ID_PSPEX_ constants are the setup IDs callers pass
 * in; OrdersPanel uses ID_PSPEX_INVOICE and ID_PSPEX_LABEL. Call showDialog first: getPrinterSpex
 * stays null until a dialog has been confirmed.
 */
package com.ralvevio.console;

import com.ralvevio.core.PrinterSpex;
import com.ralvevio.util.AppUtils;

import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class PrintDialog {
    public static final String ID_PSPEX_PICKLIST = "picklistPrinter";
    public static final String ID_PSPEX_INVOICE = "invoicePrinter";
    public static final String ID_PSPEX_LABEL = "labelPrinter";
    public static final String ID_PSPEX_LABEL_BATCH = "batchLabelPrinter";
    public static final String ID_PSPEX_DAYREPORT = "dayreportPrinter";

    private String title;
    private String submitOption;
    private String cancelOption;
    private ResourceBundle screenLabels = AppUtils.getScreenLabels();
    private String pspexId = "";
    private PrinterSpex pspex = null;

    public PrintDialog(String pspexId) {
        this.pspexId = pspexId;
        initComponents();
    }

    private void initComponents() {
        // The title and the confirm button share the print.text label.
        title = screenLabels.getString("print.text");
        submitOption = screenLabels.getString("print.text");
        cancelOption = screenLabels.getString("itemPopup.cancel.text");
    }

    public String getPspexId() {
        return pspexId;
    }

    public boolean showDialog() {
        String[] options = { submitOption, cancelOption };
        return showDialog(title, options);
    }

    /**
     * A new panel is built on each call, so it loads the stored setup again; options[0] is the
     * default button.
     */
    public boolean showDialog(String title, String[] options) {
        boolean success = true;
        PrinterPanel dialogPanel = new PrinterPanel(pspexId);
        int selected = JOptionPane.showOptionDialog(null, dialogPanel, title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.INFORMATION_MESSAGE, new ImageIcon(screenLabels.getString("print.icon")), options,
                options[0]);
        // YES_OPTION equals 0, the index of the first option button, so only that button confirms.
        // The second button or closing the window (-1) returns false and leaves pspex as it was.
        success = (selected == JOptionPane.YES_OPTION);
        if (success) {
            pspex = dialogPanel.setPrinterSpex();
        }
        return success;
    }

    public PrinterSpex getPrinterSpex() {
        return pspex;
    }
}
