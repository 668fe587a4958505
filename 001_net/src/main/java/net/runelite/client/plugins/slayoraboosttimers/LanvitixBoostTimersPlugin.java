/*
 * Mirrors timer values that the server keeps in a block of varps into one TimerState per
 * TimerDefinition, each drawn by its own overlay. startUp creates the states and overlays in enum
 * order, then schedules a first read on the client thread. After that, a snapshot is read again
 * when the commit varp changes, or on a game tick when the commit or schema varp differs from the
 * last read. Moving to the login screen, hopping, losing the connection and logging in clear every
 * state. isReady gates all overlays on running, logged in, and a snapshot under 15 seconds old.
 */
package net.runelite.client.plugins.slayoraboosttimers;

import com.google.inject.Provides;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.GameTick;
import net.runelite.api.events.VarbitChanged;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.game.ItemManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.overlay.OverlayManager;
import net.runelite.client.ui.overlay.tooltip.TooltipManager;

@PluginDescriptor(
	name = "Lanvitix Boost Timers",
	description = "Movable item icons for boost scrolls, hearts, Galvek's eye, immunities and server boosts",
	tags = {"boost", "timer", "heart", "scroll", "galvek", "poison", "venom", "xp", "drop", "overlay", "lanvitix"},
	enabledByDefault = true
)
public class LanvitixBoostTimersPlugin extends Plugin
{
	// SCHEMA_VARP holds a format marker and COMMIT_VARP a counter; a read needs a commit above 0
	// and one of the three markers below, which decide how many timer slots exist.
	static final int SCHEMA_VARP = 20100;
	static final int COMMIT_VARP = 20101;
	static final int LEGACY_SCHEMA = 0x5342_5401;
	static final int V2_SCHEMA = 0x5342_5402;
	static final int SCHEMA = 0x5342_5403;

	// This is 15 seconds in nanoseconds. lastSnapshotNanos advances only when a new commit or
	// schema is read, so badges hide once neither has changed for this long.
	static final long STALE_NANOS = 15_000_000_000L;

	@Inject
	private Client client;
	@Inject
	private ClientThread clientThread;
	@Inject
	private LanvitixBoostTimersConfig config;
	@Inject
	private ItemManager itemManager;
	@Inject
	private OverlayManager overlayManager;
	@Inject
	private TooltipManager tooltipManager;

	private final Map<TimerDefinition, TimerState> states = new EnumMap<>(TimerDefinition.class);
	private final List<LanvitixBoostTimerOverlay> overlays = new ArrayList<>();
	// This flag is read from the callback queued in startUp and from overlay rendering, and
	// volatile makes a stop visible to both.
	private volatile boolean running;
	private boolean hasSnapshot;
	private long lastSnapshotNanos;
	private int lastCommit;
	private int lastSchema;

	@Provides
	LanvitixBoostTimersConfig getConfig(ConfigManager configManager)
	{
		return configManager.getConfig(LanvitixBoostTimersConfig.class);
	}

	@Override
	protected void startUp()
	{
		running = true;
		clearSnapshot();
		// Each state is shared by reference with its overlay, so update() calls in readSnapshot
		// are what the badge renders.
		for (TimerDefinition definition : TimerDefinition.values())
		{
			TimerState state = new TimerState();
			states.put(definition, state);
			LanvitixBoostTimerOverlay overlay = new LanvitixBoostTimerOverlay(this, client,
				config, itemManager, tooltipManager, definition, state);
			overlays.add(overlay);
			overlayManager.add(overlay);
		}
		// The deferred read picks up values already present when the plugin is enabled, since no
		// commit change may arrive; it is skipped if the plugin stopped in the meantime.
		clientThread.invokeLater(() ->
		{
			if (running && client.getGameState() == GameState.LOGGED_IN)
			{
				readSnapshot();
			}
		});
	}

	@Override
	protected void shutDown()
	{
		running = false;
		for (LanvitixBoostTimerOverlay overlay : overlays)
		{
			overlayManager.remove(overlay);
		}
		overlays.clear();
		clearSnapshot();
		// clearSnapshot runs before the map is emptied, so every state is still reached and
		// cleared.
		states.clear();
	}

	@Subscribe
	public void onVarbitChanged(VarbitChanged event)
	{
		// Writes to the timer slots alone trigger nothing; they are taken only when the commit or
		// schema changes.
		if (!running || event.getVarpId() != COMMIT_VARP)
		{
			return;
		}
		GameState gameState = client.getGameState();
		// LOADING is accepted so a commit that arrives during a region load is not missed.
		if (gameState == GameState.LOGGED_IN || gameState == GameState.LOADING)
		{
			readSnapshot();
		}
	}

	@Subscribe
	public void onGameStateChanged(GameStateChanged event)
	{
		GameState state = event.getGameState();
		if (state == GameState.LOGIN_SCREEN || state == GameState.HOPPING
			|| state == GameState.CONNECTION_LOST || state == GameState.LOGGING_IN)
		{
			clearSnapshot();
		}
	}

	@Subscribe
	public void onGameTick(GameTick ignored)
	{
		if (!running || client.getGameState() != GameState.LOGGED_IN)
		{
			return;
		}
		int[] varps = client.getVarps();
		// The length check comes before indexing, and SCHEMA_VARP is below COMMIT_VARP, so both
		// reads are in bounds.
		if (varps != null && varps.length > COMMIT_VARP
			&& (varps[COMMIT_VARP] != lastCommit || varps[SCHEMA_VARP] != lastSchema))
		{
			readSnapshot();
		}
	}

	private void readSnapshot()
	{
		int[] varps = client.getVarps();
		if (varps == null || varps.length <= COMMIT_VARP || varps[COMMIT_VARP] <= 0)
		{
			clearSnapshot();
			return;
		}

		int schema = varps[SCHEMA_VARP];
		// For example, the V2 marker yields V2_TIMER_COUNT slots, while an unrecognised marker
		// yields 0 and clears every state.
		int dataSlots = schema == SCHEMA ? TimerDefinition.values().length
			: schema == V2_SCHEMA ? TimerDefinition.V2_TIMER_COUNT
			: schema == LEGACY_SCHEMA ? TimerDefinition.LEGACY_TIMER_COUNT : 0;
		// timer varps start at 20110
		if (dataSlots == 0 || varps.length < TimerDefinition.FIRST_VARP + dataSlots)
		{
			clearSnapshot();
			return;
		}
		int commit = varps[COMMIT_VARP];
		// An unchanged commit and schema skip the update, so repeated events and ticks do not
		// restart the states' timing from a later time.
		if (hasSnapshot && commit == lastCommit && schema == lastSchema)
		{
			return;
		}

		long now = System.nanoTime();
		for (Map.Entry<TimerDefinition, TimerState> entry : states.entrySet())
		{
			int varpId = entry.getKey().getVarpId();
			// Definitions beyond the slots of an older schema receive 0.
			int value = varpId < TimerDefinition.FIRST_VARP + dataSlots ? varps[varpId] : 0;
			entry.getValue().update(value, now);
		}
		lastSnapshotNanos = now;
		lastCommit = commit;
		lastSchema = schema;
		hasSnapshot = true;
	}

	private void clearSnapshot()
	{
		hasSnapshot = false;
		lastSnapshotNanos = 0L;
		for (TimerState state : states.values())
		{
			state.clear();
		}
	}

	boolean isReady(long now)
	{
		// Comparing the difference rather than the raw values keeps the test correct across
		// System.nanoTime wraparound.
		return running && hasSnapshot && client.getGameState() == GameState.LOGGED_IN
			&& now - lastSnapshotNanos < STALE_NANOS;
	}
}
