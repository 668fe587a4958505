// Stand-in for the host client framework: paints the overlays, info boxes and tooltips over the canvas.
package net.runelite.client.ui.overlay;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.api.Client;
import net.runelite.client.ui.overlay.infobox.InfoBox;
import net.runelite.client.ui.overlay.infobox.InfoBoxManager;
import net.runelite.client.ui.overlay.tooltip.Tooltip;
import net.runelite.client.ui.overlay.tooltip.TooltipManager;
import net.runelite.client.util.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * paint draws the overlays layer by layer (in OverlayLayer order), higher priority first within a
 * layer. DYNAMIC overlays draw in canvas coordinates. TOP_LEFT overlays stack downwards from the
 * top left of the game viewport (the canvas when there is none), BOTTOM_RIGHT ones upwards from
 * its bottom right; the corners are shared by all layers. The info boxes are a row at TOP_LEFT
 * ahead of the other overlays there. An overlay whose last bounds hold the mouse gets
 * onMouseOver; the tooltips gathered during the frame are drawn by the mouse last and cleared.
 */
@Singleton
public class OverlayManager
{
	private static final Logger LOG = LoggerFactory.getLogger(OverlayManager.class);
	private static final int MARGIN = 4;
	private static final int GAP = 2;
	private static final int BOX_SIZE = 35;
	private static final Color BACKGROUND = new Color(70, 61, 50, 156);
	private static final Color BORDER = new Color(56, 48, 35);
	private static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 12);

	private final List<Overlay> overlays = new CopyOnWriteArrayList<>();
	private final InfoBoxManager infoBoxManager;
	private final TooltipManager tooltipManager;
	private final Overlay infoBoxes = new InfoBoxOverlay();
	private final Set<Overlay> failed = Collections.newSetFromMap(new IdentityHashMap<>());
	private BufferedImage scratch;
	private Point mouse;

	@Inject
	public OverlayManager(InfoBoxManager infoBoxManager, TooltipManager tooltipManager)
	{
		this.infoBoxManager = infoBoxManager;
		this.tooltipManager = tooltipManager;
	}

	/**
	 * Adding restores nothing from config here, unlike RuneLite's OverlayManager, which also loads
	 * the overlay's saved position and size.
	 */
	public boolean add(Overlay overlay)
	{
		return !overlays.contains(overlay) && overlays.add(overlay);
	}

	public boolean remove(Overlay overlay)
	{
		return overlays.remove(overlay);
	}

	/** Paints one frame of overlays over what the graphics already hold. */
	public synchronized void paint(Graphics2D graphics, Client client)
	{
		// In RuneLite, OverlayManager does no painting and its OverlayRenderer draws the overlays,
		// so this method matches nothing in that class.
		Rectangle canvas = new Rectangle(client.getRealDimensions());
		Rectangle area = canvas;
		if (client.getViewportWidth() > 0 && client.getViewportHeight() > 0)
		{
			Rectangle viewport = canvas.intersection(new Rectangle(client.getViewportXOffset(),
				client.getViewportYOffset(), client.getViewportWidth(), client.getViewportHeight()));
			area = viewport.isEmpty() ? canvas : viewport;
		}
		net.runelite.api.Point position = client.getMouseCanvasPosition();
		mouse = position == null ? null : new Point(position.getX(), position.getY());

		List<Overlay> ordered = new ArrayList<>(overlays);
		ordered.add(infoBoxes);
		ordered.sort(Comparator.comparing(Overlay::getLayer)
			.thenComparing(Comparator.comparingDouble((Overlay o) -> o.getPriority()).reversed()));
		int top = area.y + MARGIN;
		int bottom = area.y + area.height - MARGIN;
		for (Overlay overlay : ordered)
		{
			Graphics2D g = (Graphics2D) graphics.create();
			g.setFont(FONT);
			try
			{
				switch (overlay.getPosition())
				{
					case TOP_LEFT:
						g.translate(area.x + MARGIN, top);
						top += place(overlay, overlay.render(g), area.x + MARGIN, top);
						break;
					case BOTTOM_RIGHT:
						bottom = paintBottomRight(graphics, overlay, canvas, area, bottom);
						break;
					default:
						if (overlay instanceof WidgetItemOverlay)
						{
							((WidgetItemOverlay) overlay).renderItems(g, client);
						}
						place(overlay, overlay.render(g), 0, 0);
						break;
				}
				if (mouse != null && overlay.getBounds().contains(mouse))
				{
					overlay.onMouseOver();
				}
			}
			catch (RuntimeException | LinkageError e)
			{
				if (failed.add(overlay))
				{
					LOG.warn("Overlay {} failed to paint", overlay.getName(), e);
				}
			}
			finally
			{
				g.dispose();
			}
		}
		// RuneLite draws tooltips through a tooltip overlay of their own, not in a separate pass
		// after the overlays as this stub does.
		paintTooltips(graphics, canvas);
	}

	/** Records where the overlay painted; returns the height it takes in its corner's stack. */
	private static int place(Overlay overlay, Dimension size, int x, int y)
	{
		if (size == null)
		{
			overlay.getBounds().setBounds(0, 0, 0, 0);
			return 0;
		}
		overlay.getBounds().setBounds(x, y, size.width, size.height);
		return size.height + GAP;
	}

	/** The size is only known after painting, so the overlay paints off screen first and is copied into place. */
	private int paintBottomRight(Graphics2D graphics, Overlay overlay, Rectangle canvas, Rectangle area, int bottom)
	{
		if (scratch == null || scratch.getWidth() != canvas.width || scratch.getHeight() != canvas.height)
		{
			scratch = new BufferedImage(Math.max(1, canvas.width), Math.max(1, canvas.height), BufferedImage.TYPE_INT_ARGB);
		}
		Graphics2D g = scratch.createGraphics();
		Dimension size;
		try
		{
			g.setRenderingHints(graphics.getRenderingHints());
			g.setFont(FONT);
			size = overlay.render(g);
		}
		finally
		{
			g.dispose();
		}
		if (size == null)
		{
			place(overlay, null, 0, 0);
			return bottom;
		}
		int width = Math.min(size.width, scratch.getWidth());
		int height = Math.min(size.height, scratch.getHeight());
		int x = area.x + area.width - MARGIN - size.width;
		int y = bottom - size.height;
		if (width > 0 && height > 0)
		{
			graphics.drawImage(scratch.getSubimage(0, 0, width, height), x, y, null);
		}
		Graphics2D clear = scratch.createGraphics();
		clear.setComposite(AlphaComposite.Clear);
		clear.fillRect(0, 0, scratch.getWidth(), scratch.getHeight());
		clear.dispose();
		overlay.getBounds().setBounds(x, y, size.width, size.height);
		return y - GAP;
	}

	private void paintTooltips(Graphics2D graphics, Rectangle canvas)
	{
		List<Tooltip> tooltips = tooltipManager.getTooltips();
		tooltipManager.clear();
		int x = mouse == null ? MARGIN : mouse.x + 12;
		int y = mouse == null ? MARGIN : mouse.y + 16;
		Graphics2D g = (Graphics2D) graphics.create();
		try
		{
			g.setFont(FONT);
			FontMetrics metrics = g.getFontMetrics();
			for (Tooltip tooltip : tooltips)
			{
				String[] lines = tooltip.getText() == null ? new String[0] : tooltip.getText().split("(?i)<br>");
				int width = 0;
				for (int i = 0; i < lines.length; i++)
				{
					lines[i] = Text.removeTags(lines[i]);
					width = Math.max(width, metrics.stringWidth(lines[i]));
				}
				if (lines.length == 0)
				{
					continue;
				}
				width += 2 * MARGIN;
				int height = lines.length * metrics.getHeight() + 2 * MARGIN;
				int boxX = Math.max(0, Math.min(x, canvas.width - width));
				int boxY = Math.max(0, Math.min(y, canvas.height - height));
				g.setColor(new Color(30, 26, 20, 230));
				g.fillRect(boxX, boxY, width, height);
				g.setColor(BORDER);
				g.drawRect(boxX, boxY, width - 1, height - 1);
				g.setColor(Color.WHITE);
				for (int i = 0; i < lines.length; i++)
				{
					g.drawString(lines[i], boxX + MARGIN, boxY + MARGIN + i * metrics.getHeight() + metrics.getAscent());
				}
				y = boxY + height + GAP;
			}
		}
		finally
		{
			g.dispose();
		}
	}

	/** The info boxes in a row, each its image over its text; culled boxes are dropped first. */
	private final class InfoBoxOverlay extends Overlay
	{
		private List<InfoBox> shown = List.of();

		InfoBoxOverlay()
		{
			setPosition(OverlayPosition.TOP_LEFT);
			setPriority(1f);
		}

		@Override
		public String getName()
		{
			return "InfoBoxes";
		}

		@Override
		public Dimension render(Graphics2D graphics)
		{
			shown = infoBoxManager.getInfoBoxes();
			if (shown.isEmpty())
			{
				return null;
			}
			graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
			FontMetrics metrics = graphics.getFontMetrics();
			for (int i = 0; i < shown.size(); i++)
			{
				InfoBox box = shown.get(i);
				int x = i * (BOX_SIZE + GAP);
				graphics.setColor(BACKGROUND);
				graphics.fillRect(x, 0, BOX_SIZE, BOX_SIZE);
				graphics.setColor(BORDER);
				graphics.drawRect(x, 0, BOX_SIZE - 1, BOX_SIZE - 1);
				BufferedImage picture = box.getImage();
				if (picture != null)
				{
					double scale = Math.min(1.0, (BOX_SIZE - 4.0) / Math.max(picture.getWidth(), picture.getHeight()));
					int w = (int) Math.round(picture.getWidth() * scale);
					int h = (int) Math.round(picture.getHeight() * scale);
					graphics.drawImage(picture, x + (BOX_SIZE - w) / 2, (BOX_SIZE - h) / 2, w, h, null);
				}
				String text = box.getText();
				if (text != null && !text.isEmpty())
				{
					int textX = x + (BOX_SIZE - metrics.stringWidth(text)) / 2;
					int textY = BOX_SIZE - 3;
					graphics.setColor(Color.BLACK);
					graphics.drawString(text, textX + 1, textY + 1);
					graphics.setColor(box.getTextColor() == null ? Color.WHITE : box.getTextColor());
					graphics.drawString(text, textX, textY);
				}
			}
			return new Dimension(shown.size() * (BOX_SIZE + GAP) - GAP, BOX_SIZE);
		}

		@Override
		public void onMouseOver()
		{
			int offset = mouse.x - getBounds().x;
			int index = offset / (BOX_SIZE + GAP);
			if (index < shown.size() && offset % (BOX_SIZE + GAP) < BOX_SIZE)
			{
				String tooltip = shown.get(index).getTooltip();
				if (tooltip != null && !tooltip.isEmpty())
				{
					tooltipManager.add(new Tooltip(tooltip));
				}
			}
		}
	}
}
