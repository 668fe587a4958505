/*
 * Declares the settings group for the sales plugin, holding one toggle for buyer request
 * notifications that stays on unless the user turns it off.
 */
package net.runelite.client.plugins.slayorasales;

import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;

@ConfigGroup(LanvitixSalesConfig.GROUP)
public interface LanvitixSalesConfig extends Config
{
	String GROUP = "slayorasales";

	@ConfigItem(
		keyName = "notifyRequests",
		name = "Buyer request notifications",
		description = "Notify you when another player sends a new buy request, including while this panel is closed."
	)
	default boolean notifyRequests()
	{
		return true;
	}
}
