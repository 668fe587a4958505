// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api;

public enum ChatMessageType
{
	GAMEMESSAGE(0),
	SPAM(105);

	private final int type;

	ChatMessageType(int type)
	{
		this.type = type;
	}

	/**
	 * The id the game uses for this message type, e.g. on the script int stack.
	 */
	public int getType()
	{
		return type;
	}
}
