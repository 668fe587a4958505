// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api;

public final class Point
{
	private final int x;
	private final int y;

	public Point(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Point))
		{
			return false;
		}
		Point other = (Point) o;
		return x == other.x && y == other.y;
	}

	@Override
	public int hashCode()
	{
		return 31 * x + y;
	}

	@Override
	public String toString()
	{
		return "Point(x=" + x + ", y=" + y + ")";
	}
}
