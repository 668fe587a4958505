// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api;

public interface ObjectComposition
{
	int getId();

	/**
	 * The live actions array; edits show in the object's menu.
	 */
	String[] getActions();
}
