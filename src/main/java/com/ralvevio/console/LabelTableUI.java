package com.ralvevio.console;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTableUI;

/**
 * Paints a scaled copy of the image over the selected cell. The table's model must be a
 * TemplateTableModel, or the cast fails.
 */
public class LabelTableUI extends BasicTableUI {

@Override
public void paint(Graphics g, JComponent c) {
    super.paint(g, c);
    int row = table.getSelectedRow();
    int col = table.getSelectedColumn();
    System.out.println("Custom Paint: " + col + "x" + row);
    TemplateTableModel model = (TemplateTableModel) table.getModel();
    if(row >=0 && col >=0 && model.getValueAt(row,col) instanceof ImageIcon){
        ImageIcon imgIcon = (ImageIcon) model.getValueAt(row, col);
        System.out.println("Value: " + imgIcon);
        int imgWidth = imgIcon.getIconWidth();
        int imgHeight = imgIcon.getIconHeight();
        System.out.println("Image Width: " +imgWidth);
        System.out.println("Image Height: " +imgHeight);
        int cellWidth = table.getColumnModel().getColumn(col).getWidth();
        int cellHeight = table.getRowHeight(row);
        System.out.println("Cell Width: " + cellWidth);
        System.out.println("Cell Height: " + cellHeight);
        
        // Shrinks the image to fit while keeping its aspect ratio, width first. For example, a
        // 400x200 image in a 100x100 cell becomes 100x50. Height is checked after the width, so
        // a 200x400 image in a 100x100 cell becomes 100x200 and then 50x100.
        if(imgWidth > cellWidth){
            imgHeight = (int) (((double)cellWidth/(double)imgWidth)*imgHeight);
            imgWidth = cellWidth;
        }
        if(imgHeight > cellHeight){
            imgWidth = (int) (((double)cellHeight/(double)imgHeight)*imgWidth);
            imgHeight = cellHeight;
        }
        
        System.out.println("New Width: " + imgWidth);
        System.out.println("New Height: " + imgHeight);
        Rectangle cell = table.getCellRect(row, col, false);
        g.drawImage(imgIcon.getImage(), cell.x, cell.y, imgWidth, imgHeight, imgIcon.getImageObserver());
    }
}

}
