// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.ui.overlay.infobox;

import java.awt.Color;
import java.awt.image.BufferedImage;

import net.runelite.client.plugins.Plugin;

/**
 * A small image with a line of text, shown in a row with the other boxes.
 */
public abstract class InfoBox
{
	private final BufferedImage image;
	private String tooltip;

	protected InfoBox(BufferedImage image, Plugin plugin)
	{
		// The plugin is dropped in this stub. RuneLite's info box keeps it as its owner.
		this.image = image;
	}

	public abstract String getText();

	public abstract Color getTextColor();

	/**
	 * True once the box should be removed.
	 */
	public boolean cull()
	{
		return false;
	}

	public BufferedImage getImage()
	{
		return image;
	}

	public String getTooltip()
	{
		return tooltip;
	}

	public void setTooltip(String tooltip)
	{
		this.tooltip = tooltip;
	}
}
