// Stand-in for the host game client: only the members this repository calls.
public class rl
{
	/** Draws text in a box with the given font. */
	public static int nv(rl font, String text, int x, int y, int width, int height, int color, int align,
		int alignY, int lineHeight, int shadowOffset, int textFlags)
	{
		return 0;
	}
}
