package com.ralvevio.console;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.ImageObserver;

import javax.swing.ImageIcon;
import javax.swing.JTable;

/**
 * An image loaded from a file path that is drawn shrunk to fit the table cell it sits in, keeping
 * its aspect ratio. It never grows past its natural size. toString() gives the image path
 * (ImageIcon's description).
 *
 * Instances are serialized with the label layouts; the table is not, and is handed back through
 * setTable. Row and col are model indices, kept current by TemplateTableModel.
 */
public class ScalableImageIcon extends ImageIcon {

	private static final long serialVersionUID = -2659125317457301786L;

	private transient JTable table;
	private int row;
	private int col;

	public ScalableImageIcon(String imagePath, JTable table, int row, int col) {
		super(imagePath);
		this.table = table;
		this.row = row;
		this.col = col;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public void setCol(int col) {
		this.col = col;
	}

	public void setTable(JTable table) {
		this.table = table;
	}

	/**
	 * Draws the image shrunk to fit the cell, centred on the place the label laid out for its
	 * natural size and kept inside the component c. getIconWidth and getIconHeight keep giving
	 * the natural size, which ImageIcon's serialization relies on.
	 */
	@Override
	public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
		Image image = getImage();
		if (image == null) {
			return;
		}
		int width = getIconWidth();
		int height = getIconHeight();
		Dimension size = getScaledSize();
		int px = x + (width - size.width) / 2;
		int py = y + (height - size.height) / 2;
		if (c != null) {
			px = Math.max(0, Math.min(px, c.getWidth() - size.width));
			py = Math.max(0, Math.min(py, c.getHeight() - size.height));
		}
		ImageObserver observer = getImageObserver();
		if (observer == null) {
			observer = c;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2.drawImage(image, px, py, size.width, size.height, observer);
		} finally {
			g2.dispose();
		}
	}

	/**
	 * Natural size shrunk by one factor so that both sides fit the cell. Without a table, or when
	 * the cell is not in the table's view, the natural size is kept. Example: a 400x200 image in a
	 * 100x100 cell gives 100x50.
	 */
	private Dimension getScaledSize() {
		int width = getIconWidth();
		int height = getIconHeight();
		if (table != null && width > 0 && height > 0 && row >= 0 && row < table.getRowCount()) {
			int viewCol = table.convertColumnIndexToView(col);
			if (viewCol >= 0) {
				Rectangle cell = table.getCellRect(row, viewCol, false);
				if (cell.width > 0 && cell.height > 0) {
					double scale = Math.min((double) cell.width / width, (double) cell.height / height);
					if (scale < 1.0) {
						width = Math.max(1, (int) (width * scale));
						height = Math.max(1, (int) (height * scale));
					}
				}
			}
		}
		return new Dimension(width, height);
	}
}
