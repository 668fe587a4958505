// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.input;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

/** Listeners are kept in order; a lower position is called earlier. */
@Singleton
public class MouseManager
{
	private final List<MouseListener> mouseListeners = new CopyOnWriteArrayList<>();
	private final List<MouseWheelListener> mouseWheelListeners = new CopyOnWriteArrayList<>();

	public void registerMouseListener(int position, MouseListener listener)
	{
		mouseListeners.add(Math.max(0, Math.min(position, mouseListeners.size())), listener);
	}

	public void unregisterMouseListener(MouseListener listener)
	{
		mouseListeners.remove(listener);
	}

	public void registerMouseWheelListener(int position, MouseWheelListener listener)
	{
		mouseWheelListeners.add(Math.max(0, Math.min(position, mouseWheelListeners.size())), listener);
	}

	public void unregisterMouseWheelListener(MouseWheelListener listener)
	{
		mouseWheelListeners.remove(listener);
	}
}
