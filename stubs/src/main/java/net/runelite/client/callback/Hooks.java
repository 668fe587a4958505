// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.callback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

import net.runelite.api.Renderable;

/** The client's callbacks (what the client's getCallbacks() returns). */
@Singleton
public class Hooks
{
	@FunctionalInterface
	public interface RenderableDrawListener
	{
		/** Returns false to keep the renderable from being drawn. */
		boolean draw(Renderable renderable, boolean drawingUI);
	}

	private final List<RenderableDrawListener> renderableDrawListeners = new CopyOnWriteArrayList<>();

	public void registerRenderableDrawListener(RenderableDrawListener listener)
	{
		renderableDrawListeners.add(listener);
	}

	public void unregisterRenderableDrawListener(RenderableDrawListener listener)
	{
		renderableDrawListeners.remove(listener);
	}

	/** A renderable is drawn only when every registered listener allows it. */
	public boolean draw(Renderable renderable, boolean drawingUI)
	{
		for (RenderableDrawListener listener : renderableDrawListeners)
		{
			if (!listener.draw(renderable, drawingUI))
			{
				return false;
			}
		}
		return true;
	}
}
