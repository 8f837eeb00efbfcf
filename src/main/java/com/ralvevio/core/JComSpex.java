/*
 * Holds everything needed to render one label layout: page size and margins, layout and size
 * names, sender and recipient selections, row and column sizes, and per-cell data, fonts, colours
 * and editing flags. Setting a table model copies its column names and cell grids into the fields.
 * Only those plain fields are serialized, because the model itself is transient. JCom2XFO reads
 * the sizes and cell grids to build the print stylesheet.
 */
package com.ralvevio.core;

import com.ralvevio.console.TemplateTableModel;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;

public class JComSpex implements Serializable {
	/**
	 * JCom2XFO matches these markers against the end of a cell's text to place the sender and
	 * recipient fields.
	 */
	public static final String LABELFIELDS_SENDER = "[x:0]";
	public static final String LABELFIELDS_RECIPIENT = "[x:1]";
	/**
	 * Not serialized, so a deserialized spex has a null model but keeps the grids it took from it.
	 */
	private transient TemplateTableModel tableModel;
	private int pageWidth;
	private int pageHeight;
	private int marginLeft;
	private int marginRight;
	private int marginTop;
	private int marginBottom;
	private String layoutGroup;
	private String layoutName;
	private String sizeGroup;
	private String sizeName;
	private boolean[] senderSelection;
	private boolean[] recipientSelection;
	/**
	 * These are screen sizes, and JCom2XFO divides them by screen factors to get print sizes.
	 */
	private int[] rowHeights;
	private int[] columnWidths;
	private Object[] columnNames;
	/**
	 * Indexed row first, then column; JCom2XFO walks each row by its own length, so rows may
	 * differ in length.
	 */
	private Object[][] data;
	private Font[][] datafonts;
	private Color[][] datacolors;
	private boolean[][] editing;

	/**
	 * This flag is only stored and returned in this class.
	 */
	private boolean theChosenOne = false;

	public void setTheChosenOne(boolean theChosenOne) {
		this.theChosenOne = theChosenOne;
	}

	public boolean isTheChosenOne() {
		return theChosenOne;
	}

	public TemplateTableModel getTableModel() {
		return tableModel;
	}

	/**
	 * The model must be non-null, because setOtherData reads from it at once.
	 */
	public void setTableModel(TemplateTableModel table) {
		this.tableModel = table;
		setOtherData();
	}

	public int getPageWidth() {
		return pageWidth;
	}

	public void setPageWidth(int pageWidth) {
		this.pageWidth = pageWidth;
	}

	public int getPageHeight() {
		return pageHeight;
	}

	public void setPageHeight(int pageHeight) {
		this.pageHeight = pageHeight;
	}

	public int getMarginLeft() {
		return marginLeft;
	}

	public void setMarginLeft(int marginLeft) {
		this.marginLeft = marginLeft;
	}

	public int getMarginRight() {
		return marginRight;
	}

	public void setMarginRight(int marginRight) {
		this.marginRight = marginRight;
	}

	public int getMarginTop() {
		return marginTop;
	}

	public void setMarginTop(int marginTop) {
		this.marginTop = marginTop;
	}

	public int getMarginBottom() {
		return marginBottom;
	}

	public void setMarginBottom(int marginBottom) {
		this.marginBottom = marginBottom;
	}

	public Font[][] getDatafonts() {
		return datafonts;
	}

	public void setDatafonts(Font[][] datafonts) {
		this.datafonts = datafonts;
	}

	public Color[][] getDatacolors() {
		return datacolors;
	}

	public void setDatacolors(Color[][] datacolors) {
		this.datacolors = datacolors;
	}

	public String getLayoutGroup() {
		return layoutGroup;
	}

	public String getLayoutName() {
		return layoutName;
	}

	public String getSizeGroup() {
		return sizeGroup;
	}

	public String getSizeName() {
		return sizeName;
	}

	public boolean[] getSenderSelection() {
		return senderSelection;
	}

	public boolean[] getRecipientSelection() {
		return recipientSelection;
	}

	public void setLayoutGroup(String layoutGroup) {
		this.layoutGroup = layoutGroup;
	}

	public void setLayoutName(String layoutName) {
		this.layoutName = layoutName;
	}

	public void setSizeGroup(String sizeGroup) {
		this.sizeGroup = sizeGroup;
	}

	public void setSizeName(String sizeName) {
		this.sizeName = sizeName;
	}

	public void setSenderSelection(boolean[] selection) {
		this.senderSelection = selection;
	}

	public void setRecipientSelection(boolean[] selection) {
		this.recipientSelection = selection;
	}

	public int[] getRowHeights() {
		return rowHeights;
	}

	public int[] getColumnWidths() {
		return columnWidths;
	}

	public Object[] getColumnNames() {
		return columnNames;
	}

	public Object[][] getData() {
		return data;
	}

	public void setRowHeights(int[] rowHeights) {
		this.rowHeights = rowHeights;
	}

	public void setColumnWidths(int[] columnWidths) {
		this.columnWidths = columnWidths;
	}

	public void setColumnNames(Object[] columnNames) {
		this.columnNames = columnNames;
	}

	public void setData(Object[][] data) {
		this.data = data;
	}

	public void setEditing(boolean[][] editing) {
		this.editing = editing;
	}

	public boolean[][] getEditing() {
		return editing;
	}

	/**
	 * Arguments run width, height, then margins left, top, right, bottom.
	 */
	public void setDimensions(int w, int h, int l, int t, int r, int b) {
		setPageWidth(w);
		setPageHeight(h);
		setMarginLeft(l);
		setMarginTop(t);
		setMarginRight(r);
		setMarginBottom(b);
	}

	/**
	 * Replaces the names, data, fonts, colours and editing flags together, so the grids stay
	 * matched to the same model.
	 */
	private void setOtherData() {
		setColumnNames(tableModel.getColumnNames());
		setData(tableModel.getData());
		setDatafonts(tableModel.getDataFonts());
		setDatacolors(tableModel.getDataColors());
		setEditing(tableModel.getEditing());
	}
}
