// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api.widgets;

public final class WidgetPositionMode
{
	public static final int ABSOLUTE_LEFT = 0;
	public static final int ABSOLUTE_TOP = 0;
	public static final int ABSOLUTE_CENTER = 1;

	private WidgetPositionMode()
	{
	}
}
