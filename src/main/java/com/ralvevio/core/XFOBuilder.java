package com.ralvevio.core;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * XFOBuilder is a convenience class for building XSL-FO documents,
 * programmatically and on-the-fly.
 * This class uses XPath for node selection.
 *
 * @see XMLRequestHandler
 * @see RequestHandlerFactory
 */

public class XFOBuilder {

	private Document doc;
	private String unit = "cm";
	private Element samplePageSequence = null;
	private int[] columnWidths = null;
	private int[] rowHeights = null;



	/**
	 * Initialize the XFO Builder with a default input stream.
	 *
	 * @throws TransformerConfigurationException
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	public void init() throws TransformerConfigurationException, SAXException, IOException, ParserConfigurationException {
		// getResourceAsStream returns null when the template is missing from the classpath, and
		// the parse then fails.
		init( getClass().getResourceAsStream( "/com/ralvevio/resources/boilerplate-label-fo.xsl" ) );
	}


	/**
	 * Initialize the XFO Builder with a specified input stream.
	 *
	 * @param in
	 * @throws TransformerConfigurationException
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	public void init( InputStream in ) throws TransformerConfigurationException, SAXException, IOException, ParserConfigurationException {
		// Replaces the working document. The saved sample page sequence and the stored widths and
		// heights from any earlier template are kept.
		this.doc = RequestHandlerFactory.getInstance().newXMLRequestHandler().read( in );
	}


	/**
	 * Get the underlying org.w3c.Document object.
	 *
	 * @return
	 */
	public Document getDocument(){
		return this.doc;
	}


	/**
	 * Set the unit of measurement for setSize() and setTable().
	 *
	 * @param unit unit of measurement
	 */
	public void setUnit( String unit ){
		this.unit = unit;
	}


	/**
	 * Get the unit of measurement for setSize() and setTable().
	 *
	 * @return unit of measurement
	 */
	public String getUnit(){
		return this.unit;
	}


	/** Set the size of the document.
	 *
	 * @param marginLeft  left margin
	 * @param marginBottom	bottom margin
	 * @param marginTop		top margin
	 * @param marginRight	right margin
	 */
	public void setSize( int width, int height, int marginLeft, int marginBottom, int marginTop, int marginRight ){
		try {
			// Only the first fo:simple-page-master is changed, matched by its prefixed tag name.
			// Values are whole numbers with the unit appended, so width 21 with unit cm gives
			// page-width 21cm.
			org.w3c.dom.Element e = (org.w3c.dom.Element) doc.getElementsByTagName("fo:simple-page-master").item(0);
			e.setAttribute("page-width", width+getUnit() );
			e.setAttribute("page-height", height+getUnit() );
			e.setAttribute("margin-left", marginLeft+getUnit() );
			e.setAttribute("margin-bottom", marginBottom+getUnit() );
			e.setAttribute("margin-top", marginTop+getUnit() );
			e.setAttribute("margin-right", marginRight+getUnit() );
		} catch ( Exception ex ){
			// A missing page master or an uninitialized document ends up here, and the original
			// exception is not kept.
			throw new IllegalStateException( "XFO Builder is not initialized properly." );
		}
	}


	/**
	 * Define/redefine tabular geometry.
	 * Clones a sample document for subsequent pages.
	 *
	 * @param rowHeights height of rows
	 * @param columnWidths width of columns
	 */
	public void setTable( int rowHeights[], int columnWidths[] ){
		// Both arrays are required. If either is null, nothing is changed and no sample page is
		// saved.
		if ( columnWidths != null && rowHeights != null ) {
			// Each row gets one empty cell per column.
			int cols = columnWidths.length;
			setColumns( columnWidths );
			setRows( rowHeights, cols );

			// Clone it for subsequent pages
			XPath xPath = XPathFactory.newInstance().newXPath();
			try {
				// The snapshot is taken after the geometry is set but before any cells are filled,
				// so pages added by setPage start with empty cells. Content added to the first
				// page later is not copied.
				org.w3c.dom.Element pg = (org.w3c.dom.Element) xPath.evaluate("//page-sequence[1]", doc, XPathConstants.NODE );
				samplePageSequence = (org.w3c.dom.Element) pg.cloneNode( true );
			} catch ( XPathExpressionException e ) { }
		}
	}


	/**
	 * (Re)define tabular column geometry
	 *
	 * @param columnWidths
	 */
	public void setColumns( int[] columnWidths ){
		// Stored even when null or empty, so setImage sizes from the latest call.
		this.columnWidths = columnWidths;
		if ( columnWidths == null || columnWidths.length == 0 ) return;
		try {
			XPath xPath = XPathFactory.newInstance().newXPath();
			org.w3c.dom.Element pe = (org.w3c.dom.Element) xPath.evaluate( "//table[1]", doc, XPathConstants.NODE );
			org.w3c.dom.Element e = (org.w3c.dom.Element) xPath.evaluate( "table-column[1]", pe, XPathConstants.NODE );
			// The existing first table-column is the template. It takes the last width, then
			// clones are inserted before it working backwards, so the order matches the array:
			// widths {3, 5, 2} give columns 3, 5, 2. Columns already present after the template
			// stay after them.
			int i = columnWidths.length-1;
			e.setAttribute( "column-width", columnWidths[i]+getUnit() );
			for ( --i; i >= 0; i-- ) {
				org.w3c.dom.Element ce = (org.w3c.dom.Element) e.cloneNode( true );
				ce.setAttribute( "column-width", columnWidths[i]+getUnit() );
				pe.insertBefore( ce, e );
				e = ce;
			}
		}
		catch ( Exception ex ){
			throw new IllegalStateException("XFO Builder is not initialized properly.");
		}
	}


	/**
	 * (Re)define tabular row geometry
	 *
	 * @param rowHeights
	 * @param cols
	 */
	public void setRows( int[] rowHeights, int cols ){
		// Stored even when null or empty, so setImage sizes from the latest call.
		this.rowHeights = rowHeights;
		if ( rowHeights == null || rowHeights.length == 0 ) return;
		try {
			XPath xPath = XPathFactory.newInstance().newXPath();
			org.w3c.dom.Element pe = (org.w3c.dom.Element) xPath.evaluate( "//table[1]/table-body", doc, XPathConstants.NODE );
			org.w3c.dom.Element e = (org.w3c.dom.Element) xPath.evaluate( "table-row[1]", pe, XPathConstants.NODE );
			// The existing first table-row is the template and takes the first height.
			e.setAttribute( "height", rowHeights[0]+getUnit() );
			// Cells are appended to the template before cloning so every copy carries them. For
			// example, rowHeights {2, 2, 3} with cols 4 gives three rows of four cells each, after
			// any cells the template already held.
			// Each cell starts with an empty block, since FO requires at least one block in a cell.
			for ( int i = 0; i < cols; i++ ) {
				org.w3c.dom.Element cell = doc.createElement("fo:table-cell");
				cell.appendChild( doc.createElement("fo:block") );
				e.appendChild( cell );
			}
			for ( int i = 1, l = rowHeights.length; i < l; i++ ){
				org.w3c.dom.Element ce = (org.w3c.dom.Element) e.cloneNode( true );
				ce.setAttribute( "height", rowHeights[i]+getUnit() );
				// Rows are appended at the end of the table body, after any rows already present.
				pe.appendChild( ce );
			}
		} catch ( Exception ex ){
			throw new IllegalStateException("XFO Builder is not initialized properly.");
		}


	}


	/**
	 * Insert a recipient address at a specified row and column
	 *
	 * @param row row
	 * @param col column
	 */
	public void setRecipient( int row, int col ){
		setRecipient( row, col, null, null, null, null, null );
	}
	public void setRecipient( int row, int col, String rgb ){
		setRecipient( row, col, rgb, null, null, null, null );
	}
	public void setRecipient( int row, int col, String fontFamily, String fontWeight, String fontStyle, String fontSize ){
		setRecipient( row, col, null, fontFamily, fontWeight, fontStyle, fontSize );
	}
	public void setRecipient( int row, int col, String rgb, String fontFamily, String fontWeight, String fontStyle, String fontSize ){
		try {
			XPath xPath = XPathFactory.newInstance().newXPath();

			// Add the document nodes
			org.w3c.dom.Element addressNewline = doc.createElement("fo:block");

			org.w3c.dom.Element addressValueOf = doc.createElement("xsl:value-of");
			// Inside the for-each, "." is the current AddressLine.
			addressValueOf.setAttribute( "select", "." );

			org.w3c.dom.Element addressInline = doc.createElement( "fo:inline" );
			// A null style argument leaves that attribute unset, so the inline inherits it.
			if (fontFamily != null ) addressInline.setAttribute("font-family", fontFamily);
			if (fontWeight != null ) addressInline.setAttribute("font-weight",fontWeight);
			if (fontStyle != null ) addressInline.setAttribute("font-style", fontStyle);
			if (fontSize != null ) addressInline.setAttribute("font-size", fontSize);
			if (rgb != null ) addressInline.setAttribute("color", rgb);
			addressInline.appendChild(addressValueOf);

			org.w3c.dom.Element addressForEach = doc.createElement("xsl:for-each");
			// Reads the Buyer address lines of the Invoice input.
			addressForEach.setAttribute( "select", "/Invoice/Buyer/Address/AddressLine" );
			// The empty fo:block before each line's inline starts a new line for every address
			// line.
			addressForEach.appendChild( addressNewline );
			addressForEach.appendChild( addressInline );


			org.w3c.dom.Element block = doc.createElement( "fo:block" );
			block.setAttribute( "keep-together.within-column", "always" );
			block.setAttribute( "text-align", "start" );
			block.appendChild( addressForEach );

			// row and col are zero-based, but XPath positions start at 1, so row 0, col 2 selects
			// table-row[1]/table-cell[3]. Each call appends another block and keeps what the cell
			// already holds.
			org.w3c.dom.Element cell = (org.w3c.dom.Element) xPath.evaluate( "//table[1]/table-body/table-row["+(row+1)+"]/table-cell["+(col+1)+"]", doc, XPathConstants.NODE );
			cell.appendChild( block );
		}
		catch ( Exception e ){
			throw new IllegalStateException("XFO Builder is not initialized properly.");
		}
	}


	/**
	 * Insert a sender address at a specified row and column
	 *
	 * @param row row
	 * @param col column
	 */
	public void setSender( int row, int col ){
		setSender( row, col, null, null, null, null, null );
	}
	public void setSender( int row, int col, String rgb ){
		setSender( row, col, rgb, null, null, null, null );
	}
	public void setSender( int row, int col, String fontFamily, String fontWeight, String fontStyle, String fontSize ){
		setSender( row, col, null, fontFamily, fontWeight, fontStyle, fontSize );
	}
	public void setSender( int row, int col, String rgb, String fontFamily, String fontWeight, String fontStyle, String fontSize ){
		try {
			XPath xPath = XPathFactory.newInstance().newXPath();

			// Add the document nodes
			org.w3c.dom.Element addressNewline = doc.createElement("fo:block");

			org.w3c.dom.Element addressValueOf = doc.createElement("xsl:value-of");
			addressValueOf.setAttribute( "select", "." );

			org.w3c.dom.Element addressInline = doc.createElement( "fo:inline" );
			if (fontFamily != null ) addressInline.setAttribute("font-family", fontFamily);
			if (fontWeight != null ) addressInline.setAttribute("font-weight",fontWeight);
			if (fontStyle != null ) addressInline.setAttribute("font-style", fontStyle);
			if (fontSize != null ) addressInline.setAttribute("font-size", fontSize);
			if (rgb != null ) addressInline.setAttribute("color", rgb);
			addressInline.appendChild(addressValueOf);

			org.w3c.dom.Element addressForEach = doc.createElement("xsl:for-each");
			// Same structure as setRecipient, but reads the Seller address lines.
			addressForEach.setAttribute( "select", "/Invoice/Seller/Address/AddressLine" );
			addressForEach.appendChild( addressNewline );
			addressForEach.appendChild( addressInline );


			org.w3c.dom.Element block = doc.createElement( "fo:block" );
			block.setAttribute( "keep-together.within-column", "always" );
			block.setAttribute( "text-align", "start" );
			block.appendChild( addressForEach );

			org.w3c.dom.Element cell = (org.w3c.dom.Element) xPath.evaluate( "//table[1]/table-body/table-row["+(row+1)+"]/table-cell["+(col+1)+"]", doc, XPathConstants.NODE );
			cell.appendChild( block );
		}
		catch ( Exception e ){
			throw new IllegalStateException("XFO Builder is not initialized properly.");
		}
	}


	/**
	 * Set an image into the dom doc, sized to the cell's column width
	 * and row height when the table geometry is known.
	 *
	 * @param row
	 * @param col
	 * @param url
	 */
	public void setImage( int row, int col, String url ){
		int x = 0, y = 0;
		// Indices are zero-based, like the cell lookup. Without stored geometry the size stays 0,
		// which leaves the image at its own size.
		if( this.columnWidths != null ) x = columnWidths[col];
		if( this.rowHeights != null ) y = rowHeights[row];
		setImage( row, col, x, y, url );
	}

	/**
	 * Set an absolute URL's image into the dom doc with the specified width and height.
	 * Use the setUnit( String unit ) method to set the desired unit of measurement.
	 *
	 * @param row
	 * @param col
	 * @param width
	 * @param height
	 * @param url
	 */
	public void setImage( int row, int col, int width, int height, String url ){
		try {
			XPath xPath = XPathFactory.newInstance().newXPath();

			// Add the document nodes
			org.w3c.dom.Element image = doc.createElement("fo:external-graphic");
			// Only width is tested; height is written as given.
			if ( width > 0 ) {
			image.setAttribute( "content-width", "scale-to-fit" );
			// The image is made two units smaller than the given width and height, so a 6 cm
			// column with unit cm gives width 4cm.
			image.setAttribute( "width", (width-2)+getUnit() );
			image.setAttribute( "content-height", "scale-to-fit" );
			image.setAttribute( "height", (height-2)+getUnit() );
			image.setAttribute( "scaling", "uniform" );
			}
			image.setAttribute( "src", "url('"+url+"')" );

			org.w3c.dom.Element block = doc.createElement( "fo:block" );
			block.setAttribute( "keep-together.within-column", "always" );
			block.setAttribute( "text-align", "start" );
			block.appendChild( image );

			org.w3c.dom.Element cell = (org.w3c.dom.Element) xPath.evaluate( "//table[1]/table-body/table-row["+(row+1)+"]/table-cell["+(col+1)+"]", doc, XPathConstants.NODE );
			cell.appendChild( block );
		}
		catch ( Exception e ){
			throw new IllegalStateException("XFO Builder is not initialized properly.");
		}
	}

	/**
	 * Set a block of text into a new block element at the
	 * specified row and column of the doc table.
	 *
	 * @param row row
	 * @param col column
	 * @param msg text to display in this block
	 */
	public void setMessage( int row, int col, String msg ){
		setMessage( row, col, msg, null, null, null, null, null );
	}
	public void setMessage( int row, int col, String msg, String rgb ){
		setMessage( row, col, msg, rgb, null, null, null, null );
	}
	public void setMessage( int row, int col, String msg, String fontFamily, String fontWeight, String fontStyle, String fontSize ){
		setMessage( row, col, msg, null, fontFamily, fontWeight, fontStyle, fontSize );
	}
	public void setMessage( int row, int col, String msg, String rgb, String fontFamily, String fontWeight, String fontStyle, String fontSize ){
		try {
			XPath xPath = XPathFactory.newInstance().newXPath();

			// Add the document nodes
			org.w3c.dom.Element msgInline = doc.createElement( "fo:inline" );
			if (fontFamily != null ) msgInline.setAttribute("font-family", fontFamily);
			if (fontWeight != null ) msgInline.setAttribute("font-weight",fontWeight);
			if (fontStyle != null ) msgInline.setAttribute("font-style", fontStyle);
			if (fontSize != null ) msgInline.setAttribute("font-size", fontSize);
			if (rgb != null ) msgInline.setAttribute("color", rgb);
			// setTextContent stores msg as literal text, so markup characters in it are escaped on
			// output rather than parsed.
			msgInline.setTextContent( msg );

			org.w3c.dom.Element block = doc.createElement( "fo:block" );
			block.setAttribute( "keep-together.within-column", "always" );
			block.setAttribute( "text-align", "start" );
			block.appendChild( msgInline );

			org.w3c.dom.Element cell = (org.w3c.dom.Element) xPath.evaluate( "//table[1]/table-body/table-row["+(row+1)+"]/table-cell["+(col+1)+"]", doc, XPathConstants.NODE );
			cell.appendChild( block );
		}
		catch ( Exception e ){
			throw new IllegalStateException("XFO Builder is not initialized properly.");
		}
	}


	/**
	 * Replace a table on the current xfo document, or remove it
	 * when node is null.
	 *
	 * @param page
	 * @param table
	 * @param node
	 */
	public void replaceTable( int page, int table, Node node  ){
		org.w3c.dom.Element parent = null;
		org.w3c.dom.Element oldnode = null;
		try {
			XPath xPath = XPathFactory.newInstance().newXPath();
			org.w3c.dom.Element root = (org.w3c.dom.Element) xPath.evaluate( "//root[1]", doc, XPathConstants.NODE );
			// page and table are zero-based. Only tables directly under the page's flow are
			// counted.
			parent = (org.w3c.dom.Element) xPath.evaluate( "page-sequence["+(page+1)+"]/flow", root, XPathConstants.NODE );
			oldnode = (org.w3c.dom.Element) xPath.evaluate( "page-sequence["+(page+1)+"]/flow/table["+(table+1)+"]", root, XPathConstants.NODE );
			// A missing page or table fails here and is reported as IllegalStateException.
			if ( node != null ) {
				// Adopt the new node into this Document
				doc.adoptNode( node );
				parent.replaceChild( node, oldnode );
			} else {
				parent.removeChild( oldnode );
			}
		}
		catch ( Exception e ){
			throw new IllegalStateException("XFO Builder is not initialized properly.");
		}
	}


	/**
	 * Insert an empty node at the specified row and col of the doc table.
	 * Included to support nested tables, dynamic cell sizing, etc.
	 *
	 * @param row
	 * @param col
	 * @param page
	 */
	public void setNode( int row, int col, int page ){
		org.w3c.dom.Element block = doc.createElement("fo:block");
		setNode( row, col, page, block );
	}


	/**
	 * Insert a node at the specified row and col of the doc table.
	 * Included to support nested tables, dynamic cell sizing, etc.
	 *
	 * @param row row
	 * @param col column
	 * @param node node to adopt and insert at this location
	 */
	public void setNode( int row, int col, int page, Node node ){
		org.w3c.dom.Element cell = null;
		try {
			XPath xPath = XPathFactory.newInstance().newXPath();
			org.w3c.dom.Element root = (org.w3c.dom.Element) xPath.evaluate( "//root[1]", doc, XPathConstants.NODE );
			// Only the first table of the page is addressed, and all indices are zero-based.
			cell = (org.w3c.dom.Element) xPath.evaluate( "page-sequence["+(page+1)+"]/flow/table[1]/table-body/table-row["+(row+1)+"]/table-cell["+(col+1)+"]", root, XPathConstants.NODE );
			doc.adoptNode( node );
			cell.appendChild( node );
		}
		catch ( Exception e ){
			throw new IllegalStateException("XFO Builder is not initialized properly.");
		}
	}


	/**
	 * Append a copy of the sample page sequence saved by setTable()
	 * to the document root.
	 *
	 * @param name
	 */
	public void setPage( String name ){
		try {
			XPath xPath = XPathFactory.newInstance().newXPath();
			// Cloned on every call so the saved sample stays unchanged for later pages. Without a
			// prior setTable the sample is null and this fails.
			org.w3c.dom.Element newPage = (org.w3c.dom.Element) samplePageSequence.cloneNode( true );
			org.w3c.dom.Element root =(org.w3c.dom.Element) xPath.evaluate( "//root[1]", doc, XPathConstants.NODE );
			// The new page is appended after the existing children of root, so it takes the next
			// page index for setNode and replaceTable.
			root.appendChild( newPage );

		}
		catch ( Exception e ){
			throw new IllegalStateException("XFO Builder is not initialized properly.");
		}
	}

}
