// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api.coords;

import net.runelite.api.Client;
import net.runelite.api.WorldView;

public final class WorldPoint
{
	private final int x;
	private final int y;
	private final int plane;

	public WorldPoint(int x, int y, int plane)
	{
		this.x = x;
		this.y = y;
		this.plane = plane;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public int getPlane()
	{
		return plane;
	}

	/**
	 * World location of a loaded tile of the client's top-level world view: its scene base plus
	 * the tile's scene coordinates. Null when there is no such view or point.
	 */
	public static WorldPoint fromLocalInstance(Client client, LocalPoint local, int plane)
	{
		// This stub just adds the scene base, even in instances; RuneLite maps instanced tiles
		// through template chunks to real world points.
		WorldView view = client == null ? null : client.getTopLevelWorldView();
		if (view == null || local == null)
		{
			return null;
		}
		return new WorldPoint(view.getBaseX() + local.getSceneX(), view.getBaseY() + local.getSceneY(), plane);
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof WorldPoint))
		{
			return false;
		}
		WorldPoint other = (WorldPoint) o;
		return x == other.x && y == other.y && plane == other.plane;
	}

	@Override
	public int hashCode()
	{
		return (x * 31 + y) * 31 + plane;
	}

	@Override
	public String toString()
	{
		return "WorldPoint(x=" + x + ", y=" + y + ", plane=" + plane + ")";
	}
}
