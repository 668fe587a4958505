// Stand-in for the host game client: a sprite of the game client stand-in.
import java.awt.image.BufferedImage;

import net.runelite.api.SpritePixels;

/** A sprite: RGB pixels where 0 is transparent. */
public class wy implements SpritePixels
{
	final int[] pixels;
	final int width;
	final int height;

	public wy(int[] pixels, int width, int height)
	{
		this.pixels = pixels;
		this.width = width;
		this.height = height;
	}

	BufferedImage toImage()
	{
		BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
		for (int i = 0; i < pixels.length && i < width * height; i++)
		{
			image.setRGB(i % width, i / width, pixels[i] == 0 ? 0 : 0xFF000000 | pixels[i]);
		}
		return image;
	}
}
