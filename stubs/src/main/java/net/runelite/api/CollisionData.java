// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api;

public interface CollisionData
{
	/**
	 * Indexed [sceneX][sceneY]. A tile with no bits set can be walked on; any set bit blocks it.
	 */
	int[][] getFlags();
}
