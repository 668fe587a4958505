/*
 * Draws a list at the top left of the screen with one row per person currently heard speaking,
 * each row being a microphone icon and a shadowed name. Your own row comes first while you are
 * sending audio. Nothing is drawn when icons are off or no row applies.
 */
package net.runelite.client.plugins.slayoravoice;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;

final class LanvitixVoiceOverlay extends Overlay
{
	/**
	 * Each row takes 22 pixels of height, and the returned height is based on it.
	 */
	private static final int ROW = 22;
	private final LanvitixVoicePlugin plugin;
	private final VoiceSessionService session;

	@Inject
	LanvitixVoiceOverlay(LanvitixVoicePlugin plugin, VoiceSessionService session)
	{
		super(plugin);
		this.plugin = plugin;
		this.session = session;
		setPosition(OverlayPosition.TOP_LEFT);
		setLayer(OverlayLayer.ABOVE_WIDGETS);
		// The overlay sizes itself from its rows, so resizing is turned off.
		setResizable(false);
	}

	@Override
	public Dimension render(Graphics2D graphics)
	{
		if (!plugin.iconsEnabled())
		{
			return null;
		}
		// Your own row comes first while you transmit; others are marked only while you can hear
		// them, so nobody shows as speaking while deafened.
		List<String> rows = new ArrayList<>();
		if (session.isTransmitting())
		{
			rows.add("You");
		}
		if (!plugin.isDeafened())
		{
			for (VoiceParticipant participant : session.participants())
			{
				if (participant.speaking && !participant.muted)
				{
					rows.add(participant.displayName);
				}
			}
		}
		if (rows.isEmpty())
		{
			return null;
		}
		FontMetrics metrics = graphics.getFontMetrics();
		int width = 0;
		for (int i = 0; i < rows.size(); i++)
		{
			int y = i * ROW;
			VoiceIcons.drawMicrophone(graphics, 2, y + 2, VoiceIcons.SPEAKING_COLOR);
			// Centres the text against the 17-pixel icon band; with ascent 12 and descent 3 it
			// gives (17 + 12 - 3) / 2 = 13, so the baseline is y + 15.
			int baseline = y + 2 + (17 + metrics.getAscent() - metrics.getDescent()) / 2;
			graphics.setColor(Color.BLACK);
			// The black copy, one pixel right and down, is the text's shadow; the coloured copy is
			// drawn over it.
			graphics.drawString(rows.get(i), 21, baseline + 1);
			graphics.setColor(VoiceIcons.SPEAKING_COLOR);
			graphics.drawString(rows.get(i), 20, baseline);
			// The width is the widest row, counting the 21 pixels of icon and gap before the text.
			width = Math.max(width, 21 + metrics.stringWidth(rows.get(i)));
		}
		return new Dimension(width, rows.size() * ROW);
	}
}
