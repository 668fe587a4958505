// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.ui.overlay.tooltip;

/**
 * Text shown by the mouse for one frame; "<br>" breaks lines.
 */
public final class Tooltip
{
	private final String text;

	public Tooltip(String text)
	{
		this.text = text;
	}

	public String getText()
	{
		return text;
	}
}
