package net.runelite.client.plugins.slayoraboosttimers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.runelite.client.RuneLite;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanvitixBoostTimersPluginTest
{
	@TempDir
	Path home;

	@Test
	void showsTheCommittedTimersAsIcons() throws Exception
	{
		System.setProperty("lanvitix.home", home.toString());
		String userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		RuneLite program = RuneLite.start(true);
		try
		{
			program.execute("login Zezima");
			// Double XP scroll for 100 ticks, an imbued heart cooldown of 17 ticks, Ember Rush on its blank art.
			program.execute("varp 20100 " + LanvitixBoostTimersPlugin.SCHEMA);
			program.execute("varp 20110 100 0 0 0 0 0 0 0 17 0 0 0 0 0 0 300");
			program.execute("varp 20101 1");
			BufferedImage frame = render(program);
			assertTrue(count(frame, 104, 215, 122) > 0, "a green scroll icon");
			assertTrue(count(frame, 235, 92, 89) > 0, "a red cooldown icon");

			// Hiding a timer hides its icon only; no commit means no icons.
			program.execute("config set slayoraboosttimers imbuedHeart false");
			frame = render(program);
			assertEquals(0, count(frame, 235, 92, 89));
			assertTrue(count(frame, 104, 215, 122) > 0);
			program.execute("varp 20101 0");
			assertEquals(0, count(render(program), 104, 215, 122));
		}
		finally
		{
			program.shutdown();
			System.setProperty("user.home", userHome);
			System.clearProperty("lanvitix.home");
		}
	}

	private BufferedImage render(RuneLite program) throws Exception
	{
		File file = home.resolve("frame.png").toFile();
		program.execute("render " + file);
		return ImageIO.read(file);
	}

	/** Pixels of the colour in the top-left corner, where the icons stack. */
	private static int count(BufferedImage image, int r, int g, int b)
	{
		int n = 0;
		for (int y = 0; y < 300; y++)
		{
			for (int x = 0; x < 100; x++)
			{
				n += (image.getRGB(x, y) & 0xFFFFFF) == (r << 16 | g << 8 | b) ? 1 : 0;
			}
		}
		return n;
	}
}
