// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api.widgets;

import java.awt.Rectangle;

/** An item drawn in an item-container widget slot. */
public class WidgetItem
{
	private final Widget widget;
	private final Rectangle canvasBounds;

	public WidgetItem(Widget widget, Rectangle canvasBounds)
	{
		this.widget = widget;
		this.canvasBounds = canvasBounds;
	}

	public Widget getWidget()
	{
		return widget;
	}

	public Rectangle getCanvasBounds()
	{
		return canvasBounds;
	}
}
