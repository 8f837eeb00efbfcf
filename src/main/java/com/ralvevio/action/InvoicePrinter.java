package com.ralvevio.action;

import com.ralvevio.core.JCom2XFO;
import com.ralvevio.core.JComSpex;
import com.ralvevio.core.JComSpexPrinter;
import com.ralvevio.core.PrintService;
import com.ralvevio.core.PrinterSpex;
import com.ralvevio.core.RequestHandlerFactory;
import com.ralvevio.core.TemplateManager;
import com.ralvevio.core.XFOBuilder;
import com.ralvevio.report.Invoice;
import com.ralvevio.util.Config;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

import javax.print.PrintException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * <p>
 * InvoicePrinter
 * </p>
 * <p>
 * This class facilitates the printing of invoices.
 * </p>
 * 
 * @see Invoice
 * @see JComSpexPrinter
 */
public class InvoicePrinter extends JComSpexPrinter {

  /**
   * Prints an invoice, saving the soft copy under the given file name.
   * 
   * @param invoice - invoice data
   * @param filename - default filename
   * @param pspex - printer spex
   */
  public static void print(Invoice invoice, String filename, PrinterSpex pspex) throws IOException, PrintException {
    if (invoice == null || pspex == null) {
      return;
    }
    // The filename is extended and then restored, as in BatchLabelPrinter, so the spex keeps its
    // directory value.
    String fp = pspex.getFilename();
    if (pspex.isSoftCopyRequired()) {
      pspex.setFilename(pspex.getFilename() + File.separator + filename);
    }
    try {
      print(invoice, pspex);
    } finally {
      pspex.setFilename(fp);
    }
  }

  /**
   * The single invoice print statement. The invoice is printed and/or saved
   * according to the printer spex.
   * 
   * @param invoice - single order invoice.
   * @param pspex - printer spex
   */
  public static void print(Invoice invoice, PrinterSpex pspex) throws IOException, PrintException {
    // With no settings, the default header prints without a logo. A missing or non-"true"
    // "customHeader" also uses the default header, with "logoImage" as the logo.
    Map<String,String> settings = InvoiceSettings.getInstance().fetchSettings();

    if (settings == null) {
      printDefault(null, invoice, pspex);
    } else {
      boolean customHeader = Boolean.parseBoolean(settings.get("customHeader"));
      if (customHeader) {
        printCustom(settings.get("layoutGroup"), settings.get("layout"), invoice, pspex);
      } else {
        printDefault(settings.get("logoImage"), invoice, pspex);
      }
    }
  }

  /**
   * Processes the custom (dynamic) invoice header.
   * 
   * @param group - layout collection
   * @param layout - layout name
   * @param invoice - invoice data
   * @param pspex - printer spex
   */
  private static void printCustom(String group, String layout, Invoice invoice, PrinterSpex pspex) throws IOException, PrintException {
    try {
      // This goes through LabelManager's settings panel, which must already have been created.
      JComSpex spex = LabelManager.getInstance().getSpexManager().getSpex(group, layout);
      JCom2XFO comxfo = new JCom2XFO(spex);
      comxfo.transform();
      invoice.setSpex(spex);
      String dataXml = invoice.getXmlString();
      // Two passes: the first builds a stylesheet from the invoice XML, and the second applies it
      // to a new source of the same XML.
      Source xml = new StreamSource(new StringReader(dataXml));
      Source xsl = new DOMSource(comxfo.getStyleDocument());
      DOMResult res = new DOMResult();
      TemplateManager.transform(xml, xsl, res);

      Source xmlForFo = new StreamSource(new StringReader(dataXml));
      DOMResult fo = new DOMResult();
      TemplateManager.transform(xmlForFo, new DOMSource(res.getNode()), fo);

      Document foDocument = (Document) fo.getNode();
      // The first fo:table replaces the cell at (0,0) of the template read from the
      // "com.ralvevio.action.Invoice.template" path.
      Element table = (Element) foDocument.getElementsByTagName("fo:table").item(0);

      String style = Config.getInstance().getProperty("com.ralvevio.action.Invoice.template");
      InputStream in = new BufferedInputStream(new FileInputStream(style));
      XFOBuilder xfo = new XFOBuilder();
      try {
        xfo.init(in);
      } finally {
        in.close();
      }
      xfo.replaceTable(0, 0, table);
      print(xfo.getDocument(), dataXml, pspex);
    } catch (SAXException | ParserConfigurationException | TransformerException e) {
      throw new PrintException(e);
    }
  }

  /**
   * Processes the default invoice header.
   * 
   * @param logo - logo file
   * @param invoice - invoice data
   * @param pspex - printer spex
   */
  private static void printDefault(String logo, Invoice invoice, PrinterSpex pspex) throws IOException, PrintException {
    String style = Config.getInstance().getProperty("com.ralvevio.action.Invoice.template");
    try {
      InputStream in = new BufferedInputStream(new FileInputStream(style));
      XFOBuilder xfo = new XFOBuilder();
      try {
        xfo.init(in);
      } finally {
        in.close();
      }
      // A null or empty logo leaves the template image as it is.
      if (logo != null && logo.length() > 0) {
        xfo.setImage(0, 0, 3, 3, logo);
      }
      print(xfo.getDocument(), invoice.getXmlString(), pspex);
    } catch (TransformerConfigurationException | SAXException | ParserConfigurationException e) {
      throw new PrintException(e);
    }
  }

  /**
   * Each output gets a fresh PrintService. A File target beats a filename.
   */
  private static void print(Document doc, String dataXml, PrinterSpex pspex) throws IOException, PrintException {
    if (doc == null || dataXml == null || pspex == null) {
      return;
    }
    if (pspex.isPrintRequired() || pspex.isSoftCopyRequired()) {
      if (pspex.isPrintRequired()) {
        PrintService printer = setupPrinter(doc, dataXml);
        printPdf(printer, pspex.getTargetPrinter(), pspex.getCopies());
      }
      if (pspex.isSoftCopyRequired()) {
        PrintService printer = setupPrinter(doc, dataXml);
        if (pspex.getFile() != null) {
          printer.print(pspex.getFile());
        } else if (pspex.getFilename() != null) {
          printer.print(pspex.getFilename());
        }
      }
    }
  }

  /**
   * The template document is written to text to serve as the stylesheet; a failed write is passed
   * on as a PrintException.
   */
  private static PrintService setupPrinter(Document doc, String dataXml) throws PrintException {
    PrintService printer = new PrintService();
    StringWriter out = new StringWriter();
    try {
      RequestHandlerFactory.getInstance().newXMLRequestHandler().write(doc, out);
    } catch (TransformerException | ParserConfigurationException e) {
      throw new PrintException(e);
    }
    printer.setDataXml(new StringReader(dataXml));
    printer.setStyleXsl(new StringReader(out.toString()));
    return printer;
  }
}
