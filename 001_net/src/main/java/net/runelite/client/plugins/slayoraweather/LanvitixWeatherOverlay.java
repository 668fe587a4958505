/*
 * Draws above the scene each frame while the plugin runs and the player is logged in. First comes
 * a pale blue-white wash over the whole viewport, whose opacity is taken from the plugin's
 * lightning curve. Then, if enabled, it draws a rounded status box with the weather, the server
 * clock and notes about unavailable features. All state comes from the plugin's query methods, and
 * render returns null on every path.
 */
package net.runelite.client.plugins.slayoraweather;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

import net.runelite.api.Client;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;

final class LanvitixWeatherOverlay extends Overlay
{
	private final LanvitixWeatherPlugin plugin;
	private final Client client;
	private final LanvitixWeatherConfig config;

	LanvitixWeatherOverlay(LanvitixWeatherPlugin plugin, Client client, LanvitixWeatherConfig config)
	{
		this.plugin = plugin;
		this.client = client;
		this.config = config;
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ABOVE_SCENE);
	}

	@Override
	public Dimension render(Graphics2D g)
	{
		if (!plugin.isRunning())
		{
			return null;
		}
		long now = System.nanoTime();
		float alpha = plugin.lightningAlpha(now);
		// Peak alpha from the plugin is 0.12, which rounds to 31 of 255, so the flash stays faint.
		if (alpha > 0f)
		{
			g.setColor(new Color(220, 230, 255, Math.round(alpha * 255)));
			g.fillRect(client.getViewportXOffset(), client.getViewportYOffset(), client.getViewportWidth(), client.getViewportHeight());
		}
		if (!config.showStatus())
		{
			return null;
		}

		String text = plugin.isOutdoors() ? plugin.weatherLabel() : "Weather hidden indoors";
		if (plugin.isClockReady(now))
		{
			double hour = plugin.serverHour(now);
			// The hour is fractional: 13.75 prints as 13:45, because (int)(13.75 * 60) is 825 and
			// 825 mod 60 is 45.
			text += String.format("  %02d:%02d server", (int) hour, (int) (hour * 60) % 60);
		}
		else if (config.time() == LanvitixWeatherConfig.Time.SERVER && plugin.weatherCode() >= 0)
		{
			// The clock is not ready here, so a known weather code means a fixed weather was
			// chosen while the time still waits for the server.
			text += "  Waiting for server time";
		}
		if (plugin.hdUnavailable())
		{
			text += "  HD lighting unavailable";
		}
		if (plugin.audioUnavailable() && config.ambientSounds())
		{
			text += "  Audio unavailable";
		}
		int x = client.getViewportXOffset() + 12;
		int y = client.getViewportYOffset() + 24;
		// The box is 16 px wider than the text and starts 8 px left of and 17 px above the
		// baseline, so the text sits inside it.
		int width = g.getFontMetrics().stringWidth(text) + 16;
		g.setColor(new Color(12, 17, 26, 175));
		g.fillRoundRect(x - 8, y - 17, width, 24, 8, 8);
		g.setColor(new Color(225, 234, 247));
		g.drawString(text, x, y);
		return null;
	}
}
