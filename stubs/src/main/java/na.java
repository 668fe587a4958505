// Stand-in for the host game client: only the members this repository calls.
public class na
{
	/** The loc preview widget used by script opcode 1214 when its flag is clear. */
	public static ov av;
}
