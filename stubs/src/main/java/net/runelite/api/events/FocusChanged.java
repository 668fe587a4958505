// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api.events;

public class FocusChanged
{
	private boolean focused;

	public boolean isFocused()
	{
		return focused;
	}

	public void setFocused(boolean focused)
	{
		this.focused = focused;
	}
}
