/*
 * Measures how far the first-person camera can move from a local point along a yaw before a
 * clearance circle around it touches collision. safeDistance walks outward in 4-unit steps. At
 * each step, clear tests every tile that a 52-unit circle around the point overlaps against the
 * clip flags: solid flags use the distance to the tile, and wall flags use the distance to an edge
 * or a corner. The result is the last step that passed.
 */
package net.runelite.client.plugins.firstperson;

/**
 * Keeps the first-person camera out of loaded collision.
 *
 * The camera footprint is checked against blocked tiles and wall flags, keeping
 * a fixed clearance, at small steps along the view direction.
 */
final class FirstPersonCameraCollision
{
	private static final int TILE_SIZE = 128;
	private static final int CLEARANCE = 52;
	private static final int CLEARANCE_SQUARED = CLEARANCE * CLEARANCE;
	private static final int STEP = 4;

	private static final int UNLOADED_TILE = 0x1000000;
	private static final int SOLID = 0x1260100;
	/**
	 * Each direction mask matches two bits, the given one and the same bit shifted left by 9, and
	 * either bit marks that wall.
	 */
	private static final int NORTH = wallFlags(0x2);
	private static final int EAST = wallFlags(0x8);
	private static final int SOUTH = wallFlags(0x20);
	private static final int WEST = wallFlags(0x80);
	private static final int NORTH_WEST = wallFlags(0x1);
	private static final int NORTH_EAST = wallFlags(0x4);
	private static final int SOUTH_WEST = wallFlags(0x40);
	private static final int SOUTH_EAST = wallFlags(0x10);

	private FirstPersonCameraCollision()
	{
	}

	/** Returns how far the camera can move from the point along the yaw before it meets collision. */
	static int safeDistance(final int[][] clip, final int x, final int y, final int yaw, final int requested)
	{
		// Negative requests become 0 and larger ones stop at 1600. A start point that already
		// fails the clearance test gives 0.
		final int distance = Math.max(0, Math.min(FirstPersonCamera.MAX_CAMERA_DISTANCE, requested));
		if (distance == 0 || clip == null || !clear(clip, x, y))
		{
			return 0;
		}

		// Yaw runs 2048 units per turn. At yaw 0 the step direction is (0, -1), so Y falls; at yaw
		// 512 it is about (1, 0).
		final double angle = (yaw & 2047) * Math.PI / 1024.0;
		final double sin = Math.sin(angle);
		final double cos = -Math.cos(angle);
		for (int i = 0; i < distance; )
		{
			// The last step is shortened to land exactly on the distance: for 10 the probes are 4,
			// 8 and 10, and a block at 8 returns 4.
			final int next = Math.min(distance, i + STEP);
			final int targetX = x + (int) Math.round(sin * next);
			final int targetY = y + (int) Math.round(cos * next);
			if (!clear(clip, targetX, targetY))
			{
				return i;
			}
			i = next;
		}
		return distance;
	}

	private static boolean clear(final int[][] clip, final int x, final int y)
	{
		if (x < TILE_SIZE || y < TILE_SIZE || x >= 13184 || y >= 13184)
		{
			return false;
		}

		// Shifting by 7 divides by 128 to find the tiles the circle can touch; a point at x=200
		// spans only tile 1.
		final int minX = (x - CLEARANCE) >> 7;
		final int maxX = (x + CLEARANCE) >> 7;
		final int minY = (y - CLEARANCE) >> 7;
		final int maxY = (y + CLEARANCE) >> 7;
		if (minX < 0 || minY < 0 || maxX >= clip.length)
		{
			return false;
		}

		for (int currentX = minX; currentX <= maxX; ++currentX)
		{
			if (clip[currentX] == null || maxY >= clip[currentX].length)
			{
				return false;
			}

			for (int currentY = minY; currentY <= maxY; ++currentY)
			{
				final int flags = clip[currentX][currentY];
				final int left = currentX << 7;
				final int right = left + TILE_SIZE;
				final int bottom = currentY << 7;
				final int top = bottom + TILE_SIZE;
				final int dx = intervalDistance(x, left, right);
				final int dy = intervalDistance(y, bottom, top);

				// Squared distances make the sign of each offset irrelevant.
				if ((flags & SOLID) != 0 && tooClose(dx, dy)
					|| (flags & NORTH) != 0 && tooClose(dx, y - top)
					|| (flags & EAST) != 0 && tooClose(x - right, dy)
					|| (flags & SOUTH) != 0 && tooClose(dx, y - bottom)
					|| (flags & WEST) != 0 && tooClose(x - left, dy)
					|| (flags & NORTH_WEST) != 0 && tooClose(x - left, y - top)
					|| (flags & NORTH_EAST) != 0 && tooClose(x - right, y - top)
					|| (flags & SOUTH_WEST) != 0 && tooClose(x - left, y - bottom)
					|| (flags & SOUTH_EAST) != 0 && tooClose(x - right, y - bottom))
				{
					return false;
				}
			}
		}
		return true;
	}

	private static int wallFlags(final int cardinal)
	{
		return cardinal | cardinal << 9;
	}

	private static int intervalDistance(final int value, final int min, final int max)
	{
		// Gives the gap from the value to the span, or 0 inside it; for example, 100 against
		// 128..256 gives 28.
		return value < min ? min - value : Math.max(0, value - max);
	}

	private static boolean tooClose(final int dx, final int dy)
	{
		// The comparison is strict, so a point exactly 52 units away still counts as clear.
		return dx * dx + dy * dy < CLEARANCE_SQUARED;
	}
}
