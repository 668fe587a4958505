/**
 * Returns null for a null array, or for an id that is negative, 65535 or out of range.
 */
public final class LanvitixMapsceneSprites {
	private LanvitixMapsceneSprites() {
	}

	public static wy get(wy[] sprites, int id) {
		return sprites == null || id < 0 || id == 65535 || id >= sprites.length ? null : sprites[id];
	}
}
