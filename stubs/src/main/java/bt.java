// Stand-in for the host game client: only the members this repository calls.
public class bt
{
	/** Marks a widget for redraw. */
	public static void nz(ov widget, int unused)
	{
	}
}
