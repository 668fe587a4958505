// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.hiscore;

import java.util.Map;

public final class HiscoreResult
{
	private final String player;
	private final Map<HiscoreSkill, Skill> skills;

	public HiscoreResult(String player, Map<HiscoreSkill, Skill> skills)
	{
		this.player = player;
		this.skills = skills;
	}

	public String getPlayer()
	{
		return player;
	}

	public Map<HiscoreSkill, Skill> getSkills()
	{
		return skills;
	}
}
