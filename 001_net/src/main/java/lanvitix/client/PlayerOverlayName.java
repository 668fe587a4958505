/*
 * Removes tags from a name and turns non-breaking spaces into spaces; null passes through.
 */
package lanvitix.client;

import net.runelite.client.util.Text;

public final class PlayerOverlayName
{
	private PlayerOverlayName()
	{
	}

	public static String text(String value)
	{
		return value == null ? null : Text.removeTags(value).replace('\u00A0', ' ');
	}
}
