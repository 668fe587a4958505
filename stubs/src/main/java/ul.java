// Stand-in for the host game client: only the members this repository calls.
public class ul
{
	/** The loc preview widget used by script opcode 1214 when its flag is set. */
	public static ov ao;
}
