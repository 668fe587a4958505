// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.config;

import java.util.ArrayList;
import java.util.List;

public class ConfigProfile
{
	private final long id;
	private final String name;
	private boolean active;
	private final List<String> defaultForRsProfiles = new ArrayList<>();

	public ConfigProfile(long id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public long getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	/**
	 * The RS profile keys (accounts) for which this profile is selected on login.
	 */
	public List<String> getDefaultForRsProfiles()
	{
		return defaultForRsProfiles;
	}
}
