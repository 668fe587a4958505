// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api;

public final class ScriptID
{
	/**
	 * Arguments: scrollbar component id, scrolled container component id, scroll y.
	 */
	public static final int UPDATE_SCROLLBAR = 72;

	private ScriptID()
	{
	}
}
