/*
 * Runs the weather plugin in a program that takes both weather and time from the server. The test
 * sets varps for a storm snapshot and renders frames to look for a lightning flash, the status box
 * and the skybox colour. It then checks the scene objects the plugin spawns and hands the sky over
 * to the HD plugin once HD starts. A roof switched on makes the plugin behave as indoors, and
 * disabling the plugin removes its objects, skybox colour and brightness change.
 */
package net.runelite.client.plugins.slayoraweather;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import net.runelite.api.Client;
import net.runelite.client.TestProgram;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import rs117.hd152.HdPlugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LanvitixWeatherPluginTest
{
	@TempDir
	Path home;

	@Test
	void serverStormOutdoorsFillsTheSceneFlashesAndFeedsTheHdSky() throws Exception
	{
		try (TestProgram program = TestProgram.start(home))
		{
			for (String line : new String[]{"login Zezima", "enable Lanvitix Weather", "config set slayoraweather weather SERVER",
				"config set slayoraweather time SERVER", "config set slayoraweather showStatus true",
				"config set slayoraweather lightning true", "varp 20142 1703505600 0 4"})
			{
				program.execute(line);
			}
			// A flash starts every 47 s of server time (epoch 1703505600 is one, at 12:00) and lasts 0.24 s; the
			// clock starts when the commit varp 20141 comes in, so a new commit gives a new try.
			boolean flashed = false;
			BufferedImage frame = null;
			// Each try commits anew. The two frames are taken about 400 ms apart, longer than a
			// 0.24 s flash, and a flash counts only when the first frame is brighter by more than
			// 8 of 255.
			for (int commit = 1; commit <= 3 && !flashed; commit++)
			{
				program.execute("varp 20140 1398232833 " + commit);
				program.execute("sleep 100");
				double flash = brightness(program.render());
				program.execute("sleep 300");
				frame = program.render();
				flashed = flash > brightness(frame) + 8;
			}
			assertTrue(flashed, "a storm flashes lightning");
			// A low green channel at this pixel shows the dark status box drawn over the scene.
			assertTrue((frame.getRGB(10, 14) >> 8 & 0xFF) < 80, "the status box");
			Client client = program.get(Client.class);
			// The skybox colour must be exactly the one LanvitixWeatherSky.color(12, 4) gives.
			assertEquals(LanvitixWeatherSky.color(12, 4), client.getSkyboxColor());
			String objects = program.execute("objects");
			assertTrue(objects.contains("model 4086 at") && objects.contains("model 15524 at"), objects);

			program.execute("enable hd");
			program.execute("sleep 100");
			String hd = program.execute("hd");
			// Once HD runs, the weather reaches it as a brightness of 0.88 and a skyWeather value,
			// and the UI texture unit must be the HD plugin's own.
			assertTrue(hd.contains("brightness=0.88\n") && hd.contains("skyWeather=0.35,0.4,1.0 ")
				&& hd.contains("uiTexture=" + HdPlugin.TEXTURE_UNIT_UI), hd);
			// Model 15524 stays in the scene, as the check after the roof is switched off
			// confirms; only model 4086 is left to the HD sky.
			assertFalse(program.execute("objects").contains("model 4086"), "the HD sky draws the clouds");

			program.execute("roof 3222 3218 1 on");
			program.execute("sleep 100");
			assertEquals("0 active objects\n", program.execute("objects"), "indoors");
			hd = program.execute("hd");
			// Indoors, HD brightness goes back to 1.0 and skyWeather is zero, the same as with no
			// weather at all.
			assertTrue(hd.contains("brightness=1.0\n") && hd.contains("skyWeather=0.0,0.0,0.0 "), hd);
			program.execute("roof 3222 3218 1 off");
			program.execute("sleep 100");
			assertTrue(program.execute("objects").contains("model 15524"));

			program.execute("disable Lanvitix Weather");
			program.execute("sleep 100");
			assertEquals("0 active objects\n", program.execute("objects"));
			// A skybox colour of 0 shows the plugin no longer sets one.
			assertEquals(0, client.getSkyboxColor());
			assertTrue(program.execute("hd").contains("brightness=1.0\n"));
		}
	}

	/** The mean of red, green and blue over the viewport of a rendered frame. */
	private static double brightness(BufferedImage image)
	{
		long sum = 0;
		for (int y = 4; y < 338; y++)
		{
			for (int x = 4; x < 516; x++)
			{
				int rgb = image.getRGB(x, y);
				sum += (rgb >> 16 & 0xFF) + (rgb >> 8 & 0xFF) + (rgb & 0xFF);
			}
		}
		return sum / 3.0 / (334 * 512);
	}
}
