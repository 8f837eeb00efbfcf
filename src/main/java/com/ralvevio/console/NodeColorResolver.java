/*
 * Strategy that picks a display color for a given node object.
 */
package com.ralvevio.console;

import java.awt.Color;

public interface NodeColorResolver {
	public Color getNodeColor(Object node);
}
