// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.input;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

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
}
