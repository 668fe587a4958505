// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.input;

import java.awt.event.MouseWheelEvent;

public interface MouseWheelListener
{
	/** Returns the event to pass on to the next listener. */
	MouseWheelEvent mouseWheelMoved(MouseWheelEvent event);
}
