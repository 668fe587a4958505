// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.ui.overlay.components;

import java.awt.Dimension;
import java.awt.Graphics2D;

/**
 * A part of a panel: painted at the origin, it returns the size it took.
 */
public interface LayoutableRenderableEntity
{
	Dimension render(Graphics2D graphics);

	void setPreferredSize(Dimension size);
}
