/*
 * Builds an XML list of the items whose status cell in the shared item table is still empty, and
 * prints it through a configured template. The no-argument generate picks the printer spec named
 * "picklistPrinter" and passes it to the other generate. That method builds the output filename
 * from a configured pattern and the current time. It then hands the template, the XML and the
 * filename to JComSpexPrinter.
 */
package com.ralvevio.report;

import com.ralvevio.action.Item;
import com.ralvevio.console.actions.LayoutSpexManager;
import com.ralvevio.core.JComSpexPrinter;
import com.ralvevio.core.PrinterSpex;
import com.ralvevio.core.Report;
import com.ralvevio.core.XMLCharEscHandler;
import com.ralvevio.util.AppUtils;
import com.ralvevio.util.Config;

import java.text.MessageFormat;

import javax.print.PrintException;

import javax.swing.table.DefaultTableModel;

public class ItemChecklist implements Report {
	
	private Config config = Config.getInstance();

	@Override
	public void generate() throws PrintException {
		 generate(new LayoutSpexManager().getPrinterSpex("picklistPrinter"));
	}

	@Override
	public void generate(PrinterSpex pspex) throws PrintException {
		try {
			String output = config.getProperty("com.ralvevio.action.ItemChecklist.output");
			Object[] args = { getNow() };
			// The pattern's {0} placeholder receives AppUtils.getNowString, whose pattern defaults
			// to yyyy-MM-dd_HH.mm, so two prints within the same minute get the same name under
			// the default.
			String filename = MessageFormat.format(output, args);
			String style = config.getProperty("com.ralvevio.action.ItemChecklist.template");
			JComSpexPrinter.print(style, getXmlString(), filename, pspex);
		} catch (Exception e) {
			throw new PrintException(e);
		}
	}
	
	private Object getNow() {
		return AppUtils.getNowString();
	}

	public String getXmlString() {
		StringBuffer xml = new StringBuffer(
				"<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		xml.append("<Items>");

		DefaultTableModel table=AppUtils.getItemTable();
		
		int rows = table.getRowCount();
		for (int i=0;i<rows;i++) {
			// Column 3 holds the status; only rows whose status is null or empty are listed.
			String status=(String)table.getValueAt(i, 3);
			
			if(status == null || status.length()==0){
				// Column 5 holds the order number and column 0 the line number, and both must hold
				// Strings or the casts fail.
				String orderNumber = (String)table.getValueAt(i, 5);
				String lineNumber = (String)table.getValueAt(i, 0);
				
				// A row whose order and line pair the order manager cannot resolve is skipped
				// without any output.
				Item item=AppUtils.getOrderManager().findItem(orderNumber, lineNumber);

				if(item != null){
					xml.append("<Item>");
			
					xml.append("<Number>");
					// Text values pass through XMLCharEscHandler before going into element
					// content, while the quantity is appended as getQty returns it.
					xml.append(XMLCharEscHandler.parseTextNode(item
							.getLineNumber()));
					xml.append("</Number>");
					
					xml.append("<Name>");
					xml.append(XMLCharEscHandler.parseTextNode(item
							.getDetail()));
					xml.append("</Name>");

					xml.append("<Qty>");
					xml.append(item.getQty());
					xml.append("</Qty>");
					
					xml.append("</Item>");
				}
			}
		}
		
		xml.append("</Items>");
		return xml.toString();
	}
}
