// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.ui.overlay.tooltip;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

/**
 * Collects the tooltips added while a frame is painted; the painter draws them by the mouse and
 * clears them.
 */
@Singleton
public class TooltipManager
{
	private final List<Tooltip> tooltips = new CopyOnWriteArrayList<>();

	public void add(Tooltip tooltip)
	{
		tooltips.add(tooltip);
	}

	public List<Tooltip> getTooltips()
	{
		return List.copyOf(tooltips);
	}

	public void clear()
	{
		tooltips.clear();
	}
}
