/*
 * Keeps the latest decoded task snapshot for the overlay. A change of the commit varp makes it
 * read all varps again, unless the commit equals the last one seen; startUp also queues one read
 * on the client thread. clear drops the snapshot, resets lastCommit and bumps sessionGeneration,
 * which cancels a pending startup read. It runs on start, on stop and on any game state other than
 * logged in or loading. The overlay reads running and current, which are volatile, through
 * isRunning and snapshot.
 */
package net.runelite.client.plugins.slayoratasks;

import com.google.inject.Provides;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.VarbitChanged;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.overlay.OverlayManager;

@PluginDescriptor(
	name = "Lanvitix Tasks",
	description = "A movable panel showing Slayer, Perk and Boss Slayer tasks and remaining progress",
	tags = {"lanvitix", "slayer", "perk", "boss", "task", "overlay"},
	enabledByDefault = true)
public class LanvitixTasksPlugin extends Plugin
{
	@Inject private Client client;
	@Inject private ClientThread clientThread;
	@Inject private LanvitixTasksConfig config;
	@Inject private OverlayManager overlayManager;

	private volatile boolean running;
	private volatile LanvitixTaskSnapshot current;
	private LanvitixTasksOverlay overlay;
	private int lastCommit;
	private long sessionGeneration;

	@Provides
	LanvitixTasksConfig getConfig(ConfigManager manager)
	{
		return manager.getConfig(LanvitixTasksConfig.class);
	}

	@Override
	protected void startUp()
	{
		running = true;
		// clear increments sessionGeneration, so the session captured below belongs to this start.
		clear();
		overlay = new LanvitixTasksOverlay(this, client, config);
		overlayManager.add(overlay);
		// Read the current snapshot on the client thread, unless the session
		// changed in the meantime.
		final long session = sessionGeneration;
		// Captured now: if the client is not logged in at startup, the queued read does nothing,
		// and the first commit change supplies the snapshot instead.
		final boolean loggedIn = client.getGameState() == GameState.LOGGED_IN;
		clientThread.invokeLater(() ->
		{
			if (!running || !loggedIn || session != sessionGeneration
				|| client.getGameState() != GameState.LOGGED_IN)
			{
				return;
			}
			acceptSnapshot();
		});
	}

	@Override
	protected void shutDown()
	{
		running = false;
		if (overlay != null)
		{
			overlayManager.remove(overlay);
		}
		overlay = null;
		clear();
	}

	@Subscribe
	public void onVarbitChanged(VarbitChanged event)
	{
		// Accept on a change of the commit varp; the decoder rejects torn
		// publications.
		if (!running || event.getVarpId() != LanvitixTaskSnapshot.COMMIT_VARP)
		{
			return;
		}
		GameState gameState = client.getGameState();
		if (gameState == GameState.LOGGED_IN || gameState == GameState.LOADING)
		{
			acceptSnapshot();
		}
	}

	@Subscribe
	public void onGameStateChanged(GameStateChanged event)
	{
		if (!running)
		{
			return;
		}
		// Keep the snapshot while logged in or loading; drop it on any other
		// state so the next account cannot see it.
		GameState gameState = event.getGameState();
		if (gameState != GameState.LOGGED_IN && gameState != GameState.LOADING)
		{
			clear();
		}
	}

	private void acceptSnapshot()
	{
		int[] varps = client.getVarps();
		// A missing or short varps array drops the snapshot; decode also requires the array to
		// reach LAST_VARP.
		if (varps == null || varps.length <= LanvitixTaskSnapshot.COMMIT_VARP)
		{
			current = null;
			return;
		}
		int commit = varps[LanvitixTaskSnapshot.COMMIT_VARP];
		// An equal commit means no new publication, so the current value stays. After clear,
		// lastCommit is 0, which no accepted commit can equal because decode rejects commits of
		// zero or less.
		if (commit == lastCommit)
		{
			return;
		}
		lastCommit = commit;
		// lastCommit is recorded even when decode returns null, so the same commit is not decoded
		// again until it changes.
		current = LanvitixTaskSnapshot.decode(varps, System.nanoTime());
	}

	private void clear()
	{
		current = null;
		lastCommit = 0;
		++sessionGeneration;
	}

	boolean isRunning()
	{
		return running;
	}

	LanvitixTaskSnapshot snapshot()
	{
		LanvitixTaskSnapshot value = current;
		// A snapshot older than 90 seconds is hidden but not cleared; a later commit change
		// replaces it.
		return running && value != null && value.fresh(System.nanoTime()) ? value : null;
	}
}
