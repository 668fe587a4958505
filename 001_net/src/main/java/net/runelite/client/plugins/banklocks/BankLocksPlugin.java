/*
 * Lets the player lock item types from the inventory's right-click menu while the bank is open,
 * and saves them per account in configuration. When the deposit-inventory button is clicked and
 * any locked item is present, the click is replaced by one Deposit-All action per slot that skips
 * locked items. Account state is loaded lazily by ensureAccount from the normalised username. It
 * is wiped by clearAccount, which also bumps generation so menu callbacks captured under an
 * earlier load do nothing. Locks are kept by canonical id, so noted and unnoted forms share one
 * lock.
 */
package net.runelite.client.plugins.banklocks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.InventoryID;
import net.runelite.api.Item;
import net.runelite.api.ItemComposition;
import net.runelite.api.ItemContainer;
import net.runelite.api.MenuAction;
import net.runelite.api.events.ClientTick;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.MenuEntryAdded;
import net.runelite.api.events.MenuOptionClicked;
import net.runelite.api.widgets.Widget;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.events.ConfigChanged;
import net.runelite.client.events.ProfileChanged;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.overlay.OverlayManager;

@PluginDescriptor(name = "Lanvitix Bank Locks", description = "Lock inventory item types to keep them when depositing your inventory into the bank", tags = {
        "bank", "deposit", "inventory", "lock", "lanvitix" }, enabledByDefault = true)
public final class BankLocksPlugin extends Plugin {
    static final String GROUP = "slayorabanklocks";
    static final int INVENTORY_WIDGET = 983043;
    static final int DEPOSIT_INVENTORY_WIDGET = 786476;
    static final int DEPOSIT_ALL_OP = 8;
    private static final int INVENTORY_SIZE = 28;

    @Inject
    private Client client;
    @Inject
    private ClientThread clientThread;
    @Inject
    private ConfigManager configurations;
    @Inject
    private OverlayManager overlayManager;
    @Inject
    private BankLocksOverlay overlay;

    private volatile boolean running;
    // While this plugin dispatches its own deposit actions, any MenuOptionClicked raised during
    // that call is ignored by onMenuOptionClicked.
    private boolean internalDispatch;
    // Set while the lock list is written, so onConfigChanged does not reload the list because of
    // the plugin's own write.
    private volatile boolean writingLocks;
    private String identity;
    private String key;
    private long generation;
    // A sorted set, so the saved list is always in ascending id order.
    private final Set<Integer> locked = new TreeSet<>();

    @Override
    protected void startUp() {
        running = true;
        clientThread.invoke(this::clearAccount);
        overlayManager.add(overlay);
    }

    @Override
    protected void shutDown() {
        running = false;
        clientThread.invoke(this::clearAccount);
        overlayManager.remove(overlay);
    }

    @Subscribe
    public void onClientTick(ClientTick event) {
        if (running) {
            // Runs every client tick so that an account change is noticed and the new account's
            // locks are loaded.
            ensureAccount();
        }
    }

    @Subscribe
    public void onGameStateChanged(GameStateChanged event) {
        if (event.getGameState() != GameState.LOGGED_IN) {
            clearAccount();
        }
    }

    @Subscribe
    public void onProfileChanged(ProfileChanged event) {
        // Another profile may store different locks, so the cached set is dropped and reloaded on
        // next use.
        clientThread.invoke(this::clearAccount);
    }

    @Subscribe
    public void onConfigChanged(ConfigChanged event) {
        if (writingLocks || !GROUP.equals(event.getGroup())) {
            return;
        }
        String changedKey = event.getKey();
        // The change is re-checked on the client thread. The set is cleared only when the changed
        // key belongs to the loaded account, so an outside edit is reloaded on the next
        // ensureAccount.
        clientThread.invoke(() -> {
            if (running && !writingLocks && key != null && key.equals(changedKey)) {
                clearAccount();
            }
        });
    }

    @Subscribe
    public void onMenuEntryAdded(MenuEntryAdded event) {
        // A Lock or Unlock entry is added only next to the Examine option of inventory items, with
        // the bank open and an account loaded.
        if (!bankOpen() || !"Examine".equals(event.getOption())
                || event.getActionParam1() != INVENTORY_WIDGET
                || !ensureAccount()) {
            return;
        }
        int slot = event.getActionParam0();
        Item item = itemAt(slot);
        // The slot must still hold the item the menu entry was built for.
        if (item == null || item.getId() != event.getItemId()) {
            return;
        }

        int itemId = item.getId();
        // The key and generation are captured, so a click made after a logout, account switch or
        // reload is rejected by toggleLock.
        String owner = key;
        long ownerGeneration = generation;
        client.createMenuEntry(-1)
                .setOption(isLocked(itemId) ? "Unlock" : "Lock")
                .setTarget(event.getTarget())
                .setType(MenuAction.RUNELITE_LOW_PRIORITY)
                .setIdentifier(0)
                .setParam0(slot)
                .setParam1(INVENTORY_WIDGET)
                .setItemId(itemId)
                .onClick(ignored -> toggleLock(owner, ownerGeneration, slot, itemId));
    }

    @Subscribe
    public void onMenuOptionClicked(MenuOptionClicked event) {
        // Only user clicks on the deposit-inventory widget with identifier 1 and a component
        // action are handled, and only while the bank is open.
        if (internalDispatch || event.isConsumed()
                || event.getParam1() != DEPOSIT_INVENTORY_WIDGET || event.getId() != 1
                || !componentAction(event.getMenuAction()) || !bankOpen()) {
            return;
        }
        if (!ensureAccount()) {
            // The click is consumed so that the whole inventory is not deposited without lock
            // checks.
            event.consume();
            return;
        }
        Item[] initialItems = inventory();
        if (initialItems == null) {
            event.consume();
            return;
        }
        // The loop reads a copy of the inventory taken before any deposits.
        Item[] items = initialItems.clone();
        boolean hasLocks = false;
        for (Item item : items) {
            if (valid(item) && isLocked(item.getId())) {
                hasLocks = true;
                break;
            }
        }
        if (!hasLocks) {
            // With no locked items, the original click goes ahead unchanged.
            return;
        }

        // Replace the bulk deposit with per-slot deposits that skip locked items.
        event.consume();

        String owner = key;
        long ownerGeneration = generation;
        for (int slot = 0; slot < Math.min(INVENTORY_SIZE, items.length); slot++) {
            Item item = items[slot];
            if (!valid(item)) {
                continue;
            }
            // Each slot re-checks the bank, the account and the generation, and stops at once if
            // any of them changed.
            if (!bankOpen() || !ensureAccount() || !owner.equals(key)
                    || ownerGeneration != generation) {
                return;
            }
            Item current = itemAt(slot);
            // Slots that changed since the copy, or that now hold a locked item, are skipped. If a
            // Deposit-All from an earlier slot emptied this slot, it reads null here and is
            // skipped.
            if (current == null || current.getId() != item.getId()
                    || isLocked(current.getId())) {
                continue;
            }
            // The finally block resets the flag even if menuAction throws, so later user clicks
            // are still handled.
            internalDispatch = true;
            try {
                client.menuAction(slot, INVENTORY_WIDGET, MenuAction.CC_OP_LOW_PRIORITY,
                        DEPOSIT_ALL_OP, current.getId(), "Deposit-All", "");
            } finally {
                internalDispatch = false;
            }
        }
    }

    private static boolean componentAction(MenuAction action) {
        return action == MenuAction.CC_OP || action == MenuAction.CC_OP_LOW_PRIORITY;
    }

    private void toggleLock(String owner, long ownerGeneration, int slot, int expectedItem) {
        // The same checks as the menu entry are repeated, because the click can come after the
        // bank closed or the account changed.
        if (!bankOpen() || !ensureAccount() || !owner.equals(key) || ownerGeneration != generation) {
            return;
        }
        Item current = itemAt(slot);
        if (current == null || current.getId() != expectedItem) {
            return;
        }

        int lockId = canonicalId(expectedItem);
        // remove returns false when the id was absent, so the same click adds it instead: a
        // toggle.
        if (!locked.remove(lockId)) {
            locked.add(lockId);
        }
        StringBuilder serialized = new StringBuilder();
        // The set is saved as a comma list. For example, {100, 250} is written as "100,250".
        for (int lockedId : locked) {
            if (serialized.length() > 0) {
                serialized.append(',');
            }
            serialized.append(lockedId);
        }
        writingLocks = true;
        try {
            configurations.setConfiguration(GROUP, key, serialized.toString());
        } finally {
            writingLocks = false;
        }
    }

    boolean bankOpen() {
        if (!running || client.getGameState() != GameState.LOGGED_IN) {
            return false;
        }
        Widget inventory = client.getWidget(INVENTORY_WIDGET);
        // Bank interface container
        Widget bankFrame = client.getWidget(786433);
        // Both the inventory widget and the bank frame must exist and be visible.
        return inventory != null && !inventory.isHidden() && bankFrame != null && !bankFrame.isHidden();
    }

    boolean isLocked(int itemId) {
        // Negative ids are never locked. The account's locks are loaded first if needed.
        return itemId >= 0 && ensureAccount() && locked.contains(canonicalId(itemId));
    }

    private int canonicalId(int itemId) {
        ItemComposition definition = client.getItemDefinition(itemId);
        // For an item whose definition has a note value other than -1 and a linked id of 0 or
        // more, the linked id is used. So noted id N with linked id U locks as U.
        return definition != null && definition.getNote() != -1 && definition.getLinkedNoteId() >= 0
                ? definition.getLinkedNoteId()
                : itemId;
    }

    private Item[] inventory() {
        ItemContainer inventory = client.getItemContainer(InventoryID.INVENTORY);
        return inventory == null ? null : inventory.getItems();
    }

    private Item itemAt(int slot) {
        Item[] items = inventory();
        return items != null && slot >= 0 && slot < Math.min(INVENTORY_SIZE, items.length)
                && valid(items[slot])
                ? items[slot]
                : null;
    }

    private static boolean valid(Item item) {
        // An item is a real item only if it has a non-negative id and a positive quantity.
        return item != null && item.getId() >= 0 && item.getQuantity() > 0;
    }

    private boolean ensureAccount() {
        if (!running || client.getGameState() != GameState.LOGGED_IN) {
            clearAccount();
            return false;
        }
        String username = client.getUsername();
        if (username == null || username.trim().isEmpty()) {
            clearAccount();
            return false;
        }
        // Non-breaking spaces and underscores become spaces, then the name is trimmed and
        // lower-cased. "Some_Name" and " some name" both give "some name".
        String nextIdentity = username.replace('\u00a0', ' ').replace('_', ' ').trim()
                .toLowerCase(Locale.ROOT);
        if (nextIdentity.equals(identity)) {
            return true;
        }
        // The previous account's data and callbacks are discarded before the new account's data is
        // loaded.
        clearAccount();
        identity = nextIdentity;
        // The key is "locks_" followed by 64 hex characters, so it holds a hash of the name rather
        // than the name itself.
        key = "locks_" + digest(nextIdentity);
        String stored = configurations.getConfiguration(GROUP, key);
        if (stored != null) {
            // Tokens are trimmed, negatives and bad tokens are skipped. "12, x,-3,40" loads {12,
            // 40}.
            for (String token : stored.split(",")) {
                try {
                    int itemId = Integer.parseInt(token.trim());
                    if (itemId >= 0) {
                        locked.add(itemId);
                    }
                } catch (NumberFormatException ignored) {
                    // Skip malformed entries.
                }
            }
        }
        return true;
    }

    private void clearAccount() {
        // Raising the generation makes every captured owner/generation pair stale.
        generation++;
        identity = null;
        key = null;
        locked.clear();
    }

    private static String digest(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(64);
            for (byte current : bytes) {
                // Each byte becomes two lower-case hex digits, giving 64 characters for SHA-256.
                hex.append(String.format(Locale.ROOT, "%02x", current & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(impossible);
        }
    }
}
