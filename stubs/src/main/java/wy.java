// Stand-in for the host game client: only the members this repository calls.
/** A sprite. */
public class wy
{
}
