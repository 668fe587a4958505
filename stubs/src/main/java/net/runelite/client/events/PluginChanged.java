// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.events;

import net.runelite.client.plugins.Plugin;

/** Posted after a plugin was started or stopped. */
public class PluginChanged
{
	private final Plugin plugin;

	public PluginChanged(Plugin plugin)
	{
		this.plugin = plugin;
	}

	public Plugin getPlugin()
	{
		return plugin;
	}
}
