package com.ralvevio.console;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Check box nodes for a JTree. A node whose user object is a CheckBoxNode is drawn with a check
 * box in front of its text, and a click on that box toggles it. Any other node is drawn as an
 * ordinary label and cannot be edited.
 */
public class FieldsTreeToolkit {

	private FieldsTreeToolkit() {}

	/**
	 * Returns the CheckBoxNode held by a tree node, or null when it holds something else.
	 */
	private static CheckBoxNode getCheckBoxNode(Object value) {
		CheckBoxNode node = null;
		if (value instanceof DefaultMutableTreeNode) {
			value = ((DefaultMutableTreeNode) value).getUserObject();
		}
		if (value instanceof CheckBoxNode) {
			node = (CheckBoxNode) value;
		}
		return node;
	}

	/**
	 * User object of a tree node: some user data, such as an address line or an Order, plus a
	 * selected flag.
	 */
	public static class CheckBoxNode {

		private Object userData;
		private boolean selected;

		public CheckBoxNode(Object userData, boolean selected) {
			this.userData = userData;
			this.selected = selected;
		}

		public Object getUserData() {
			return userData;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}
	}

	/**
	 * Draws check box nodes as a check box and the user data's text, other nodes as the default
	 * tree label. With a resolver, the text takes the colour it gives for the user data (for
	 * example an Order); a null colour keeps the default.
	 */
	public static class CheckBoxNodeRenderer implements TreeCellRenderer {

		private final DefaultTreeCellRenderer labelRenderer = new DefaultTreeCellRenderer();
		private final Color defaultTextColor = labelRenderer.getTextNonSelectionColor();
		private final JPanel panel = new JPanel(new BorderLayout());
		private final JCheckBox checkBox = new JCheckBox();
		private final JLabel label = new JLabel();
		private NodeColorResolver resolver;

		public CheckBoxNodeRenderer() {
			checkBox.setOpaque(false);
			checkBox.setBorder(null);
			label.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
			panel.setOpaque(false);
			panel.add(checkBox, BorderLayout.WEST);
			panel.add(label, BorderLayout.CENTER);
		}

		public CheckBoxNodeRenderer(NodeColorResolver resolver) {
			this();
			this.resolver = resolver;
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			Component component;
			CheckBoxNode node = getCheckBoxNode(value);
			if (node == null) {
				Object data = value instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) value).getUserObject() : value;
				Color color = getColor(data);
				labelRenderer.setTextNonSelectionColor(color == null ? defaultTextColor : color);
				component = labelRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
			} else {
				Color color = getColor(node.getUserData());
				checkBox.setSelected(node.isSelected());
				checkBox.setEnabled(tree.isEnabled());
				label.setText(String.valueOf(node.getUserData()));
				label.setFont(tree.getFont());
				label.setEnabled(tree.isEnabled());
				label.setOpaque(selected);
				if (selected) {
					label.setBackground(UIManager.getColor("Tree.selectionBackground"));
					label.setForeground(UIManager.getColor("Tree.selectionForeground"));
				} else {
					label.setForeground(color == null ? defaultTextColor : color);
				}
				component = panel;
			}
			return component;
		}

		private Color getColor(Object data) {
			return resolver == null ? null : resolver.getNodeColor(data);
		}

		/**
		 * Whether point p, relative to the cell, falls on the check box of a check box node drawn
		 * in the given bounds.
		 */
		boolean isOnCheckBox(JTree tree, TreePath path, Rectangle bounds, Point p) {
			Object value = path.getLastPathComponent();
			int row = tree.getRowForPath(path);
			getTreeCellRendererComponent(tree, value, false, tree.isExpanded(path), tree.getModel().isLeaf(value), row, false);
			panel.setBounds(0, 0, bounds.width, bounds.height);
			panel.doLayout();
			return checkBox.getBounds().contains(p);
		}
	}

	/**
	 * Editor for check box nodes. A click on a node's check box, or the tree's start-editing key
	 * on a check box node, toggles it at once: the edit is committed straight away and
	 * getCellEditorValue hands the same CheckBoxNode, updated, to the tree model. Clicks on the
	 * text only select the node, as in any tree.
	 */
	public static class CheckBoxNodeEditor extends AbstractCellEditor implements TreeCellEditor {

		private static final long serialVersionUID = 1L;

		private final JTree tree;
		private final CheckBoxNodeRenderer renderer = new CheckBoxNodeRenderer();
		private TreePath clickedPath;
		private Object editedValue;
		private CheckBoxNode editedNode;
		private boolean newState;

		public CheckBoxNodeEditor(JTree tree) {
			this.tree = tree;
			tree.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					toggleAt(e);
				}
			});
		}

		/**
		 * Toggles the node whose check box is under a left-button press by running a complete
		 * edit on its path.
		 */
		private void toggleAt(MouseEvent e) {
			if (!SwingUtilities.isLeftMouseButton(e) || !tree.isEnabled() || !tree.isEditable()) {
				return;
			}
			TreePath path = tree.getPathForLocation(e.getX(), e.getY());
			if (path == null || getCheckBoxNode(path.getLastPathComponent()) == null) {
				return;
			}
			Rectangle bounds = tree.getPathBounds(path);
			Point p = new Point(e.getX() - bounds.x, e.getY() - bounds.y);
			if (renderer.isOnCheckBox(tree, path, bounds, p)) {
				clickedPath = path;
				try {
					tree.startEditingAtPath(path);
				} finally {
					clickedPath = null;
				}
				if (tree.isEditing()) {
					tree.stopEditing();
				}
			}
		}

		/**
		 * Mouse events never start an edit here: the tree's own mouse handling would also start
		 * one on clicks on the text. Other starts are allowed on the clicked check box's path, or
		 * else (the start-editing key) on the lead path, when it holds a check box node.
		 */
		@Override
		public boolean isCellEditable(EventObject event) {
			boolean editable = false;
			if (!(event instanceof MouseEvent)) {
				TreePath path = clickedPath != null ? clickedPath : tree.getLeadSelectionPath();
				editable = path != null && getCheckBoxNode(path.getLastPathComponent()) != null;
			}
			return editable;
		}

		/**
		 * Leaves the selection as the tree's own mouse handling made it.
		 */
		@Override
		public boolean shouldSelectCell(EventObject event) {
			return false;
		}

		@Override
		public Component getTreeCellEditorComponent(JTree tree, Object value, boolean selected, boolean expanded,
				boolean leaf, int row) {
			editedValue = value instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) value).getUserObject() : value;
			editedNode = getCheckBoxNode(value);
			Component component = renderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, true);
			if (editedNode != null) {
				newState = !editedNode.isSelected();
				renderer.checkBox.setSelected(newState);
				// A key-started edit is committed once this event is done; a click has already
				// committed it by then.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						if (CheckBoxNodeEditor.this.tree.isEditing()
								&& CheckBoxNodeEditor.this.tree.getCellEditor() == CheckBoxNodeEditor.this) {
							CheckBoxNodeEditor.this.tree.stopEditing();
						}
					}
				});
			}
			return component;
		}

		/**
		 * The edited node with its new selection; a cancelled edit never reaches here and leaves
		 * the node unchanged. Any other user object is handed back as it was.
		 */
		@Override
		public Object getCellEditorValue() {
			Object value = editedValue;
			if (editedNode != null) {
				editedNode.setSelected(newState);
				value = editedNode;
			}
			return value;
		}
	}
}
