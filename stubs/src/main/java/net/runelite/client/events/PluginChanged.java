// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.events;

import net.runelite.client.plugins.Plugin;

public class PluginChanged
{
	private Plugin plugin;

	public Plugin getPlugin()
	{
		return plugin;
	}

	public void setPlugin(Plugin plugin)
	{
		this.plugin = plugin;
	}
}
