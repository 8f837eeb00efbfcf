/*
 * Prints a label from a JComSpex, whose stylesheet is generated through JCom2XFO, or from an XSL
 * stylesheet file path, applied to XML data. The overloads narrow step by step: an InputStream is
 * read into a String, and a printer spex id is resolved through LayoutDAO. Next, the soft-copy
 * filename is joined to the printer spex path. The last overload then sends output to a printer, a
 * file, or both. A null or empty argument at any level makes the call do nothing.
 */
package com.ralvevio.core;

import com.ralvevio.dao.LayoutDAO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.CharBuffer;

import javax.print.PrintException;
import javax.xml.transform.TransformerException;

public class JComSpexPrinter {

	public static void print(JComSpex spex, InputStream dataXml, String filename, String pspexId) throws IOException, PrintException {
		if (spex != null && dataXml != null) {
			StringBuilder sb = new StringBuilder();
			// Decoded with the platform default charset; the loop drains the stream in 4096-char
			// chunks, flipping the buffer to read what was filled and clearing it for the next
			// read.
			InputStreamReader reader = new InputStreamReader(dataXml);
			CharBuffer cb = CharBuffer.allocate(4096);
			while (reader.read(cb) != -1) {
				cb.flip();
				sb.append(cb);
				cb.clear();
			}
			print(spex, sb.toString(), filename, pspexId);
		}
	}

	public static void print(JComSpex spex, String dataXml, String filename, String pspexId) throws IOException, PrintException {
		if (spex != null && dataXml != null) {
			PrinterSpex pspex = new LayoutDAO().fetchPrinterSpex(pspexId);
			print(spex, dataXml, filename, pspex);
		}
	}
	
	public static void print(String style, InputStream dataXml, String filename, String pspexId) throws IOException, PrintException {
		if (style != null && style.length() != 0 && dataXml != null) {
			StringBuilder sb = new StringBuilder();
			InputStreamReader reader = new InputStreamReader(dataXml);
			CharBuffer cb = CharBuffer.allocate(4096);
			while (reader.read(cb) != -1) {
				cb.flip();
				sb.append(cb);
				cb.clear();
			}
			print(style, sb.toString(), filename, pspexId);
		}
	}

	public static void print(String style, String dataXml, String filename, String pspexId) throws IOException, PrintException {
		if (style != null && style.length() != 0 && dataXml != null) {
			PrinterSpex pspex = new LayoutDAO().fetchPrinterSpex(pspexId);
			print(style, dataXml, filename, pspex);
		}
	}

	public static void print(JComSpex spex, String dataXml, String filename, PrinterSpex pspex) throws IOException, PrintException {
		if (spex != null && dataXml != null && pspex != null) {
			String fp = pspex.getFilename();

			if (pspex.isSoftCopyRequired()) {
				// When a soft copy is wanted, the printer spex filename serves as a directory, so
				// "out" and "a.pdf" give "out/a.pdf" on a system that uses a slash.
				pspex.setFilename(pspex.getFilename()+File.separator+filename);
			}

			try {
				print(spex, dataXml, pspex);
			} finally {
				// Restored even on failure, so the caller's printer spex is left as it was for the
				// next job.
				pspex.setFilename(fp);
			}
		}
	}
	
	public static void print(String style, String dataXml, String filename, PrinterSpex pspex) throws IOException, PrintException {
		if (style != null && style.length() != 0 && dataXml != null && pspex != null) {
			String fp = pspex.getFilename();

			if (pspex.isSoftCopyRequired()) {
				pspex.setFilename(pspex.getFilename()+File.separator+filename);
			}

			try {
				print(style, dataXml, pspex);
			} finally {
				pspex.setFilename(fp);
			}
		}
	}

	/**
	 * Printing runs before the soft copy, so a printing failure throws before any soft copy is
	 * written.
	 */
	public static void print(JComSpex spex, String dataXml, PrinterSpex pspex) throws IOException, PrintException {
		if (spex != null && dataXml != null && pspex != null) {
			if (pspex.isPrintRequired() || pspex.isSoftCopyRequired()) {
				PrintService printer;

				// Each output gets its own PrintService because each StringReader source is
				// consumed by one transform.
				if (pspex.isPrintRequired()) {
					printer = setupPrinter(spex, dataXml);
					printPdf(printer, pspex.getTargetPrinter(), pspex.getCopies());
				}

				if (pspex.isSoftCopyRequired()) {
					printer = setupPrinter(spex, dataXml);

					// A File takes precedence over a filename, and with neither, no soft copy is
					// written.
					if (pspex.getFile() != null) {
						printer.print(pspex.getFile());
					}
					else if (pspex.getFilename() != null) {
						printer.print(pspex.getFilename());
					}
				}
			}
		}
	}

	public static void print(String style, String dataXml, PrinterSpex pspex) throws IOException, PrintException {
		if (style != null && style.length() != 0 && dataXml != null && pspex != null) {
			if (pspex.isPrintRequired() || pspex.isSoftCopyRequired()) {
				PrintService printer;

				if (pspex.isPrintRequired()) {
					printer = setupPrinter(style, dataXml);
					printPdf(printer, pspex.getTargetPrinter(), pspex.getCopies());
				}

				if (pspex.isSoftCopyRequired()) {
					printer = setupPrinter(style, dataXml);

					if (pspex.getFile() != null) {
						printer.print(pspex.getFile());
					}
					else if (pspex.getFilename() != null) {
						printer.print(pspex.getFilename());
					}
				}
			}
		}
	}

	/**
	 * Here style is a path to an XSL file, not stylesheet text.
	 */
	private static PrintService setupPrinter(String style, String dataXml) {
		PrintService printer = new PrintService();
		printer.setDataXml(new StringReader(dataXml));
		printer.setStyleXsl(style);
		return printer;
	}

	public static PrintService setupPrinter(JComSpex spex, String dataXml) throws PrintException {
		PrintService printer = new PrintService();
		JCom2XFO comxfo = new JCom2XFO(spex);
		StringWriter out = new StringWriter();
		// The stylesheet is regenerated from the spex on each call and held as text in memory.
		try {
			comxfo.transform(out);
		} catch (TransformerException e) {
			throw new PrintException(e);
		}
		printer.setDataXml(new StringReader(dataXml));
		printer.setStyleXsl(new StringReader(out.toString()));
		return printer;
	}

	/**
	 * Unparseable copies falls back to 1. "default" selects the system default printer through a
	 * null name. Errors are passed on as a PrintException.
	 */
	public static void printPdf(PrintService printer, String targetPrinter, String copies) throws PrintException {
		try {
			int count = 1;

			try {
				count = Integer.parseInt(copies);
			}
			catch(Exception e) {}

			String printerName = null;

			// A null target also reaches the default printer, because "default".equals(null) is
			// false.
			if (!"default".equals(targetPrinter)) {
				printerName = targetPrinter;
			}

			printer.print(printerName, count);
		}
		catch(Exception e) {
			throw new PrintException(e);
		}
	}
}
