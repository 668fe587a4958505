/*
 * Draws a small microphone glyph with Java2D, either onto a caller's graphics or into a new 20x20
 * transparent image that serves as the navigation icon.
 */
package net.runelite.client.plugins.slayoravoice;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

final class VoiceIcons
{
	static final Color SPEAKING_COLOR = new Color(86, 225, 136);
	private static final Color ICON_COLOR = new Color(226, 187, 89);
	private VoiceIcons()
	{
	}

	static BufferedImage navigationIcon()
	{
		BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		drawMicrophone(g, 4, 2, ICON_COLOR);
		g.dispose();
		return image;
	}

	static void drawMicrophone(Graphics2D graphics, int x, int y, Color color)
	{
		// Drawing on a copy keeps the translate, stroke and antialias settings out of the caller's
		// graphics, and the copy is disposed at the end.
		Graphics2D g = (Graphics2D) graphics.create();
		g.translate(x, y);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(0, 0, 0, 180));
		// This is the translucent dark backing plate. With the navigation icon's offset (4, 2), it
		// spans x 2 to 18 and y 0 to 19 inside the 20x20 image.
		g.fillRoundRect(-2, -2, 16, 19, 5, 5);
		g.setColor(color);
		g.fillRoundRect(4, 0, 5, 9, 4, 4);
		g.setStroke(new BasicStroke(1.4f));
		g.drawArc(1, 4, 11, 9, 180, 180);
		g.drawLine(6, 13, 6, 15);
		g.drawLine(3, 15, 9, 15);
		g.dispose();
	}
}
