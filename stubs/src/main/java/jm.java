// Stand-in for the host game client: only the members this repository calls.
/** A lit model. */
public interface jm extends net.runelite.api.Model
{
}
