// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.util;

import java.awt.image.BufferedImage;

public final class ImageUtil
{
	private ImageUtil()
	{
	}

	/** A grey copy of the image; each pixel keeps its alpha. */
	public static BufferedImage grayscaleImage(BufferedImage image)
	{
		int width = image.getWidth();
		int height = image.getHeight();
		BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				int argb = image.getRGB(x, y);
				int red = argb >> 16 & 0xFF;
				int green = argb >> 8 & 0xFF;
				int blue = argb & 0xFF;
				int grey = (int) Math.round(0.299 * red + 0.587 * green + 0.114 * blue);
				result.setRGB(x, y, argb & 0xFF000000 | grey << 16 | grey << 8 | grey);
			}
		}
		return result;
	}
}
