// Stand-in for the host game client: only the members this repository calls.
public class bf
{
	/** The running game client. */
	public static net.runelite.api.Client fg;
}
