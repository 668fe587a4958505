/*
 * Shows two countdown infoboxes, one for the horn summon and one for its cooldown. Game and spam
 * chat messages go to HornTimerState, and when it reports a change, refresh rebuilds the boxes
 * from its end times. Logging out, hopping worlds or shutting down clears the state and removes
 * the boxes.
 */
package net.runelite.client.plugins.slayorahorns;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.inject.Inject;

import net.runelite.api.ChatMessageType;
import net.runelite.api.GameState;
import net.runelite.api.events.ChatMessage;
import net.runelite.api.events.GameStateChanged;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.game.ItemManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.overlay.infobox.InfoBox;
import net.runelite.client.ui.overlay.infobox.InfoBoxManager;

@PluginDescriptor(
	name = "Lanvitix Summon Timers",
	configName = "slayorasummontimers",
	description = "Guardian and Corrupted horn summon duration and cooldown",
	enabledByDefault = true
)
public final class LanvitixHornTimersPlugin extends Plugin
{
	@Inject private ItemManager itemManager;
	@Inject private InfoBoxManager infoBoxManager;

	private final HornTimerState state = new HornTimerState();
	private HornInfoBox summon;
	private HornInfoBox cooldown;

	/**
	 * Milliseconds from System.nanoTime, so values only compare within one client run. The state's
	 * end times and the boxes' countdowns both use this clock.
	 */
	static long now() { return System.nanoTime() / 1_000_000L; }

	@Subscribe
	public void onChatMessage(ChatMessage event)
	{
		if (event.getType() == ChatMessageType.GAMEMESSAGE || event.getType() == ChatMessageType.SPAM)
			if (state.accept(event.getMessage(), now()))
				refresh();
	}

	@Subscribe
	public void onGameStateChanged(GameStateChanged event)
	{
		if (event.getGameState() == GameState.LOGIN_SCREEN || event.getGameState() == GameState.HOPPING)
		{
			state.clear();
			refresh();
		}
	}

	@Override protected void shutDown() { state.clear(); refresh(); }

	private void refresh()
	{
		// Both boxes are removed before re-adding, so repeated calls never stack duplicates and an
		// ended timer simply gets no new box.
		if (summon != null) { infoBoxManager.removeInfoBox(summon); summon = null; }
		if (cooldown != null) { infoBoxManager.removeInfoBox(cooldown); cooldown = null; }
		long now = now();
		if (state.summonUntil > now)
		{
			summon = new HornInfoBox(state.summonUntil, itemManager.getImage(state.itemId()), state.label() + " summon", this);
			infoBoxManager.addInfoBox(summon);
		}
		if (state.cooldownUntil > now)
		{
			cooldown = new HornInfoBox(state.cooldownUntil, itemManager.getImage(state.itemId()), "Horn summon cooldown", this);
			infoBoxManager.addInfoBox(cooldown);
		}
	}

	private static final class HornInfoBox extends InfoBox
	{
		private final long until;
		HornInfoBox(long until, BufferedImage image, String tooltip, Plugin plugin)
		{
			super(image, plugin);
			this.until = until;
			setTooltip(tooltip);
		}
		@Override
		public String getText()
		{
			// Rounds up to whole seconds and never goes negative. Minutes are not split into
			// hours, so a full hour shows 60:00.
			long seconds = Math.max(0L, (until - now() + 999L) / 1000L);
			return String.format("%d:%02d", seconds / 60L, seconds % 60L);
		}
		@Override
		public Color getTextColor() { return until - now() <= 10_000L ? Color.RED : Color.WHITE; }
		@Override
		public boolean cull() { return until <= now(); }
	}
}
