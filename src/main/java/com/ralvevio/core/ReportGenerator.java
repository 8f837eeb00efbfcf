package com.ralvevio.core;

import com.ralvevio.console.PrintDialog;
import com.ralvevio.util.AppUtils;

import javax.print.PrintException;
import javax.swing.JOptionPane;

/**
 * Prints reports, either with the printer settings the user confirms or with the report's own
 * saved settings. A null report prints nothing, and a failure is shown in an error message.
 */
public class ReportGenerator {

	/**
	 * Shows the printer settings stored under pspexId; the report is printed with them once the
	 * user confirms.
	 */
	public static void generate(Report report, String pspexId) {
		if (report == null) {
			return;
		}
		PrintDialog dialog = new PrintDialog(pspexId);
		if (dialog.showDialog()) {
			try {
				report.generate(dialog.getPrinterSpex());
			} catch (PrintException e) {
				showError(e);
			}
		}
	}

	/**
	 * Prints with the report's saved settings, no dialog, when ok is true.
	 */
	public static void generate(Report report, boolean ok) {
		if (report != null && ok) {
			try {
				report.generate();
			} catch (PrintException e) {
				showError(e);
			}
		}
	}

	private static void showError(PrintException e) {
		JOptionPane.showMessageDialog(null, e.getLocalizedMessage(),
				AppUtils.getScreenLabels().getString("print.text"), JOptionPane.ERROR_MESSAGE);
	}
}
