// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.events;

public class ConfigChanged
{
	private String group;
	private String key;

	public String getGroup()
	{
		return group;
	}

	public void setGroup(String group)
	{
		this.group = group;
	}

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}
}
