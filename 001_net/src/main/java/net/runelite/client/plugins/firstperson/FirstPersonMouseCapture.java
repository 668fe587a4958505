/*
 * Hides the cursor over a canvas and uses a Robot to warp the pointer back to the center of the
 * game viewport, so each mouse move can be read as an offset from anchor(). capture records the
 * canvas, its screen origin and size, the center, a robot and a blank cursor, then warps once.
 * recenter warps again after each move and gives up if the canvas has moved, resized, lost focus
 * or been hidden. release restores the cursor and clears everything, and a generation counter
 * stops a queued off-EDT release from running after a newer release.
 */
package net.runelite.client.plugins.firstperson;

import java.awt.AWTException;
import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Owns the platform-specific pointer resources used by captured look.
 *
 * <p>Every platform call occurs on, or is marshalled through, the AWT EDT. All
 * points in the public contract are in the canvas coordinate space.
 */
final class FirstPersonMouseCapture
{
	private Canvas canvas;
	private Robot robot;
	private Cursor previousCursor;
	private Cursor hiddenCursor;
	private Point center;
	private Point canvasOrigin;
	private Dimension canvasSize;
	private volatile boolean captured;
	/**
	 * Incremented by every release; a queued release runs only if no later release followed it.
	 */
	private final AtomicLong generation = new AtomicLong();

	boolean capture(Canvas owner, Rectangle gameViewport)
	{
		if (!EventQueue.isDispatchThread()
			|| owner == null
			|| gameViewport == null
			|| !owner.isShowing()
			|| !owner.isFocusOwner()
			|| gameViewport.isEmpty())
		{
			return false;
		}
		// Drops any earlier capture first, restoring its cursor.
		release();
		try
		{
			// The center is taken from the viewport clipped to the canvas bounds, in canvas
			// coordinates, and the clipped area must be at least 2 by 2 pixels.
			Rectangle safe = gameViewport.intersection(new Rectangle(owner.getSize()));
			if (safe.width < 2 || safe.height < 2)
			{
				return false;
			}
			canvas = owner;
			// The origin and size are kept so recenter can detect a moved or resized canvas.
			canvasOrigin = owner.getLocationOnScreen();
			canvasSize = owner.getSize();
			center = new Point(safe.x + safe.width / 2, safe.y + safe.height / 2);
			// The robot is bound to the screen device that shows the canvas.
			robot = new Robot(owner.getGraphicsConfiguration().getDevice());
			Toolkit toolkit = owner.getToolkit();
			Dimension size = toolkit.getBestCursorSize(16, 16);
			if (size.width <= 0 || size.height <= 0)
			{
				clear();
				return false;
			}
			// A fully transparent image at the toolkit's preferred size serves as the hidden
			// cursor.
			hiddenCursor = toolkit.createCustomCursor(
				new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB),
				new Point(0, 0),
				"Corvane camera look");
			previousCursor = owner.getCursor();
			owner.setCursor(hiddenCursor);
			// captured is set before recenter because recenter releases when it is false.
			captured = true;
			return recenter();
		}
		catch (AWTException | RuntimeException ignored)
		{
			release();
			return false;
		}
	}

	Point anchor()
	{
		// Returns a copy, so callers cannot move the stored center; returns null once released.
		return captured && center != null ? new Point(center) : null;
	}

	boolean isCaptured()
	{
		return captured;
	}

	boolean recenter()
	{
		if (!EventQueue.isDispatchThread())
		{
			return false;
		}
		try
		{
			// An outdated screen position would warp the pointer to the wrong place, so any change
			// in size, origin, focus or visibility ends capture.
			if (!captured || canvas == null || !canvas.isShowing() || !canvas.isFocusOwner()
				|| !canvasSize.equals(canvas.getSize()) || !canvasOrigin.equals(canvas.getLocationOnScreen()))
			{
				release();
				return false;
			}
			// The canvas-space center plus the canvas screen origin gives the screen point the
			// robot needs.
			robot.mouseMove(canvasOrigin.x + center.x, canvasOrigin.y + center.y);
			return true;
		}
		catch (RuntimeException ignored)
		{
			release();
			return false;
		}
	}

	void release()
	{
		long token = generation.incrementAndGet();
		// captured clears at once on any thread, so anchor() and isCaptured() stop reporting
		// capture before the EDT work runs.
		captured = false;
		if (!EventQueue.isDispatchThread())
		{
			// Only the latest release request restores the cursor.
			EventQueue.invokeLater(() ->
			{
				if (generation.get() == token)
				{
					releaseOnEdt();
				}
			});
			return;
		}
		releaseOnEdt();
	}

	private void releaseOnEdt()
	{
		try
		{
			// The cursor is restored only if the canvas still shows the hidden cursor, leaving any
			// cursor set since then untouched.
			if (canvas != null && hiddenCursor != null && canvas.getCursor() == hiddenCursor)
			{
				canvas.setCursor(previousCursor);
			}
		}
		catch (RuntimeException ignored)
		{
			// Cursor restoration is best-effort; references are cleared below.
		}
		finally
		{
			clear();
		}
	}

	/**
	 * Drops references without touching the cursor; it is called directly only before the cursor
	 * has been changed.
	 */
	private void clear()
	{
		captured = false;
		canvas = null;
		robot = null;
		previousCursor = null;
		hiddenCursor = null;
		center = null;
		canvasOrigin = null;
		canvasSize = null;
	}
}
