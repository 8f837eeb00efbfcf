package com.ralvevio.action;

import com.ralvevio.core.JComSpex;
import com.ralvevio.core.PrintService;
import com.ralvevio.core.PrinterSpex;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.print.PrintException;
import javax.xml.transform.TransformerException;

/**
 * <p>
 * BatchLabelPrinter
 * </p>
 * <p>
 * Provides the support for printing a list of shipping labels from an order 
 * batch.
 * </p>
 * @see Order
 */
public class BatchLabelPrinter {
	/**
	 * Read by setupPrinter for every render; if it is null, BatchLabels2XFO places no labels.
	 */
	private List<Order> orderBatch = null;
	
	public void setOrderBatch(List<Order> batch) {
		orderBatch = batch;
	}
	
	public List<Order> getOrderBatch() {
		return orderBatch;
	}
	
  /**
   * Print shipping labels from an order batch given a label spex and printer 
   * spex.  The printing process will take the instructions from the printer 
   * spex (targetPrinter, softCopyRequired, printRequired) and print the label 
   * accordingly.
   * 
   * @param spex	- label spex shape form
   * @param dataXml	- label data in xml format
   * @param filename	- default file name.
   * @param pspex	- print instruction spex
   * @throws IOException
   * @throws PrintException
   */
	public void print(JComSpex spex, String dataXml, String filename, PrinterSpex pspex) throws IOException, PrintException {
		if (spex == null || dataXml == null || pspex == null) {
			return;
		}
		// The soft-copy path is extended with the separator and the given name, for example "out"
		// and "labels.pdf" give "out/labels.pdf" on Unix. The original value is put back after
		// printing, also when it fails.
		String fp = pspex.getFilename();
		if (pspex.isSoftCopyRequired()) {
			pspex.setFilename(pspex.getFilename() + File.separator + filename);
		}
		try {
			print(spex, dataXml, pspex);
		} finally {
			pspex.setFilename(fp);
		}
	}
	
  /**
   * Print shipping labels from an order batch given a label spex and printer 
   * spex.  The printing process will take the instructions from the printer 
   * spex (targetPrinter, softCopyRequired, printRequired) and print the label 
   * accordingly.
   * 
   * @param spex	- label spex shape form
   * @param dataXml	- label data in xml format
   * @param pspex	- print instruction spex
   * @throws IOException
   * @throws PrintException
   */
	public void print(JComSpex spex, String dataXml, PrinterSpex pspex) throws IOException, PrintException {
		if (spex == null || dataXml == null || pspex == null) {
			return;
		}
		// Each output gets its own PrintService built from new readers, because a StringReader can
		// be read through only once.
		if (pspex.isPrintRequired() || pspex.isSoftCopyRequired()) {
			if (pspex.isPrintRequired()) {
				PrintService printer = setupPrinter(spex, dataXml);
				printPdf(printer, pspex.getTargetPrinter(), pspex.getCopies());
			}
			if (pspex.isSoftCopyRequired()) {
				PrintService printer = setupPrinter(spex, dataXml);
				// A File target takes precedence over a filename; with neither set, no soft copy
				// is written.
				if (pspex.getFile() != null) {
					printer.print(pspex.getFile());
				} else if (pspex.getFilename() != null) {
					printer.print(pspex.getFilename());
				}
			}
		}
	}
	
	private PrintService setupPrinter(JComSpex spex, String dataXml) throws PrintException {
		PrintService printer = new PrintService();
		BatchLabels2XFO comxfo = new BatchLabels2XFO(spex);
		comxfo.setOrderBatch(orderBatch);
    StringWriter out = new StringWriter();
		try {
			comxfo.transform(out);
		} catch (TransformerException e) {
			throw new PrintException(e);
		}
		printer.setDataXml(new StringReader(dataXml));
		printer.setStyleXsl(new StringReader(out.toString()));
		return printer;
	}

  private void printPdf(PrintService printer, String targetPrinter, String copies) throws PrintException {
		try {
		  // Stays 1 when copies is null or not an integer.
		  int count = 1;
		  try {
		    count = Integer.parseInt(copies);
		  } catch (Exception e) {}
			String printerName = null;
			// "default" becomes a null printer name; any other value, null included, is passed on
			// unchanged.
			if (!"default".equals(targetPrinter)) {
			  printerName = targetPrinter;
			}
			printer.print(printerName, count);
		} catch (Exception e) {
			throw new PrintException(e);
    }
	}
	
}
