/*
 * Walks the widget tree depth-first from the client's roots, clipping each widget's bounds to its
 * ancestors' visible area. It returns an unmodifiable list of visible rectangles for widgets that
 * stop click-through or scroll-through, or whose scroll height exceeds their height. Each widget
 * yields a flag that is true when it or a descendant has the game-viewport content type; flagged
 * widgets are not listed, and the flag passes to all their ancestors. An identity-keyed memo
 * stores each widget's flag, so a widget reached twice is handled once.
 */
package net.runelite.client.plugins.firstperson;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.runelite.api.Client;
import net.runelite.api.widgets.Widget;

/**
 * Collects the visible bounds of widgets that stop clicks or scrolling from passing through,
 * skipping any widget that contains a game viewport.
 */
final class FirstPersonWidgetBlocker
{
	private static final int GAME_VIEWPORT_CONTENT_TYPE = 1337;

	private FirstPersonWidgetBlocker()
	{
	}

	static List<Rectangle> scan(Client client)
	{
		if (client == null)
		{
			return Collections.emptyList();
		}

		List<Rectangle> blockers = new ArrayList<>();
		Map<Widget, Boolean> memo = new IdentityHashMap<>();
		scanChildren(client.getWidgetRoots(), null, memo, blockers);
		return Collections.unmodifiableList(blockers);
	}

	/**
	 * Visits every child even after one returns true, so blockers deeper in later siblings are
	 * still collected.
	 */
	private static boolean scanChildren(Widget[] children, Rectangle clip, Map<Widget, Boolean> memo, List<Rectangle> blockers)
	{
		boolean blocks = false;
		if (children != null)
		{
			for (Widget child : children)
			{
				blocks |= scanWidget(child, clip, memo, blockers);
			}
		}
		return blocks;
	}

	private static boolean scanWidget(Widget widget, Rectangle clip, Map<Widget, Boolean> memo, List<Rectangle> blockers)
	{
		if (widget == null)
		{
			return false;
		}

		Boolean cached = memo.get(widget);
		if (cached != null)
		{
			return cached;
		}

		// Prevent impossible/cyclic hierarchies from turning this scan into an infinite loop.
		memo.put(widget, Boolean.FALSE);
		// Hidden widgets and their whole subtrees contribute nothing, and the memo keeps them as
		// false.
		if (widget.isHidden())
		{
			return false;
		}

		Rectangle bounds = widget.getBounds();
		if (bounds == null || bounds.isEmpty())
		{
			return false;
		}
		// Roots are unclipped, while children are clipped to the parent's visible area; for
		// example, a parent at (0,0,100,100) and a child at (50,50,100,100) give (50,50,50,50).
		Rectangle visibleBounds = clip == null ? new Rectangle(bounds) : clip.intersection(bounds);
		if (visibleBounds.isEmpty())
		{
			return false;
		}

		boolean gameViewport = widget.getContentType() == GAME_VIEWPORT_CONTENT_TYPE;
		boolean childBlocks = false;
		// Only type 0 widgets are descended into.
		if (widget.getType() == 0)
		{
			childBlocks |= scanChildren(widget.getDynamicChildren(), visibleBounds, memo, blockers);
			childBlocks |= scanChildren(widget.getStaticChildren(), visibleBounds, memo, blockers);
			childBlocks |= scanChildren(widget.getNestedChildren(), visibleBounds, memo, blockers);
		}

		// A widget that is or contains a game viewport is never reported as a blocker.
		boolean blocks = gameViewport | childBlocks;
		// Stored after the children are scanned, so a later lookup returns the final flag rather
		// than the placeholder false.
		memo.put(widget, blocks);
		// Children are added before their parent, so the list runs from inner widgets to outer
		// ones.
		if (!blocks && (widget.getNoScrollThrough() || widget.getNoClickThrough()
			|| widget.getScrollHeight() > widget.getHeight()))
		{
			blockers.add(visibleBounds);
		}
		return blocks;
	}
}
