/*
 * Paints a three-bordered dark box with "NPCs killed: current/maximum" centred inside, and reports
 * its size. measure and draw derive width and height from the same font, strings and minimums, so
 * a caller that reserves measure's size gets exactly the painted area. Both work on a copy of the
 * Graphics and dispose it, leaving the caller's font and colour unchanged.
 */
package net.runelite.client.plugins.awakenminion;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

public final class NpcKillBox {
    private static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
    private static final Color BACKGROUND = new Color(0x15130f);
    private static final Color OUTER_BORDER = new Color(0x55462d);
    private static final Color GOLD_BORDER = new Color(0xb8a16d);
    private static final Color INNER_BORDER = new Color(0x4b3e29);
    private static final Color LABEL_COLOR = new Color(0xe5ddbf);
    private static final Color COUNT_COLOR = Color.YELLOW;

    private NpcKillBox() {
    }

    public static Dimension measure(Graphics graphics, int current,
            int maximum) {
        Graphics g = graphics.create();
        try {
            g.setFont(FONT);
            FontMetrics metrics = g.getFontMetrics();
            String label = "NPCs killed: ";
            String count = current + "/" + maximum;
            int textWidth = metrics.stringWidth(label) + metrics.stringWidth(count);
            // The width is at least 124, otherwise the text width plus 8 pixels on each side. The
            // height is at least 28, otherwise the font height plus 10. For example, text 150
            // pixels wide gives a width of 166.
            return new Dimension(Math.max(124, textWidth + 16),
                    Math.max(28, metrics.getHeight() + 10));
        } finally {
            g.dispose();
        }
    }

    public static void draw(Graphics graphics, int x, int y, int current, int maximum) {
        Graphics g = graphics.create();
        try {
            g.setFont(FONT);
            FontMetrics metrics = g.getFontMetrics();
            String label = "NPCs killed: ";
            String count = current + "/" + maximum;
            int labelWidth = metrics.stringWidth(label);
            int textWidth = labelWidth + metrics.stringWidth(count);
            int width = Math.max(124, textWidth + 16);
            int height = Math.max(28, metrics.getHeight() + 10);
            g.setColor(BACKGROUND);
            g.fillRect(x, y, width, height);
            g.setColor(OUTER_BORDER);
            // drawRect with width-1 covers exactly width pixels. Each later border is inset by one
            // pixel and shrinks by two, giving three adjacent one-pixel rings.
            g.drawRect(x, y, width - 1, height - 1);
            g.setColor(GOLD_BORDER);
            g.drawRect(x + 1, y + 1, width - 3, height - 3);
            g.setColor(INNER_BORDER);
            g.drawRect(x + 2, y + 2, width - 5, height - 5);

            int textX = x + (width - textWidth) / 2;
            // The font height is centred vertically and the ascent is added, because drawString
            // takes the baseline, not the top.
            int textY = y + ((height - metrics.getHeight()) / 2) + metrics.getAscent();
            // A black copy offset by one pixel is drawn first, so the coloured text lands on top
            // of its own shadow.
            g.setColor(Color.BLACK);
            g.drawString(label, textX + 1, textY + 1);
            // The count starts at the label's width, so it follows the label directly in its own
            // colour.
            g.drawString(count, textX + labelWidth + 1, textY + 1);
            g.setColor(LABEL_COLOR);
            g.drawString(label, textX, textY);
            g.setColor(COUNT_COLOR);
            g.drawString(count, textX + labelWidth, textY);
        } finally {
            g.dispose();
        }
    }
}
