package net.runelite.client.plugins.slayoratasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.runelite.client.RuneLite;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanvitixTasksPluginTest
{
	private static final int SLAYER_LABEL = 0xF5D07A;
	private static final int PERK_LABEL = 0xA6DAAB;

	@TempDir
	Path home;

	@Test
	void showsThePublishedTasksInThePanel() throws Exception
	{
		System.setProperty("lanvitix.home", home.toString());
		String userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		RuneLite program = RuneLite.start(true);
		try
		{
			program.execute("login Zezima");
			program.execute("varp 20160 " + LanvitixTaskSnapshot.SCHEMA);
			program.execute("varp 20162 50 3 0");
			program.execute("varptext 20170 Kill 50 goblins");
			program.execute("varptext 20186 Win three Pest Control games");
			program.execute("varp 20165 15 28 0");
			program.execute("varp 20161 1");
			BufferedImage frame = render(program);
			assertTrue(count(frame, SLAYER_LABEL) > 0 && count(frame, PERK_LABEL) > 0, "Slayer and Perk rows");

			program.execute("config set slayoratasks showSlayer false");
			frame = render(program);
			assertEquals(0, count(frame, SLAYER_LABEL));
			assertTrue(count(frame, PERK_LABEL) > 0);

			// A name length past the published bytes reads a NUL, so the whole publication is refused.
			program.execute("varp 20166 29");
			program.execute("varp 20161 2");
			assertEquals(0, count(render(program), PERK_LABEL));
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

	private static int count(BufferedImage image, int rgb)
	{
		int n = 0;
		for (int y = 0; y < 200; y++)
		{
			for (int x = 0; x < 300; x++)
			{
				n += (image.getRGB(x, y) & 0xFFFFFF) == rgb ? 1 : 0;
			}
		}
		return n;
	}
}
