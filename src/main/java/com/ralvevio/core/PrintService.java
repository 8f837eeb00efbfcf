/*
 * Renders XML data through an XSL stylesheet with Apache FOP. TemplateManager transforms the
 * sources into XSL-FO SAX events that feed a Fop, which writes a PDF to a stream or file or prints
 * through a Java print service. The data and stylesheet sources are set first through the
 * setDataXml and setStyleXsl overloads, and the next print or generatePDF call reads them. A
 * source over a Reader or stream can be consumed only once. The send2 methods take bytes that are
 * already rendered and send them to a printer, file or stream.
 */
package com.ralvevio.core;

import com.ralvevio.util.Config;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;
import org.apache.fop.render.print.PrintRenderer;

public class PrintService {
	public static final String OUTPUT_PDF = "PDF";
	public static final String OUTPUT_PRINT = "PRINT";
	private String outputMode;
	private String outputFileName;
	private OutputStream outputStream;
	private StreamSource dataXml;
	private StreamSource styleXsl;

	public void setOutputMode(String outputMode) {
		this.outputMode = outputMode;
	}

	public String getOutputMode() {
		if (this.outputMode == null) {
			// Looked up once from Config under OUTPUT_MODE, defaulting to PDF, then cached in the
			// field.
			this.outputMode = Config.getInstance().getProperty("OUTPUT_MODE", OUTPUT_PDF);
		}

		return this.outputMode;
	}

	public void setOutputStream(OutputStream out) {
		this.outputStream = out;
	}

	public void setOutputFileName(String outputFileName) throws FileNotFoundException {
		this.outputFileName = outputFileName;
		// Opens the file at once, creating or truncating it; a null name falls back to the
		// DEFAULT_PDF setting through getOutputFileName.
		this.outputStream =	new FileOutputStream(new File(getOutputFileName()));
	}

	public String getOutputFileName() {
		if (this.outputFileName == null) {
			this.outputFileName = Config.getInstance().getProperty("DEFAULT_PDF");
		}

		return this.outputFileName;
	}

	public void setDataXml(Reader r) {
		this.dataXml = new StreamSource(r);
	}

	public void setDataXml(InputStream in) {
		this.dataXml = new StreamSource(in);
	}

	/**
	 * A String is taken as a file path, not XML text.
	 */
	public void setDataXml(String filename) {
		this.dataXml = new StreamSource(new File(filename));
	}

	public void setStyleXsl(Reader r) {
		this.styleXsl = new StreamSource(r);
	}

	public void setStyleXsl(InputStream in) {
		this.styleXsl = new StreamSource(in);
	}

	public void setStyleXsl(String filename) {
		this.styleXsl = new StreamSource(new File(filename));
	}

	/**
	 * PDF mode writes to the stream given by setOutputStream or setOutputFileName, so one of them
	 * must be called first.
	 */
	public void print() throws IOException {
		print(this.dataXml, this.styleXsl);
	}

	public void print(String printer, int copies) throws PrinterException {
		print(this.dataXml, this.styleXsl, printer, copies);
	}

	public void print(String file) throws IOException {
		print(new File(file));
	}

	/**
	 * The new file stream is closed by print(Source, Source, OutputStream) once rendering ends.
	 */
	public void print(File file) throws IOException {
		print(this.dataXml, this.styleXsl, new FileOutputStream(file));
	}

	/**
	 * The template location is treated as a file path.
	 */
	public void print(Source xml, String xslTemplateLocation) throws IOException {
		Source xsl = new StreamSource(new File(xslTemplateLocation));
		print(xml, xsl);
	}

	public void print(Source xml, Source xsl) throws IOException {
		FopFactory fopFactory = FopFactory.newInstance();

		OutputStream out = null;
		// Read once, so the finally block tests the same mode that was used to build the Fop.
		String outmode = getOutputMode();

		try {
			//Construct fop with desired output format
			Fop fop;
			if (OUTPUT_PDF.equalsIgnoreCase(getOutputMode())) {
				out = new BufferedOutputStream(outputStream);
				fop = fopFactory.newFop(MimeConstants.MIME_PDF, out);
			}
			else {
				// MIME_FOP_PRINT needs no output stream, so out stays null and nothing is closed.
				fop = fopFactory.newFop(MimeConstants.MIME_FOP_PRINT);
			}

			//Resulting SAX events (the generated FO) must be piped through to FOP
			Result res = new SAXResult(fop.getDefaultHandler());

			TemplateManager.transform(xml, xsl, res);

		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			try {
				// Closing the buffer flushes it and closes outputStream too; errors from closing
				// are ignored.
				if (OUTPUT_PDF.equalsIgnoreCase(outmode)) {
					if (out != null) {
						out.close();
					}
				}
			}
			catch(Exception ex) {
			}
		}
	}

	/**
	 * A null name means the system default printer. Matching is exact and case-sensitive, and a
	 * name matching no service throws.
	 */
	public void print(Source xml, Source xsl, String printerName, int copies) throws PrinterException {
		javax.print.PrintService printer = null;

		if (printerName != null){

			javax.print.PrintService[] services =  PrintServiceLookup.lookupPrintServices(null, null);

			for(javax.print.PrintService service : services){
				// contentEquals compares the text exactly, and the first service with that name
				// wins.
				if (printerName.contentEquals(service.getName())){
					printer = service;
					break;
				}
			}
		}
		else {
			printer = PrintServiceLookup.lookupDefaultPrintService();
		}

		if (printer != null) {
			FopFactory fopFactory = FopFactory.newInstance();

			try {
				FOUserAgent agent = fopFactory.newFOUserAgent();

				PrinterJob job = PrinterJob.getPrinterJob();

				job.setPrintService(printer);
				job.setCopies(copies);

				// The renderer override makes FOP draw pages into this PrinterJob, so the service
				// and copies set above apply.
				PrintRenderer renderer = new PrintRenderer(job);
				renderer.setUserAgent(agent);

				agent.setRendererOverride(renderer);

				Fop fop = fopFactory.newFop(agent);

				//Resulting SAX events (the generated FO) must be piped through to FOP
				Result res = new SAXResult(fop.getDefaultHandler());

				TemplateManager.transform(xml, xsl, res);
			}
			catch(Exception e){
				// Any failure is rethrown as a PrinterException that carries the original as its
				// cause.
				throw (PrinterException) new PrinterException(e.toString()).initCause(e);
			}
		}
		else {
			throw new PrinterException("No print service " + (printerName == null ? "default" : printerName));
		}
	}

	public void print(Source xml, Source xsl, OutputStream out) throws IOException {
		FopFactory fopFactory = FopFactory.newInstance();

		try {
			Fop fop = fopFactory.newFop(MimeConstants.MIME_PDF, out);

			//Resulting SAX events (the generated FO) must be piped through to FOP
			Result res = new SAXResult(fop.getDefaultHandler());

			TemplateManager.transform(xml, xsl, res);

		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			try {
				// The stream is closed here even on failure, so callers must not reuse it.
				if (out != null) {
					out.close();
				}
			}
			catch(IOException ex) {
			}
		}
	}

	/**
	 * Unlike the other PDF paths, out is left open for the caller to close.
	 */
	public void generatePDF(OutputStream out) throws IOException {
		FopFactory fopFactory;

		try {
			fopFactory = FopFactory.newInstance();

			Fop fop = fopFactory.newFop(MimeConstants.MIME_PDF, out);

			//Resulting SAX events (the generated FO) must be piped through to FOP
			Result res = new SAXResult(fop.getDefaultHandler());

			TemplateManager.transform(this.dataXml, this.styleXsl, res);
		}
		catch(FOPException e) {
			throw new IOException(e);
		} catch (TransformerException ex) {
			throw new IOException(ex);
		}
	}

	/**
	 * Printer lookup follows the same rules as print(Source, Source, String, int), but the bytes
	 * are sent as they are, with no rendering.
	 */
	public void send2Printer(byte[] in, String printerName, int copies) throws PrintException {
		javax.print.PrintService printer = null;

		if (printerName != null){
			javax.print.PrintService[] services =  PrintServiceLookup.lookupPrintServices(null, null);

			for(javax.print.PrintService service : services){
				if (printerName.contentEquals(service.getName())){
					printer = service;
					break;
				}
			}
		}
		else {
			printer = PrintServiceLookup.lookupDefaultPrintService();
		}

		if (printer != null){
			// AUTOSENSE lets the print service detect the format from the bytes.
			Doc doc = new SimpleDoc(in, DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
			DocPrintJob job = printer.createPrintJob();
			PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
			// Copies rejects a count below 1 with an IllegalArgumentException.
			attributes.add(new Copies(copies));
			job.print(doc, attributes);
		}
		else {
			throw new PrintException("No print service " + (printerName == null ? "default" : printerName));
		}
	}

	public void send2File(byte[] in, String file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			send2OutputStream(in, out);
		} finally {
			out.close();
		}
	}

	public void send2File(byte[] in, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			send2OutputStream(in, out);
		} finally {
			out.close();
		}
	}

	public void send2OutputStream(byte[] in, OutputStream out) throws IOException {
		// Copies byte by byte through buffers; closing bout flushes it and also closes out.
		BufferedOutputStream bout = new BufferedOutputStream(out);
		BufferedInputStream bin = new BufferedInputStream(new ByteArrayInputStream(in));
		int b;

		while ( (b = bin.read())!=-1 ) {
			bout.write(b);
		}

		bout.close();
		bin.close();
	}
}
