// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api.coords;

import net.runelite.api.CollisionData;
import net.runelite.api.WorldView;

/**
 * A rectangle of world tiles on one plane; x and y are its south-west corner.
 */
public final class WorldArea
{
	private final int x;
	private final int y;
	private final int width;
	private final int height;
	private final int plane;

	public WorldArea(int x, int y, int width, int height, int plane)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.plane = plane;
	}

	/**
	 * True when the area can move one step by (dx, dy), each -1, 0 or 1, in the given view: every
	 * tile of the moved area must be inside the scene and free in the plane's collision map,
	 * and a diagonal step also needs the two straight steps it cuts between to be free.
	 */
	public boolean canTravelInDirection(WorldView view, int dx, int dy)
	{
		dx = Integer.signum(dx);
		dy = Integer.signum(dy);
		if (view == null || dx == 0 && dy == 0)
		{
			return dx == 0 && dy == 0;
		}
		CollisionData[] maps = view.getCollisionMaps();
		if (maps == null || plane < 0 || plane >= maps.length || maps[plane] == null)
		{
			return false;
		}
		int[][] flags = maps[plane].getFlags();
		int sceneX = x - view.getBaseX();
		int sceneY = y - view.getBaseY();
		if (!free(flags, sceneX + dx, sceneY + dy))
		{
			return false;
		}
		return dx == 0 || dy == 0 || free(flags, sceneX + dx, sceneY) && free(flags, sceneX, sceneY + dy);
	}

	private boolean free(int[][] flags, int sceneX, int sceneY)
	{
		for (int tx = sceneX; tx < sceneX + width; tx++)
		{
			for (int ty = sceneY; ty < sceneY + height; ty++)
			{
				// Any nonzero flag blocks a tile in this stub; RuneLite checks only
				// movement-blocking and directional wall flag bits, so other flags do not stop
				// travel there.
				if (flags == null || tx < 0 || ty < 0 || tx >= flags.length || flags[tx] == null
					|| ty >= flags[tx].length || flags[tx][ty] != 0)
				{
					return false;
				}
			}
		}
		return true;
	}
}
