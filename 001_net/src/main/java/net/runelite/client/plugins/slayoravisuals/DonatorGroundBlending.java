/*
 * Reports whether a tile lies on plane 0 within x 5760 to 5887 and y 9600 to 9663, inclusive; a
 * null tile or location gives false.
 */
package net.runelite.client.plugins.slayoravisuals;

import net.runelite.api.Tile;
import net.runelite.api.coords.WorldPoint;

public final class DonatorGroundBlending {

	private DonatorGroundBlending() {
	}

	public static boolean useDefaultColor(Tile tile) {
		if (tile == null) {
			return false;
		}

		WorldPoint location = tile.getWorldLocation();

		return location != null
			&& location.getPlane() == 0
			&& location.getX() >= 5760 && location.getX() <= 5887
			&& location.getY() >= 9600 && location.getY() <= 9663;
	}
}
