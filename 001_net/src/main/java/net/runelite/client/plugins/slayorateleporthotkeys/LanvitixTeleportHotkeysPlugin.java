/*
 * Turns configured key combinations into chat commands run through a client script. keyPressed
 * matches the event against the three bindings, consumes it and queues send on the client thread,
 * tagged with the current generation. send checks state and bindings again before running the
 * script. pressed and handled track held keys, so key repeats and the release and typed events of
 * a handled key are swallowed. generation rises on every reset and settings change, dropping sends
 * queued before it. ready is refreshed each client tick, and all shared state is guarded by the
 * plugin's monitor.
 */
package net.runelite.client.plugins.slayorateleporthotkeys;

import com.google.inject.Provides;

import java.awt.Canvas;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.events.ClientTick;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetInfo;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.config.Keybind;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.events.ConfigChanged;
import net.runelite.client.input.KeyListener;
import net.runelite.client.input.KeyManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;

@PluginDescriptor(
	name = "Lanvitix Teleport Hotkeys",
	description = "Ctrl+H home, Ctrl+T teleport nexus, Ctrl+R recent teleport",
	tags = {"lanvitix", "teleport", "home", "nexus", "hotkey"},
	enabledByDefault = true)
public class LanvitixTeleportHotkeysPlugin extends Plugin implements KeyListener
{
	static final int COMMAND_SCRIPT = 49;
	// The binding index picks the command string passed to COMMAND_SCRIPT, so this order must
	// match bindings().
	private static final String[] COMMANDS = {"home", "nexus", "recent"};

	@Inject private Client client;
	@Inject private ClientThread clientThread;
	@Inject private KeyManager keyManager;
	@Inject private LanvitixTeleportHotkeysConfig config;

	// pressed holds the codes of keys currently down; handled maps each consumed hotkey's code to
	// its typed character for keyTyped.
	private final Set<Integer> pressed = new HashSet<>();
	private final Map<Integer, Character> handled = new HashMap<>();
	private boolean running;
	private boolean ready;
	private long generation;

	@Provides
	LanvitixTeleportHotkeysConfig getConfig(ConfigManager manager)
	{
		return manager.getConfig(LanvitixTeleportHotkeysConfig.class);
	}

	@Override
	protected synchronized void startUp()
	{
		// Resetting before setting running clears state left from an earlier run and invalidates
		// its queued sends.
		resetInput();
		running = true;
		keyManager.registerKeyListener(this);
	}

	@Override
	protected synchronized void shutDown()
	{
		running = false;
		resetInput();
		keyManager.unregisterKeyListener(this);
	}

	@Override
	public synchronized void keyPressed(KeyEvent event)
	{
		if (!running || event.isConsumed())
		{
			return;
		}
		int code = event.getKeyCode();
		// add returns false when the code is already held, as with OS key repeat.
		if (!pressed.add(code))
		{
			if (handled.containsKey(code))
			{
				// OS key repeat must not queue repeated teleports or leak
				// the original key to the chat field.
				event.consume();
			}
			return;
		}

		Keybind[] keybinds = bindings();
		int action = -1;
		for (int i = 0; i < keybinds.length; ++i)
		{
			Keybind keybind = keybinds[i];
			if (keybind == null || keybind.getKeyCode() == KeyEvent.VK_UNDEFINED || !keybind.matches(event))
			{
				continue;
			}
			// If home and nexus are both bound to Ctrl+H, for example, pressing it runs neither.
			if (action != -1)
			{
				return; // never choose between two commands for one gesture
			}
			action = i;
		}
		if (action == -1)
		{
			return;
		}

		Canvas canvas = client.getCanvas();
		// ready holds canTrigger's result from the last client tick. A key not from the focused
		// game canvas is left unconsumed for whatever component has it.
		if (!ready || canvas == null || event.getComponent() != canvas || !canvas.isFocusOwner())
		{
			return; // never mutate a draft the player does not visibly own
		}
		// Recorded before consuming, so keyReleased and keyTyped can swallow this key's release
		// and character.
		handled.put(code, event.getKeyChar());
		event.consume();
		final int matchedAction = action;
		final Keybind matchedBinding = keybinds[action];
		// If a reset or settings change happens before the queued send runs, the captured
		// generation no longer matches and the send is dropped.
		final long sentGeneration = generation;
		clientThread.invokeLater(() -> send(matchedAction, matchedBinding, sentGeneration));
	}

	private synchronized void send(int action, Keybind matched, long sentGeneration)
	{
		// canTrigger runs again here because the game state may have changed since the last tick.
		if (!running || generation != sentGeneration || !canTrigger())
		{
			return;
		}
		// A settings callback can replace the binding while this is queued.
		// Revalidate the same binding and exclusive owner before spending
		// it on a chat-mediated teleport.
		Keybind[] current = bindings();
		// The binding must be unchanged at the same index and claimed by no other action;
		// otherwise the command is dropped.
		if (!matched.equals(current[action]))
		{
			return;
		}
		for (int i = 0; i < current.length; ++i)
		{
			if (i != action && matched.equals(current[i]))
			{
				return;
			}
		}
		client.runScript(COMMAND_SCRIPT, COMMANDS[action]);
	}

	@Override
	public synchronized void keyReleased(KeyEvent event)
	{
		// The held state is cleared on every release, but only handled keys have their release
		// consumed.
		pressed.remove(event.getKeyCode());
		if (handled.remove(event.getKeyCode()) != null)
		{
			event.consume();
		}
	}

	@Override
	public synchronized void keyTyped(KeyEvent event)
	{
		// Swallow the typed character of a handled hotkey.
		if (event.getKeyChar() != KeyEvent.CHAR_UNDEFINED && handled.containsValue(event.getKeyChar()))
		{
			// Matching is by character alone, so any typed character equal to that of a held
			// hotkey is swallowed until that key is released.
			event.consume();
		}
	}

	@Override
	public synchronized void focusLost()
	{
		// Releases may be missed after focus loss, so forget all held keys.
		resetInput();
	}

	@Subscribe
	public synchronized void onClientTick(ClientTick event)
	{
		// Set false first so it stays false while the plugin is stopped.
		ready = false;
		if (running)
		{
			ready = canTrigger();
		}
	}

	@Subscribe
	public synchronized void onGameStateChanged(GameStateChanged event)
	{
		if (event.getGameState() != GameState.LOGGED_IN)
		{
			// Leaving the logged-in state forgets held keys and cancels queued sends.
			resetInput();
		}
	}

	@Subscribe
	public synchronized void onConfigChanged(ConfigChanged event)
	{
		if (!LanvitixTeleportHotkeysConfig.GROUP.equals(event.getGroup()))
		{
			return;
		}
		// pressed is kept, but with handled cleared, repeats and the release of a key held through
		// the change are no longer consumed.
		generation++;
		handled.clear();
	}

	private void resetInput()
	{
		generation++;
		ready = false;
		pressed.clear();
		handled.clear();
	}

	private Keybind[] bindings()
	{
		// Settings are read on every call, so send compares against the values current at that
		// moment.
		return new Keybind[]{config.home(), config.nexus(), config.recent()};
	}

	private boolean canTrigger()
	{
		Canvas canvas = client.getCanvas();
		// Varc int 5 is the chatbox input type; 0 means no input dialog.
		if (client.getGameState() != GameState.LOGGED_IN || client.getLocalPlayer() == null
			|| canvas == null || !canvas.isFocusOwner() || client.isMenuOpen()
			|| client.getVarcIntValue(5) != 0)
		{
			return false;
		}
		Widget chatbox = client.getWidget(WidgetInfo.CHATBOX_PARENT);
		if (chatbox == null || chatbox.getOnKeyListener() == null)
		{
			return false;
		}
		if (hidden(WidgetInfo.CHATBOX_MESSAGES) || hidden(WidgetInfo.CHATBOX_TRANSPARENT_LINES)
			|| visible(WidgetInfo.BANK_PIN_CONTAINER) || visible(WidgetInfo.LOGIN_CLICK_TO_PLAY_SCREEN))
		{
			return false;
		}
		// The map search has its own text focus (varc int 190); do not type
		// another command while it is active.
		return !visible(WidgetInfo.WORLD_MAP_SEARCH) || client.getVarcIntValue(190) != 1;
	}

	private boolean hidden(WidgetInfo info)
	{
		Widget widget = client.getWidget(info);
		// A missing widget counts as hidden; only the widget's own hidden flag is checked.
		return widget == null || widget.isSelfHidden();
	}

	private boolean visible(WidgetInfo info)
	{
		Widget widget = client.getWidget(info);
		// A missing widget counts as not visible; isHidden also reflects hidden parents.
		return widget != null && !widget.isHidden();
	}
}
