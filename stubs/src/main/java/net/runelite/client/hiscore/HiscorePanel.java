// Stand-in for the host client framework's hiscore panel: its lookup, printed instead of shown.
package net.runelite.client.hiscore;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Map;

public final class HiscorePanel
{
	private HiscorePanel()
	{
	}

	/**
	 * Looks name up as the panel would and prints the overall line, then every skill, boss and activity
	 * with a known value; or that the player was not found; or the client's error message.
	 */
	public static void lookup(HiscoreClient client, String name, PrintStream out)
	{
		HiscoreResult result;
		try
		{
			result = client.lookup(name);
		}
		catch (IOException ex)
		{
			out.println("Hiscore lookup failed: " + ex.getMessage());
			return;
		}
		if (result == null)
		{
			out.println("Player not found on the hiscores: " + name.trim());
			return;
		}

		out.println("Hiscores of " + result.getPlayer());
		for (Map.Entry<HiscoreSkill, Skill> entry : result.getSkills().entrySet())
		{
			HiscoreSkill skill = entry.getKey();
			Skill value = entry.getValue();
			if (skill.getType() == HiscoreSkillType.OVERALL)
			{
				out.println("  Overall: rank " + value.getRank() + ", level " + value.getLevel()
					+ ", xp " + value.getExperience());
			}
			else if (value.getLevel() >= 0 && skill.getType() == HiscoreSkillType.SKILL)
			{
				out.println("  " + skill.getName() + ": level " + value.getLevel() + ", xp " + value.getExperience());
			}
			else if (value.getLevel() >= 0)
			{
				out.println("  " + skill.getName() + ": " + value.getLevel());
			}
		}
	}
}
