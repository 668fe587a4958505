/*
 * Tracks a kill count read from a server game message and shows it only while the local player
 * stands inside a fixed map rectangle. A matching chat message sets the count, and each game tick
 * recomputes whether the player is in the zone. Leaving the world clears everything. While the
 * count is visible, the chatFilterCheck script callback removes matching messages from chat. Each
 * change in visibility calls refreshChat, so chat is filtered again under the new state. startUp
 * and shutDown set running, which every event and the deferred start task check first.
 */
package net.runelite.client.plugins.awakenminion;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Player;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.events.ChatMessage;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.GameTick;
import net.runelite.api.events.ScriptCallbackEvent;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.overlay.OverlayManager;
import net.runelite.client.util.Text;

@PluginDescriptor(name = "Awaken Minion Counter", description = "Show your server-reported kills since the last Awakener's orb in a compact gold counter", tags = {
        "awaken", "minion", "orb", "killcount", "lanvitix" }, enabledByDefault = true)
public final class AwakenMinionCounterPlugin extends Plugin {
    // The whole message must match once tags are stripped. The kill count is one to ten digits and
    // the goal is exactly 200, 400, 600 or 800. For example, "...orb: 57/200 kills." parses to 57
    // and 200.
    private static final Pattern COUNT_MESSAGE = Pattern.compile(
            "^Awaken Minion KC since your last Awakener's orb: ([0-9]{1,10})/(200|400|600|800) kills\\.$");

    @Inject
    private Client client;
    @Inject
    private ClientThread clientThread;
    @Inject
    private OverlayManager overlayManager;
    @Inject
    private AwakenMinionCounterOverlay overlay;

    private volatile boolean running;
    private volatile boolean inZone;
    private volatile Count count;

    @Override
    protected void startUp() {
        running = true;
        clear();
        overlayManager.add(overlay);
        // The first zone check is deferred to the client thread. The running test skips it if
        // shutDown ran before the task did.
        clientThread.invokeLater(() -> {
            if (running)
                updateZone();
        });
    }

    @Override
    protected void shutDown() {
        running = false;
        clear();
        overlayManager.remove(overlay);
        // count is already null at this point, so the filter stops hiding messages, and the
        // refresh brings the previously hidden count messages back.
        clientThread.invokeLater(client::refreshChat);
    }

    @Subscribe
    public void onChatMessage(ChatMessage event) {
        if (!running || event.getType() != ChatMessageType.GAMEMESSAGE) {
            return;
        }
        // Count messages are accepted only while logged in or loading.
        if (client.getGameState() != GameState.LOGGED_IN && client.getGameState() != GameState.LOADING) {
            return;
        }
        Count parsed = parse(event.getMessage());
        if (parsed == null) {
            return;
        }
        count = parsed;
        // The zone is checked before the refresh so that the filter sees the current visibility
        // when chat is filtered again.
        updateZone();
        client.refreshChat();
    }

    @Subscribe
    public void onGameTick(GameTick event) {
        if (running) {
            updateZone();
        }
    }

    @Subscribe
    public void onGameStateChanged(GameStateChanged event) {
        switch (event.getGameState()) {
        // Leaving the world drops the count, so it must be read again from a new server message.
        case LOGIN_SCREEN:
        case LOGGING_IN:
        case HOPPING:
        case CONNECTION_LOST:
            clear();
            break;
        case LOADING:
            // Loading keeps the count but hides it. updateZone turns it back on once logged in and
            // still inside the rectangle.
            inZone = false;
            break;
        default:
            break;
        }
    }

    @Subscribe
    public void onScriptCallbackEvent(ScriptCallbackEvent event) {
        // Filtering runs only while the count is visible, so outside the zone the messages stay in
        // chat.
        if (visibleCount() == null || !"chatFilterCheck".equals(event.getEventName())) {
            return;
        }
        int[] ints = client.getIntStack();
        Object[] objects = client.getObjectStack();
        int intSize = client.getIntStackSize();
        int objectSize = client.getObjectStackSize();
        // The stack must hold at least three ints and one object, both within their arrays. The
        // int just below the top must be the game-message type, and the top object must be the
        // message text.
        if (ints == null || objects == null || intSize < 3 || intSize > ints.length || objectSize < 1
                || objectSize > objects.length || ints[intSize - 2] != ChatMessageType.GAMEMESSAGE.getType()
                || !(objects[objectSize - 1] instanceof String)) {
            return;
        }
        if (parse((String) objects[objectSize - 1]) != null) {
            // Setting the int three below the top of the stack to zero makes the filter script
            // drop this message.
            ints[intSize - 3] = 0;
        }
    }

    Count visibleCount() {
        // count is read once, so callers get one Count or null and never a mix of two updates.
        return running && inZone ? count : null;
    }

    private void updateZone() {
        Player player = client.getLocalPlayer();
        boolean next = client.getGameState() == GameState.LOGGED_IN && player != null
                && isInZone(player.getWorldLocation());
        // Chat is refreshed only on a change, not on every tick the player stays inside or
        // outside.
        if (next == inZone) {
            return;
        }
        inZone = next;
        client.refreshChat();
    }

    private void clear() {
        count = null;
        inZone = false;
    }

    static boolean isInZone(WorldPoint location) {
        // The bounds are inclusive, on plane 0 only. For example, (3348, 6581, 0) is inside and
        // (3391, 6560, 0) is outside.
        return location != null
                && location.getPlane() == 0
                && location.getX() >= 3348
                && location.getX() <= 3390
                && location.getY() >= 6542
                && location.getY() <= 6581;
    }

    static Count parse(String message) {
        if (message == null) {
            return null;
        }
        // Tags are removed first so that coloured or formatted versions of the message still
        // match.
        Matcher matcher = COUNT_MESSAGE.matcher(Text.removeTags(message));
        if (!matcher.matches()) {
            return null;
        }
        // A value such as 2147483648 makes parseInt throw, so the message is ignored rather than
        // clamped.
        try {
            return new Count(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)));
        } catch (NumberFormatException ignored) {
            // Ten digits can exceed the int range.
            return null;
        }
    }

    // Immutable pair of kill count and goal. It is replaced as a whole on each parsed message.
    static final class Count {
        final int killed;
        final int goal;

        Count(int killed, int goal) {
            this.killed = killed;
            this.goal = goal;
        }
    }
}
