// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api;

public interface ScriptEvent
{
	int getMouseY();
}
