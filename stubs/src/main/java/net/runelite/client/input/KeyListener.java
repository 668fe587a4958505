// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.input;

public interface KeyListener extends java.awt.event.KeyListener
{
	/** The canvas lost keyboard focus. */
	void focusLost();
}
