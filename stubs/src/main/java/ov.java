// Stand-in for the host game client: only the members this repository calls.
public abstract class ov implements net.runelite.api.widgets.Widget
{
	/** Set while a model widget's model could not be loaded yet. */
	public static boolean bm;
}
