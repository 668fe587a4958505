// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.input;

import java.awt.event.MouseEvent;

/** Each method returns the event to pass on to the next listener. */
public interface MouseListener
{
	MouseEvent mouseClicked(MouseEvent event);

	MouseEvent mousePressed(MouseEvent event);

	MouseEvent mouseReleased(MouseEvent event);

	MouseEvent mouseEntered(MouseEvent event);

	MouseEvent mouseExited(MouseEvent event);

	MouseEvent mouseDragged(MouseEvent event);

	MouseEvent mouseMoved(MouseEvent event);
}
