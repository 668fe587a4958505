// Stand-in for the host game client: only the members this repository calls.
/** An animation (sequence) definition. */
public abstract class ip
{
	/** The model posed at the given frame of this animation. */
	public abstract jm az(jm model, int frame, int unused);
}
