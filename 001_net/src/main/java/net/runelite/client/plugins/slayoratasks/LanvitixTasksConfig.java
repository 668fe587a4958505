/*
 * Declares three settings, each on by default, that choose which tasks the overlay lists.
 */
package net.runelite.client.plugins.slayoratasks;

import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;

@ConfigGroup(LanvitixTasksConfig.GROUP)
public interface LanvitixTasksConfig extends Config
{
	/**
	 * Saved values are stored under this group key, so changing it leaves earlier settings unread.
	 */
	String GROUP = "slayoratasks";

	@ConfigItem(
		keyName = "showSlayer",
		name = "Slayer task",
		description = "Show your active Slayer task and remaining kills. Hold Alt to drag the task panel.",
		position = 0)
	default boolean showSlayer()
	{
		return true;
	}

	@ConfigItem(
		keyName = "showPerk",
		name = "Perk task",
		description = "Show your active Perk task and remaining progress.",
		position = 1)
	default boolean showPerk()
	{
		return true;
	}

	@ConfigItem(
		keyName = "showBossSlayer",
		name = "Boss Slayer task",
		description = "Show your independent Boss Slayer task and remaining kills.",
		position = 2)
	default boolean showBossSlayer()
	{
		return true;
	}
}
