package com.ralvevio.console;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class ColorTreeCellRenderer extends DefaultTreeCellRenderer {

	/**
	 * Called on every paint to choose the text colour for each node.
	 */
	NodeColorResolver resolver = null;
	
	public ColorTreeCellRenderer( NodeColorResolver resolver ) {
		this.resolver = resolver;
	}

	/**
	 * Every tree node must be a DefaultMutableTreeNode, or the cast throws.
	 */
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		
		// Set before calling super, which applies the non-selection colour to the label during its
		// own call, so each node is painted in its resolved colour.
		setTextNonSelectionColor( resolver.getNodeColor( ((DefaultMutableTreeNode)value).getUserObject() ) );
		
		return super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
	}
}
