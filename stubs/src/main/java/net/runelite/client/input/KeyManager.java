// Stand-in for the host client framework: passes canvas key events to the registered listeners.
package net.runelite.client.input;

import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

/** Listeners are called in registration order until one consumes the event. */
@Singleton
public class KeyManager
{
	private final List<KeyListener> keyListeners = new CopyOnWriteArrayList<>();

	public void registerKeyListener(KeyListener listener)
	{
		if (!keyListeners.contains(listener))
		{
			keyListeners.add(listener);
		}
	}

	public void unregisterKeyListener(KeyListener listener)
	{
		keyListeners.remove(listener);
	}

	public void processKeyPressed(KeyEvent event)
	{
		for (KeyListener listener : keyListeners)
		{
			if (event.isConsumed())
			{
				return;
			}
			listener.keyPressed(event);
		}
	}

	public void processKeyReleased(KeyEvent event)
	{
		for (KeyListener listener : keyListeners)
		{
			if (event.isConsumed())
			{
				return;
			}
			listener.keyReleased(event);
		}
	}

	public void processKeyTyped(KeyEvent event)
	{
		for (KeyListener listener : keyListeners)
		{
			if (event.isConsumed())
			{
				return;
			}
			listener.keyTyped(event);
		}
	}
}
