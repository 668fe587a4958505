/*
 * Checks the rule that picks tiles for the default ground colour. A tile qualifies only when it is
 * on plane 0 and inside the inclusive area x 5760 to 5887, y 9600 to 9663; a null tile, or a tile
 * with no world location, never qualifies.
 */
package net.runelite.client.plugins.slayoravisuals;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.runelite.api.SceneTileModel;
import net.runelite.api.SceneTilePaint;
import net.runelite.api.Tile;
import net.runelite.api.coords.WorldPoint;
import org.junit.jupiter.api.Test;

class DonatorGroundBlendingTest
{
	/**
	 * The tile reports only its location, with no paint and no model, so the rule's answer can
	 * depend on nothing else.
	 */
	private static Tile at(WorldPoint location)
	{
		return new Tile()
		{
			public SceneTilePaint getSceneTilePaint()
			{
				return null;
			}

			public SceneTileModel getSceneTileModel()
			{
				return null;
			}

			public WorldPoint getWorldLocation()
			{
				return location;
			}
		};
	}

	@Test
	void onlyPlaneZeroTilesInsideTheInclusiveAreaUseTheDefaultColour()
	{
		// Both opposite corners are included, which shows both bounds are inclusive.
		int[][] inside = {{5760, 9600, 0}, {5887, 9663, 0}};
		// Each point lies one step past a single edge, or is inside the area but on plane 1.
		int[][] outside = {{5759, 9630, 0}, {5888, 9630, 0}, {5800, 9599, 0}, {5800, 9664, 0}, {5800, 9630, 1}};
		for (int[] point : inside)
		{
			assertEquals(true, DonatorGroundBlending.useDefaultColor(at(new WorldPoint(point[0], point[1], point[2]))));
		}
		for (int[] point : outside)
		{
			assertEquals(false, DonatorGroundBlending.useDefaultColor(at(new WorldPoint(point[0], point[1], point[2]))));
		}
		assertEquals(false, DonatorGroundBlending.useDefaultColor(at(null)));
		assertEquals(false, DonatorGroundBlending.useDefaultColor(null));
	}
}
