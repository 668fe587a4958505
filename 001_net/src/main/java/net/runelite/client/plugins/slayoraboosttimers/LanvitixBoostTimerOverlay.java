/*
 * Draws one square badge for one timer: a tinted background, an accent border, the scaled icon and
 * an outlined time label, plus a hover tooltip. render draws nothing when the plugin has no fresh
 * snapshot, the config hides this timer, or the state is inactive. The TimerState instance is
 * shared with the plugin, which updates it from server values; this class only reads it. Colours
 * follow the state: red for cooldowns and for timed states with ten seconds or less, blue for
 * indefinite ones, and green otherwise.
 */
package net.runelite.client.plugins.slayoraboosttimers;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import net.runelite.api.Client;
import net.runelite.api.Point;
import net.runelite.client.game.ItemManager;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;
import net.runelite.client.ui.overlay.tooltip.Tooltip;
import net.runelite.client.ui.overlay.tooltip.TooltipManager;

final class LanvitixBoostTimerOverlay extends Overlay
{
	private final LanvitixBoostTimersPlugin plugin;
	private final Client client;
	private final LanvitixBoostTimersConfig config;
	private final ItemManager itemManager;
	private final TooltipManager tooltipManager;
	private final TimerDefinition definition;
	private final TimerState state;
	/**
	 * The icon is cached after the first non-null lookup; while ItemManager returns null it is
	 * looked up again on every frame.
	 */
	private BufferedImage image;

	LanvitixBoostTimerOverlay(LanvitixBoostTimersPlugin plugin, Client client,
		LanvitixBoostTimersConfig config, ItemManager itemManager,
		TooltipManager tooltipManager, TimerDefinition definition, TimerState state)
	{
		super(plugin);
		this.plugin = plugin;
		this.client = client;
		this.config = config;
		this.itemManager = itemManager;
		this.tooltipManager = tooltipManager;
		this.definition = definition;
		this.state = state;
		setPosition(OverlayPosition.TOP_LEFT);
		setLayer(OverlayLayer.ABOVE_WIDGETS);
		// Earlier enum constants get higher priority: with N definitions, ordinal 0 gets 0.25 + N
		// × 0.01 and the last gets 0.26.
		setPriority(0.25f + ((TimerDefinition.values().length - definition.ordinal()) * 0.01f));
	}

	@Override
	public String getName()
	{
		// The enum name makes each badge's overlay name distinct, so each can be positioned on its
		// own.
		return "LanvitixBoostTimer_" + definition.name();
	}

	@Override
	public Dimension render(Graphics2D graphics)
	{
		// One timestamp is reused for readiness, expiry, colour and text, so they agree within a
		// frame.
		long now = System.nanoTime();
		if (!plugin.isReady(now) || !definition.isVisible(config) || !state.isActive(now))
		{
			return null;
		}

		// Clamping repeats the config range, so a stored value outside 32..64 still yields a badge
		// in that range.
		int size = Math.max(32, Math.min(64, config.iconSize()));
		boolean expiring = !state.isIndefinite() && state.remainingMillis(now) <= 10_000L;
		Color accent = definition.isCooldown() || expiring
			? new Color(235, 92, 89)
			: (state.isIndefinite() ? new Color(101, 178, 245) : new Color(104, 215, 122));

		// Drawing happens on a copy so the colour and font changes do not leak into later
		// overlays; the finally block disposes the copy.
		Graphics2D g = (Graphics2D) graphics.create();
		try
		{
			g.setColor(definition.isCooldown() || expiring
				? new Color(59, 22, 25, 220)
				: new Color(21, 43, 31, 220));
			g.fillRect(0, 0, size, size);
			g.setColor(accent);
			g.drawRect(0, 0, size - 1, size - 1);
			g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 65));
			g.drawRect(2, 2, size - 5, size - 5);

			if (image == null)
			{
				image = LanvitixBoostTimerIcons.image(itemManager, definition);
			}
			if (image != null)
			{
				// The image fits within size−8 wide and size−10 tall, leaving the bottom for text.
				// A 36×32 image on a 40 badge scales by min(32/36, 30/32) ≈ 0.889 to 32×28 and is
				// drawn at (4, 3).
				double scale = Math.min((size - 8.0) / image.getWidth(),
					(size - 10.0) / image.getHeight());
				int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
				int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
				g.drawImage(image, (size - w) / 2, 2 + ((size - 10 - h) / 2), w, h, null);
			}

			// The font is a third of the badge and at least 11; for example, 40 gives 13. If the
			// text is wider than size−4, it falls back once to 10pt without a further check.
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(11, size / 3)));
			String text = LanvitixBoostTimerIcons.displayText(state, now);
			FontMetrics metrics = g.getFontMetrics();
			if (metrics.stringWidth(text) > size - 4)
			{
				g.setFont(g.getFont().deriveFont(10f));
				metrics = g.getFontMetrics();
			}
			int textX = (size - metrics.stringWidth(text)) / 2;
			int textY = size - 4;
			// Four black copies offset by one pixel form an outline behind the coloured text.
			g.setColor(Color.BLACK);
			g.drawString(text, textX - 1, textY);
			g.drawString(text, textX + 1, textY);
			g.drawString(text, textX, textY - 1);
			g.drawString(text, textX, textY + 1);
			g.setColor(expiring ? new Color(255, 170, 152) : Color.WHITE);
			g.drawString(text, textX, textY);
		}
		finally
		{
			g.dispose();
		}

		Point mouse = client.getMouseCanvasPosition();
		// The tooltip shows only when the mouse is inside this overlay's bounds.
		if (config.showTooltips() && mouse != null && getBounds().contains(mouse.getX(), mouse.getY()))
		{
			String typeDescription = definition.getDisplayName()
				+ (definition.isCooldown() ? " cooldown" : "");
			tooltipManager.add(new Tooltip(typeDescription + "<br>"
				+ state.detailText(now) + (definition.isCooldown() ? " until reuse" : "")
				+ "<br>Alt-drag to move"));
		}
		// The returned size tells the overlay manager to reserve exactly the badge square.
		return new Dimension(size, size);
	}
}
