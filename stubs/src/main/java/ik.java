// Stand-in for the host game client: only the members this repository calls.
import net.runelite.api.ModelData;

/** An object (loc) definition. */
public abstract class ik implements net.runelite.api.ObjectComposition
{
	/** Ambient light, stored encoded: the value is bb * 2049883451. */
	public int bb;
	/** Contrast, stored encoded: the value is bg * -1611090707. */
	public int bg;

	/** The unlit model data for a loc of the given shape type and orientation, or null while not loaded. */
	public abstract ModelData ax(int type, int orientation);
}
