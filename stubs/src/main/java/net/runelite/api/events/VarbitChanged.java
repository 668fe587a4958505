// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api.events;

public class VarbitChanged
{
	private int varpId = -1;

	public int getVarpId()
	{
		return varpId;
	}

	public void setVarpId(int varpId)
	{
		this.varpId = varpId;
	}
}
