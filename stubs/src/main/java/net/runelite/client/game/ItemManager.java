// Stand-in for the host client framework: item icons, drawn plainly since there is no game cache.
package net.runelite.client.game;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.client.callback.ClientThread;
import net.runelite.client.util.AsyncBufferedImage;

/**
 * Each icon is a 36x32 image that is drawn on the next pass of the client loop, then runs its
 * onLoaded callbacks. The picture is a tile coloured from the item id with the id written on it.
 * Icons are cached by id.
 */
@Singleton
public class ItemManager
{
	static final int WIDTH = 36;
	static final int HEIGHT = 32;

	private final ClientThread clientThread;
	private final Map<Integer, AsyncBufferedImage> images = new ConcurrentHashMap<>();

	@Inject
	public ItemManager(ClientThread clientThread)
	{
		this.clientThread = clientThread;
	}

	public AsyncBufferedImage getImage(int itemId)
	{
		return images.computeIfAbsent(itemId, key ->
		{
			AsyncBufferedImage image = new AsyncBufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
			clientThread.invokeLater(() ->
			{
				draw(image, itemId);
				image.loaded();
			});
			return image;
		});
	}

	private static void draw(BufferedImage image, int itemId)
	{
		Graphics2D g = image.createGraphics();
		try
		{
			Color base = Color.getHSBColor((itemId * 0.618034f) % 1f, 0.45f, 0.7f);
			g.setColor(base);
			g.fillRoundRect(1, 1, WIDTH - 2, HEIGHT - 2, 8, 8);
			g.setColor(base.darker().darker());
			g.drawRoundRect(1, 1, WIDTH - 3, HEIGHT - 3, 8, 8);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 10));
			FontMetrics metrics = g.getFontMetrics();
			String id = String.valueOf(itemId);
			g.setColor(Color.WHITE);
			g.drawString(id, (WIDTH - metrics.stringWidth(id)) / 2, (HEIGHT + metrics.getAscent()) / 2);
		}
		finally
		{
			g.dispose();
		}
	}
}
