// Stand-in for the host client framework: passes canvas mouse events to the registered listeners.
package net.runelite.client.input;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

import javax.inject.Singleton;

/**
 * Listens to the canvas. Listeners are kept in order; a lower position is called earlier. Each gets
 * the event the one before returned, until one consumes it (or returns null).
 */
@Singleton
public class MouseManager implements java.awt.event.MouseListener, java.awt.event.MouseMotionListener, java.awt.event.MouseWheelListener
{
	private final List<MouseListener> mouseListeners = new CopyOnWriteArrayList<>();
	private final List<MouseWheelListener> mouseWheelListeners = new CopyOnWriteArrayList<>();

	public void registerMouseListener(int position, MouseListener listener)
	{
		// Here an out-of-range position is clamped to the ends of the list; RuneLite's
		// MouseManager inserts at the given index as it is, so such a position throws there.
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

	@Override
	public void mousePressed(MouseEvent event)
	{
		pass(event, MouseListener::mousePressed);
	}

	@Override
	public void mouseReleased(MouseEvent event)
	{
		pass(event, MouseListener::mouseReleased);
	}

	@Override
	public void mouseClicked(MouseEvent event)
	{
		pass(event, MouseListener::mouseClicked);
	}

	@Override
	public void mouseMoved(MouseEvent event)
	{
		pass(event, MouseListener::mouseMoved);
	}

	@Override
	public void mouseDragged(MouseEvent event)
	{
		pass(event, MouseListener::mouseDragged);
	}

	@Override
	public void mouseEntered(MouseEvent event)
	{
		pass(event, MouseListener::mouseEntered);
	}

	@Override
	public void mouseExited(MouseEvent event)
	{
		pass(event, MouseListener::mouseExited);
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent event)
	{
		for (MouseWheelListener listener : mouseWheelListeners)
		{
			if (event == null || event.isConsumed())
			{
				break;
			}
			event = listener.mouseWheelMoved(event);
		}
	}

	private void pass(MouseEvent event, BiFunction<MouseListener, MouseEvent, MouseEvent> call)
	{
		for (MouseListener listener : mouseListeners)
		{
			if (event == null || event.isConsumed())
			{
				break;
			}
			event = call.apply(listener, event);
		}
	}
}
