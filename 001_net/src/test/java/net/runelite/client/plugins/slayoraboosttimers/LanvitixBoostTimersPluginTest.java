/*
 * Checks the boost timer overlay fed by varps. A schema varp, a row of timer values and a commit
 * varp are written, and icons appear in the frame's top-left. Colour counts show a single timer
 * icon hidden through config and every icon removed when the commit is cleared.
 */
package net.runelite.client.plugins.slayoraboosttimers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import net.runelite.client.TestProgram;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanvitixBoostTimersPluginTest
{
	@TempDir
	Path home;

	@Test
	void showsTheCommittedTimersAsIcons() throws Exception
	{
		try (TestProgram program = TestProgram.start(home))
		{
			program.execute("login Zezima");
			// Double XP scroll for 100 ticks, an imbued heart cooldown of 17 ticks, Ember Rush on its blank art.
			program.execute("varp 20100 " + LanvitixBoostTimersPlugin.SCHEMA);
			program.execute("varp 20110 100 0 0 0 0 0 0 0 17 0 0 0 0 0 0 300");
			program.execute("varp 20101 1");
			BufferedImage frame = program.render();
			assertTrue(count(frame, 104, 215, 122) > 0, "a green scroll icon");
			assertTrue(count(frame, 235, 92, 89) > 0, "a red cooldown icon");

			// Hiding a timer hides its icon only; no commit means no icons.
			program.execute("config set slayoraboosttimers imbuedHeart false");
			frame = program.render();
			assertEquals(0, count(frame, 235, 92, 89));
			assertTrue(count(frame, 104, 215, 122) > 0);
			program.execute("varp 20101 0");
			assertEquals(0, count(program.render(), 104, 215, 122));
		}
	}

	/** Pixels of the colour in the top-left corner, where the icons stack. */
	private static int count(BufferedImage image, int r, int g, int b)
	{
		// Packs r, g and b into 0xRRGGBB and counts exact matches in a 100x300 area at the origin.
		return TestProgram.count(image.getSubimage(0, 0, 100, 300), r << 16 | g << 8 | b);
	}
}
