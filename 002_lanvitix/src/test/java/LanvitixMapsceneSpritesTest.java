/*
 * Checks the bounds and the none marker of `LanvitixMapsceneSprites.get` on a full 65536-entry
 * array.
 */
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class LanvitixMapsceneSpritesTest
{
	@Test
	void missingArraysNegativeIdsNoneMarkerAndIdsPastTheEndGiveNull()
	{
		wy[] sprites = new wy[65536];
		sprites[0] = new wy(new int[1], 1, 1);
		// Slot 65535 holds a real sprite, so the null on lookup comes from the id itself, not from
		// an empty slot.
		sprites[65535] = sprites[0];
		assertSame(sprites[0], LanvitixMapsceneSprites.get(sprites, 0));
		assertNull(LanvitixMapsceneSprites.get(sprites, 65535));
		assertNull(LanvitixMapsceneSprites.get(sprites, -1));
		// 65536 is one past the last index of the array.
		assertNull(LanvitixMapsceneSprites.get(sprites, 65536));
		assertNull(LanvitixMapsceneSprites.get(null, 0));
	}
}
