// Stand-in for the host game client: a font of the game client stand-in and its text drawing.
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

public class rl
{
	/** Where text is drawn during the current frame (set by the client while it paints). */
	static Graphics2D target;

	final Font font;

	public rl(Font font)
	{
		this.font = font;
	}

	/** The gap left for an &lt;img=N&gt; icon. */
	static final int IMAGE_WIDTH = 13;

	/**
	 * Draws text in a box with the given font: lines split at &lt;br&gt;, aligned 0 left/top, 1 centre, 2 right/bottom,
	 * with a black shadow one pixel down-right when shadowOffset is not 0. &lt;col=rrggbb&gt; draws what follows in that
	 * colour until &lt;/col&gt; or the end of the line; &lt;img=N&gt; leaves a blank gap; &lt;lt&gt; and &lt;gt&gt; draw
	 * as &lt; and &gt;; other tags are left out. Returns the number of lines.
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
		g.setFont(font.font);
		FontMetrics metrics = g.getFontMetrics();
		int step = lineHeight > 0 ? lineHeight : metrics.getHeight();
		int total = step * lines.length;
		int top = y + (alignY == 1 ? (height - total) / 2 : alignY == 2 ? height - total : 0);
		for (int i = 0; i < lines.length; i++)
		{
			int w = line(g, lines[i], 0, 0, color, null, false);
			int left = x + (align == 1 ? (width - w) / 2 : align == 2 ? width - w : 0);
			int base = top + i * step + metrics.getAscent();
			if (shadowOffset != 0)
			{
				line(g, lines[i], left + 1, base + 1, color, Color.BLACK, true);
			}
			line(g, lines[i], left, base, color, null, true);
		}
		return lines.length;
	}

	/** Draws (or only measures) one line starting in the given colour, or all in one colour if fixed; returns its width. */
	private static int line(Graphics2D g, String line, int x, int base, int color, Color fixed, boolean draw)
	{
		FontMetrics metrics = g.getFontMetrics();
		int current = color;
		int at = x;
		int from = 0;
		while (from < line.length())
		{
			int open = line.indexOf('<', from);
			int close = open < 0 ? -1 : line.indexOf('>', open);
			String tag = close < 0 ? "" : line.substring(open + 1, close);
			String piece = line.substring(from, close < 0 ? line.length() : open)
				+ (tag.equals("lt") ? "<" : tag.equals("gt") ? ">" : "");
			if (draw && !piece.isEmpty())
			{
				g.setColor(fixed != null ? fixed : new Color(current & 0xFFFFFF));
				g.drawString(piece, at, base);
			}
			at += metrics.stringWidth(piece);
			if (close < 0)
			{
				break;
			}
			// Only col, /col, img, lt and gt are acted on here. The game client's fonts also act
			// on tags such as str, u and shad, which this stub drops.
			if (tag.equals("/col"))
			{
				current = color;
			}
			else if (tag.startsWith("col="))
			{
				try
				{
					current = Integer.parseInt(tag.substring(4), 16);
				}
				catch (NumberFormatException e)
				{
					// Not a colour: the tag is left out and the colour stays.
				}
			}
			else if (tag.startsWith("img="))
			{
				at += IMAGE_WIDTH;
			}
			from = close + 1;
		}
		return at - x;
	}
}
