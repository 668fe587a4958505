// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api;

/**
 * A line held in the chat history.
 */
public interface MessageNode
{
	void setValue(String value);
}
