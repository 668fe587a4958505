/*
 * Checks that the plugin fades an item drawn over an incomplete board tile and leaves a completed
 * tile plain. It builds two tiles, each with a slot widget, an item child and a status sprite, and
 * samples one pixel inside each item. It also checks the blend maths and that disabling and
 * re-enabling the plugin removes the fade and then restores it exactly.
 */
package net.runelite.client.plugins.bingotiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.runelite.client.TestProgram;

class BingoTilesPluginTest
{
	/** The host's plain item slot colour. */
	private static final int SLOT = 0x5A5040;

	@TempDir
	Path home;

	@Test
	void fadesTheItemOverIncompleteTilesUntilDisabled() throws Exception
	{
		try (TestProgram program = TestProgram.start(home))
		{
			program.execute("login Zezima");
			// Tile 0 (item 4151) is incomplete, tile 1 (item 1215) shows the complete check.
			for (int tile = 0; tile < 2; tile++)
			{
				// Tile 0 sits at x 10 and tile 1 at x 70; with the item child's 7,9 offset, the
				// items start at 17,19 and 77,19.
				int x = 10 + tile * 60;
				program.execute("widget 5113 " + (45 + tile) + " pos " + x + " 10 size 50 50");
				program.execute("widget 5113 " + (45 + tile) + " #0 item " + (tile == 0 ? 4151 : 1215) + " pos 7 9 size 36 32");
				// The status sprite widget is numbered 50 above its slot widget (95 and 96 against
				// 45 and 46); the two sprite ids tell the plugin which tile is done.
				program.execute("widget 5113 " + (95 + tile) + " pos " + x + " 10 size 12 12 type 5 sprite " + (tile == 0 ? 24131 : 24132));
			}
			// Gives the client time to draw with the plugin's fade applied before the frame is
			// taken.
			program.execute("sleep 100");
			// A point inside each item slot (at 17,19 and 77,19), clear of the host's slot text.
			BufferedImage frame = program.render();
			// Sampled 6 pixels into the item, clear of the slot text; only the low 24 bits are
			// kept so alpha is ignored.
			int faded = frame.getRGB(23, 25) & 0xFFFFFF;
			assertEquals(SLOT, frame.getRGB(83, 25) & 0xFFFFFF);
			assertNotEquals(SLOT, faded);
			// Half of a grey over the slot colour: the grey (twice the pixel less the slot) is alike in red, green and blue.
			int grey = 2 * (faded >> 16) - (SLOT >> 16);
			assertTrue(Math.abs(2 * (faded >> 8 & 0xFF) - (SLOT >> 8 & 0xFF) - grey) <= 2, Integer.toHexString(faded));
			assertTrue(Math.abs(2 * (faded & 0xFF) - (SLOT & 0xFF) - grey) <= 2, Integer.toHexString(faded));

			program.execute("disable Bingo Tiles");
			// No sleep is needed here: the very next frame after disabling already shows the plain
			// slot colour.
			assertEquals(SLOT, program.render().getRGB(23, 25) & 0xFFFFFF);
			program.execute("enable Bingo Tiles");
			program.execute("sleep 100");
			// After re-enabling and the same 100 ms wait, the pixel must match the first faded
			// value exactly.
			assertEquals(faded, program.render().getRGB(23, 25) & 0xFFFFFF);
		}
	}
}
