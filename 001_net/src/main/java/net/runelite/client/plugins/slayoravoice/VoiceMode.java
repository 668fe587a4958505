/*
 * Lists the voice audience choices. Each constant carries a display label, which toString returns
 * so UI lists show it, and a longer description. The numeric ids sent to the relay come from
 * VoiceRelayClient.modeId, not from the ordinal.
 */
package net.runelite.client.plugins.slayoravoice;

public enum VoiceMode
{
	FRIENDS("Friends only", "Friends who also choose friends voice."),
	CLAN("Clan chat", "Voice participants in your current clan chat."),
	PARTY("PvM party", "Your current supported raid or PvM group."),
	GLOBAL("Global", "Other global voice participants on your world."),
	NEARBY("Nearby", "Nearby voice participants in the same world and instance.");
	private final String label;
	private final String description;
	VoiceMode(String label, String description)
	{
		this.label = label;
		this.description = description;
	}
	public String description()
	{
		return description;
	}
	@Override
	public String toString()
	{
		return label;
	}
}
