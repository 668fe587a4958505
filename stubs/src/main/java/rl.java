// Stand-in for the host game client: a font of the game client stand-in and its text drawing.
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

import net.runelite.client.util.Text;

public class rl
{
	/** Where text is drawn during the current frame; nothing is drawn while it is null. */
	static Graphics2D target;

	final Font font;

	public rl(Font font)
	{
		this.font = font;
	}

	/**
	 * Draws text in a box with the given font: lines split at &lt;br&gt;, tags left out, aligned 0 left/top,
	 * 1 centre, 2 right/bottom, with a black shadow one pixel down-right when shadowOffset is not 0.
	 * Returns the number of lines.
	 */
	public static int nv(rl font, String text, int x, int y, int width, int height, int color, int align,
		int alignY, int lineHeight, int shadowOffset, int textFlags)
	{
		if (text == null)
		{
			return 0;
		}
		String[] lines = text.split("<br>", -1);
		Graphics2D g = target;
		if (g == null)
		{
			return lines.length;
		}
		g.setFont(font.font);
		FontMetrics metrics = g.getFontMetrics();
		int step = lineHeight > 0 ? lineHeight : metrics.getHeight();
		int total = step * lines.length;
		int top = y + (alignY == 1 ? (height - total) / 2 : alignY == 2 ? height - total : 0);
		for (int i = 0; i < lines.length; i++)
		{
			String line = Text.removeTags(lines[i]);
			int w = metrics.stringWidth(line);
			int left = x + (align == 1 ? (width - w) / 2 : align == 2 ? width - w : 0);
			int base = top + i * step + metrics.getAscent();
			if (shadowOffset != 0)
			{
				g.setColor(Color.BLACK);
				g.drawString(line, left + 1, base + 1);
			}
			g.setColor(new Color(color & 0xFFFFFF));
			g.drawString(line, left, base);
		}
		return lines.length;
	}
}
