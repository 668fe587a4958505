// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.util;

import java.awt.event.KeyEvent;
import java.util.function.Supplier;

import net.runelite.client.config.Keybind;
import net.runelite.client.input.KeyListener;

/** Calls hotkeyPressed once each time the supplied keybind is pressed. */
public abstract class HotkeyListener implements KeyListener
{
	private final Supplier<Keybind> keybind;
	private boolean pressed;

	protected HotkeyListener(Supplier<Keybind> keybind)
	{
		this.keybind = keybind;
	}

	public abstract void hotkeyPressed();

	@Override
	public void keyTyped(KeyEvent event)
	{
	}

	@Override
	public void keyPressed(KeyEvent event)
	{
		Keybind current = keybind.get();
		if (current != null && current.matches(event))
		{
			// Key repeat does not fire the hotkey again until the key is released.
			if (!pressed)
			{
				pressed = true;
				hotkeyPressed();
			}
		}
	}

	@Override
	public void keyReleased(KeyEvent event)
	{
		Keybind current = keybind.get();
		if (current == null || event.getKeyCode() == current.getKeyCode())
		{
			pressed = false;
		}
	}

	@Override
	public void focusLost()
	{
		pressed = false;
	}
}
