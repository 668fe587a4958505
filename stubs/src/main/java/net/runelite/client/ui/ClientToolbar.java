// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.ui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

@Singleton
public class ClientToolbar
{
	private final List<NavigationButton> buttons = new CopyOnWriteArrayList<>();

	public void addNavigation(NavigationButton button)
	{
		buttons.add(button);
	}

	public void removeNavigation(NavigationButton button)
	{
		buttons.remove(button);
	}
}
