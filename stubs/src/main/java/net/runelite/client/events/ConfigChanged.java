// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.events;

/** Posted when a stored setting changes; a null newValue means it was unset. */
public class ConfigChanged
{
	private String group;
	private String key;
	private String oldValue;
	private String newValue;

	public ConfigChanged()
	{
	}

	public ConfigChanged(String group, String key, String oldValue, String newValue)
	{
		this.group = group;
		this.key = key;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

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

	public String getOldValue()
	{
		return oldValue;
	}

	public String getNewValue()
	{
		return newValue;
	}
}
