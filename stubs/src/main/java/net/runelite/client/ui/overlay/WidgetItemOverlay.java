// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.ui.overlay;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.runelite.api.Client;
import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetItem;

/**
 * Paints over the items of the given interfaces: the painter calls renderItemOverlay for each
 * visible widget holding an item (item id 0 or more) whose group is one of them, found by walking
 * the client's widget roots through their dynamic, static and nested children.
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
		// Paints nothing in this stub; OverlayManager.paint calls renderItems for it instead,
		// unlike RuneLite, where this render method itself draws the items.
		return null;
	}

	void renderItems(Graphics2D graphics, Client client)
	{
		visit(client.getWidgetRoots(), graphics, Collections.newSetFromMap(new IdentityHashMap<>()));
	}

	private void visit(Widget[] widgets, Graphics2D graphics, Set<Widget> seen)
	{
		if (widgets == null)
		{
			return;
		}
		for (Widget widget : widgets)
		{
			if (widget == null || !seen.add(widget) || widget.isHidden())
			{
				continue;
			}
			Rectangle bounds = widget.getBounds();
			if (widget.getItemId() >= 0 && shows(widget.getId() >>> 16) && bounds != null && !bounds.isEmpty())
			{
				Graphics2D g = (Graphics2D) graphics.create();
				try
				{
					renderItemOverlay(g, widget.getItemId(), new WidgetItem(widget, new Rectangle(bounds)));
				}
				finally
				{
					g.dispose();
				}
			}
			visit(widget.getDynamicChildren(), graphics, seen);
			visit(widget.getStaticChildren(), graphics, seen);
			visit(widget.getNestedChildren(), graphics, seen);
		}
	}

	private boolean shows(int groupId)
	{
		for (int id : interfaceIds)
		{
			if (id == groupId)
			{
				return true;
			}
		}
		return false;
	}
}
