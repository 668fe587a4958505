import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.runelite.client.RuneLite;

class LanvitixDesktopTopPaintTest
{
	private static final String DROP = "<img=370><col=000000>Zezima received a drop: Dragon claws from Vorkath</col>";

	@TempDir
	Path home;

	@Test
	void dropLineInGroup163PaintsTheItemRedAndBlackTextYellowWhileOtherGroupsKeepTheirColours() throws Exception
	{
		String userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		System.setProperty("lanvitix.home", home.toString());
		RuneLite program = RuneLite.start(true);
		try
		{
			program.execute("login Zezima");
			program.execute("widget 163 1 type 4 size 500 20 color 000000 text " + DROP);
			program.execute("widget 161 1 type 4 pos 0 40 size 500 20 color ffffff text " + DROP.replace("000000", "0000ff"));
			program.execute("render " + home.resolve("frame.png"));
			BufferedImage frame = ImageIO.read(home.resolve("frame.png").toFile());

			int[] top = colours(frame, 0);
			assertTrue(top[0] > 0 && top[1] > 0, "red and yellow in group 163");
			int[] other = colours(frame, 40);
			assertEquals(0, other[0] + other[1], "no red or yellow in group 161");
			assertTrue(other[2] > 0, "its own blue");
		}
		finally
		{
			program.shutdown();
			System.clearProperty("lanvitix.home");
			System.setProperty("user.home", userHome);
		}
	}

	/** Counts of red, yellow and blue pixels in the 20-pixel row band from y. */
	private static int[] colours(BufferedImage frame, int y)
	{
		int[] counts = new int[3];
		for (int row = y; row < y + 20; row++)
		{
			for (int x = 0; x < 500; x++)
			{
				int rgb = frame.getRGB(x, row) & 0xFFFFFF;
				counts[0] += rgb == 0xFF0000 ? 1 : 0;
				counts[1] += rgb == 0xFFFF00 ? 1 : 0;
				counts[2] += rgb == 0x0000FF ? 1 : 0;
			}
		}
		return counts;
	}
}
