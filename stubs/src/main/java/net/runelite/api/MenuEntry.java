// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api;

import java.util.function.Consumer;

public interface MenuEntry
{
	MenuEntry setOption(String option);

	MenuEntry setTarget(String target);

	MenuEntry setType(MenuAction type);

	MenuEntry setIdentifier(int identifier);

	MenuEntry setParam0(int param0);

	MenuEntry setParam1(int param1);

	MenuEntry setItemId(int itemId);

	MenuEntry onClick(Consumer<MenuEntry> callback);
}
