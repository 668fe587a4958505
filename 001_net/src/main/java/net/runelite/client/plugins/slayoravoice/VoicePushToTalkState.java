/*
 * Records whether the push-to-talk key is held. press sets the flag only when talking is allowed
 * and the event matches the keybind, and release reports whether it was set.
 */
package net.runelite.client.plugins.slayoravoice;

import java.awt.event.KeyEvent;

import net.runelite.client.config.Keybind;

final class VoicePushToTalkState
{
	private boolean held;

	synchronized boolean press(KeyEvent event, Keybind keybind, boolean allowed)
	{
		if (!allowed || !keybind.matches(event))
		{
			return false;
		}
		held = true;
		return true;
	}

	synchronized boolean release()
	{
		boolean wasHeld = held;
		held = false;
		return wasHeld;
	}

	synchronized boolean isHeld()
	{
		return held;
	}
}
