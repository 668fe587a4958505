/*
 * Shows a Lanvitix sales board in a side panel: it reads the board state that the server writes
 * into varps, and it sends text commands through a client script. Panel calls such as
 * setPanelVisible, refresh and the offer actions only record a request, then run it later on the
 * client thread. Each request first checks that the generation it captured is still current;
 * clearSession and shutDown bump that generation, so work queued in an older session is dropped.
 * When the commit varp changes, readSnapshot decodes the state, and publish hands a copy of it to
 * the Swing thread for rendering. Only one action can be in flight at a time: pendingNonce blocks
 * new ones until a snapshot acknowledges that nonce.
 */
package net.runelite.client.plugins.slayorasales;

import com.google.inject.Provides;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.inject.Inject;
import javax.swing.SwingUtilities;

import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.events.ChatMessage;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.GameTick;
import net.runelite.api.events.VarbitChanged;
import net.runelite.client.Notifier;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.game.ItemManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.ClientToolbar;
import net.runelite.client.ui.NavigationButton;
import net.runelite.client.util.Text;

@PluginDescriptor(
	name = "Lanvitix Sales",
	description = "Browse player offers and arrange manual trades on Lanvitix",
	tags = {"lanvitix", "sales", "market", "trade"},
	enabledByDefault = true
)
public class LanvitixSalesPlugin extends Plugin
{
	@Inject private Client client;
	@Inject private ClientThread clientThread;
	@Inject private ClientToolbar toolbar;
	@Inject private ItemManager itemManager;
	@Inject private Notifier notifier;
	@Inject private LanvitixSalesConfig config;

	// Set true in startUp and false in shutDown; every queued lambda rechecks it because it may
	// run after shutdown.
	private volatile boolean running;
	// Tracks whether the panel is shown; watch and readSnapshot do nothing while it is false, so
	// no data is requested for a hidden panel.
	private volatile boolean visible;
	// Incremented by clearSession and shutDown; lambdas capture it when queued and return early if
	// it has changed by the time they run.
	private volatile long generation;
	// Incremented by each publish and by shutDown; a queued render draws only if its captured
	// value is still the latest, so older renders that arrive late are skipped.
	private volatile long renderSequence;

	private LanvitixSalesPanel panel;
	private NavigationButton navigation;
	// Last accepted snapshot, or null when none has been accepted, the session was cleared, or
	// decoding failed.
	private LanvitixSalesSnapshot current;
	// Normalised key of the account that current belongs to; it is empty until the first snapshot
	// is accepted.
	private String account = "";
	private String status = "Log in to browse Lanvitix Sales.";
	// Commit varp value of the last accepted snapshot; readSnapshot skips decoding while the varp
	// still holds this value.
	private int lastCommit;
	// Game ticks since the last watch; when it reaches 10, onGameTick sends watch again.
	private int ticks;
	private int marketPage;
	private int ownPage;
	// Nonce of the action awaiting acknowledgement, or 0 when none is waiting; queueAction refuses
	// new actions while it is non-zero.
	private int pendingNonce;
	// nextInt(1_000_000_000) yields 0 to 999,999,999, so the seed is 1 to 1,000,000,000; it is
	// always positive, as the transport builders require.
	private int nonce = new SecureRandom().nextInt(1_000_000_000) + 1;
	// Item id to icon, filled once per catalog id in readSnapshot and emptied by clearSession;
	// publish copies it before handing it to the Swing thread.
	private final Map<Integer, BufferedImage> icons = new HashMap<>();

	@Provides
	LanvitixSalesConfig getConfig(ConfigManager configManager)
	{
		return configManager.getConfig(LanvitixSalesConfig.class);
	}

	@Override
	protected void startUp() throws Exception
	{
		running = true;
		// The panel is a Swing component, so it is built on the event dispatch thread;
		// invokeAndWait blocks until it exists, so the navigation button below never receives a
		// null panel.
		if (SwingUtilities.isEventDispatchThread())
		{
			panel = new LanvitixSalesPanel(this);
		}
		else
		{
			SwingUtilities.invokeAndWait(() -> panel = new LanvitixSalesPanel(this));
		}

		navigation = NavigationButton.builder()
			.tooltip("Lanvitix Sales")
			.icon(navigationIcon())
			.priority(7)
			.panel(panel)
			.build();
		toolbar.addNavigation(navigation);

		// Direct startup must not query RuneLite varplayer data off the client thread.
		clientThread.invokeLater(() ->
		{
			// shutDown may run before this lambda does; in that case the session is left alone.
			if (running)
			{
				clearSession();
				publish();
			}
		});
	}

	@Override
	protected void shutDown()
	{
		running = false;
		visible = false;
		// Bumping both counters makes any queued client-thread work and any pending render from
		// before shutdown discard itself.
		generation++;
		renderSequence++;
		if (navigation != null)
		{
			toolbar.removeNavigation(navigation);
		}
		// The panel is captured in a local variable so the clearing render still reaches it; this
		// render does not go through publish, which checks running and would skip it.
		LanvitixSalesPanel panelToClear = panel;
		SwingUtilities.invokeLater(() ->
		{
			if (panelToClear != null)
			{
				panelToClear.render(null, "Sales is disabled.", false, false, Collections.emptyMap());
			}
		});
		clientThread.invokeLater(() ->
		{
			// If the plugin was started again before this runs, running is true and the unwatch
			// and reset are skipped so the new session keeps its state.
			if (!running)
			{
				if (client.getGameState() == GameState.LOGGED_IN)
				{
					send("salesboard unwatch");
				}
				clearSession();
			}
		});
	}

	// The flag is stored immediately, and the watch or unwatch runs later on the client thread.
	// The lambda returns early if visibility was toggled again in the meantime, so only the latest
	// state sends a command.
	void setPanelVisible(boolean visible)
	{
		this.visible = visible;
		long captured = generation;
		clientThread.invokeLater(() ->
		{
			if (!running || captured != generation || this.visible != visible)
			{
				return;
			}
			if (visible)
			{
				watch();
			}
			else if (client.getGameState() == GameState.LOGGED_IN)
			{
				send("salesboard unwatch");
			}
		});
	}

	void refresh(int market, int mine)
	{
		long captured = generation;
		clientThread.invokeLater(() ->
		{
			if (!running || captured != generation || !visible)
			{
				return;
			}
			// Negative pages are clamped because LanvitixSalesTransport.watch throws on them.
			marketPage = Math.max(0, market);
			ownPage = Math.max(0, mine);
			watch();
		});
	}

	// The server is asked only when price equals the catalog item's min or max: with min 100 and
	// max 500, a price of 100 or 500 is sent and 300 is silently dropped. current is non-null here
	// because queueAction checks it before calling the supplier.
	void createOffer(int item, int price)
	{
		queueAction(() ->
		{
			LanvitixSalesSnapshot.CatalogItem catalogItem = current.item(item);
			return catalogItem == null || (price != catalogItem.min && price != catalogItem.max)
				? null : LanvitixSalesTransport.create(item, price, nextNonce());
		});
	}

	// The && binds tighter than ||, so the price test means "neither min nor max". Listings also
	// require a version 2 snapshot and a positive quantity; otherwise null is returned and nothing
	// is sent.
	void createListing(String side, int item, int quantity, int price)
	{
		queueAction(() ->
		{
			LanvitixSalesSnapshot.CatalogItem catalogItem = current.item(item);
			return current.version < 2 || catalogItem == null || quantity <= 0
				|| price != catalogItem.min && price != catalogItem.max
				? null : LanvitixSalesTransport.list(side, item, quantity, price, nextNonce());
		});
	}

	// Runs client script 107 with the raw player name, but only when that name, normalised, is a
	// seller of a listed offer or the buyer of a request in the current fresh snapshot, and is not
	// the user's own account.
	void contact(String player)
	{
		long captured = generation;
		clientThread.invokeLater(() ->
		{
			if (!running || !visible || captured != generation || !connected()
				|| current == null || !current.fresh(System.nanoTime())
				|| !account.equals(currentAccount()))
			{
				return;
			}

			String target = LanvitixSalesSnapshot.accountKey(player);
			if (target.isEmpty() || target.equals(account))
			{
				return;
			}
			boolean listed = current.offers.stream()
					.anyMatch(offer -> LanvitixSalesSnapshot.accountKey(offer.seller).equals(target))
					|| current.requests.stream()
					.anyMatch(request -> LanvitixSalesSnapshot.accountKey(request.buyer).equals(target));
			if (listed)
			{
				client.runScript(107, player);
			}
		});
	}

	// "request" is allowed only on another player's online offer in the market list, "cancel" only
	// on an offer in the user's own list, and "dismiss" on any request id present. Any other
	// action string leaves authorized false, so nothing is sent. Ids are unique within each list,
	// because the snapshot rejects duplicates.
	void offerAction(String action, String offerId)
	{
		queueAction(() ->
		{
			boolean authorized = false;
			if ("request".equals(action))
			{
				for (LanvitixSalesSnapshot.Offer offer : current.offers)
				{
					if (offer.id.equals(offerId))
					{
						authorized = !offer.mine && offer.online;
					}
				}
			}
			if ("cancel".equals(action))
			{
				for (LanvitixSalesSnapshot.Offer offer : current.mine)
				{
					if (offer.id.equals(offerId))
					{
						authorized = offer.mine;
					}
				}
			}
			if ("dismiss".equals(action))
			{
				for (LanvitixSalesSnapshot.BuyerRequest request : current.requests)
				{
					if (request.id.equals(offerId))
					{
						authorized = true;
					}
				}
			}
			return authorized ? LanvitixSalesTransport.action(action, offerId, nextNonce()) : null;
		});
	}

	// Runs the command builder on the client thread after checking the guards. If the logged-in
	// account differs from the snapshot's account, the session is reset and reloaded instead of
	// sending anything.
	private void queueAction(Supplier<String> command)
	{
		long captured = generation;
		clientThread.invokeLater(() ->
		{
			if (!running || !visible || generation != captured || !connected()
				|| current == null || !current.fresh(System.nanoTime()) || pendingNonce != 0)
			{
				return;
			}
			if (!account.equals(currentAccount()))
			{
				clearSession();
				watch();
				return;
			}
			String packet = command.get();
			if (packet == null)
			{
				return;
			}
			// command.get() has just advanced nonce through nextNonce, so pendingNonce equals the
			// nonce embedded in the packet. That is what readSnapshot later matches against
			// ackNonce.
			pendingNonce = nonce;
			status = "Waiting for the server...";
			publish();
			send(packet);
			// The watch asks for a fresh snapshot, which carries the acknowledgement that clears
			// pendingNonce.
			watch();
		});
	}

	private int nextNonce()
	{
		// The value wraps from Integer.MAX_VALUE back to 1, so it never becomes 0 or negative; 0
		// stays reserved to mean "no pending action".
		nonce = nonce == Integer.MAX_VALUE ? 1 : nonce + 1;
		return nonce;
	}

	@Subscribe
	public void onVarbitChanged(VarbitChanged event)
	{
		if (event.getVarpId() == LanvitixSalesSnapshot.COMMIT_VARP)
		{
			readSnapshot();
		}
	}

	// When the snapshot belongs to another account, it is ignored without updating lastCommit, so
	// the same commit is decoded again on the next call.
	private void readSnapshot()
	{
		if (!running || !visible || !connected())
		{
			return;
		}
		int[] vars = client.getVarps();
		if (vars == null || vars.length <= LanvitixSalesSnapshot.COMMIT_VARP)
		{
			return;
		}

		int commit = vars[LanvitixSalesSnapshot.COMMIT_VARP];
		if (commit == lastCommit)
		{
			return;
		}

		try
		{
			LanvitixSalesSnapshot snapshot = LanvitixSalesSnapshot.decode(vars, System.nanoTime());
			String currentAccount = currentAccount();
			if (currentAccount.isEmpty() || !currentAccount.equals(LanvitixSalesSnapshot.accountKey(snapshot.account)))
			{
				return;
			}
			if (!account.isEmpty() && !account.equals(currentAccount))
			{
				clearSession();
				watch();
				return;
			}

			lastCommit = commit;
			account = currentAccount;
			current = snapshot;
			// Page numbers are taken from the server's reply, which has already bounded each one
			// below its page count.
			marketPage = snapshot.page;
			ownPage = snapshot.ownPage;
			// The pending action is cleared only when this snapshot acknowledges exactly that
			// nonce; otherwise the status keeps showing the wait.
			if (pendingNonce != 0 && snapshot.ackNonce == pendingNonce)
			{
				pendingNonce = 0;
			}
			status = pendingNonce != 0 ? "Waiting for the server..." : snapshot.message;
			for (LanvitixSalesSnapshot.CatalogItem item : snapshot.catalog)
			{
				if (!icons.containsKey(item.id))
				{
					icons.put(item.id, itemManager.getImage(item.id));
				}
			}
			publish();
		}
		catch (RuntimeException ex)
		{
			current = null;
			status = "Sales data is unavailable. Refresh to try again.";
			publish();
		}
	}

	@Subscribe
	public void onGameTick(GameTick event)
	{
		if (!running || !visible)
		{
			return;
		}
		if (!connected())
		{
			publish();
			return;
		}
		// The logged-in player changed since the last accepted snapshot, so the old account's data
		// is discarded before reading.
		if (!account.isEmpty() && !account.equals(currentAccount()))
		{
			clearSession();
		}
		readSnapshot();
		// Because watch also resets ticks, the 10-tick resend counts from the most recent watch of
		// any origin.
		if (++ticks >= 10)
		{
			ticks = 0;
			watch();
		}
		else if (current != null && !current.fresh(System.nanoTime()))
		{
			publish();
		}
	}

	@Subscribe
	public void onGameStateChanged(GameStateChanged event)
	{
		if (!running)
		{
			return;
		}
		GameState state = event.getGameState();
		// LOADING is excluded so that map loads keep the session; any other non-logged-in state
		// clears it.
		if (state != GameState.LOGGED_IN && state != GameState.LOADING)
		{
			clearSession();
		}
		if (state == GameState.LOGGED_IN && visible)
		{
			watch();
		}
		else
		{
			publish();
		}
	}

	@Subscribe
	public void onChatMessage(ChatMessage event)
	{
		if (!running || !connected() || !config.notifyRequests() || event.getType() != ChatMessageType.GAMEMESSAGE)
		{
			return;
		}
		String message = Text.removeTags(event.getMessage());
		// Only game messages that, with tags removed, start with "[Sales] ", mention a buy or sell
		// match, and end with the contact sentence raise a notification.
		if (message.startsWith("[Sales] ")
			&& (message.contains(" wants to buy your ") || message.contains(" can sell you "))
			&& message.endsWith("Contact them to arrange the trade."))
		{
			notifier.notify(message);
		}
	}

	private void watch()
	{
		if (!running || !visible)
		{
			return;
		}
		if (!connected())
		{
			publish();
			return;
		}
		// The loading text is used only when nothing is shown and nothing is pending, so a waiting
		// status is not overwritten.
		if (current == null && pendingNonce == 0)
		{
			status = "Loading Lanvitix Sales...";
		}
		send(LanvitixSalesTransport.watch(marketPage, ownPage));
		ticks = 0;
		publish();
	}

	private void send(String command)
	{
		client.runScript(LanvitixSalesTransport.COMMAND_SCRIPT, command);
	}

	private boolean connected()
	{
		return client.getGameState() == GameState.LOGGED_IN;
	}

	private String currentAccount()
	{
		// Returns an empty string when there is no local player, and callers treat that as no
		// account.
		return client.getLocalPlayer() == null ? "" : LanvitixSalesSnapshot.accountKey(client.getLocalPlayer().getName());
	}

	// Resets per-session state and bumps generation. lastCommit is set to the commit value already
	// in the varps, so leftover data is not decoded until the server writes a new commit.
	private void clearSession()
	{
		generation++;
		current = null;
		account = "";
		pendingNonce = 0;
		marketPage = 0;
		ownPage = 0;
		ticks = 0;
		icons.clear();
		int[] vars = client.getVarps();
		lastCommit = vars != null && vars.length > LanvitixSalesSnapshot.COMMIT_VARP ? vars[LanvitixSalesSnapshot.COMMIT_VARP] : 0;
		status = connected() ? "Open or refresh Sales to load current offers." : "Log in to browse Lanvitix Sales.";
	}

	private void publish()
	{
		boolean connected = connected();
		// A snapshot is rendered only while logged in and within its freshness window. If a
		// snapshot exists but is stale, null is rendered with the "Updating" status instead of the
		// stored one.
		LanvitixSalesSnapshot snapshot = connected && current != null && current.fresh(System.nanoTime()) ? current : null;
		String stateStatus = !connected ? "Log in to browse Lanvitix Sales."
			: current != null && snapshot == null ? "Updating market listings..." : status;
		boolean pending = pendingNonce != 0;
		// The copy lets the client thread keep changing icons while the Swing thread renders.
		Map<Integer, BufferedImage> iconsCopy = new HashMap<>(icons);
		long captured = ++renderSequence;
		LanvitixSalesPanel target = panel;
		SwingUtilities.invokeLater(() ->
		{
			if (running && captured == renderSequence && target != null)
			{
				target.render(snapshot, stateStatus, connected, pending, iconsCopy);
			}
		});
	}

	// Draws the 20 by 20 toolbar icon: a gold rounded body with a dark outlined rectangle above it
	// and an "S".
	private static BufferedImage navigationIcon()
	{
		BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(new Color(226, 187, 89));
		graphics.fillRoundRect(2, 5, 16, 13, 3, 3);
		graphics.setColor(new Color(65, 56, 40));
		graphics.drawRect(6, 2, 8, 6);
		graphics.drawString("S", 7, 15);
		graphics.dispose();
		return image;
	}
}
