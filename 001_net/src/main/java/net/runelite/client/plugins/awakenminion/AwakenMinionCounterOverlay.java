/*
 * Draws the plugin's kill counter box in the bottom-right corner and shows a help tooltip on
 * hover. Each frame, render asks the plugin for its visible count and hands the two numbers to
 * NpcKillBox, first to draw the box and then to measure it. When the plugin reports no count,
 * nothing is drawn.
 */
package net.runelite.client.plugins.awakenminion;

import java.awt.Dimension;
import java.awt.Graphics2D;

import javax.inject.Inject;

import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;
import net.runelite.client.ui.overlay.tooltip.Tooltip;
import net.runelite.client.ui.overlay.tooltip.TooltipManager;

final class AwakenMinionCounterOverlay extends Overlay {
    private final AwakenMinionCounterPlugin counter;
    private final TooltipManager tooltips;

    @Inject
    AwakenMinionCounterOverlay(AwakenMinionCounterPlugin counter, TooltipManager tooltips) {
        // The plugin is passed to the Overlay base as well as kept as the count source, so the
        // overlay is tied to that plugin.
        super(counter);
        this.counter = counter;
        this.tooltips = tooltips;
        setPosition(OverlayPosition.BOTTOM_RIGHT);
        setLayer(OverlayLayer.UNDER_WIDGETS);
    }

    @Override
    public Dimension render(Graphics2D graphics) {
        AwakenMinionCounterPlugin.Count currentCount = counter.visibleCount();
        if (currentCount == null) {
            // A null size means nothing is drawn while the player is outside the zone, the plugin
            // is stopped, or no count has been parsed yet.
            return null;
        }
        // The box is drawn at the overlay's own origin. measure uses the same sizing rules as
        // draw, so the returned size matches the painted box.
        NpcKillBox.draw(graphics, 0, 0, currentCount.killed, currentCount.goal);
        return NpcKillBox.measure(graphics, currentCount.killed,
                currentCount.goal);
    }

    @Override
    public void onMouseOver() {
        tooltips.add(new Tooltip("Kills since your last Awakener's orb.<br>Use ::orbs to refresh your count."));
    }
}
