// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api.widgets;

public enum WidgetInfo
{
	CHATBOX_PARENT(162, 0),
	CHATBOX_MESSAGES(162, 1),
	CHATBOX_TRANSPARENT_LINES(162, 2),
	BANK_PIN_CONTAINER(213, 0),
	LOGIN_CLICK_TO_PLAY_SCREEN(378, 0),
	WORLD_MAP_SEARCH(595, 1);

	private final int id;

	WidgetInfo(int groupId, int childId)
	{
		this.id = groupId << 16 | childId;
	}

	/** Packed id: group << 16 | child, as the client looks widgets up. */
	public int getId()
	{
		return id;
	}
}
