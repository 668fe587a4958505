/*
 * Decides whether the local player stands outdoors. outdoors() requires the player to be on the
 * top-level world view, inside the loaded scene and within a fixed band of world Y, then asks
 * covered() about the player's scene tile. Missing data, an exception or out-of-range indices all
 * give the indoor answer.
 */
package net.runelite.client.plugins.slayoraweather;

import net.runelite.api.Client;
import net.runelite.api.Player;
import net.runelite.api.Tile;
import net.runelite.api.WorldView;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;

/** Conservative outdoors check using the scene's tile settings and the tiles above the player. */
final class LanvitixWeatherAreas
{
	private LanvitixWeatherAreas()
	{
	}

	static boolean outdoors(Client client)
	{
		Player player = client.getLocalPlayer();
		WorldView top = client.getTopLevelWorldView();
		// A player on any world view other than the top-level one counts as not outdoors.
		if (player == null || top == null || player.getWorldView() != top)
		{
			return false;
		}
		LocalPoint loaded = player.getLocalLocation();
		if (loaded == null || !loaded.isInScene())
		{
			return false;
		}
		WorldPoint point;
		try
		{
			// In instances the world point is derived from the local position; any exception is
			// treated as indoors.
			point = top.isInstance()
				? WorldPoint.fromLocalInstance(client, loaded, top.getPlane())
				: player.getWorldLocation();
		}
		catch (RuntimeException ignored)
		{
			return false;
		}
		// Y must lie in [1024, 6400); anything outside counts as indoors.
		if (point == null || point.getY() >= 6400 || point.getY() < 1024)
		{
			return false;
		}
		return !covered(top, loaded.getSceneX(), loaded.getSceneY());
	}

	static boolean covered(WorldView view, int sceneX, int sceneY)
	{
		int plane = view.getPlane();
		byte[][][] settings = view.getTileSettings();
		// Indices outside the settings array count as covered, so bad data errs toward indoors.
		if (settings == null || plane < 0 || plane >= settings.length
			|| sceneX < 0 || sceneY < 0
			|| sceneX >= settings[plane].length || sceneY >= settings[plane][sceneX].length)
		{
			return true;
		}

		// Tile setting bit 4 on this or any higher level counts as covered
		for (int level = plane; level < settings.length; level++)
		{
			if (sceneX < settings[level].length && sceneY < settings[level][sceneX].length
				&& (settings[level][sceneX][sceneY] & 4) != 0)
			{
				return true;
			}
		}

		// Any tile above the player's plane that has paint or a model also counts as a roof; a
		// shorter level array is skipped rather than read out of bounds.
		if (view.getScene() != null)
		{
			Tile[][][] tiles = view.getScene().getTiles();
			for (int level = plane + 1; tiles != null && level < tiles.length; level++)
			{
				if (sceneX >= tiles[level].length || sceneY >= tiles[level][sceneX].length)
				{
					continue;
				}
				Tile tile = tiles[level][sceneX][sceneY];
				if (tile != null && (tile.getSceneTilePaint() != null || tile.getSceneTileModel() != null))
				{
					return true;
				}
			}
		}
		return false;
	}
}
