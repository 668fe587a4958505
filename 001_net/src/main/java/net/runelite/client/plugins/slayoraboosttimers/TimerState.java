/*
 * Holds one timer's remaining time as a duration plus the monotonic time it was received, and
 * turns that into short and long countdown text. Until update is called the timer reads as
 * inactive.
 */
package net.runelite.client.plugins.slayoraboosttimers;

import java.util.Locale;

final class TimerState
{
	private long durationMillis;
	private long receivedNanos;
	private boolean indefinite;

	// A value of -1 marks a timer with no scheduled end; positive values are game ticks of 600 ms
	void update(final int ticks, final long receivedNanos)
	{
		indefinite = ticks == -1;
		// Zero, and negatives other than -1, leave a zero duration, so the timer reads inactive.
		// 100 ticks become 60000 ms.
		durationMillis = ticks > 0 ? ticks * 600L : 0L;
		this.receivedNanos = receivedNanos;
	}

	void clear()
	{
		durationMillis = 0L;
		receivedNanos = 0L;
		indefinite = false;
	}

	long remainingMillis(final long nowNanos)
	{
		// Clamped so that a now earlier than the receipt time cannot lengthen the timer.
		long elapsedMillis = Math.max(0L, (nowNanos - receivedNanos) / 1_000_000L);
		return Math.max(0L, durationMillis - elapsedMillis);
	}

	boolean isIndefinite()
	{
		return indefinite;
	}

	boolean isActive(final long nowNanos)
	{
		return indefinite || remainingMillis(nowNanos) > 0L;
	}

	String displayText(final long nowNanos)
	{
		if (indefinite)
		{
			return "ON";
		}

		// Rounds up to whole seconds, then each larger unit rounds up again, so 90500 ms gives 91
		// s and shows 2m.
		long seconds = (remainingMillis(nowNanos) + 999L) / 1000L;
		if (seconds < 60L)
		{
			return seconds + "s";
		}
		if (seconds < 3600L)
		{
			return ((seconds + 59L) / 60L) + "m";
		}
		if (seconds < 86400L)
		{
			return ((seconds + 3599L) / 3600L) + "h";
		}

		long days = (seconds + 86399L) / 86400L;
		return days > 999L ? "999d+" : days + "d";
	}

	String detailText(final long nowNanos)
	{
		if (indefinite)
		{
			return "Active - no scheduled end";
		}

		// 3725 s renders as 1:02:05; under an hour the hours field is dropped.
		long totalSeconds = (remainingMillis(nowNanos) + 999L) / 1000L;
		long hours = totalSeconds / 3600L;
		long minutes = (totalSeconds / 60L) % 60L;
		long seconds = totalSeconds % 60L;
		return hours > 0L
			? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds)
			: String.format(Locale.ROOT, "%d:%02d", minutes, seconds);
	}
}
