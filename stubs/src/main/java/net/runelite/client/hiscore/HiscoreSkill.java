// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.hiscore;

import static net.runelite.client.hiscore.HiscoreSkillType.ACTIVITY;
import static net.runelite.client.hiscore.HiscoreSkillType.BOSS;
import static net.runelite.client.hiscore.HiscoreSkillType.SKILL;

/**
 * The lines of a hiscore entry. LanvitixHiscoreMapper looks skills, bosses and activities up in
 * the response by their lowercased name.
 */
public enum HiscoreSkill
{
	/**
	 * Only these lines are defined here; RuneLite's HiscoreSkill has many more activities and
	 * bosses, so a result here can carry none of those.
	 */
	OVERALL("Overall", HiscoreSkillType.OVERALL),
	ATTACK("Attack", SKILL),
	DEFENCE("Defence", SKILL),
	STRENGTH("Strength", SKILL),
	HITPOINTS("Hitpoints", SKILL),
	RANGED("Ranged", SKILL),
	PRAYER("Prayer", SKILL),
	MAGIC("Magic", SKILL),
	COOKING("Cooking", SKILL),
	WOODCUTTING("Woodcutting", SKILL),
	FLETCHING("Fletching", SKILL),
	FISHING("Fishing", SKILL),
	FIREMAKING("Firemaking", SKILL),
	CRAFTING("Crafting", SKILL),
	SMITHING("Smithing", SKILL),
	MINING("Mining", SKILL),
	HERBLORE("Herblore", SKILL),
	AGILITY("Agility", SKILL),
	THIEVING("Thieving", SKILL),
	SLAYER("Slayer", SKILL),
	FARMING("Farming", SKILL),
	RUNECRAFT("Runecraft", SKILL),
	HUNTER("Hunter", SKILL),
	CONSTRUCTION("Construction", SKILL),
	CLUE_SCROLL_ALL("Clue Scrolls (all)", ACTIVITY),
	LAST_MAN_STANDING("Last Man Standing", ACTIVITY),
	SOUL_WARS_ZEAL("Soul Wars Zeal", ACTIVITY),
	ABYSSAL_SIRE("Abyssal Sire", BOSS),
	BARROWS_CHESTS("Barrows Chests", BOSS),
	CERBERUS("Cerberus", BOSS),
	CHAMBERS_OF_XERIC("Chambers of Xeric", BOSS),
	CORPOREAL_BEAST("Corporeal Beast", BOSS),
	GENERAL_GRAARDOR("General Graardor", BOSS),
	GIANT_MOLE("Giant Mole", BOSS),
	KING_BLACK_DRAGON("King Black Dragon", BOSS),
	NIGHTMARE("Nightmare", BOSS),
	THE_LEVIATHAN("The Leviathan", BOSS),
	THEATRE_OF_BLOOD("Theatre of Blood", BOSS),
	TZKAL_ZUK("TzKal-Zuk", BOSS),
	TZTOK_JAD("TzTok-Jad", BOSS),
	VORKATH("Vorkath", BOSS),
	ZULRAH("Zulrah", BOSS);

	private final String name;
	private final HiscoreSkillType type;

	HiscoreSkill(String name, HiscoreSkillType type)
	{
		this.name = name;
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	public HiscoreSkillType getType()
	{
		return type;
	}
}
