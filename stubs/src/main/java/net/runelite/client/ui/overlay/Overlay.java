// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.ui.overlay;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import net.runelite.client.plugins.Plugin;

public abstract class Overlay
{
	private final Rectangle bounds = new Rectangle();
	private OverlayPosition position = OverlayPosition.TOP_LEFT;
	private OverlayLayer layer = OverlayLayer.UNDER_WIDGETS;
	private float priority = 0.5f;

	protected Overlay()
	{
		this(null);
	}

	/**
	 * The plugin argument is ignored in this stub, unlike RuneLite, whose Overlay keeps it and
	 * returns it from getPlugin().
	 */
	protected Overlay(Plugin plugin)
	{
	}

	/**
	 * Paints at the origin of the overlay's area and returns the painted size, or null when
	 * nothing was painted.
	 */
	public abstract Dimension render(Graphics2D graphics);

	/**
	 * Called when the mouse is over the overlay's last painted bounds.
	 */
	public void onMouseOver()
	{
	}

	public String getName()
	{
		return getClass().getSimpleName();
	}

	/**
	 * Where the overlay was last painted, in canvas coordinates.
	 */
	public Rectangle getBounds()
	{
		return bounds;
	}

	public OverlayPosition getPosition()
	{
		return position;
	}

	public OverlayLayer getLayer()
	{
		return layer;
	}

	public float getPriority()
	{
		return priority;
	}

	public void setPosition(OverlayPosition position)
	{
		this.position = position;
	}

	public void setLayer(OverlayLayer layer)
	{
		this.layer = layer;
	}

	public void setPriority(float priority)
	{
		this.priority = priority;
	}

	/**
	 * Does nothing in this stub, unlike RuneLite, whose Overlay stores the flag.
	 */
	public void setResizable(boolean resizable)
	{
	}
}
