// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.ui.overlay;

import java.awt.Dimension;
import java.awt.Graphics2D;

import net.runelite.api.widgets.WidgetItem;

/**
 * Paints over the items of the given interfaces: the painter calls renderItemOverlay for each
 * item shown in them.
 */
public abstract class WidgetItemOverlay extends Overlay
{
	private int[] interfaceIds = {};

	protected WidgetItemOverlay()
	{
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ABOVE_WIDGETS);
	}

	public abstract void renderItemOverlay(Graphics2D graphics, int itemId, WidgetItem item);

	protected void showOnInterfaces(int... ids)
	{
		interfaceIds = ids.clone();
	}

	@Override
	public Dimension render(Graphics2D graphics)
	{
		return null;
	}
}
