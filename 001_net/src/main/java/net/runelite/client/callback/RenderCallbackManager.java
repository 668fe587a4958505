/*
 * Decides whether each tile object should be drawn by asking the client's callbacks about every
 * non-null renderable it holds. drawObject picks the renderables from the object's concrete kind,
 * and wall and decorative objects pass only if both of their renderables pass. A null renderable
 * counts as drawable, while a null tile or tile object yields false.
 */
package net.runelite.client.callback;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.api.Client;
import net.runelite.api.DecorativeObject;
import net.runelite.api.GameObject;
import net.runelite.api.GroundObject;
import net.runelite.api.Renderable;
import net.runelite.api.Scene;
import net.runelite.api.Tile;
import net.runelite.api.TileObject;
import net.runelite.api.WallObject;

@Singleton
public final class RenderCallbackManager
{
	private final Client client;

	@Inject
	public RenderCallbackManager(Client client)
	{
		this.client = client;
	}

	public boolean addEntity(Renderable renderable, boolean drawingTile)
	{
		// A null renderable returns true without consulting the callbacks, so an object lacking
		// one of its parts is not rejected for that part.
		return renderable == null || client.getCallbacks().draw(renderable, drawingTile);
	}

	public boolean drawTile(Scene scene, Tile tile)
	{
		// draw method is empty
		return tile != null;
	}

	public boolean drawObject(Scene scene, TileObject tileObject)
	{
		if (tileObject instanceof GameObject)
		{
			Renderable renderable = ((GameObject) tileObject).getRenderable();
			return addEntity(renderable, false);
		}
		else if (tileObject instanceof GroundObject)
		{
			Renderable renderable = ((GroundObject) tileObject).getRenderable();
			return addEntity(renderable, false);
		}
		else if (tileObject instanceof WallObject)
		{
			WallObject wallObject = (WallObject) tileObject;
			// The && short-circuits, so if the first renderable is rejected the callbacks are
			// never asked about the second.
			return addEntity(wallObject.getRenderable1(), false) && addEntity(wallObject.getRenderable2(), false);
		}
		else if (tileObject instanceof DecorativeObject)
		{
			DecorativeObject decorativeObject = (DecorativeObject) tileObject;
			return addEntity(decorativeObject.getRenderable(), false) && addEntity(decorativeObject.getRenderable2(), false);
		}

		// Object kinds not matched above are accepted as they are; a null tileObject fails every
		// instanceof test and ends here with false.
		return tileObject != null;
	}
}
