/*
 * Holds a time and weather snapshot read from consecutive varps. accept() checks the schema, a
 * positive commit, an offset within ±64,800 s, weather 0..4 and an epoch at or above a fixed
 * minimum, and clears everything when any check fails. A snapshot is taken only when the commit
 * changes, and the receive time is stamped. hour() projects the local hour from the epoch plus the
 * nanoseconds elapsed since then plus the offset.
 */
package net.runelite.client.plugins.slayoraweather;

/** Server clock and weather state decoded from varps. */
public final class LanvitixWeatherClock
{
	public static final int SCHEMA_VARP = 20_140;
	public static final int COMMIT_VARP = 20_141;
	public static final int EPOCH_VARP = 20_142;
	public static final int OFFSET_VARP = 20_143;
	public static final int WEATHER_VARP = 20_144;
	public static final int SCHEMA = 1398232833;
	public static final long STALE_NANOS = 120_000_000_000L;

	private int commit;
	private long received;
	private long epochSeconds;
	private int offsetSeconds;
	private int weather;
	private boolean valid;

	public boolean accept(int[] vars, long now)
	{
		if (vars == null || vars.length <= WEATHER_VARP
			|| vars[SCHEMA_VARP] != SCHEMA
			|| vars[COMMIT_VARP] <= 0
			|| vars[OFFSET_VARP] < -64_800 || vars[OFFSET_VARP] > 64_800
			|| vars[WEATHER_VARP] < 0 || vars[WEATHER_VARP] > 4
			|| Integer.toUnsignedLong(vars[EPOCH_VARP]) < 1_577_836_800L)
		{
			clear();
			return false;
		}
		// An unchanged commit leaves the receive time alone, so the snapshot still goes stale 120
		// s after the last new commit.
		if (valid && commit == vars[COMMIT_VARP])
		{
			return false;
		}
		commit = vars[COMMIT_VARP];
		epochSeconds = Integer.toUnsignedLong(vars[EPOCH_VARP]);
		offsetSeconds = vars[OFFSET_VARP];
		weather = vars[WEATHER_VARP];
		received = now;
		valid = true;
		return true;
	}

	public boolean isReady(long now)
	{
		// A clock reading earlier than the receive time also counts as not ready.
		return valid && now - received >= 0 && now - received < STALE_NANOS;
	}

	public double epoch(long now)
	{
		return epochSeconds + Math.max(0, now - received) / 1_000_000_000d;
	}

	public double hour(long now)
	{
		// With epoch plus offset at 90,000 s, 90,000 % 86,400 = 3,600 gives hour 1.0; a negative
		// remainder has one day added.
		double seconds = (epoch(now) + offsetSeconds) % 86_400d;
		if (seconds < 0)
		{
			seconds += 86_400d;
		}
		return seconds / 3_600d;
	}

	public int weather()
	{
		return weather;
	}

	public int commit()
	{
		return commit;
	}

	public void clear()
	{
		valid = false;
		commit = 0;
		received = 0;
		epochSeconds = 0;
		offsetSeconds = 0;
		weather = 0;
	}
}
