/*
 * Turns mouse and keyboard events into first-person look and movement, and leaves the camera work
 * to a View. A middle press either starts a drag, where pointer deltas become look, or, when the
 * view's toggle mode is on, a pointer capture: each move is then measured from the view's anchor
 * and the pointer is sent back to it. While captured, W, A, S and D become movement bits that
 * forward() and strafe() read. The key masks record which presses were consumed here, so their
 * typed and release events are consumed too, and which were left to other listeners. Escape,
 * Enter, typing, other mouse buttons, leaving the canvas and focus loss all end capture.
 */
package net.runelite.client.plugins.firstperson;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import net.runelite.client.input.KeyListener;
import net.runelite.client.input.MouseListener;
import net.runelite.client.input.MouseWheelListener;

final class FirstPersonInput implements MouseListener, MouseWheelListener, KeyListener
{
	/**
	 * One bit per movement key, combined in heldKeys, ownedKeys and nativeKeys.
	 */
	private static final int FORWARD = 1;
	private static final int LEFT = 2;
	private static final int BACKWARD = 4;
	private static final int RIGHT = 8;
	/**
	 * Presses made while any of these modifiers is held are treated as shortcuts and left to other
	 * listeners.
	 */
	private static final int SHORTCUT_MODIFIERS = KeyEvent.CTRL_DOWN_MASK | KeyEvent.META_DOWN_MASK | KeyEvent.ALT_DOWN_MASK
		| KeyEvent.ALT_GRAPH_DOWN_MASK;

	private final View view;
	private volatile boolean dragging;
	private volatile boolean ownsMiddleButton;
	private volatile boolean captured;
	/**
	 * Set right after capture when the press point was not the anchor, so the first off-anchor
	 * events are treated as the pointer warp settling rather than as look.
	 */
	private boolean awaitingCaptureCenter;
	private int initialPointerEvents;
	private long captureCenterDeadline;
	/**
	 * Movement keys currently driving forward() and strafe(); filled only while captured and
	 * movement is allowed.
	 */
	private volatile int heldKeys;
	/**
	 * Keys whose press was consumed here, so their typed and release events are consumed as well.
	 */
	private volatile int ownedKeys;
	/**
	 * Keys whose press was left to other listeners; they stay that way until released, even if
	 * capture starts in the meantime.
	 */
	private volatile int nativeKeys;
	private int lastX;
	private int lastY;

	/**
	 * Camera callbacks; by default toggle look is off, so a middle press falls back to drag look.
	 */
	interface View
	{
		boolean canLook(MouseEvent event);

		void look(int dx, int dy);

		default void zoom(int notches)
		{
		}

		default boolean toggleLookEnabled()
		{
			return false;
		}

		default boolean canCapture(MouseEvent event)
		{
			return canLook(event);
		}

		default boolean capture(MouseEvent event)
		{
			return false;
		}

		default void releaseCapture()
		{
		}

		default Point captureAnchor()
		{
			return null;
		}

		default boolean recenterCapture()
		{
			return true;
		}

		default boolean canMove()
		{
			return false;
		}
	}

	FirstPersonInput(View view)
	{
		this.view = view;
	}

	/**
	 * Ends drag and capture and drops held movement, but keeps ownedKeys so that the releases of
	 * keys taken over are still swallowed.
	 */
	void cancel()
	{
		dragging = false;
		heldKeys = 0;
		if (captured)
		{
			captured = false;
			view.releaseCapture();
		}
	}

	/**
	 * Also forgets button and key ownership, because their release events may never arrive.
	 */
	@Override
	public void focusLost()
	{
		cancel();
		ownsMiddleButton = false;
		ownedKeys = 0;
		nativeKeys = 0;
	}

	boolean isCaptured()
	{
		return captured;
	}

	boolean ownsLook()
	{
		return captured || dragging;
	}

	/**
	 * Gives +1 for W, -1 for S, and 0 when both, neither or no capture is active; strafe() works
	 * the same way with D and A.
	 */
	int forward()
	{
		int keys = captured ? heldKeys : 0;
		return ((keys & FORWARD) != 0 ? 1 : 0) - ((keys & BACKWARD) != 0 ? 1 : 0);
	}

	int strafe()
	{
		int keys = captured ? heldKeys : 0;
		return ((keys & RIGHT) != 0 ? 1 : 0) - ((keys & LEFT) != 0 ? 1 : 0);
	}

	@Override
	public void keyPressed(KeyEvent event)
	{
		if (event.isConsumed())
		{
			return;
		}
		int keyCode = event.getKeyCode();
		if (keyCode == KeyEvent.VK_ESCAPE || keyCode == KeyEvent.VK_ENTER)
		{
			cancel();
			return;
		}
		// With a shortcut modifier down, the key is handed back to other listeners and all
		// movement stops.
		if ((event.getModifiersEx() & SHORTCUT_MODIFIERS) != 0)
		{
			heldKeys = 0;
			ownedKeys &= ~movementKey(keyCode);
			nativeKeys |= movementKey(keyCode);
			return;
		}

		int key = movementKey(keyCode);
		if (key == 0)
		{
			// A printable key that does not move the player ends capture while captured, so typing
			// reaches its usual target.
			if (captured && event.getKeyChar() != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(event.getKeyChar()))
			{
				cancel();
			}
			return;
		}
		// A key already passed through stays with other listeners until it is released.
		if ((nativeKeys & key) != 0)
		{
			return;
		}
		if (captured && view.canMove())
		{
			heldKeys |= key;
			ownedKeys |= key;
			event.consume();
			return;
		}
		// When captured but movement is not allowed, capture ends; the key stays swallowed if it
		// was taken over earlier and is otherwise handed through.
		if (captured)
		{
			cancel();
		}
		if ((ownedKeys & key) != 0)
		{
			// Keep swallowing a key that was taken over while captured.
			event.consume();
		}
		else
		{
			nativeKeys |= key;
		}
	}

	@Override
	public void keyTyped(KeyEvent event)
	{
		// Typed events carry characters, not key codes; upper-casing matches them against VK_W,
		// VK_A, VK_S and VK_D, whose codes equal the capital letters.
		if ((event.getModifiersEx() & SHORTCUT_MODIFIERS) == 0
			&& (ownedKeys & movementKey(Character.toUpperCase(event.getKeyChar()))) != 0)
		{
			event.consume();
		}
	}

	@Override
	public void keyReleased(KeyEvent event)
	{
		// Held bits clear on every release; the release passes through for native keys and is
		// consumed for owned keys unless a shortcut modifier is down.
		int key = movementKey(event.getKeyCode());
		heldKeys &= ~key;
		if ((nativeKeys & key) != 0)
		{
			nativeKeys &= ~key;
		}
		else if ((ownedKeys & key) != 0)
		{
			ownedKeys &= ~key;
			if ((event.getModifiersEx() & SHORTCUT_MODIFIERS) == 0)
			{
				event.consume();
			}
		}
	}

	private static int movementKey(int keyCode)
	{
		switch (keyCode)
		{
			case KeyEvent.VK_W:
				return FORWARD;
			case KeyEvent.VK_A:
				return LEFT;
			case KeyEvent.VK_S:
				return BACKWARD;
			case KeyEvent.VK_D:
				return RIGHT;
			default:
				return 0;
		}
	}

	@Override
	public MouseWheelEvent mouseWheelMoved(MouseWheelEvent event)
	{
		// The wheel zooms only where look is possible, and such wheel events are consumed.
		if (!event.isConsumed() && event.getWheelRotation() != 0 && view.canLook(event))
		{
			view.zoom(event.getWheelRotation());
			event.consume();
		}
		return event;
	}

	@Override
	public MouseEvent mousePressed(MouseEvent event)
	{
		if (event.isConsumed())
		{
			return event;
		}
		// While captured, a press only ends capture; a middle press is also consumed, and
		// ownsMiddleButton makes its later release consumed too.
		if (captured)
		{
			cancel();
			if (event.getButton() == MouseEvent.BUTTON2)
			{
				ownsMiddleButton = true;
				event.consume();
			}
			return event;
		}
		if (event.getButton() == MouseEvent.BUTTON2 && view.canLook(event))
		{
			if (view.toggleLookEnabled())
			{
				// In toggle mode capture is attempted, and if it fails the press passes on
				// unconsumed.
				if (view.canCapture(event) && view.capture(event))
				{
					captured = true;
					Point anchor = view.captureAnchor();
					awaitingCaptureCenter = anchor != null
						&& (event.getX() != anchor.x || event.getY() != anchor.y);
					initialPointerEvents = 0;
					// Off-anchor pointer events within 150 ms of the press can still be treated as
					// the warp settling.
					captureCenterDeadline = event.getWhen() + 150L;
					ownsMiddleButton = true;
					heldKeys = 0;
					event.consume();
				}
				return event;
			}
			dragging = true;
			ownsMiddleButton = true;
			lastX = event.getX();
			lastY = event.getY();
			event.consume();
		}
		return event;
	}

	@Override
	public MouseEvent mouseDragged(MouseEvent event)
	{
		if (captured)
		{
			// Pressing the left or right button during capture ends it, and the event is passed
			// on.
			if ((event.getModifiersEx() & (InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK)) != 0)
			{
				cancel();
				return event;
			}
			return capturedLook(event);
		}
		if (ownsMiddleButton)
		{
			if ((event.getModifiersEx() & (InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK)) != 0)
			{
				dragging = false;
				return event;
			}
			// The middle button is no longer down even though no release was seen, so all
			// ownership is reset.
			if ((event.getModifiersEx() & InputEvent.BUTTON2_DOWN_MASK) == 0)
			{
				focusLost();
				return event;
			}
			if (dragging && view.canLook(event))
			{
				view.look(event.getX() - lastX, event.getY() - lastY);
			}
			else
			{
				dragging = false;
			}
			lastX = event.getX();
			lastY = event.getY();
			event.consume();
		}
		return event;
	}

	@Override
	public MouseEvent mouseReleased(MouseEvent event)
	{
		if (event.getButton() == MouseEvent.BUTTON2 && ownsMiddleButton)
		{
			dragging = false;
			ownsMiddleButton = false;
			event.consume();
		}
		return event;
	}

	@Override
	public MouseEvent mouseClicked(MouseEvent event)
	{
		// Clicks of the middle button are consumed wherever look is possible, matching the
		// consumed press and release.
		if (event.getButton() == MouseEvent.BUTTON2 && view.canLook(event))
		{
			event.consume();
		}
		return event;
	}

	@Override
	public MouseEvent mouseExited(MouseEvent event)
	{
		cancel();
		return event;
	}

	@Override
	public MouseEvent mouseEntered(MouseEvent event)
	{
		return event;
	}

	@Override
	public MouseEvent mouseMoved(MouseEvent event)
	{
		if (captured)
		{
			return capturedLook(event);
		}
		return event;
	}

	private MouseEvent capturedLook(MouseEvent event)
	{
		if (event.isConsumed())
		{
			return event;
		}
		Point anchor = view.captureAnchor();
		if (!view.toggleLookEnabled() || !view.canCapture(event) || anchor == null)
		{
			cancel();
			return event;
		}
		int dx = event.getX() - anchor.x;
		int dy = event.getY() - anchor.y;
		if (awaitingCaptureCenter)
		{
			if (dx != 0 || dy != 0)
			{
				// Up to two off-anchor events (counter values 0 and 1) arriving by the deadline
				// only warp the pointer back and are consumed without turning the camera; a third
				// event, a late one or one on the anchor ends the wait.
				if (initialPointerEvents++ < 2 && event.getWhen() <= captureCenterDeadline)
				{
					if (!view.recenterCapture())
					{
						cancel();
					}
					event.consume();
					return event;
				}
			}
			awaitingCaptureCenter = false;
		}
		// Each offset from the anchor turns the camera once, and then the pointer is warped back
		// so the next event measures a fresh offset.
		if (dx != 0 || dy != 0)
		{
			view.look(dx, dy);
			if (!view.recenterCapture())
			{
				cancel();
			}
		}
		event.consume();
		return event;
	}
}
