/*
 * Declares three keybinds, by default Ctrl+H, Ctrl+T and Ctrl+R. The hotkey plugin maps them by
 * position to the home, nexus and recent commands. A binding with an undefined key code is
 * skipped, so clearing one turns that action off.
 */
package net.runelite.client.plugins.slayorateleporthotkeys;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;
import net.runelite.client.config.Keybind;

@ConfigGroup(LanvitixTeleportHotkeysConfig.GROUP)
public interface LanvitixTeleportHotkeysConfig extends Config
{
	/**
	 * ConfigChanged events for this group bump the plugin's generation, which cancels queued
	 * commands.
	 */
	String GROUP = "slayorateleporthotkeys";

	@ConfigItem(
		keyName = "home",
		name = "Home teleport",
		description = "Teleport home without clearing your chat draft. Normal server restrictions apply. Clear the binding to disable.",
		position = 0)
	default Keybind home()
	{
		return new Keybind(KeyEvent.VK_H, InputEvent.CTRL_DOWN_MASK);
	}

	@ConfigItem(
		keyName = "nexus",
		name = "Teleport nexus",
		description = "Open the teleport nexus while keeping your chat draft. Inactive during a search or input dialog.",
		position = 1)
	default Keybind nexus()
	{
		return new Keybind(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK);
	}

	@ConfigItem(
		keyName = "recent",
		name = "Recent teleport",
		description = "Repeat your recent teleport while keeping your chat draft, through normal server checks and its destination dialog.",
		position = 2)
	default Keybind recent()
	{
		return new Keybind(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK);
	}
}
