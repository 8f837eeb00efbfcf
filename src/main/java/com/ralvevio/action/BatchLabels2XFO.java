package com.ralvevio.action;

import com.ralvevio.core.JCom2XFO;
import com.ralvevio.core.JComSpex;
import com.ralvevio.core.TemplateManager;
import com.ralvevio.core.XFOBuilder;
import com.ralvevio.report.ShippingLabel;

import java.io.StringReader;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Places one shipping label per order into a grid whose rows and columns come from the spex data,
 * starting a new page each time the grid is full.
 */
public class BatchLabels2XFO extends JCom2XFO {
	private List<Order> orderBatch = null;
	
	/**
	 * Constructor
	 * 
	 * @param spex -- Print layout (fixed)
	 */
	public BatchLabels2XFO(JComSpex spex) {
		super(spex);
	}
	
	/**
	 * Set the order batch.
	 * @param orderBatch -- list of orders
	 */
	public void setOrderBatch(List<Order> orderBatch) {
		this.orderBatch = orderBatch;
	}
	
	/**
	 * Return the list of order data.
	 * 
	 * @return list order objects
	 */
	public List<Order> getOrderBatch() {
		return orderBatch;
	}
	
	/**
	 * Specific data insertion.
	 * The data is laid out in columns and rows, page after page.
	 * Given our spex, there'll be a pre-determined number of columns and rows then
	 * we'll orient the existing data to fill that space accordingly.
	 */
	@Override
	protected void setData(XFOBuilder xfo) throws TransformerException, XPathExpressionException {
		if (orderBatch == null) {
			return;
		}
		JComSpex spex = getSpex();
		// The spex data is indexed [row][column] and needs at least one row; for example, 3 rows
		// by 2 columns hold 6 labels per page.
		int prows = spex.getData().length;					// spex rows
		int pcols = spex.getData()[0].length;				// spex columns
		int row = 0, col = 0;
		int page = 0;
		for (Order order : orderBatch) {
			// Wrapping is checked before each placement. With 3x2, the 7th order lands at row 0,
			// column 0 of page index 1, which is named "Pg2". The page index counts from 0 and the
			// names count from 1.
			if (col >= pcols) {
				col = 0;
				row++;
			}
			if (row >= prows) {
				row = 0;
				page++;
				xfo.setPage("Pg" + (page+1));
			}
			// A null order, one whose platform has no user to send from, or one with no label
			// layout for its shipping service, still takes up its cell, which is left empty.
			ShippingLabel label = (order != null) ? InvoiceManager.getShippingLabel(order) : null;
			if (label != null && label.getSpex() != null) {
				JCom2XFO comxfo = new JCom2XFO(label.getSpex());
				comxfo.transform();
				String xmlString = label.getXmlString();
				// The first pass produces a stylesheet from the label XML. The second applies it
				// to a fresh source of the same XML, since a StreamSource can be read only once.
				Source xml = new StreamSource(new StringReader(xmlString));
				Source xsl = new DOMSource(comxfo.getStyleDocument());
				DOMResult res = new DOMResult();
				TemplateManager.transform(xml, xsl, res);
				
				Source xmlForFo = new StreamSource(new StringReader(xmlString));
				DOMResult fo = new DOMResult();
				TemplateManager.transform(xmlForFo, new DOMSource(res.getNode()), fo);

				Document foDocument = (Document) fo.getNode();
				// Only the first fo:table of the result goes into the cell.
				Element table = (Element) foDocument.getElementsByTagName("fo:table").item(0);
				xfo.setNode(row, col, page, table);		// place the proposed data into the spot
			} else {
				xfo.setNode(row, col, page);
			}
			col++;
		}
		// fill the remaining cells of the last page with empty nodes
		while (row < prows) {
			if (col >= pcols) {
				col = 0;
				row++;
			}
			if (row < prows) {
				xfo.setNode(row, col, page);
			}
			col++;
		}
	}
}
