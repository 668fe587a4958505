// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api;

import net.runelite.api.coords.WorldPoint;

public interface Tile
{
	SceneTilePaint getSceneTilePaint();

	SceneTileModel getSceneTileModel();

	WorldPoint getWorldLocation();
}
