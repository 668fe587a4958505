// Stand-in for the host client framework: passes canvas key events to the registered listeners.
package net.runelite.client.input;

import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import javax.inject.Singleton;

import net.runelite.api.events.FocusChanged;
import net.runelite.client.eventbus.Subscribe;

/** Listens to the canvas; listeners are called in registration order until one consumes the event. */
@Singleton
public class KeyManager implements java.awt.event.KeyListener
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

	@Override
	public void keyPressed(KeyEvent event)
	{
		pass(event, KeyListener::keyPressed);
	}

	@Override
	public void keyReleased(KeyEvent event)
	{
		pass(event, KeyListener::keyReleased);
	}

	@Override
	public void keyTyped(KeyEvent event)
	{
		pass(event, KeyListener::keyTyped);
	}

	/** When the canvas loses focus its key releases go elsewhere, so each listener forgets its held keys. */
	@Subscribe
	public void onFocusChanged(FocusChanged event)
	{
		if (!event.isFocused())
		{
			keyListeners.forEach(KeyListener::focusLost);
		}
	}

	private void pass(KeyEvent event, BiConsumer<KeyListener, KeyEvent> call)
	{
		for (KeyListener listener : keyListeners)
		{
			if (event.isConsumed())
			{
				return;
			}
			call.accept(listener, event);
		}
	}
}
