// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.hiscore;

public enum HiscoreSkillType
{
	OVERALL,
	SKILL,
	ACTIVITY,
	BOSS
}
