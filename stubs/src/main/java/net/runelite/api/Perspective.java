// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api;

import net.runelite.api.coords.LocalPoint;

public final class Perspective
{
	/**
	 * Local units per tile; local coordinates shifted right by 7 give scene tile coordinates.
	 */
	public static final int LOCAL_TILE_SIZE = 128;

	/**
	 * Fixed-point sine and cosine, 65536 standing for 1.0, indexed in 2048 units per turn.
	 */
	public static final int[] SINE = new int[2048];
	public static final int[] COSINE = new int[2048];

	static
	{
		for (int i = 0; i < 2048; i++)
		{
			double angle = i * 2 * Math.PI / 2048;
			// Rounds to the nearest integer, whereas RuneLite fills these tables by truncating
			// toward zero, so an entry here can be one step larger in size than the library's.
			SINE[i] = (int) Math.round(65536 * Math.sin(angle));
			COSINE[i] = (int) Math.round(65536 * Math.cos(angle));
		}
	}

	private Perspective()
	{
	}

	/**
	 * Terrain height under a local point of the top-level world view, interpolated between the
	 * tile's four corner heights. A bridge tile (tile setting flag 2 on plane 1) uses the plane
	 * above. Returns 0 when the point or the height data is missing.
	 */
	public static int getTileHeight(Client client, LocalPoint point, int plane)
	{
		// A null client or point gives 0 in this stub, unlike RuneLite's version, which treats
		// both as non-null and fails when handed null.
		WorldView view = client == null ? null : client.getTopLevelWorldView();
		if (view == null || point == null)
		{
			return 0;
		}
		int[][][] heights = view.getTileHeights();
		byte[][][] settings = view.getTileSettings();
		int sceneX = point.getSceneX();
		int sceneY = point.getSceneY();
		if (heights == null || point.getX() < 0 || point.getY() < 0 || plane < 0 || plane >= heights.length)
		{
			return 0;
		}
		int level = plane;
		if (plane < 3 && plane + 1 < heights.length && settings != null && settings.length > 1
			&& settings[1] != null && sceneX < settings[1].length && settings[1][sceneX] != null
			&& sceneY < settings[1][sceneX].length && (settings[1][sceneX][sceneY] & 2) != 0)
		{
			level = plane + 1;
		}
		int[][] h = heights[level];
		if (h == null || sceneX + 1 >= h.length || h[sceneX] == null || h[sceneX + 1] == null
			|| sceneY + 1 >= h[sceneX].length || sceneY + 1 >= h[sceneX + 1].length)
		{
			return 0;
		}
		int fx = point.getX() & (LOCAL_TILE_SIZE - 1);
		int fy = point.getY() & (LOCAL_TILE_SIZE - 1);
		int south = (h[sceneX][sceneY] * (LOCAL_TILE_SIZE - fx) + h[sceneX + 1][sceneY] * fx) >> 7;
		int north = (h[sceneX][sceneY + 1] * (LOCAL_TILE_SIZE - fx) + h[sceneX + 1][sceneY + 1] * fx) >> 7;
		return (south * (LOCAL_TILE_SIZE - fy) + north * fy) >> 7;
	}
}
