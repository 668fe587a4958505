// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api;

public interface WorldView
{
	int getPlane();

	int getBaseX();

	int getBaseY();

	int getSizeX();

	int getSizeY();

	boolean isInstance();

	Scene getScene();

	/**
	 * One entry per plane, possibly null.
	 */
	CollisionData[] getCollisionMaps();

	/**
	 * Corner heights, indexed [plane][sceneX][sceneY].
	 */
	int[][][] getTileHeights();

	/**
	 * Indexed [plane][sceneX][sceneY]. Flag 2 on plane 1 marks a bridge tile; flag 4 marks a covered (roofed) tile.
	 */
	byte[][][] getTileSettings();
}
