/*
 * Lets a JTable accept dropped images or text and writes the dropped value into the cell under the
 * pointer. canImport decides from the drop flag, the offered data flavor and the target cell.
 * importData calls canImport again before reading the data, so both methods apply the same rules.
 * Images take priority over text when both flavors are offered.
 */
package com.ralvevio.console;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.IOException;

import javax.swing.JTable;
import javax.swing.TransferHandler;

public class LabelTransferHandler extends TransferHandler {
	
	public LabelTransferHandler() {}

	@Override
	public boolean canImport(TransferSupport info) {	
		// Each failing check clears this flag instead of returning, so the cell check still runs.
		boolean result = true;
		if (!info.isDrop()) { return false; }
			
		// Image data is accepted without being read; text is read and refused when it is null or
		// starts with com.ralvevio.console.
		if (info.isDataFlavorSupported(DataFlavor.imageFlavor)==false) {
			if (info.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				Transferable t = info.getTransferable();
				Object data = null;
				try {
					data = t.getTransferData(DataFlavor.stringFlavor);
				}catch(java.awt.datatransfer.UnsupportedFlavorException ex) {
					result=false;
				}catch(IOException ex2) {
					result=false;
				}	
				if (data==null) { 
					result = false;
				}else if (((String)data).startsWith("com.ralvevio.console")) {
					result = false;
				}
			}else {
				result = false;
			}	
		}

	    
	    JTable.DropLocation dl = (JTable.DropLocation)info.getDropLocation();
	    int row = dl.getRow();
	    int col = dl.getColumn();
	    // A drop outside any cell gives -1 for the row or column, which refuses the drop.
	    if (row<0 || col<0) { result=false; }
			
		return result;
	}
	
	  public boolean importData(TransferHandler.TransferSupport info) {
		boolean result = false;
        if (!canImport(info)) {
            return result;
        }
        
        Transferable t = info.getTransferable();
        Object data = null;

        if(t.isDataFlavorSupported(DataFlavor.imageFlavor)) {
            try {
            	data = t.getTransferData(DataFlavor.imageFlavor);
            }catch(java.awt.datatransfer.UnsupportedFlavorException ex) {
				result=false;
            }catch(IOException ex2) {
				result=false;
            }
        }else if(t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            try {
            	data = t.getTransferData(DataFlavor.stringFlavor);
            }catch(java.awt.datatransfer.UnsupportedFlavorException ex) {
				result=false;
            }catch(IOException ex2) {
				result=false;
            }
        }
        
        if (data!=null) {
        	JTable.DropLocation dl = (JTable.DropLocation)info.getDropLocation();
        	int row = dl.getRow();
        	int col = dl.getColumn();        	
        	JTable table = (JTable)info.getComponent();        	
        	// Writes the image or string object as the value of the cell at the drop position.
        	table.setValueAt(data, row, col);
        	result = true;
        }
            
        return result;
	}

	
}
