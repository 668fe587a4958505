// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api;

public final class JagexColor
{
	private JagexColor()
	{
	}

	/**
	 * Packs 6 hue bits (10-15), 3 saturation bits (7-9) and 7 lightness bits (0-6).
	 */
	public static short packHSL(int hue, int saturation, int lightness)
	{
		return (short) ((hue & 63) << 10 | (saturation & 7) << 7 | (lightness & 127));
	}
}
