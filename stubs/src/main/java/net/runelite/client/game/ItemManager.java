// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.game;

import javax.inject.Singleton;

import net.runelite.client.util.AsyncBufferedImage;

@Singleton
public class ItemManager
{
	/** The item's inventory icon; null until the host can draw item sprites. */
	public AsyncBufferedImage getImage(int itemId)
	{
		return null;
	}
}
