// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.config;

@ConfigGroup("runelite")
public interface RuneLiteConfig extends Config
{
	@ConfigItem(
		keyName = "rememberScreenBounds",
		name = "Remember client position",
		description = "Save the window position and size and restore them on the next start"
	)
	default boolean rememberScreenBounds()
	{
		return true;
	}
}
