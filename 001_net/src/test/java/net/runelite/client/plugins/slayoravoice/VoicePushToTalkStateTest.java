/*
 * Checks that VoicePushToTalkState holds only when the pressed key and its modifiers match the
 * binding and pressing is allowed, and that each hold yields exactly one true release.
 */
package net.runelite.client.plugins.slayoravoice;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;

import net.runelite.client.config.Keybind;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VoicePushToTalkStateTest
{
	/**
	 * Builds a KEY_PRESSED event on a throwaway panel, with time 0 and no typed character,
	 * carrying only the key code and modifiers the state compares.
	 */
	private static KeyEvent press(int key, int modifiers)
	{
		return new KeyEvent(new JPanel(), KeyEvent.KEY_PRESSED, 0, modifiers, key, KeyEvent.CHAR_UNDEFINED);
	}

	@Test
	void holdsOnlyForTheBoundKeyWhileAllowed()
	{
		VoicePushToTalkState state = new VoicePushToTalkState();
		Keybind binding = new Keybind(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK);
		// The chord matches, but the third argument forbids holding, so the press is refused.
		assertFalse(state.press(press(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK), binding, false));
		// Holding is allowed, but V without Ctrl does not match the Ctrl+V binding.
		assertFalse(state.press(press(KeyEvent.VK_V, 0), binding, true));
		assertFalse(state.isHeld());
		assertTrue(state.press(press(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK), binding, true));
		assertTrue(state.isHeld());
		assertTrue(state.release());
		assertFalse(state.release(), "a release counts once per press");
	}
}
