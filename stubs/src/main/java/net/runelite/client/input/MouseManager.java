// Stand-in for the host client framework: passes canvas mouse events to the registered listeners.
package net.runelite.client.input;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

import javax.inject.Singleton;

/**
 * Listeners are kept in order; a lower position is called earlier. Each gets the event the one
 * before returned, until one consumes it (or returns null). Each process method returns the event
 * as it left the last listener.
 */
@Singleton
public class MouseManager
{
	private final List<MouseListener> mouseListeners = new CopyOnWriteArrayList<>();
	private final List<MouseWheelListener> mouseWheelListeners = new CopyOnWriteArrayList<>();

	public void registerMouseListener(int position, MouseListener listener)
	{
		mouseListeners.add(Math.max(0, Math.min(position, mouseListeners.size())), listener);
	}

	public void unregisterMouseListener(MouseListener listener)
	{
		mouseListeners.remove(listener);
	}

	public void registerMouseWheelListener(int position, MouseWheelListener listener)
	{
		mouseWheelListeners.add(Math.max(0, Math.min(position, mouseWheelListeners.size())), listener);
	}

	public void unregisterMouseWheelListener(MouseWheelListener listener)
	{
		mouseWheelListeners.remove(listener);
	}

	public MouseEvent processMousePressed(MouseEvent event)
	{
		return pass(event, MouseListener::mousePressed);
	}

	public MouseEvent processMouseReleased(MouseEvent event)
	{
		return pass(event, MouseListener::mouseReleased);
	}

	public MouseEvent processMouseClicked(MouseEvent event)
	{
		return pass(event, MouseListener::mouseClicked);
	}

	public MouseEvent processMouseMoved(MouseEvent event)
	{
		return pass(event, MouseListener::mouseMoved);
	}

	public MouseEvent processMouseDragged(MouseEvent event)
	{
		return pass(event, MouseListener::mouseDragged);
	}

	public MouseEvent processMouseEntered(MouseEvent event)
	{
		return pass(event, MouseListener::mouseEntered);
	}

	public MouseEvent processMouseExited(MouseEvent event)
	{
		return pass(event, MouseListener::mouseExited);
	}

	public MouseWheelEvent processMouseWheelMoved(MouseWheelEvent event)
	{
		for (MouseWheelListener listener : mouseWheelListeners)
		{
			if (event == null || event.isConsumed())
			{
				break;
			}
			event = listener.mouseWheelMoved(event);
		}
		return event;
	}

	private MouseEvent pass(MouseEvent event, BiFunction<MouseListener, MouseEvent, MouseEvent> call)
	{
		for (MouseListener listener : mouseListeners)
		{
			if (event == null || event.isConsumed())
			{
				break;
			}
			event = call.apply(listener, event);
		}
		return event;
	}
}
