// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api;

public interface ItemContainer
{
	Item[] getItems();

	/**
	 * Total quantity of the item held in the container.
	 */
	int count(int itemId);
}
