// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api;

public final class Item
{
	private final int id;
	private final int quantity;

	public Item(int id, int quantity)
	{
		this.id = id;
		this.quantity = quantity;
	}

	public int getId()
	{
		return id;
	}

	public int getQuantity()
	{
		return quantity;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Item))
		{
			return false;
		}
		Item other = (Item) o;
		return id == other.id && quantity == other.quantity;
	}

	@Override
	public int hashCode()
	{
		return 31 * id + quantity;
	}

	@Override
	public String toString()
	{
		return "Item(id=" + id + ", quantity=" + quantity + ")";
	}
}
