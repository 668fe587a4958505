// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api.events;

import net.runelite.api.MenuAction;

public class MenuOptionClicked
{
	private int param1;
	private int id;
	private MenuAction menuAction;
	private boolean consumed;

	public int getParam1()
	{
		return param1;
	}

	public void setParam1(int param1)
	{
		this.param1 = param1;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public MenuAction getMenuAction()
	{
		return menuAction;
	}

	public void setMenuAction(MenuAction menuAction)
	{
		this.menuAction = menuAction;
	}

	public boolean isConsumed()
	{
		return consumed;
	}

	public void consume()
	{
		consumed = true;
	}
}
