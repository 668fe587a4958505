/*
 * Tracks the horn summon and its cooldown from chat text, storing end times in milliseconds on the
 * caller's clock. accept reports whether anything changed so the caller knows to redraw.
 */
package net.runelite.client.plugins.slayorahorns;

import java.util.Locale;

final class HornTimerState
{
	static final int GUARDIAN_ITEM = 28769;
	static final int CORRUPTED_ITEM = 33064;

	enum Kind
	{
		NONE, GUARDIAN, CORRUPTED
	}

	Kind kind = Kind.NONE;
	long summonUntil;
	long cooldownUntil;

	boolean accept(final String message, final long now)
	{
		if (message == null)
			return false;

		// Strips markup tags and case before matching, so coloured or capitalised messages still
		// match.
		String text = message.replaceAll("<[^>]*>", "").trim().toLowerCase(Locale.ROOT);
		if (text.matches("you summon a (melee|range|mage) guardian\\."))
		{
			kind = Kind.GUARDIAN;
			summonUntil = now + 30 * 60_000L;
			cooldownUntil = now + 10_000L;
			return true;
		}
		if (text.equals("you summon corrupted lanvitix for one hour."))
		{
			kind = Kind.CORRUPTED;
			summonUntil = now + 60 * 60_000L;
			cooldownUntil = now + 10_000L;
			return true;
		}

		// An end message clears only the summon, and only when it names the kind currently
		// tracked. The cooldown end time and the kind are kept.
		boolean expired = text.contains("has faded away")
			|| text.contains("has been dismissed")
			|| text.contains("has returned to the grave");
		if (expired && (kind == Kind.GUARDIAN && text.startsWith("your ") && text.contains(" guardian ")
			|| kind == Kind.CORRUPTED && text.startsWith("your corrupted lanvitix ")))
		{
			summonUntil = 0L;
			return true;
		}
		return false;
	}

	void clear()
	{
		kind = Kind.NONE;
		summonUntil = 0L;
		cooldownUntil = 0L;
	}

	/**
	 * NONE falls through to the guardian item and label.
	 */
	int itemId()
	{
		return kind == Kind.CORRUPTED ? CORRUPTED_ITEM : GUARDIAN_ITEM;
	}

	String label()
	{
		return kind == Kind.CORRUPTED ? "Corrupted Lanvitix" : "Guardian";
	}
}
