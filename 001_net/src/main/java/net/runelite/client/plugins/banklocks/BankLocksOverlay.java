/*
 * Draws a small gold padlock over the bottom-right corner of each locked item on the inventory
 * beside the bank. The overlay is registered for interface group 15. Each item is then filtered by
 * the plugin's inventory widget id, its bankOpen check and its per-item isLocked check.
 */
package net.runelite.client.plugins.banklocks;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.inject.Inject;

import net.runelite.api.widgets.WidgetItem;
import net.runelite.client.ui.overlay.WidgetItemOverlay;

final class BankLocksOverlay extends WidgetItemOverlay {
    private final BankLocksPlugin plugin;

    @Inject
    BankLocksOverlay(BankLocksPlugin plugin) {
        this.plugin = plugin;
        // Bank inventory interface group
        showOnInterfaces(15);
    }

    @Override
    public void renderItemOverlay(Graphics2D graphics, int itemId, WidgetItem item) {
        // The interface group can contain more than one item widget, so only the plugin's
        // inventory widget is decorated.
        if (item.getWidget().getId() != BankLocksPlugin.INVENTORY_WIDGET || !plugin.bankOpen()
                || !plugin.isLocked(itemId)) {
            return;
        }

        Rectangle bounds = item.getCanvasBounds();
        // The icon is anchored 11 pixels in from the item's right and bottom edges.
        int x = bounds.x + bounds.width - 11;
        int y = bounds.y + bounds.height - 11;
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.setColor(new Color(20, 16, 7, 220));
            // First a translucent dark backing, then the shackle outline and the lock body, then a
            // dark keyhole in the middle of the body.
            g.fillRoundRect(x - 1, y - 1, 11, 12, 3, 3);
            g.setColor(new Color(245, 199, 75));
            g.drawRoundRect(x + 2, y, 5, 6, 4, 4);
            g.fillRoundRect(x, y + 4, 9, 6, 2, 2);
            g.setColor(new Color(69, 47, 10));
            g.fillRect(x + 4, y + 6, 1, 2);
        } finally {
            g.dispose();
        }
    }
}
