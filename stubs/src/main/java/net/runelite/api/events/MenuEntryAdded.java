// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api.events;

public class MenuEntryAdded
{
	private String option;
	private String target;
	private int actionParam0;
	private int actionParam1;
	private int itemId = -1;

	public String getOption()
	{
		return option;
	}

	public void setOption(String option)
	{
		this.option = option;
	}

	public String getTarget()
	{
		return target;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public int getActionParam0()
	{
		return actionParam0;
	}

	public void setActionParam0(int actionParam0)
	{
		this.actionParam0 = actionParam0;
	}

	public int getActionParam1()
	{
		return actionParam1;
	}

	public void setActionParam1(int actionParam1)
	{
		this.actionParam1 = actionParam1;
	}

	public int getItemId()
	{
		return itemId;
	}

	public void setItemId(int itemId)
	{
		this.itemId = itemId;
	}
}
