/*
 * Spins a wheel interface by showing exactly one of 24 frame widgets at a time. On each client
 * tick while interface 5118 is open, it first sizes the reward list scroll area, then reads a
 * "revision:start:target:durationMillis" marker from a metadata widget. A marker that differs from
 * the last one starts a spin of four full turns plus the steps to the target, eased out over the
 * given duration. Closing the interface stops the spin; the login screen also forgets the last
 * marker.
 */
package net.runelite.client.plugins.wheel;

import java.util.function.LongSupplier;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.ScriptID;
import net.runelite.api.events.ClientTick;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.widgets.Widget;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;

@PluginDescriptor(
	name = "Lanvitix Fortune Wheel Animation",
	description = "Animates the server-owned fortune wheel using its native sprite frames",
	configName = "slayorawheelanimation",
	enabledByDefault = true,
	hidden = true
)
public class LanvitixWheelAnimationPlugin extends Plugin
{
	private static final int INTERFACE = 5118;
	private static final int METADATA = 211;
	/**
	 * These are the child ids of the frame widgets in wheel order; a position in this array is a
	 * frame index.
	 */
	private static final int[] FRAMES = { 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 197, 198, 199, 200, 201, 202, 203, 204, 205, 206, 207, 208 };
	/**
	 * Reward slots 0 to 27 are children 55 to 82; later slots start at child 212 and step by 4.
	 */
	private static final int REWARD_CAPACITY = 52;
	private static final int TURNS = 4;

	@Inject
	private Client client;

	private LongSupplier nanoTime = System::nanoTime;
	/**
	 * A spin starts only when the marker text changes, so the same marker seen again does not
	 * replay.
	 */
	private String lastMarker = "";
	private boolean animating;
	private int startFrame;
	private int distance;
	private long startedAt;
	private long durationNanos;
	/**
	 * These record what the scrollbar script last ran for, so it runs again only on a change.
	 */
	private Widget boundScrollThumb;
	private int boundScrollHeight = -1;

	@Subscribe
	public void onGameStateChanged(GameStateChanged event)
	{
		if (event.getGameState() == GameState.LOGIN_SCREEN)
		{
			animating = false;
			lastMarker = "";
			boundScrollThumb = null;
			boundScrollHeight = -1;
		}
	}

	@Subscribe
	public void onClientTick(ClientTick event)
	{
		Widget root = client.getWidget(INTERFACE, 0);
		if (root == null || root.isHidden())
		{
			animating = false;
			// Forgetting the binding makes the scrollbar script run again when the interface
			// reopens; lastMarker is kept, so an unchanged marker does not replay.
			boundScrollThumb = null;
			boundScrollHeight = -1;
			return;
		}

		updateRewardScrollbar();

		Widget metadata = client.getWidget(INTERFACE, METADATA);
		if (metadata == null)
		{
			animating = false;
			return;
		}

		String marker = metadata.getText();
		if (marker == null || marker.isEmpty())
		{
			animating = false;
			// Clearing lastMarker lets the same marker start a new spin if it comes back later.
			lastMarker = "";
			return;
		}

		long now = nanoTime.getAsLong();
		if (!marker.equals(lastMarker))
		{
			lastMarker = marker;
			// lastMarker is updated even when the marker is invalid, so a bad marker is not parsed
			// again on every tick.
			animating = startAnimation(marker, now);
		}

		if (!animating)
		{
			return;
		}

		long elapsed = Math.max(0L, now - startedAt);
		double progress = Math.min(1D, (double) elapsed / durationNanos);
		// This is a cubic ease-out: halfway through, 1 - 0.5^3 = 0.875 of the distance is covered.
		double eased = 1D - Math.pow(1D - progress, 3D);
		int offset = (int) Math.round(distance * eased);
		displayFrame((startFrame + offset) % FRAMES.length);

		if (elapsed >= durationNanos)
		{
			animating = false;
		}
	}

	private boolean startAnimation(String marker, long now)
	{
		// The -1 limit keeps trailing empty fields, so "1:2:3:" yields four parts and then fails
		// to parse.
		String[] parts = marker.split(":", -1);
		if (parts.length != 4)
		{
			return false;
		}

		try
		{
			long revision = Long.parseLong(parts[0]);
			int start = Integer.parseInt(parts[1]);
			int target = Integer.parseInt(parts[2]);
			int durationMillis = Integer.parseInt(parts[3]);
			if (revision <= 0 || start < 0 || start >= FRAMES.length || target < 0
				|| target >= FRAMES.length || durationMillis < 100 || durationMillis > 60000)
			{
				return false;
			}

			startFrame = start;
			// For example, start 5 and target 2 give 4 * 24 + floorMod(-3, 24) = 117 steps, ending
			// on (5 + 117) % 24 = 2.
			distance = TURNS * FRAMES.length + Math.floorMod(target - start, FRAMES.length);
			startedAt = now;
			// The duration is at least 100 ms, so the progress division never divides by zero.
			durationNanos = durationMillis * 1_000_000L;
			return true;
		}
		catch (NumberFormatException ignored)
		{
			return false;
		}
	}

	private void displayFrame(int visibleIndex)
	{
		for (int index = 0; index < FRAMES.length; index++)
		{
			Widget frame = client.getWidget(INTERFACE, FRAMES[index]);
			boolean hidden = index != visibleIndex;
			if (frame != null && frame.isHidden() != hidden)
			{
				frame.setHidden(hidden);
			}
		}
	}

	private void updateRewardScrollbar()
	{
		Widget viewport = client.getWidget(INTERFACE, 54);
		Widget track = client.getWidget(INTERFACE, 196);
		if (viewport == null || viewport.isHidden() || track == null)
		{
			return;
		}

		int contentHeight = 0;
		for (int index = 0; index < REWARD_CAPACITY; index++)
		{
			// For example, index 30 maps to 212 + 2 * 4 = 220.
			int widgetId = index < 28 ? 55 + index : 212 + (index - 28) * 4;
			Widget reward = client.getWidget(INTERFACE, widgetId);
			if (reward != null && !reward.isHidden())
			{
				// Rows are 44 pixels tall; the height reaches the last visible row, so hidden rows
				// before it still take up space.
				contentHeight = (index + 1) * 44;
			}
		}

		int scrollHeight = Math.max(viewport.getHeight(), contentHeight);
		// scrollY is held between 0 and the content height minus the viewport height.
		int scrollY = Math.max(0, Math.min(viewport.getScrollY(), scrollHeight - viewport.getHeight()));
		if (viewport.getScrollHeight() != scrollHeight || viewport.getScrollY() != scrollY)
		{
			viewport.setScrollHeight(scrollHeight);
			viewport.setScrollY(scrollY);
			viewport.revalidateScroll();
		}

		Widget thumb = track.getChild(1);
		if (thumb != null && (thumb != boundScrollThumb || scrollHeight != boundScrollHeight))
		{
			// The arguments pack the interface id and child id into full widget ids (interface <<
			// 16 | child) for the track and the viewport.
			client.runScript(ScriptID.UPDATE_SCROLLBAR, INTERFACE << 16 | 196, INTERFACE << 16 | 54, scrollY);
			boundScrollThumb = thumb;
			boundScrollHeight = scrollHeight;
		}
	}
}
