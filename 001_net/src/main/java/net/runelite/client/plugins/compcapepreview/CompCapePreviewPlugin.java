/*
 * Spins the item models in two model components of the task interface and drives a scrollbar for
 * its task list. Each client tick first sizes the list's scroll height to its visible rows, shows
 * the scroll controls and binds their listeners once per list widget. It then advances a rotation
 * counter and adds it to each model's captured starting rotation. Arrow clicks, the scroll wheel,
 * track clicks and thumb drags all change the list's scrollY and then call updateThumb, which maps
 * scrollY back onto the thumb's position and height.
 */
package net.runelite.client.plugins.compcapepreview;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.ScriptEvent;
import net.runelite.api.events.ClientTick;
import net.runelite.api.widgets.JavaScriptCallback;
import net.runelite.api.widgets.Widget;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;

@PluginDescriptor(
	name = "Lanvitix Completionist Cape Preview",
	description = "Rotates the live item previews in the completionist task interface",
	enabledByDefault = true,
	hidden = true
)
public class CompCapePreviewPlugin extends Plugin
{
	private static final int INTERFACE_ID = 5116;
	private static final int TASK_SCROLL_COMPONENT = 29;
	private static final int SCROLL_UP_GRAPHIC = 126;
	private static final int SCROLL_UP_TEXT = 127;
	private static final int SCROLL_DOWN_GRAPHIC = 128;
	private static final int SCROLL_DOWN_TEXT = 129;
	private static final int SCROLL_TRACK = 130;
	private static final int SCROLL_THUMB = 131;
	private static final int[] SCROLLBAR_COMPONENTS = {
		SCROLL_UP_GRAPHIC, SCROLL_UP_TEXT, SCROLL_DOWN_GRAPHIC,
		SCROLL_DOWN_TEXT, SCROLL_TRACK, SCROLL_THUMB
	};
	private static final int[] MODEL_COMPONENTS = {14, 15};
	private static final int ROTATION_STEP = 4;
	private static final int PREVIEW_ZOOM = 625;
	private static final int BOTTOM_PADDING = 3;
	private static final int MIN_THUMB_HEIGHT = 12;

	@Inject
	private Client client;

	private int rotation;
	/**
	 * Item id last seen in each model slot, or -1 when the slot was missing, hidden or empty; a
	 * change of id triggers a fresh capture of the base rotations.
	 */
	private final int[] itemIds = {-1, -1};
	private final int[] baseRotationX = new int[MODEL_COMPONENTS.length];
	private final int[] baseRotationY = new int[MODEL_COMPONENTS.length];
	/**
	 * List widget whose listeners are installed, compared by identity so binding runs once per
	 * widget instance; it is reset to null while the list is hidden, so a reopened list is bound
	 * again.
	 */
	private Widget boundScrollable;

	private void scrollTasks(int delta)
	{
		Widget taskList = client.getWidget(INTERFACE_ID, TASK_SCROLL_COMPONENT);
		if (taskList == null || taskList.isHidden())
		{
			return;
		}

		// The scroll range is scroll height minus visible height, floored at 0; for example,
		// scroll height 800 and height 200 keep scrollY within 0 to 600.
		int maxScroll = Math.max(0, taskList.getScrollHeight() - taskList.getHeight());
		taskList.setScrollY(clamp(taskList.getScrollY() + delta, 0, maxScroll));
		taskList.revalidateScroll();
		updateThumb(taskList);
	}

	private void updateTaskScrollbar()
	{
		Widget taskList = client.getWidget(INTERFACE_ID, TASK_SCROLL_COMPONENT);
		if (taskList == null || taskList.isHidden())
		{
			boundScrollable = null;
			return;
		}

		int contentHeight = 0;
		for (Widget child : taskList.getStaticChildren())
		{
			if (child != null && !child.isHidden())
			{
				contentHeight = Math.max(contentHeight, child.getOriginalY() + child.getHeight());
			}
		}

		// Scroll height is never less than the visible height; for example, rows ending at 500 in
		// a 200-high list give 503.
		int max = Math.max(taskList.getHeight(), contentHeight + BOTTOM_PADDING);
		if (taskList.getScrollHeight() != max)
		{
			taskList.setScrollHeight(max);
			// A smaller scroll height can leave scrollY past the new end, so it is pulled back to
			// max minus height, which is never negative because max is at least the height.
			taskList.setScrollY(Math.min(taskList.getScrollY(), max - taskList.getHeight()));
			taskList.revalidateScroll();
		}

		boolean hasOverflow = max > taskList.getHeight();
		for (int componentId : SCROLLBAR_COMPONENTS)
		{
			Widget component = client.getWidget(INTERFACE_ID, componentId);
			if (component != null)
			{
				// Scroll controls stay visible whether or not the list overflows.
				component.setHidden(false);
			}
		}

		if (!hasOverflow)
		{
			// Nothing to scroll: keep the list at the top.
			taskList.setScrollY(0);
		}
		bindScrollbar(taskList);
		updateThumb(taskList);
	}

	private void bindScrollbar(Widget taskList)
	{
		if (boundScrollable == taskList)
		{
			return;
		}
		boundScrollable = taskList;
		taskList.setHasListener(true);
		taskList.setNoScrollThrough(true);
		// The wheel event's mouseY value is multiplied by one row step, so a value of 1 adds one
		// row to scrollY.
		taskList.setOnScrollWheelListener((JavaScriptCallback) ev ->
			scrollTasks(ev.getMouseY() * taskRowStep(taskList)));

		bindArrow(SCROLL_UP_GRAPHIC, -1);
		bindArrow(SCROLL_UP_TEXT, -1);
		bindArrow(SCROLL_DOWN_GRAPHIC, 1);
		bindArrow(SCROLL_DOWN_TEXT, 1);

		Widget track = client.getWidget(INTERFACE_ID, SCROLL_TRACK);
		Widget thumb = client.getWidget(INTERFACE_ID, SCROLL_THUMB);
		if (track == null || thumb == null)
		{
			return;
		}
		track.setNoClickThrough(true);
		track.setHasListener(true);
		track.setOnClickListener((JavaScriptCallback) ev -> moveThumb(ev.getMouseY()));
		thumb.setNoClickThrough(true);
		thumb.setHasListener(true);
		thumb.setClickMask(thumb.getClickMask() | 0x100000);
		thumb.setDragParent(track);
		// Drag and drag-complete share one handler, so the position at release is applied as well.
		thumb.setOnDragListener((JavaScriptCallback) event -> dragThumb(event));
		thumb.setOnDragCompleteListener((JavaScriptCallback) event -> dragThumb(event));
	}

	private void bindArrow(int componentId, int direction)
	{
		Widget arrow = client.getWidget(INTERFACE_ID, componentId);
		if (arrow == null)
		{
			return;
		}

		arrow.setNoClickThrough(true);
		arrow.setHasListener(true);
		// The row step is measured from boundScrollable when the arrow is clicked, not from the
		// list that existed when the arrow was bound.
		arrow.setOnClickListener((JavaScriptCallback) ev ->
			scrollTasks(direction * taskRowStep(boundScrollable)));
	}

	/**
	 * A gap is counted only when a child's Y is greater than the previous visible child's, so
	 * equal Y values and upward steps add nothing; with rows at 0, 30 and 60 the step is 30.
	 * maxHeight starts at 1, so the step is never 0.
	 */
	private int taskRowStep(Widget list)
	{
		int previousY = -1;
		int minGap = Integer.MAX_VALUE;
		int maxHeight = 1;
		for (Widget child : list.getStaticChildren())
		{
			if (child == null || child.isHidden())
			{
				continue;
			}
			maxHeight = Math.max(maxHeight, child.getHeight());
			if (previousY >= 0 && child.getOriginalY() > previousY)
			{
				minGap = Math.min(minGap, child.getOriginalY() - previousY);
			}
			previousY = child.getOriginalY();
		}
		// One row is the smallest gap between visible rows, or the tallest row if no gap was found.
		return minGap == Integer.MAX_VALUE ? maxHeight : minGap;
	}

	private void moveThumb(int mouseY)
	{
		Widget taskList = client.getWidget(INTERFACE_ID, TASK_SCROLL_COMPONENT);
		if (taskList == null)
		{
			return;
		}
		// Centre the thumb on the clicked point.
		setScrollFromThumbPosition(taskList, mouseY - thumbHeight(taskList) / 2);
	}

	private void dragThumb(ScriptEvent event)
	{
		Widget taskList = client.getWidget(INTERFACE_ID, TASK_SCROLL_COMPONENT);
		if (taskList == null)
		{
			return;
		}
		// The drag position is taken as the thumb's top edge.
		setScrollFromThumbPosition(taskList, event.getMouseY());
	}

	/**
	 * Maps the thumb's top edge onto scrollY in proportion. For example, a 100-high track and a
	 * 25-high thumb give a track range of 75; with a scroll range of 600, a thumb top at 30 gives
	 * 30 * 600 / 75 = 240. A zero track range sets scrollY to 0 instead of dividing by zero.
	 */
	private void setScrollFromThumbPosition(Widget taskList, int thumbY)
	{
		Widget track = client.getWidget(INTERFACE_ID, SCROLL_TRACK);
		if (track == null)
		{
			return;
		}
		int trackRange = Math.max(0, track.getHeight() - thumbHeight(taskList));
		int clampedY = clamp(thumbY, 0, trackRange);
		int scrollRange = Math.max(0, taskList.getScrollHeight() - taskList.getHeight());
		taskList.setScrollY(trackRange == 0 ? 0 : clampedY * scrollRange / trackRange);
		taskList.revalidateScroll();
		updateThumb(taskList);
	}

	private void updateThumb(Widget taskList)
	{
		Widget track = client.getWidget(INTERFACE_ID, SCROLL_TRACK);
		Widget thumb = client.getWidget(INTERFACE_ID, SCROLL_THUMB);
		if (track == null || thumb == null)
		{
			return;
		}

		int thumbHeight = thumbHeight(taskList);
		int trackRange = Math.max(0, track.getHeight() - thumbHeight);
		int scrollRange = Math.max(0, taskList.getScrollHeight() - taskList.getHeight());
		// Reverses the mapping in setScrollFromThumbPosition: scrollY 240 with scroll range 600
		// and track range 75 puts the thumb 30 pixels below the track top.
		int offset = scrollRange == 0 ? 0 : taskList.getScrollY() * trackRange / scrollRange;
		thumb.setOriginalY(track.getOriginalY() + offset);
		thumb.setOriginalHeight(thumbHeight);
		thumb.revalidate();
	}

	/**
	 * Scales the track height by the visible fraction of the list and keeps the result between
	 * MIN_THUMB_HEIGHT and the track height; for example, track 100, list height 200 and scroll
	 * height 800 give 25. Scroll height is floored at 1 so the division is never by zero.
	 */
	private int thumbHeight(Widget taskList)
	{
		Widget track = client.getWidget(INTERFACE_ID, SCROLL_TRACK);
		if (track == null)
		{
			return MIN_THUMB_HEIGHT;
		}

		int trackHeight = Math.max(0, track.getHeight());
		int scrollHeight = Math.max(1, taskList.getScrollHeight());
		return Math.min(trackHeight, Math.max(MIN_THUMB_HEIGHT,
			trackHeight * taskList.getHeight() / scrollHeight));
	}

	private static int clamp(int value, int min, int max)
	{
		return Math.max(min, Math.min(max, value));
	}

	@Subscribe
	public void onClientTick(ClientTick event)
	{
		updateTaskScrollbar();
		// The counter advances 4 units per tick, and the mask keeps it within 0 to 2047.
		rotation = (rotation + ROTATION_STEP) & 2047;
		for (int index = 0; index < MODEL_COMPONENTS.length; index++)
		{
			int componentId = MODEL_COMPONENTS[index];
			Widget widget = client.getWidget(INTERFACE_ID, componentId);
			if (widget == null || widget.isHidden() || widget.getItemId() < 0)
			{
				itemIds[index] = -1;
				continue;
			}

			// Base rotations are read from the widget only when a new item appears in the slot, so
			// later ticks add the counter to that starting angle rather than to values this code
			// already wrote.
			if (itemIds[index] != widget.getItemId())
			{
				itemIds[index] = widget.getItemId();
				baseRotationX[index] = widget.getRotationX();
				baseRotationY[index] = widget.getRotationY();
			}

			widget.setRotationX(baseRotationX[index]);
			widget.setRotationY((baseRotationY[index] + rotation) & 2047);
			widget.setModelZoom(PREVIEW_ZOOM);
		}
	}
}
