// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api;

public interface ItemComposition
{
	/**
	 * -1 when the item is not a note.
	 */
	int getNote();

	/**
	 * The other form of the item (the unnoted item for a note), or -1.
	 */
	int getLinkedNoteId();
}
