/*
 * Keeps the Event Timer tab in order on every client tick. It sets a list of tab icon widgets to
 * one sprite, deletes children from the interface's root component, sizes the viewport's scroll
 * height to its visible content, and hides the scrollbar parts when nothing overflows. Scroll
 * listeners are installed once per viewport widget. Wheel, arrow, track and thumb input all change
 * scrollY and then call updateThumb, which moves the five thumb pieces to match.
 */
package net.runelite.client.plugins.eventtimer;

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
	name = "Lanvitix Event Timer",
	configName = "slayoraeventtimer",
	description = "Supports the Event Timer tab and its native scrollbar",
	enabledByDefault = true,
	hidden = true
)
public class LanvitixEventTimerPlugin extends Plugin
{
	private static final int INTERFACE = 239;
	private static final int VIEWPORT = 9;
	private static final int ROW_STEP = 28;
	private static final int MIN_THUMB_HEIGHT = 8;
	private static final int[] SCROLLBAR = {73, 74, 76, 78, 79, 80, 81, 82};
	/**
	 * Each pair is an interface id and a component id, passed in that order to getWidget.
	 */
	private static final int[][] TAB_ICONS = {{121, 96}, {161, 56}, {164, 49}, {548, 60}, {601, 80}};

	@Inject
	private Client client;

	/**
	 * Viewport whose listeners are installed. It is cleared while the viewport is hidden and set
	 * only once all four scrollbar controls are found, so binding is retried on later ticks until
	 * it succeeds.
	 */
	private Widget boundViewport;

	@Subscribe
	public void onClientTick(ClientTick event)
	{
		for (int[] icon : TAB_ICONS)
		{
			Widget tabIcon = client.getWidget(icon[0], icon[1]);
			if (tabIcon != null && tabIcon.getSpriteId() != 30000)
			{
				// Keep each tab icon on the shared sprite.
				tabIcon.setSpriteId(30000);
			}
		}

		// Remove any dynamic children added to the root component.
		Widget shell = client.getWidget(INTERFACE, 0);
		if (shell != null && shell.getChildren() != null && shell.getChildren().length > 0)
		{
			shell.deleteAllChildren();
		}

		Widget viewport = client.getWidget(INTERFACE, VIEWPORT);
		if (viewport == null || viewport.isHidden())
		{
			boundViewport = null;
			return;
		}

		int contentHeight = 0;
		for (Widget child : viewport.getStaticChildren())
		{
			if (child != null && !child.isHidden())
			{
				contentHeight = Math.max(contentHeight, child.getOriginalY() + child.getHeight());
			}
		}

		// An empty viewport keeps its own height as its scroll height; otherwise one pixel is
		// added below the content. For example, content ending at 300 in a 200-high viewport gives
		// 301 and a scroll range of 101.
		int max = Math.max(viewport.getHeight(), contentHeight == 0 ? 0 : contentHeight + 1);
		int maxScroll = Math.max(0, max - viewport.getHeight());
		int scrollY = clamp(viewport.getScrollY(), 0, maxScroll);
		// Scroll height and scrollY are written only when they differ, so an unchanged viewport is
		// not revalidated on every tick.
		if (viewport.getScrollHeight() != max || viewport.getScrollY() != scrollY)
		{
			viewport.setScrollHeight(max);
			viewport.setScrollY(scrollY);
			viewport.revalidateScroll();
		}

		for (int componentId : SCROLLBAR)
		{
			Widget component = client.getWidget(INTERFACE, componentId);
			if (component != null)
			{
				// Hide the scrollbar when the content fits.
				component.setHidden(maxScroll == 0);
			}
		}

		bindScrollbar(viewport);
		updateThumb(viewport);
	}

	private void bindScrollbar(Widget viewport)
	{
		if (boundViewport == viewport)
		{
			return;
		}

		Widget upArrow = client.getWidget(INTERFACE, 74);
		Widget downArrow = client.getWidget(INTERFACE, 76);
		Widget track = client.getWidget(INTERFACE, 73);
		Widget thumb = client.getWidget(INTERFACE, 78);
		if (upArrow == null || downArrow == null || track == null || thumb == null)
		{
			// Bind only once all scrollbar controls exist.
			return;
		}

		boundViewport = viewport;
		viewport.setHasListener(true);
		viewport.setNoScrollThrough(true);
		// The wheel event's mouseY value is multiplied by ROW_STEP, so a value of 1 adds 28 to
		// scrollY.
		viewport.setOnScrollWheelListener((JavaScriptCallback) ev -> scroll(ev.getMouseY() * ROW_STEP));

		upArrow.setHasListener(true);
		upArrow.setOnClickListener((JavaScriptCallback) ev -> scroll(-ROW_STEP));
		downArrow.setHasListener(true);
		downArrow.setOnClickListener((JavaScriptCallback) ev -> scroll(ROW_STEP));

		track.setNoClickThrough(true);
		track.setHasListener(true);
		// A track click centres the thumb on the click point, while a drag passes false, so its
		// mouse Y is taken as the thumb's top edge.
		track.setOnClickListener((JavaScriptCallback) ev -> setThumbPosition(ev.getMouseY(), true));

		thumb.setNoClickThrough(true);
		thumb.setHasListener(true);
		thumb.setClickMask(thumb.getClickMask() | 0x100000);
		thumb.setDragParent(track);
		thumb.setOnDragListener((JavaScriptCallback) this::dragThumb);
		thumb.setOnDragCompleteListener((JavaScriptCallback) this::dragThumb);
	}

	private void scroll(int delta)
	{
		Widget viewport = visibleViewport();
		if (viewport == null)
		{
			return;
		}
		int maxScroll = Math.max(0, viewport.getScrollHeight() - viewport.getHeight());
		viewport.setScrollY(clamp(viewport.getScrollY() + delta, 0, maxScroll));
		viewport.revalidateScroll();
		updateThumb(viewport);
	}

	private void dragThumb(ScriptEvent event)
	{
		setThumbPosition(event.getMouseY(), false);
	}

	private void setThumbPosition(int mouseY, boolean centered)
	{
		Widget viewport = visibleViewport();
		Widget track = client.getWidget(INTERFACE, 73);
		if (viewport == null || track == null)
		{
			return;
		}

		int thumbHeight = thumbHeight(viewport, track);
		int trackRange = Math.max(0, track.getHeight() - thumbHeight);
		int trackY = clamp(mouseY - (centered ? thumbHeight / 2 : 0), 0, trackRange);
		int maxScroll = Math.max(0, viewport.getScrollHeight() - viewport.getHeight());
		// Maps the thumb's top edge onto scrollY, the reverse of updateThumb; with track range 80
		// and maxScroll 101, a thumb top at 40 gives 40 * 101 / 80 = 50 after integer division.
		viewport.setScrollY(trackRange == 0 ? 0 : trackY * maxScroll / trackRange);
		viewport.revalidateScroll();
		updateThumb(viewport);
	}

	private Widget visibleViewport()
	{
		Widget viewport = client.getWidget(INTERFACE, VIEWPORT);
		return viewport == null || viewport.isHidden() ? null : viewport;
	}

	private void updateThumb(Widget viewport)
	{
		Widget track = client.getWidget(INTERFACE, 73);
		if (track == null)
		{
			return;
		}

		int thumbHeight = thumbHeight(viewport, track);
		int trackRange = Math.max(0, track.getHeight() - thumbHeight);
		int maxScroll = Math.max(0, viewport.getScrollHeight() - viewport.getHeight());
		// scrollY is scaled from 0 to maxScroll onto 0 to trackRange; for example, scrollY 50 with
		// maxScroll 101 and trackRange 80 gives an offset of 39 below the track top.
		int thumbY = track.getOriginalY() + (maxScroll == 0 ? 0 : viewport.getScrollY() * trackRange / maxScroll);

		// Components 78, 79 and 81 take the full thumb height, while 80 is a one-pixel strip at
		// the thumb's top and 82 a one-pixel strip at its bottom edge; both strips drop to height
		// 0 if the thumb height is 0.
		setGeometry(78, thumbY, thumbHeight);
		setGeometry(79, thumbY, thumbHeight);
		setGeometry(80, thumbY, Math.min(1, thumbHeight));
		setGeometry(81, thumbY, thumbHeight);
		setGeometry(82, thumbY + Math.max(0, thumbHeight - 1), Math.min(1, thumbHeight));
	}

	/**
	 * Scales the track height by the visible fraction of the content and keeps it between
	 * MIN_THUMB_HEIGHT and the track height; for example, track 100, viewport 200 and scroll
	 * height 301 give 66, and a track shorter than 8 gives the track height.
	 */
	private int thumbHeight(Widget viewport, Widget track)
	{
		int trackHeight = Math.max(0, track.getHeight());
		int scrollHeight = Math.max(1, viewport.getScrollHeight());
		return Math.min(trackHeight, Math.max(MIN_THUMB_HEIGHT,
			trackHeight * viewport.getHeight() / scrollHeight));
	}

	private void setGeometry(int componentId, int y, int height)
	{
		Widget component = client.getWidget(INTERFACE, componentId);
		if (component != null)
		{
			component.setOriginalY(y);
			component.setOriginalHeight(height);
			component.revalidate();
		}
	}

	private static int clamp(int value, int min, int max)
	{
		return Math.max(min, Math.min(max, value));
	}
}
