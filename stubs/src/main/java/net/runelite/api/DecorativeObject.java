// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api;

public interface DecorativeObject extends TileObject
{
	Renderable getRenderable();

	Renderable getRenderable2();
}
