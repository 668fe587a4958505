package net.runelite.client.plugins.awakenminion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.runelite.client.RuneLite;

class AwakenMinionCounterPluginTest
{
	private static final String COUNT = "Awaken Minion KC since your last Awakener's orb: 12/200 kills.";

	@TempDir
	Path home;

	@Test
	void showsTheCountBoxInItsZoneAndHidesTheCountLine() throws Exception
	{
		String userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		System.setProperty("lanvitix.home", home.toString());
		RuneLite program = RuneLite.start(true);
		try
		{
			program.execute("login Zezima");
			program.execute("move 3360 6560 0");
			program.execute("tick");
			program.execute("chat GAMEMESSAGE " + COUNT);
			assertEquals("  [GAMEMESSAGE] " + COUNT + "   (hidden)\n", program.execute("chatlog"));
			assertTrue(goldFramePixels(program) > 0);

			// One step out of the zone: the box goes and the line shows again.
			program.execute("move 3340 6560 0");
			program.execute("tick");
			assertEquals("  [GAMEMESSAGE] " + COUNT + "\n", program.execute("chatlog"));
			assertEquals(0, goldFramePixels(program));
		}
		finally
		{
			program.shutdown();
			System.clearProperty("lanvitix.home");
			System.setProperty("user.home", userHome);
		}
	}

	private int goldFramePixels(RuneLite program) throws Exception
	{
		File file = home.resolve("frame.png").toFile();
		program.execute("render " + file);
		var image = ImageIO.read(file);
		int count = 0;
		for (int y = 0; y < image.getHeight(); y++)
		{
			for (int x = 0; x < image.getWidth(); x++)
			{
				count += (image.getRGB(x, y) & 0xFFFFFF) == 0xB8A16D ? 1 : 0;
			}
		}
		return count;
	}
}
