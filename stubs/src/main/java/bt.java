// Stand-in for the host game client: only the members this repository calls.
public class bt
{
	/** Redraws a widget: the stand-in lays widgets out and paints them afresh every frame. */
	public static void nz(ov widget, int unused)
	{
	}
}
