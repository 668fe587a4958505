/*
 * Draws a fixed-width panel at the top left. For each task that is both enabled in the settings
 * and active in the plugin's current snapshot, it shows a header with label and remaining count,
 * then the task name wrapped to the panel width. The panel's lines are rebuilt on every render.
 * Nothing is drawn while the plugin is stopped, the client is not logged in, no fresh snapshot
 * exists or no task qualifies.
 */
package net.runelite.client.plugins.slayoratasks;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.client.ui.overlay.OverlayPanel;
import net.runelite.client.ui.overlay.OverlayPosition;
import net.runelite.client.ui.overlay.components.LineComponent;

final class LanvitixTasksOverlay extends OverlayPanel
{
	static final int PANEL_WIDTH = 220;
	/**
	 * LABELS and COLORS share their index with snapshot.task and the enabled array, so all of them
	 * must stay in the same order.
	 */
	private static final String[] LABELS = {"Slayer", "Perk", "Boss Slayer"};
	private static final Color[] COLORS = {
		new Color(245, 208, 122), new Color(166, 218, 171), new Color(233, 156, 132)
	};

	private final LanvitixTasksPlugin plugin;
	private final Client client;
	private final LanvitixTasksConfig config;

	LanvitixTasksOverlay(LanvitixTasksPlugin plugin, Client client, LanvitixTasksConfig config)
	{
		super(plugin);
		this.plugin = plugin;
		this.client = client;
		this.config = config;
		setPosition(OverlayPosition.TOP_LEFT);
		setResizable(false);
		panelComponent.setPreferredSize(new Dimension(PANEL_WIDTH, 0));
		panelComponent.setGap(new Point(0, 2));
	}

	@Override
	public Dimension render(Graphics2D graphics)
	{
		// Clearing first means a render that returns early keeps no lines from the previous frame.
		panelComponent.getChildren().clear();
		if (!plugin.isRunning() || client.getGameState() != GameState.LOGGED_IN)
		{
			return null;
		}
		LanvitixTaskSnapshot snapshot = plugin.snapshot();
		if (snapshot == null)
		{
			return null;
		}
		// Each enabled, active task is shown with its full, wrapped name.
		boolean[] enabled = {
			config.showSlayer(), config.showPerk(), config.showBossSlayer()
		};
		for (int i = 0; i < enabled.length; ++i)
		{
			LanvitixTaskSnapshot.Task task = snapshot.task(i);
			if (!enabled[i] || !task.active())
			{
				continue;
			}
			panelComponent.getChildren().add(LineComponent.builder()
				.left(LABELS[i])
				.leftColor(COLORS[i])
				.right(task.remaining + " left")
				.rightColor(Color.WHITE)
				.build());
			// Names wrap at 208 pixels (220 − 12); wrap splits any single word wider than that.
			for (String line : LanvitixTaskText.wrap(task.name, graphics.getFontMetrics(), PANEL_WIDTH - 12))
			{
				panelComponent.getChildren().add(LineComponent.builder()
					.left(line)
					.leftColor(new Color(225, 225, 225))
					.build());
			}
		}
		// Returning null when no line was added keeps an empty panel from being drawn.
		return panelComponent.getChildren().isEmpty() ? null : super.render(graphics);
	}
}
