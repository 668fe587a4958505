// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api.events;

import net.runelite.api.ObjectComposition;

public class PostObjectComposition
{
	private ObjectComposition objectComposition;

	public ObjectComposition getObjectComposition()
	{
		return objectComposition;
	}

	public void setObjectComposition(ObjectComposition objectComposition)
	{
		this.objectComposition = objectComposition;
	}
}
