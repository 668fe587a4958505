/*
 * Adjusts widget colors and text for interface groups 162 and 163, where the group is the upper 16
 * bits of the widget id. Text in both groups first passes through DropItemPresentation.text. For
 * group 163 only, a black foreground RGB becomes yellow, and each <col=...> tag whose hex value
 * has zero low 24 bits is rewritten as <col=ffff00>.
 */
package lanvitix.client;

/**
 * Recolors black text in widget group 163 to yellow.
 */
public final class DesktopTopDrawColor
{
	private DesktopTopDrawColor()
	{
	}

	/**
	 * Only the low 24 bits are compared, so a set high byte does not stop the swap. For example,
	 * widget id 0x00A30005 (group 163) with rgb 0xFF000000 returns 0x00FFFF00.
	 */
	public static int foreground(int widgetId, int rgb)
	{
		return widgetId >>> 16 == 163 && (rgb & 0x00FFFFFF) == 0 ? 0x00FFFF00 : rgb;
	}

	public static String text(int widgetId, String text)
	{
		int group = widgetId >>> 16;
		if ((group != 162 && group != 163) || text == null)
		{
			return text;
		}
		text = DropItemPresentation.text(text);

		if (group != 163)
		{
			return text;
		}

		// The builder is created only at the first matching tag, so text without one is returned
		// as the same String instance.
		StringBuilder result = null;
		int copied = 0;
		int tagStart = -1;

		for (int i = 0; i < text.length(); i++)
		{
			char character = text.charAt(i);
			// A later '<' restarts the tag, so in "<a<col=0>" only the tag starting at the second
			// '<' is checked.
			if (character == '<')
			{
				tagStart = i;
				continue;
			}
			else if (character != '>' || tagStart < 0)
			{
				continue;
			}

			// The value between "<col=" and '>' must parse as a signed hex int. For example,
			// "<col=000000>" and "<col=-1000000>" both qualify, since the low 24 bits of their
			// magnitude are zero.
			if (text.startsWith("<col=", tagStart) && blackHex(text, tagStart + 5, i))
			{
				if (result == null)
				{
					result = new StringBuilder(text.length() + 16);
				}
				result.append(text, copied, tagStart).append("<col=ffff00>");
				// copied marks the first source character not yet appended, which is the one just
				// after the replaced tag's '>'.
				copied = i + 1;
			}
			tagStart = -1;
		}

		return result == null ? text : result.append(text, copied, text.length()).toString();
	}

	/**
	 * Rejects an empty value, a lone sign, any non-hex character, and magnitudes above 2147483647
	 * (2147483648 when negative). Only the low 24 bits of the magnitude are tested, so the sign
	 * does not affect the result.
	 */
	private static boolean blackHex(String text, int start, int end)
	{
		if (start == end)
		{
			return false;
		}

		boolean negative = text.charAt(start) == '-';
		if (negative || text.charAt(start) == '+')
		{
			start++;
		}
		if (start == end)
		{
			return false;
		}

		long limit = negative ? 2147483648L : 2147483647L;
		long result = 0;
		for (int i = start; i < end; i++)
		{
			char digit = text.charAt(i);
			int value = digit >= '0' && digit <= '9' ? digit - '0'
				: digit >= 'a' && digit <= 'f' ? digit - 'a' + 10
				: digit >= 'A' && digit <= 'F' ? digit - 'A' + 10 : -1;
			// The check runs before multiplying, so result*16+value never passes the limit. For
			// example, with limit 2147483647 and result 0x8000000, every further digit fails
			// because 0x8000000 > 0x7FFFFFF.
			if (value < 0 || result > (limit - value) / 16)
			{
				return false;
			}
			result = result * 16 + value;
		}

		return (result & 0x00FFFFFF) == 0;
	}
}
