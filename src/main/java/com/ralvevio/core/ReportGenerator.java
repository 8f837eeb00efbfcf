package com.ralvevio.core;

import com.ralvevio.console.PrintDialog;

/**
 * Prints reports, either with the printer settings the user confirms or with the report's own
 * saved settings. A null report prints nothing.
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
			report.generate(dialog.getPrinterSpex());
		}
	}

	/**
	 * Prints with the report's saved settings, no dialog, when ok is true.
	 */
	public static void generate(Report report, boolean ok) {
		if (report != null && ok) {
			report.generate();
		}
	}
}
