/*
 * Turns the search JSON into a HiscoreResult for exactly one player. map checks the envelope (ok
 * must be the boolean true and players an array under the limit), then finds the single candidate
 * whose normalized name equals the normalized request. It fills an entry for every HiscoreSkill
 * with -1 defaults and overwrites them from "skills" (level and xp) and "bosses" (a count).
 * Malformed data throws IOException, and no match returns null.
 */
package net.runelite.client.hiscore;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

final class LanvitixHiscoreMapper
{
	private LanvitixHiscoreMapper()
	{
	}

	static String normalizeUsername(String username)
	{
		return username == null
			? ""
			: username.replace('_', ' ')
				.replace('\u00A0', ' ')
				.trim()
				.replaceAll("\\s+", " ")
				.toLowerCase(Locale.ROOT);
	}

	static HiscoreResult map(String username, JsonElement element) throws IOException
	{
		String expectedUsername = normalizeUsername(username);
		if (expectedUsername.isEmpty())
		{
			throw new IOException("A Lanvitix username is required");
		}

		JsonObject response = object(element, "response");
		JsonElement ok = response.get("ok");
		if (ok == null || !ok.isJsonPrimitive() || !ok.getAsJsonPrimitive().isBoolean() || !ok.getAsBoolean())
		{
			throw new IOException("Lanvitix hiscores response was not successful");
		}

		JsonElement playersElement = response.get("players");
		if (playersElement == null || !playersElement.isJsonArray())
		{
			throw new IOException("Lanvitix player list is missing or invalid");
		}

		JsonArray players = playersElement.getAsJsonArray();
		// A full page of 10,000 could leave out the wanted player, so the lookup fails rather than
		// report the player as absent.
		if (players.size() >= 10_000)
		{
			throw new IOException("Lanvitix player search may be truncated");
		}

		JsonObject player = null;
		String matchedUsername = null;
		for (JsonElement candidateElement : players)
		{
			JsonObject candidate = object(candidateElement, "player");
			JsonElement candidateUsername = candidate.get("username");
			// Every candidate needs a non-blank string username, even one that does not match, so
			// a single bad entry fails the whole lookup.
			if (candidateUsername == null || !candidateUsername.isJsonPrimitive()
				|| !candidateUsername.getAsJsonPrimitive().isString()
				|| normalizeUsername(candidateUsername.getAsString()).isEmpty())
			{
				throw new IOException("Lanvitix player name is missing or invalid");
			}

			if (normalizeUsername(candidateUsername.getAsString()).equals(expectedUsername))
			{
				// Two entries that normalize alike, such as "a_b" and "A B", are rejected as
				// ambiguous rather than picked between.
				if (player != null)
				{
					throw new IOException("Lanvitix returned ambiguous player names");
				}
				player = candidate;
				// Keeps the server's spelling of the name, not the requested spelling.
				matchedUsername = candidateUsername.getAsString();
			}
		}

		if (player == null)
		{
			return null;
		}

		Map<HiscoreSkill, Skill> result = new EnumMap<>(HiscoreSkill.class);
		// Pre-filling makes every enum key present, and keys missing from the JSON keep rank,
		// level and xp at -1.
		for (HiscoreSkill skill : HiscoreSkill.values())
		{
			result.put(skill, new Skill(-1, -1, -1L));
		}

		int totalLevel = integer(player, "totalLevel", -1);
		long totalExperience = number(player, "totalXp", -1L);
		int rank = integer(player, "highscoreRank", -1);
		// Only overall gets a rank; a rank of 0 or a missing one is stored as -1.
		result.put(HiscoreSkill.OVERALL, new Skill(rank > 0 ? rank : -1, totalLevel, totalExperience));

		// Both objects are required even when no skill or boss entry is read, so a missing one
		// throws.
		JsonObject skills = object(player.get("skills"), "skills");
		JsonObject bosses = object(player.get("bosses"), "bosses");
		for (HiscoreSkill skill : HiscoreSkill.values())
		{
			if (skill.getType() == HiscoreSkillType.SKILL)
			{
				// The key is the lowercased skill name except for RUNECRAFT, whose JSON key is
				// "runecrafting"; per-skill rank is always -1.
				String key = skill == HiscoreSkill.RUNECRAFT
					? "runecrafting"
					: skill.getName().toLowerCase(Locale.ROOT);
				if (skills.has(key))
				{
					JsonObject value = object(skills.get(key), key);
					result.put(skill, new Skill(
						-1,
						integer(value, "level", -1),
						number(value, "xp", -1L)));
				}
			}
			else if (skill.getType() == HiscoreSkillType.BOSS || skill.getType() == HiscoreSkillType.ACTIVITY)
			{
				String key = activityKey(skill);
				if (bosses.has(key))
				{
					// A boss or activity is a bare number under its key, stored as the level with
					// xp -1.
					result.put(skill, new Skill(-1, integer(bosses, key, -1), -1L));
				}
			}
		}

		return new HiscoreResult(matchedUsername, Collections.unmodifiableMap(result));
	}

	private static String activityKey(HiscoreSkill skill)
	{
		// These four entries have JSON keys that differ from their lowercased names; all others
		// use the name.
		switch (skill)
		{
			case THE_LEVIATHAN:
				return "leviathan";
			case TZTOK_JAD:
				return "fight caves";
			case NIGHTMARE:
				return "the nightmare";
			case TZKAL_ZUK:
				return "inferno";
			default:
				return skill.getName().toLowerCase(Locale.ROOT);
		}
	}

	private static JsonObject object(JsonElement element, String name) throws IOException
	{
		if (element == null || !element.isJsonObject())
		{
			throw new IOException("Invalid Lanvitix " + name);
		}
		return element.getAsJsonObject();
	}

	private static int integer(JsonObject object, String key, int fallback) throws IOException
	{
		// number has already rejected negatives and returns the fallback unchanged when the key is
		// absent, so only the upper bound needs checking before the cast.
		long value = number(object, key, fallback);
		if (value > Integer.MAX_VALUE)
		{
			throw new IOException("Lanvitix " + key + " exceeds its supported range");
		}
		return (int) value;
	}

	private static long number(JsonObject object, String key, long fallback) throws IOException
	{
		JsonElement value = object.get(key);
		if (value == null)
		{
			return fallback;
		}
		if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber())
		{
			throw new IOException("Invalid Lanvitix numeric field: " + key);
		}
		try
		{
			// Parsing the literal text keeps it exact; longValueExact accepts "12.0" as 12 and
			// "1e3" as 1000 but throws on "12.5" or values beyond the long range.
			BigDecimal decimal = new BigDecimal(value.getAsString());
			long result = decimal.longValueExact();
			// A negative value goes through the same catch and is reported as an invalid field.
			if (result < 0)
			{
				throw new ArithmeticException("negative value");
			}
			return result;
		}
		catch (ArithmeticException | NumberFormatException ex)
		{
			throw new IOException("Invalid Lanvitix numeric field: " + key, ex);
		}
	}

}
