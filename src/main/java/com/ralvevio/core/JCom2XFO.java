/*
 * Turns a JComSpex label layout into an XSL-FO style document held as a DOM. transform builds a
 * fresh XFOBuilder and sets the page size and margins in millimetres. It scales the spex row
 * heights and column widths from screen to print size, then adds one entry per non-null cell with
 * its font and colour. The output overloads write the stored document with an XML request handler.
 * The spex is only read, and the last successfully built document stays available from
 * getStyleDocument.
 */
package com.ralvevio.core;

import com.ralvevio.console.ConsoleUtils;
import com.ralvevio.console.LabelSettingsPanel;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.swing.ImageIcon;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class JCom2XFO {
	public static final int SCALE_FACTOR = 3;
	private JComSpex spex;
	private Document doc;

	public JCom2XFO(JComSpex spex) {
		super();
		setSpex(spex);
	}

	protected void setSpex(JComSpex spex) {
		this.spex = spex;
	}

	public JComSpex getSpex() {
		return spex;
	}

	public Document getStyleDocument() {
		return doc;
	}

	/**
	 * Rebuilds the document first, so each call reflects the spex's current contents, and a failed
	 * rebuild throws before anything is written.
	 */
	public void transform(OutputStream out) throws TransformerException {
		transform();

		try {
			RequestHandlerFactory.getInstance().newXMLRequestHandler().write(doc, out);
		}
		catch (ParserConfigurationException e) {
			throw new TransformerException(e);
		}
	}

	public void transform(Writer out) throws TransformerException {
		transform();

		try {
			RequestHandlerFactory.getInstance().newXMLRequestHandler().write(doc, out);
		}
		catch (ParserConfigurationException e) {
			throw new TransformerException(e);
		}
	}

	/**
	 * init must come before setDimensions and setData. doc is replaced only after both finish, so
	 * on an exception, passed on as a TransformerException, the previous doc (or null) is kept.
	 */
	public void transform() throws TransformerException {
		XFOBuilder xfo = new XFOBuilder();

		try {
			xfo.init();
			setDimensions(xfo);
			setData(xfo);
			doc = xfo.getDocument();
		}
		catch (SAXException | IOException | ParserConfigurationException | XPathExpressionException e) {
			throw new TransformerException(e);
		}
	}

	protected void setDimensions(XFOBuilder xfo) {
		xfo.setUnit("mm");
		// The margins are passed to setSize in the order left, bottom, top, right.
		xfo.setSize(spex.getPageWidth(), spex.getPageHeight(),
				spex.getMarginLeft(), spex.getMarginBottom(),
				spex.getMarginTop(), spex.getMarginRight());

		// converts the on-screen row heights and column widths to print sizes
		double[] factors = ConsoleUtils.calcScreenFactor(LabelSettingsPanel.SCREEN_WIDTH, LabelSettingsPanel.SCREEN_FACTOR_WIDTH,
				LabelSettingsPanel.SCREEN_HEIGHT, LabelSettingsPanel.SCREEN_FACTOR_HEIGHT);
		int[] spexHeights = spex.getRowHeights();
		// Working on a copy keeps the spex's own row heights unscaled for later transforms.
		int[] rowHeights = new int[spexHeights.length];
		System.arraycopy(spexHeights, 0, rowHeights, 0, spexHeights.length);

		for(int x=0, y=rowHeights.length; x < y; x++) {
			// Heights are divided by the vertical factor and truncated; were factors[1] 2.0, a
			// height of 45 would become 22.
			rowHeights[x] = (int)(rowHeights[x] / factors[1]);
		}

		int[] spexWidths = spex.getColumnWidths();
		int[] columnWidths = new int[spexWidths.length];
		System.arraycopy(spexWidths, 0, columnWidths, 0, spexWidths.length);

		for(int x=0, y=columnWidths.length; x < y; x++) {
			// Widths use the horizontal factor, factors[0], in the same way.
			columnWidths[x] = (int)(columnWidths[x] / factors[0]);
		}

		xfo.setTable(rowHeights, columnWidths);
	}

	protected void setData(XFOBuilder xfo) throws TransformerException, XPathExpressionException {
		// The font and colour grids are read with the same i and j as data, so they must reach at
		// least as far for every non-null cell.
		Font[][] datafonts = spex.getDatafonts();
		Color[][] datacolors = spex.getDatacolors();
		Object[][] data = spex.getData();

		for(int i=0, x=data.length; i < x; i++) {
			for(int j=0, y=data[i].length; j < y; j++) {
				Object cell = data[i][j];

				if (cell != null) {
					String fontFamily = null;
					String fontWeight = null;
					String fontStyle = null;
					String fontSize = null;
					String rgb = null;
					Font font = datafonts[i][j];

					if (font != null) {
						fontFamily = font.getFamily();
						// Only bold and bold-italic set weight or style, so a plain or italic-only
						// font leaves both null; the size becomes text such as "12pt".
						switch(font.getStyle()) {
							case Font.BOLD:
								fontWeight = "bold";
								break;
							case (Font.BOLD+Font.ITALIC):
								fontWeight = "bold";
								fontStyle = "italic";
								break;
						}
						fontSize = font.getSize()+"pt";
					}

					Color color = datacolors[i][j];

					if (color != null) {
						rgb = "rgb("+color.getRed()+","+color.getGreen()+","+color.getBlue()+")";
					}

					String value = cell.toString();

					if (cell instanceof ImageIcon) {
						xfo.setImage(i, j, value);
					}
					else {
						// Text ending in the sender or recipient marker becomes that placeholder
						// field, and any other text is written as it is.
						if (value.endsWith(JComSpex.LABELFIELDS_SENDER)) {
							xfo.setSender(i, j, rgb, fontFamily, fontWeight, fontStyle, fontSize);
						}
						else if (value.endsWith(JComSpex.LABELFIELDS_RECIPIENT)) {
							xfo.setRecipient(i, j, rgb, fontFamily, fontWeight, fontStyle, fontSize);
						}
						else {
							xfo.setMessage(i, j, value, rgb, fontFamily, fontWeight, fontStyle, fontSize);
						}
					}
				}
			}
		}
	}
}
