/*
 * Checks LanvitixWeatherLighting against the HD plugin of an already stopped program. While
 * weather is active and HD lighting is on, it sets HD brightness to HD's own value times the
 * factor, recomputed afresh on each call. It puts that own value back when lighting is switched
 * off, when restore is called, and when HD stops, and it reports unavailable only when it was
 * asked while no HD plugin runs.
 */
package net.runelite.client.plugins.slayoraweather;

import java.nio.file.Path;

import net.runelite.client.TestProgram;
import net.runelite.client.plugins.PluginManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import rs117.hd152.HdPlugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LanvitixWeatherLightingTest
{
	@Test
	void scalesTheRunningHdBrightnessAndPutsItsOwnBack(@TempDir Path home) throws Exception
	{
		// The program's plugins, the program stopped so that no frame runs between the steps.
		PluginManager plugins;
		try (TestProgram program = TestProgram.start(home))
		{
			plugins = program.get(PluginManager.class);
		}
		HdPlugin hd = (HdPlugin) plugins.findPlugin("HdPlugin");
		LanvitixWeatherLighting lighting = new LanvitixWeatherLighting();

		lighting.update(plugins, true, true, .5);
		assertTrue(lighting.isUnavailable(), "no HD plugin running");
		lighting.update(plugins, false, true, .5);
		// An inactive update does not look for HD at all, so it clears the unavailable flag
		// instead of setting it.
		assertFalse(lighting.isUnavailable(), "nothing asked while inactive");

		plugins.startPlugin(hd);
		hd.setBrightness(.8f);
		lighting.update(plugins, true, true, .5);
		// A second identical call must not compound: it gives 0.8 × 0.5 = 0.4, not 0.2.
		lighting.update(plugins, true, true, .5);
		assertFalse(lighting.isUnavailable());
		assertEquals(.4f, hd.getBrightness(), 1e-6, "scales the HD plugin's own value, every frame afresh");
		lighting.update(plugins, true, false, .5);
		assertEquals(.8f, hd.getBrightness(), 1e-6, "HD lighting turned off");
		lighting.update(plugins, true, true, .25);
		// Before restore, the brightness is 0.8 × 0.25 = 0.2; restore returns it to 0.8.
		lighting.restore();
		assertEquals(.8f, hd.getBrightness(), 1e-6);

		lighting.update(plugins, true, true, .25);
		plugins.stopPlugin(hd);
		// HD is stopped while scaled to 0.2; the next update finds it gone, leaves HD's own 0.8
		// behind and reports unavailable.
		lighting.update(plugins, true, true, .25);
		assertEquals(.8f, hd.getBrightness(), 1e-6, "HD stopped");
		assertTrue(lighting.isUnavailable());
	}
}
