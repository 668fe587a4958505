// Stand-in for the host game client: only the members this repository calls.
/** A lit model. */
public abstract class jm implements net.runelite.api.Model
{
}
