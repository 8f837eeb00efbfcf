/*
 * Builds an XSL-FO label template step by step with XFOBuilder and inspects the DOM after each
 * step. The test sets the page size and margins, lays a grid over the page, places a recipient
 * field and a message in cells, adds a second page and then replaces one page's table. Calls go in
 * order on one builder, because each later step works on the grid the earlier ones made.
 */
package com.ralvevio.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XFOBuilderTest {

	/**
	 * Returns the element with this tag at that position in document order; the cast assumes the
	 * tag names an element.
	 */
	private static Element at(Document doc, String tag, int index) {
		return (Element) doc.getElementsByTagName(tag).item(index);
	}

	@Test
	public void thePageAndTheGridAreSetOnTheLabelTemplateAndEditsLandInTheirCell() throws Exception {
		XFOBuilder xfo = new XFOBuilder();
		xfo.init();
		xfo.setUnit("mm");
		// The expected string below shows the argument order: width, height, then the left,
		// bottom, top and right margins.
		xfo.setSize(100, 50, 1, 2, 3, 4);
		Document doc = xfo.getDocument();
		Element master = at(doc, "fo:simple-page-master", 0);
		assertEquals("100mm 50mm 1mm 2mm 3mm 4mm", master.getAttribute("page-width") + " " + master.getAttribute("page-height")
				+ " " + master.getAttribute("margin-left") + " " + master.getAttribute("margin-bottom") + " "
				+ master.getAttribute("margin-top") + " " + master.getAttribute("margin-right"));

		// The first array gives two row heights and the second three column widths, so the grid
		// has 2 × 3 = 6 cells, each holding an fo:block.
		xfo.setTable(new int[] { 10, 20 }, new int[] { 30, 40, 50 });
		assertEquals("40mm", at(doc, "fo:table-column", 1).getAttribute("column-width"));
		assertEquals(3, doc.getElementsByTagName("fo:table-column").getLength());
		assertEquals("20mm", at(doc, "fo:table-row", 1).getAttribute("height"));
		NodeList cells = doc.getElementsByTagName("fo:table-cell");
		assertEquals(6, cells.getLength());
		for (int i = 0; i < cells.getLength(); i++) {
			assertEquals("fo:block", cells.item(i).getFirstChild().getNodeName());
		}

		// Cells are counted row by row, so row 1, column 2 is cell 1 × 3 + 2 = 5, which receives
		// the address for-each; row 0, column 1 is cell 1.
		xfo.setRecipient(1, 2);
		xfo.setMessage(0, 1, "Fragile");
		assertEquals("/Invoice/Buyer/Address/AddressLine",
				((Element) at(doc, "fo:table-cell", 5).getElementsByTagName("xsl:for-each").item(0)).getAttribute("select"));
		assertEquals("Fragile", at(doc, "fo:table-cell", 1).getTextContent());

		// The new page repeats the grid, giving 12 cells, but cell 7 (row 0, column 1 of page two)
		// stays empty, so the message is not copied.
		xfo.setPage("Pg2");
		assertEquals(2, doc.getElementsByTagName("fo:page-sequence").getLength());
		assertEquals(12, doc.getElementsByTagName("fo:table-cell").getLength());
		assertEquals("", at(doc, "fo:table-cell", 7).getTextContent());

		// Replacing one page's table with a bare block takes its 6 cells away and leaves the other
		// page's 6.
		xfo.replaceTable(1, 0, doc.createElement("fo:block"));
		assertEquals(6, doc.getElementsByTagName("fo:table-cell").getLength());
	}
}
