// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.events;

import net.runelite.client.plugins.Plugin;

/** Posted after a plugin was started (loaded true) or stopped (loaded false). */
public class PluginChanged
{
	private Plugin plugin;
	private boolean loaded;

	public PluginChanged()
	{
	}

	public PluginChanged(Plugin plugin, boolean loaded)
	{
		this.plugin = plugin;
		this.loaded = loaded;
	}

	public Plugin getPlugin()
	{
		return plugin;
	}

	public void setPlugin(Plugin plugin)
	{
		this.plugin = plugin;
	}

	public boolean isLoaded()
	{
		return loaded;
	}
}
