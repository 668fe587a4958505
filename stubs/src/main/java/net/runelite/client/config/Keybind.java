// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.config;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

public class Keybind
{
	private static final int MODIFIERS = InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK
		| InputEvent.SHIFT_DOWN_MASK | InputEvent.META_DOWN_MASK;

	private final int keyCode;
	private final int modifiers;

	public Keybind(int keyCode, int modifiers)
	{
		this.keyCode = keyCode;
		// A modifier key's own mask is not part of its binding: Ctrl alone is (VK_CONTROL, 0).
		this.modifiers = modifiers & MODIFIERS & ~ownMask(keyCode);
	}

	public int getKeyCode()
	{
		return keyCode;
	}

	public int getModifiers()
	{
		return modifiers;
	}

	public boolean matches(KeyEvent event)
	{
		return keyCode != KeyEvent.VK_UNDEFINED && event.getKeyCode() == keyCode
			&& (event.getModifiersEx() & MODIFIERS & ~ownMask(keyCode)) == modifiers;
	}

	private static int ownMask(int keyCode)
	{
		switch (keyCode)
		{
			case KeyEvent.VK_CONTROL:
				return InputEvent.CTRL_DOWN_MASK;
			case KeyEvent.VK_ALT:
				return InputEvent.ALT_DOWN_MASK;
			case KeyEvent.VK_SHIFT:
				return InputEvent.SHIFT_DOWN_MASK;
			case KeyEvent.VK_META:
				return InputEvent.META_DOWN_MASK;
			default:
				return 0;
		}
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof Keybind && ((Keybind) other).keyCode == keyCode
			&& ((Keybind) other).modifiers == modifiers;
	}

	@Override
	public int hashCode()
	{
		return 31 * keyCode + modifiers;
	}

	/**
	 * A readable name such as "Ctrl+Shift+F"; "Not set" when there is no key.
	 */
	@Override
	public String toString()
	{
		if (keyCode == KeyEvent.VK_UNDEFINED)
		{
			return "Not set";
		}
		StringBuilder text = new StringBuilder();
		if ((modifiers & InputEvent.CTRL_DOWN_MASK) != 0)
		{
			text.append("Ctrl+");
		}
		if ((modifiers & InputEvent.ALT_DOWN_MASK) != 0)
		{
			text.append("Alt+");
		}
		if ((modifiers & InputEvent.SHIFT_DOWN_MASK) != 0)
		{
			text.append("Shift+");
		}
		if ((modifiers & InputEvent.META_DOWN_MASK) != 0)
		{
			text.append("Meta+");
		}
		return text.append(KeyEvent.getKeyText(keyCode)).toString();
	}
}
