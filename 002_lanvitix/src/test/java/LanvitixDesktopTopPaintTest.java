/*
 * Checks on rendered pixels that a drop line in widget group 163 is repainted while the same line
 * in group 161 is not. A test program logs in, creates two text widgets 40 pixels apart and
 * renders one frame. `colours` then counts pure red, yellow and blue pixels in each widget's
 * 20-pixel band.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.runelite.client.TestProgram;

class LanvitixDesktopTopPaintTest
{
	/**
	 * The line carries a black `col` tag. In group 163 that tag turns yellow and the item name
	 * between "drop: " and " from" turns red.
	 */
	private static final String DROP = "<img=370><col=000000>Zezima received a drop: Dragon claws from Vorkath</col>";

	@TempDir
	Path home;

	@Test
	void dropLineInGroup163PaintsTheItemRedAndBlackTextYellowWhileOtherGroupsKeepTheirColours() throws Exception
	{
		try (TestProgram program = TestProgram.start(home))
		{
			program.execute("login Zezima");
			// No `pos` is given, so the test reads this widget from the band at y = 0.
			program.execute("widget 163 1 type 4 size 500 20 color 000000 text " + DROP);
			// The copy in group 161 sits at y = 40 and has its black tag swapped for blue. If that
			// group were left alone, its band should hold blue and neither repaint colour.
			program.execute("widget 161 1 type 4 pos 0 40 size 500 20 color ffffff text " + DROP.replace("000000", "0000ff"));
			BufferedImage frame = program.render();

			int[] top = colours(frame, 0);
			// Both repaint colours must appear; one alone would mean only the item or only the
			// black text was changed.
			assertTrue(top[0] > 0 && top[1] > 0, "red and yellow in group 163");
			int[] other = colours(frame, 40);
			// Red and yellow counts are never negative, so a zero sum means neither colour
			// appears.
			assertEquals(0, other[0] + other[1], "no red or yellow in group 161");
			assertTrue(other[2] > 0, "its own blue");
		}
	}

	/** Counts of red, yellow and blue pixels in the 20-pixel row band from y. */
	private static int[] colours(BufferedImage frame, int y)
	{
		// The frame must be at least 500 wide and y + 20 tall, or `getSubimage` throws
		// `RasterFormatException`.
		BufferedImage band = frame.getSubimage(0, y, 500, 20);
		return new int[]{TestProgram.count(band, 0xFF0000), TestProgram.count(band, 0xFFFF00), TestProgram.count(band, 0x0000FF)};
	}
}
