/*
 * Turns an hour of the day and a weather type into sky color, brightness and a daylight factor.
 * Each value is taken from keyframes at fixed hours, with smoothstep easing between neighbouring
 * keys and hours wrapped into 0 to 24. Weather types 1 to 4 blend a tint into the sky color, and
 * the tint is dimmed at night.
 */
package net.runelite.client.plugins.slayoraweather;

public final class LanvitixWeatherSky
{
	/**
	 * These keyframe hours line up with COLORS and DAYLIGHT; the entry at 24 repeats the midnight
	 * values, so the curve closes.
	 */
	private static final double[] HOURS = { 0, 5, 6.25, 8, 16, 18, 20, 22, 24 };
	private static final int[] COLORS = { 0x101A30, 0x14243E, 0xF2AF8A, 0x8CBCE3, 0x8CBCE3, 0xF0A376, 0x26375B, 0x101A30, 0x101A30 };
	private static final double[] DAYLIGHT = { 0, 0, .55, 1, 1, .60, .12, 0, 0 };

	private LanvitixWeatherSky()
	{
	}

	public static int color(double hour, int type)
	{
		int index = segment(hour);
		double amount = smooth((normalize(hour) - HOURS[index]) / (HOURS[index + 1] - HOURS[index]));
		int sky = mix(COLORS[index], COLORS[index + 1], amount);
		// At noon the tint keeps full strength; at night it keeps 22 percent. Type 4 then moves
		// the sky 72 percent of the way toward its tint.
		int weatherTint = type == 4 ? 0x536171 : type == 3 ? 0xBBC8D3 : 0x899AA8;
		int tint = scale(weatherTint, .22 + .78 * daylight(hour));
		return mix(sky, tint, type == 4 ? .72 : type == 2 ? .48 : type == 3 ? .38 : type == 1 ? .25 : 0);
	}

	public static double brightness(double hour, int type, int percent)
	{
		// percent sets the night floor, limited to 0.45 through 1; for example, 60 gives 0.6 at
		// night and 1 at full daylight.
		double minimum = Math.max(.45, Math.min(1, percent / 100d));
		double value = minimum + (1 - minimum) * daylight(hour);
		return type == 4 ? value * .88 : type == 2 ? value * .95 : value;
	}

	public static double daylight(double hour)
	{
		int index = segment(hour);
		double amount = smooth((normalize(hour) - HOURS[index]) / (HOURS[index + 1] - HOURS[index]));
		return DAYLIGHT[index] + (DAYLIGHT[index + 1] - DAYLIGHT[index]) * amount;
	}

	public static int mix(int first, int second, double amount)
	{
		// Each RGB channel is blended linearly with the weight clamped to 0 through 1; bits above
		// the low 24 are dropped.
		double weight = Math.max(0, Math.min(1, amount));
		int red = (int) Math.round(((first >> 16) & 255) * (1 - weight) + ((second >> 16) & 255) * weight);
		int green = (int) Math.round(((first >> 8) & 255) * (1 - weight) + ((second >> 8) & 255) * weight);
		int blue = (int) Math.round((first & 255) * (1 - weight) + (second & 255) * weight);
		return red << 16 | green << 8 | blue;
	}

	private static int scale(int color, double amount)
	{
		return mix(0, color, amount);
	}

	private static double normalize(double hour)
	{
		// Negative hours wrap as well; for example, -1 becomes 23.
		return (hour % 24 + 24) % 24;
	}

	private static double smooth(double value)
	{
		// Smoothstep maps 0 to 0, 0.5 to 0.5 and 1 to 1, with flat slopes at both ends.
		return value * value * (3 - 2 * value);
	}

	private static int segment(double hour)
	{
		double value = normalize(hour);
		for (int index = 0; index < HOURS.length - 1; index++)
		{
			if (value < HOURS[index + 1])
			{
				return index;
			}
		}
		return HOURS.length - 2;
	}
}
