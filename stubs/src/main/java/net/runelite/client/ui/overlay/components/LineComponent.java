// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.ui.overlay.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

/**
 * One line: the left text at the left edge and the right text at the right edge.
 */
public final class LineComponent implements LayoutableRenderableEntity
{
	private final String left;
	private final String right;
	private final Color leftColor;
	private final Color rightColor;
	private Dimension preferredSize = new Dimension();

	private LineComponent(Builder builder)
	{
		left = builder.left;
		right = builder.right;
		leftColor = builder.leftColor;
		rightColor = builder.rightColor;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	@Override
	public Dimension render(Graphics2D graphics)
	{
		FontMetrics metrics = graphics.getFontMetrics();
		int leftWidth = left == null ? 0 : metrics.stringWidth(left);
		int rightWidth = right == null ? 0 : metrics.stringWidth(right);
		// Each text is drawn once, on one line, with no shadow. RuneLite's line component instead
		// wraps text too wide for the panel and draws it with a shadow.
		int width = Math.max(preferredSize.width, leftWidth + rightWidth + (left != null && right != null ? 4 : 0));
		if (left != null)
		{
			graphics.setColor(leftColor);
			graphics.drawString(left, 0, metrics.getAscent());
		}
		if (right != null)
		{
			graphics.setColor(rightColor);
			graphics.drawString(right, width - rightWidth, metrics.getAscent());
		}
		return new Dimension(width, metrics.getHeight());
	}

	@Override
	public void setPreferredSize(Dimension size)
	{
		preferredSize = size;
	}

	public static final class Builder
	{
		private String left;
		private String right;
		private Color leftColor = Color.WHITE;
		private Color rightColor = Color.WHITE;

		private Builder()
		{
		}

		public Builder left(String left)
		{
			this.left = left;
			return this;
		}

		public Builder right(String right)
		{
			this.right = right;
			return this;
		}

		public Builder leftColor(Color leftColor)
		{
			this.leftColor = leftColor;
			return this;
		}

		public Builder rightColor(Color rightColor)
		{
			this.rightColor = rightColor;
			return this;
		}

		public LineComponent build()
		{
			return new LineComponent(this);
		}
	}
}
