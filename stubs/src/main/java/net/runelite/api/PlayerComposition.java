// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api;

public interface PlayerComposition
{
	int getGender();

	/**
	 * -1 when the player is not transformed into an NPC.
	 */
	int getTransformedNpcId();
}
