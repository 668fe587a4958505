// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api.widgets;

import net.runelite.api.ScriptEvent;

@FunctionalInterface
public interface JavaScriptCallback
{
	void run(ScriptEvent event);
}
