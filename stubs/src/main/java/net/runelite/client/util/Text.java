// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.util;

import java.util.regex.Pattern;

public final class Text
{
	private static final Pattern TAG = Pattern.compile("<[^>]*>");

	private Text()
	{
	}

	/** Removes markup tags such as <col=ff0000> and <img=1>. */
	public static String removeTags(String text)
	{
		return TAG.matcher(text).replaceAll("");
	}
}
