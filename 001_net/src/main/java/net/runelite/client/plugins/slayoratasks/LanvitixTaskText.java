package net.runelite.client.plugins.slayoratasks;

import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.List;

/**
 * Pixel-width word wrapping for the rendered task overlay.
 */
final class LanvitixTaskText
{
	private LanvitixTaskText()
	{
	}

	/** Wrap text greedily to fit maxWidth pixels. Words wider than the box
	 *  are split where they stop fitting. */
	static List<String> wrap(String text, FontMetrics metrics, int maxWidth)
	{
		List<String> lines = new ArrayList<>();
		String rest = text.trim();
		// A width below one pixel is clamped to one, so each pass still emits at least one code
		// point.
		int width = Math.max(1, maxWidth);
		while (!rest.isEmpty())
		{
			if (metrics.stringWidth(rest) <= width)
			{
				lines.add(rest);
				break;
			}
			int candidate = 0;
			int breakAt = -1;
			for (int index = 0; index < rest.length(); )
			{
				int next = index + Character.charCount(rest.codePointAt(index));
				if (metrics.stringWidth(rest.substring(0, next)) > width)
				{
					break;
				}
				candidate = next;
				if (Character.isWhitespace(rest.codePointAt(index)))
				{
					breakAt = index;
				}
				index = next;
			}
			// If even the first code point is too wide, it is taken anyway so the loop always
			// advances.
			if (candidate == 0)
			{
				candidate = Character.charCount(rest.codePointAt(0));
			}
			// The cut falls at the last fitting whitespace, otherwise hard at the last fitting
			// code point.
			int cut = breakAt > 0 ? breakAt : candidate;
			lines.add(rest.substring(0, cut).trim());
			rest = rest.substring(cut).trim();
		}
		return lines;
	}
}
