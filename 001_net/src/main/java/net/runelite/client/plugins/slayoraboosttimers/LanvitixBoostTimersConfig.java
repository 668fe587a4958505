/*
 * Declares the user settings for the boost timer badges, read through the proxy that ConfigManager
 * builds for the plugin. Two display settings shape every badge, and the overlay reads both on
 * every frame, so a change shows on the next render. The other 21 booleans are one switch per
 * timer, grouped into four sections, and all default to true so every timer shows until it is
 * turned off. Each method name matches its keyName.
 */
package net.runelite.client.plugins.slayoraboosttimers;

import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;
import net.runelite.client.config.ConfigSection;
import net.runelite.client.config.Range;

@ConfigGroup(LanvitixBoostTimersConfig.GROUP)
public interface LanvitixBoostTimersConfig extends Config
{
	/**
	 * Saved values are stored under this group name, so changing it leaves every stored setting
	 * behind and returns all of them to their defaults.
	 */
	String GROUP = "slayoraboosttimers";

	/**
	 * Item annotations point to a section by these string constants, and the position values order
	 * the sections in the panel starting from 0.
	 */
	@ConfigSection(
		name = "Display",
		description = "Alt-drag each icon to move it. Hiding a timer does not stop its boost.",
		position = 0
	)
	String DISPLAY = "display";

	@ConfigSection(
		name = "Boost scrolls",
		description = "Show the remaining time of each active scroll",
		position = 1
	)
	String SCROLLS = "scrolls";

	@ConfigSection(
		name = "Hearts",
		description = "Reuse cooldowns for hearts and the active boost duration of Demon's heart",
		position = 2
	)
	String HEARTS = "hearts";

	@ConfigSection(
		name = "Server boost events",
		description = "Active server boosts; events without an end time show ON",
		position = 3
	)
	String EVENTS = "events";

	@ConfigSection(
		name = "Protection and recovery",
		description = "Galvek's eye reuse cooldown and actual server poison/venom immunity",
		position = 4
	)
	String PROTECTION = "protection";

	/**
	 * Range limits panel input to 32..64, and the overlay clamps again. The default of 40 yields a
	 * 13pt label and a 32-pixel-wide icon area.
	 */
	@ConfigItem(
		keyName = "iconSize",
		name = "Icon size",
		description = "Size in pixels. Hold Alt and drag an icon to position it; positions are saved.",
		position = 0,
		section = DISPLAY
	)
	@Range(min = 32, max = 64)
	default int iconSize()
	{
		return 40;
	}

	/**
	 * Turning this off removes only the hover text; the badge itself still draws.
	 */
	@ConfigItem(
		keyName = "showTooltips",
		name = "Show tooltips",
		description = "Show the timer name and exact remaining time on hover",
		position = 1,
		section = DISPLAY
	)
	default boolean showTooltips()
	{
		return true;
	}

	/**
	 * Item positions restart at 0 in each section and order items only within that section; this
	 * section holds eight switches, positions 0 to 7.
	 */
	@ConfigItem(keyName = "doubleXp", name = "Double XP", description = "Show your double XP scroll timer", position = 0, section = SCROLLS)
	default boolean doubleXp()
	{
		return true;
	}

	/**
	 * Like every switch here, this hides or shows a badge and nothing else; the section
	 * description notes that hiding does not end the boost.
	 */
	@ConfigItem(keyName = "doubleDrop", name = "Double drop", description = "Show your double drop scroll timer", position = 1, section = SCROLLS)
	default boolean doubleDrop()
	{
		return true;
	}

	@ConfigItem(keyName = "damage", name = "Damage boost", description = "Show your damage boost timer", position = 2, section = SCROLLS)
	default boolean damage()
	{
		return true;
	}

	@ConfigItem(keyName = "damageReduction", name = "Damage reduction", description = "Show your damage reduction timer", position = 3, section = SCROLLS)
	default boolean damageReduction()
	{
		return true;
	}

	@ConfigItem(keyName = "brewImmunity", name = "Brew immunity", description = "Show your brew immunity timer", position = 4, section = SCROLLS)
	default boolean brewImmunity()
	{
		return true;
	}

	@ConfigItem(keyName = "prayer", name = "Prayer boost", description = "Show your prayer boost timer", position = 5, section = SCROLLS)
	default boolean prayer()
	{
		return true;
	}

	@ConfigItem(keyName = "dropRate", name = "Drop rate", description = "Show your drop rate scroll timer", position = 6, section = SCROLLS)
	default boolean dropRate()
	{
		return true;
	}

	@ConfigItem(keyName = "petDrop", name = "Pet drop", description = "Show your pet drop scroll timer", position = 7, section = SCROLLS)
	default boolean petDrop()
	{
		return true;
	}

	/**
	 * The hearts section holds six switches, positions 0 to 5.
	 */
	@ConfigItem(keyName = "imbuedHeart", name = "Imbued heart", description = "Show the imbued heart reuse cooldown", position = 0, section = HEARTS)
	default boolean imbuedHeart()
	{
		return true;
	}

	@ConfigItem(keyName = "rangersHeart", name = "Ranger's heart", description = "Show the ranger's heart reuse cooldown", position = 1, section = HEARTS)
	default boolean rangersHeart()
	{
		return true;
	}

	@ConfigItem(keyName = "combatantHeart", name = "Combatant heart", description = "Show the combatant heart reuse cooldown", position = 2, section = HEARTS)
	default boolean combatantHeart()
	{
		return true;
	}

	@ConfigItem(keyName = "overloadHeart", name = "Overload heart", description = "Show the overload heart reuse cooldown", position = 3, section = HEARTS)
	default boolean overloadHeart()
	{
		return true;
	}

	/**
	 * The description says cancelling the effect keeps the cooldown, so the badge can remain after
	 * the boost is gone.
	 */
	@ConfigItem(keyName = "superiorHeart", name = "Superior heart", description = "Show the superior heart reuse cooldown; cancelling the effect does not reset the cooldown", position = 4, section = HEARTS)
	default boolean superiorHeart()
	{
		return true;
	}

	@ConfigItem(keyName = "demonHeart", name = "Demon's heart", description = "Show the remaining Demon's heart boost duration", position = 5, section = HEARTS)
	default boolean demonHeart()
	{
		return true;
	}

	/**
	 * The events section holds four switches, positions 0 to 3.
	 */
	@ConfigItem(keyName = "rngRush", name = "RNG Rush", description = "Show the active RNG Rush boost countdown", position = 0, section = EVENTS)
	default boolean rngRush()
	{
		return true;
	}

	@ConfigItem(keyName = "emberRush", name = "Ember Rush", description = "Show the active Ember Rush boost countdown", position = 1, section = EVENTS)
	default boolean emberRush()
	{
		return true;
	}

	/**
	 * The description says this event has no end time, so its badge shows ON rather than a
	 * countdown.
	 */
	@ConfigItem(keyName = "worldDoubleXp", name = "Server double XP", description = "Show ON while server double XP is enabled; this event has no scheduled end", position = 2, section = EVENTS)
	default boolean worldDoubleXp()
	{
		return true;
	}

	@ConfigItem(keyName = "slayerSuperiorEvent", name = "Slayer Superior event", description = "Show the 15-minute superior spawn event countdown; its +50% relative chance bonus excludes God Mode", position = 3, section = EVENTS)
	default boolean slayerSuperiorEvent()
	{
		return true;
	}

	/**
	 * The protection section holds three switches, positions 0 to 2.
	 */
	@ConfigItem(keyName = "galvekEye", name = "Galvek's eye", description = "Show time until the eye can be used again, not its shorter healing effect", position = 0, section = PROTECTION)
	default boolean galvekEye()
	{
		return true;
	}

	@ConfigItem(keyName = "poisonImmunity", name = "Poison immunity", description = "Show remaining server poison protection; the potion icon represents immunity, not the last dose consumed", position = 1, section = PROTECTION)
	default boolean poisonImmunity()
	{
		return true;
	}

	/**
	 * Poison and venom are separate switches, so either badge can be hidden while the other stays.
	 */
	@ConfigItem(keyName = "venomImmunity", name = "Venom immunity", description = "Show remaining server venom protection; both immunity icons appear when the server grants both", position = 2, section = PROTECTION)
	default boolean venomImmunity()
	{
		return true;
	}
}
