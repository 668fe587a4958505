// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api;

public interface WallObject extends TileObject
{
	Renderable getRenderable1();

	Renderable getRenderable2();
}
