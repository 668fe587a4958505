/*
 * For widgets in group 163 (the upper 16 bits of the widget id), rewrites each <col=...> tag whose
 * value is one to six '0' digits as <col=ffff00>. All other text is copied unchanged.
 */
package lanvitix.client;

import net.runelite.api.widgets.Widget;

/**
 * Recolors zero-only text colors in widget group 163 to yellow.
 * Other interfaces keep their black text.
 */
public final class TopNotificationColor
{
	private TopNotificationColor()
	{
	}

	public static String text(Widget widget, String text)
	{
		if (widget == null || text == null || widget.getId() >>> 16 != 163)
		{
			return text;
		}

		StringBuilder result = null;
		int copied = 0;
		for (int search = text.indexOf("<col="); search >= 0; search = text.indexOf("<col=", search + 5))
		{
			int cursor = search + 5;
			// At most six zeros are consumed. For example, "<col=0000000>" stops at the seventh
			// zero, which is not '>', so the tag is skipped.
			while (cursor < text.length() && cursor - search <= 10 && text.charAt(cursor) == '0')
			{
				cursor++;
			}

			int zeros = cursor - search - 5;
			if (zeros < 1 || zeros > 6 || cursor >= text.length() || text.charAt(cursor) != '>')
			{
				continue;
			}

			if (result == null)
			{
				// Extra room for replaced color tags.
				result = new StringBuilder(text.length() + 16);
			}
			result.append(text, copied, search).append("<col=ffff00>");
			// Continues copying from just after the replaced tag's '>'.
			copied = cursor + 1;
		}

		return result == null ? text : result.append(text, copied, text.length()).toString();
	}
}
