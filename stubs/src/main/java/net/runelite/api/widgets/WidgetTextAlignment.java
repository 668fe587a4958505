// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api.widgets;

public final class WidgetTextAlignment
{
	public static final int CENTER = 1;

	private WidgetTextAlignment()
	{
	}
}
