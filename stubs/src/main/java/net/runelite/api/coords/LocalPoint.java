// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api.coords;

import net.runelite.api.WorldView;

/**
 * A position inside a loaded scene, in local units (128 per tile).
 */
public final class LocalPoint
{
	private final int x;
	private final int y;
	private final WorldView worldView;

	public LocalPoint(int x, int y, WorldView worldView)
	{
		this.x = x;
		this.y = y;
		this.worldView = worldView;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public int getSceneX()
	{
		return x >> 7;
	}

	public int getSceneY()
	{
		return y >> 7;
	}

	/**
	 * True when the point lies on a tile of its world view (104 x 104 tiles when it has none).
	 */
	public boolean isInScene()
	{
		int sizeX = worldView == null ? 104 : worldView.getSizeX();
		int sizeY = worldView == null ? 104 : worldView.getSizeY();
		return x >= 0 && y >= 0 && getSceneX() < sizeX && getSceneY() < sizeY;
	}

	/**
	 * Straight-line distance in local units, or Integer.MAX_VALUE for points of different world
	 * views.
	 */
	public int distanceTo(LocalPoint other)
	{
		if (other == null || other.worldView != worldView)
		{
			return Integer.MAX_VALUE;
		}
		return (int) Math.hypot(x - other.x, y - other.y);
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof LocalPoint))
		{
			return false;
		}
		LocalPoint other = (LocalPoint) o;
		return x == other.x && y == other.y && worldView == other.worldView;
	}

	@Override
	public int hashCode()
	{
		return 31 * x + y;
	}

	@Override
	public String toString()
	{
		return "LocalPoint(x=" + x + ", y=" + y + ")";
	}
}
