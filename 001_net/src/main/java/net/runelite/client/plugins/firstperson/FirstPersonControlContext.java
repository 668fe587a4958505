/*
 * Builds an immutable snapshot of where mouse-look, capture and movement may act on the game
 * canvas. read returns EMPTY unless the camera is active, the canvas has focus, the player is
 * logged in, and no menu or widget drag is open. Otherwise it maps the client viewport and each
 * widget block from rendered game pixels onto canvas pixels. canLook, canCapture and canMove then
 * answer only from that stored state, so a changed client needs a fresh read.
 */
package net.runelite.client.plugins.firstperson;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetInfo;

/**
 * Read-only snapshot used to decide whether the native canvas may be read or
 * captured. The geometry is always the current focused canvas's visible game
 * viewport in AWT/canvas pixel coordinates, minus regions covered by widgets.
 */
final class FirstPersonControlContext
{
	/** Widgets that take typed keys while they are shown. */
	private static final int[] KEYBOARD_DIALOGS = {
		0xE70000,
		0xD90000,
		0x3C0000,
		0xDB0000,
		0xC10000,
		0x0B0000,
		0xE50000,
		0x36B0000,
	};

	/**
	 * Null canvas and not ready, so canLook, canCapture and canMove all answer false.
	 */
	static final FirstPersonControlContext EMPTY = new FirstPersonControlContext(
		null, new Rectangle(), Collections.emptyList(), false);

	private final Canvas canvas;
	private final Rectangle viewport;
	private final List<Rectangle> blocked;
	private final boolean ready;

	private FirstPersonControlContext(
		final Canvas canvas,
		final Rectangle viewport,
		final List<Rectangle> blocked,
		final boolean ready)
	{
		this.canvas = canvas;
		this.viewport = viewport;
		this.blocked = blocked;
		this.ready = ready;
	}

	static FirstPersonControlContext read(final Client client, final boolean cameraActive, final boolean capturing)
	{
		if (client == null || !cameraActive)
		{
			return EMPTY;
		}

		try
		{
			final Canvas canvas = client.getCanvas();
			if (canvas == null
				|| !canvas.isFocusOwner()
				|| client.getGameState() != GameState.LOGGED_IN
				|| client.getLocalPlayer() == null
				|| client.isMenuOpen()
				|| client.getDraggedWidget() != null)
			{
				return EMPTY;
			}

			final Dimension canvasSize = canvas.getSize();
			// In stretched mode the game draws at the real dimensions and shows them at the
			// stretched size. Otherwise both equal the canvas size, and the mapping leaves
			// non-negative coordinates unchanged.
			final boolean stretched = client.isStretchedEnabled();
			final Dimension rendered = stretched ? client.getRealDimensions() : canvasSize;
			final Dimension logical = stretched ? client.getStretchedDimensions() : canvasSize;
			if (!valid(canvasSize) || !valid(rendered) || !valid(logical))
			{
				return EMPTY;
			}

			final Rectangle visibleViewport = new Rectangle(
				client.getViewportXOffset(),
				client.getViewportYOffset(),
				client.getViewportWidth(),
				client.getViewportHeight());
			// The long sums keep a large offset plus width from overflowing past the bound check.
			if (visibleViewport.x < 0 || visibleViewport.y < 0 || visibleViewport.isEmpty()
				|| (long) visibleViewport.x + visibleViewport.width > rendered.width
				|| (long) visibleViewport.y + visibleViewport.height > rendered.height)
			{
				return EMPTY;
			}

			// Clipping to the canvas keeps the stored viewport inside the component whose mouse
			// events are tested.
			final Rectangle viewport = physical(visibleViewport, rendered, logical)
				.intersection(new Rectangle(canvasSize));
			if (viewport.width < 2 || viewport.height < 2)
			{
				return EMPTY;
			}

			final List<Rectangle> blocks = new ArrayList<>();
			// Each block is clipped to the rendered viewport before mapping and to the mapped
			// viewport after it. A widget partly outside the view therefore blocks only the part
			// that overlaps it.
			for (final Rectangle logicalBlock : FirstPersonWidgetBlocker.scan(client))
			{
				final Rectangle intersection = logicalBlock.intersection(visibleViewport);
				if (intersection.isEmpty())
				{
					continue;
				}
				final Rectangle physicalBlock = physical(intersection, rendered, logical).intersection(viewport);
				if (!physicalBlock.isEmpty())
				{
					blocks.add(physicalBlock);
				}
			}
			final List<Rectangle> blockedRegions = Collections.unmodifiableList(blocks);

			// Movement keys are only allowed while no keyboard input is open and
			// the viewport centre is not covered by a widget.
			final boolean blockedForMove = capturing
				&& (keyboardDialogOpen(client) || blocked(blockedRegions, viewport.x + viewport.width / 2,
					viewport.y + viewport.height / 2));
			// ready is false whenever capturing is false, so canCapture and canMove need both a
			// capture request and a free centre.
			return new FirstPersonControlContext(canvas, viewport, blockedRegions, capturing && !blockedForMove);
		}
		catch (final RuntimeException ex)
		{
			return EMPTY;
		}
	}

	Canvas canvas()
	{
		return canvas;
	}

	Rectangle viewport()
	{
		// Returns a copy, so callers cannot change the stored viewport.
		return new Rectangle(viewport);
	}

	boolean canLook(final MouseEvent event)
	{
		// The event coordinates are in the same canvas space the viewport and blocks were mapped
		// into.
		return event != null
			&& canvas != null
			&& event.getComponent() == canvas
			&& viewport.contains(event.getX(), event.getY())
			&& !blocked(blocked, event.getX(), event.getY());
	}

	boolean canCapture(final MouseEvent event)
	{
		return ready && canLook(event);
	}

	boolean canMove()
	{
		return ready;
	}

	private static boolean keyboardDialogOpen(final Client client)
	{
		// Keyboard-transfer mode, the PIN and login screens and text-input
		// dialogs all take typed keys.
		if (client.getVarcIntValue(5) != 0)
		{
			return true;
		}
		if (visible(client, WidgetInfo.BANK_PIN_CONTAINER)
			|| visible(client, WidgetInfo.LOGIN_CLICK_TO_PLAY_SCREEN))
		{
			return true;
		}
		// One shown dialog from the fixed list is enough.
		for (final int dialogId : KEYBOARD_DIALOGS)
		{
			final Widget dialog = client.getWidget(dialogId);
			if (dialog != null && !dialog.isHidden())
			{
				return true;
			}
		}
		return visible(client, WidgetInfo.WORLD_MAP_SEARCH)
			&& client.getVarcIntValue(190) == 1;
	}

	private static boolean visible(final Client client, final WidgetInfo info)
	{
		final Widget widget = client.getWidget(info);
		return widget != null && !widget.isHidden();
	}

	private static boolean valid(final Dimension size)
	{
		return size != null && size.width > 0 && size.height > 0;
	}

	private static boolean blocked(final List<Rectangle> regions, final int x, final int y)
	{
		// Rectangle.contains includes the left and top edges but excludes the right and bottom
		// ones.
		for (final Rectangle region : regions)
		{
			if (region.contains(x, y))
			{
				return true;
			}
		}
		return false;
	}

	/** Maps a rectangle in rendered game coordinates onto the stretched canvas. */
	private static Rectangle physical(final Rectangle area, final Dimension rendered, final Dimension stretched)
	{
		final int x = scaledEdge(area.x, stretched.width, rendered.width);
		final int y = scaledEdge(area.y, stretched.height, rendered.height);
		final int right = scaledEdge(area.x + area.width, stretched.width, rendered.width);
		final int bottom = scaledEdge(area.y + area.height, stretched.height, rendered.height);
		return new Rectangle(x, y, right - x, bottom - y);
	}

	private static int scaledEdge(final int value, final int targetDimension, final int sourceDimension)
	{
		// Ceiling division done in long, so value times target cannot overflow. With a rendered
		// size of 765 and a stretched size of 1000, an edge at 1 maps to 2.
		return (int) (((long) value * targetDimension + sourceDimension - 1) / sourceDimension);
	}
}
