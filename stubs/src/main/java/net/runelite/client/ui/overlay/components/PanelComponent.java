// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.ui.overlay.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * A box of children stacked from the top, on a translucent background.
 */
public class PanelComponent implements LayoutableRenderableEntity
{
	private static final Color BACKGROUND = new Color(70, 61, 50, 156);
	private static final int BORDER = 4;
	private static final int DEFAULT_WIDTH = 129;

	private final List<LayoutableRenderableEntity> children = new ArrayList<>();
	private Dimension preferredSize = new Dimension(DEFAULT_WIDTH, 0);
	private Point gap = new Point();

	public List<LayoutableRenderableEntity> getChildren()
	{
		return children;
	}

	@Override
	public void setPreferredSize(Dimension size)
	{
		preferredSize = size;
	}

	/**
	 * Only the vertical part of the gap is used, between consecutive children.
	 */
	public void setGap(Point gap)
	{
		this.gap = gap;
	}

	@Override
	public Dimension render(Graphics2D graphics)
	{
		int width = preferredSize.width > 0 ? preferredSize.width : DEFAULT_WIDTH;
		// The children are laid out once off screen to learn the height the background needs.
		Graphics2D measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		measure.setFont(graphics.getFont());
		int height = Math.max(preferredSize.height, layout(measure, width));
		measure.dispose();
		graphics.setColor(BACKGROUND);
		// Only a flat fill is painted here. RuneLite's panel draws its background through a
		// background component, which also adds a dark outer outline and a light inner one.
		graphics.fillRect(0, 0, width, height);
		layout(graphics, width);
		return new Dimension(width, height);
	}

	private int layout(Graphics2D graphics, int width)
	{
		int y = BORDER;
		for (int i = 0; i < children.size(); ++i)
		{
			LayoutableRenderableEntity child = children.get(i);
			child.setPreferredSize(new Dimension(width - 2 * BORDER, 0));
			graphics.translate(BORDER, y);
			Dimension size = child.render(graphics);
			graphics.translate(-BORDER, -y);
			y += size.height + (i + 1 < children.size() ? gap.y : 0);
		}
		return y + BORDER;
	}
}
