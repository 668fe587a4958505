/*
 * Draws the first-person view model, a centre crosshair and a status panel over the game viewport.
 * The plugin drives it: each tick it calls `updateViewModel` or `clearViewModel` and sets the
 * captured flag, and `render` reads these values when the overlay is drawn. All drawing uses a
 * copied `Graphics2D` clipped to the viewport. The panel text changes with the camera mode, the
 * capture state and any camera failure.
 */
package net.runelite.client.plugins.firstperson;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;

final class FirstPersonOverlay extends Overlay
{
	private final Client client;
	private final FirstPersonConfig config;
	/**
	 * Written by the plugin's tick and read during rendering, hence volatile.
	 */
	private volatile boolean captured;
	private final FirstPersonViewModel viewModel = new FirstPersonViewModel();

	void updateViewModel()
	{
		// The camera scale is a percentage, so 50 becomes 0.5 for the view model.
		viewModel.setViewScale(FirstPersonCamera.getViewScale() / 100d);
		viewModel.update(client);
	}

	void clearViewModel()
	{
		viewModel.clear();
	}

	void setCaptured(boolean captured)
	{
		this.captured = captured;
	}

	@Inject
	FirstPersonOverlay(Client client, FirstPersonConfig config)
	{
		this.client = client;
		this.config = config;
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ABOVE_SCENE);
	}

	@Override
	public Dimension render(Graphics2D graphics)
	{
		if (client.getGameState() != GameState.LOGGED_IN || client.getViewportWidth() <= 0)
		{
			return null;
		}

		// Drawing works on a copy so its clip, hints, colours and strokes never reach the caller's
		// graphics; the copy is disposed in finally.
		Graphics2D g = (Graphics2D) graphics.create();
		try
		{
			int x = client.getViewportXOffset();
			int y = client.getViewportYOffset();
			g.clipRect(x, y, client.getViewportWidth(), client.getViewportHeight());
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			boolean active = FirstPersonCamera.isActive();
			if (active)
			{
				viewModel.render(g, new Rectangle(x, y, client.getViewportWidth(), client.getViewportHeight()));
			}
			// The crosshair is drawn twice, first with a wide dark stroke and then with a thin
			// light one, so it stays visible on bright and dark scenes.
			if (active && config.showHorizon() && !client.isMenuOpen())
			{
				int centerX = x + client.getViewportWidth() / 2;
				int centerY = y + client.getViewportHeight() / 2;
				g.setColor(new Color(0, 0, 0, 140));
				g.setStroke(new BasicStroke(3f));
				g.drawLine(centerX - 5, centerY, centerX + 5, centerY);
				g.drawLine(centerX, centerY - 5, centerX, centerY + 5);
				g.setColor(new Color(240, 232, 211, 170));
				g.setStroke(new BasicStroke(1f));
				g.drawLine(centerX - 4, centerY, centerX + 4, centerY);
				g.drawLine(centerX, centerY - 4, centerX, centerY + 4);
			}
			if (config.showControls())
			{
				String title = active ? "FIRST PERSON" : "NORMAL CAMERA";
				String detail = active ? "Middle drag: look around" : config.toggleKey() + " to switch view";
				if (active && config.immersiveControls())
				{
					detail = captured
						? "WASD / mouse | Scroll: zoom | Esc / Enter: release"
						: "Middle-click: mouse & WASD | Scroll: zoom | Enter: chat";
				}
				// Camera messages take precedence over control hints: a failure text first, then
				// an unsupported client, then a camera that is not yet active.
				if (config.firstPersonView() && FirstPersonCamera.getFailure() != null)
				{
					detail = FirstPersonCamera.getFailure();
				}
				else if (config.firstPersonView() && !FirstPersonCamera.isSupported(client))
				{
					detail = "First person requires the updated Lanvitix client";
				}
				else if (config.firstPersonView() && !active)
				{
					detail = "First person resumes when the game is ready";
				}

				FontMetrics metrics = g.getFontMetrics();
				String heading = title + "  ·  " + config.toggleKey();
				// The panel fits the wider text line plus 22 px padding, capped at the viewport
				// width less 24 px of margins; panels 40 px or narrower are skipped.
				int width = Math.min(client.getViewportWidth() - 24,
					Math.max(metrics.stringWidth(heading), metrics.stringWidth(detail)) + 22);
				if (width > 40)
				{
					int left = x + 12;
					int top = y + 12;
					// Room for the heading and detail lines with 8 px above and below.
					int height = metrics.getHeight() * 2 + 16;
					g.setColor(new Color(12, 16, 20, 180));
					g.fillRoundRect(left, top, width, height, 9, 9);
					g.setColor(active ? new Color(219, 184, 111) : new Color(174, 184, 194));
					g.fillRoundRect(left, top, 3, height, 3, 3);
					// Text is clipped inside the panel so long messages cannot spill past its
					// right edge.
					g.clipRect(left + 8, top, width - 16, height);
					g.drawString(heading, left + 11, top + 7 + metrics.getAscent());
					g.setColor(new Color(225, 229, 232));
					g.drawString(detail, left + 11, top + 7 + metrics.getHeight() + metrics.getAscent());
				}
			}
		}
		finally
		{
			g.dispose();
		}

		return null;
	}
}
