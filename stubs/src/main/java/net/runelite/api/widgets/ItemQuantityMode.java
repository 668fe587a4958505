// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api.widgets;

public final class ItemQuantityMode
{
	// 0 is the mode the bank display resets a slot to when its count drops to zero.
	public static final int NEVER = 0;

	private ItemQuantityMode()
	{
	}
}
