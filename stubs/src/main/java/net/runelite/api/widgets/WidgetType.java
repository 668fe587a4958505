// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api.widgets;

public final class WidgetType
{
	// Type 0 is the layer type (see the widget blocker in first person).
	public static final int GRAPHIC = 5;

	private WidgetType()
	{
	}
}
