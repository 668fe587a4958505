// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.events;

/** Posted when a stored setting changes. */
public class ConfigChanged
{
	private final String group;
	private final String key;

	public ConfigChanged(String group, String key)
	{
		this.group = group;
		this.key = key;
	}

	public String getGroup()
	{
		return group;
	}

	public String getKey()
	{
		return key;
	}
}
