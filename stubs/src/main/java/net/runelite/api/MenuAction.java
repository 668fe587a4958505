// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api;

public enum MenuAction
{
	CC_OP,
	CC_OP_LOW_PRIORITY,
	RUNELITE_LOW_PRIORITY
}
