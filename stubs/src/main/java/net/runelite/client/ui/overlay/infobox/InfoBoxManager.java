// Stand-in for the host client framework: the info boxes the overlay manager paints in a row.
package net.runelite.client.ui.overlay.infobox;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

@Singleton
public class InfoBoxManager
{
	private final List<InfoBox> infoBoxes = new CopyOnWriteArrayList<>();

	public void addInfoBox(InfoBox infoBox)
	{
		// Boxes are appended in call order here. RuneLite's manager inserts them by box priority
		// instead.
		infoBoxes.add(infoBox);
	}

	public void removeInfoBox(InfoBox infoBox)
	{
		infoBoxes.remove(infoBox);
	}

	/** Drops the boxes whose cull() is true; the others, in the order they were added. */
	public List<InfoBox> getInfoBoxes()
	{
		infoBoxes.removeIf(InfoBox::cull);
		return List.copyOf(infoBoxes);
	}
}
