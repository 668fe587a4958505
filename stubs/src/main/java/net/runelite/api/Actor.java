// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api;

import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;

/**
 * Actors are drawn as renderables, so a draw callback can tell the local player apart.
 */
public interface Actor extends Renderable
{
	String getName();

	WorldView getWorldView();

	LocalPoint getLocalLocation();

	WorldPoint getWorldLocation();

	Actor getInteracting();
}
