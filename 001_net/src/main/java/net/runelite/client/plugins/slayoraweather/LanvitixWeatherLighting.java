/*
 * Multiplies the running HD plugin's brightness by the weather brightness. It stores the HD
 * plugin's own value the first time it adjusts that plugin and writes that value back in restore.
 * update is expected on every change: when lighting is switched off, or the HD plugin stops or is
 * replaced, it restores the old plugin before any new one is changed.
 */
package net.runelite.client.plugins.slayoraweather;

import net.runelite.client.plugins.PluginManager;
import net.runelite.client.plugins.hd152.WeatherSkyBridge;
import rs117.hd152.HdPlugin;

/**
 * Scales the running HD plugin's brightness by the weather brightness. The HD plugin's own value
 * is kept aside and put back by restore, so its saved settings are never changed.
 */
final class LanvitixWeatherLighting
{
	private HdPlugin adjusted;
	private float ownBrightness;
	/**
	 * Set when HD lighting is wanted but no active HD plugin was found, so the caller can report
	 * it.
	 */
	private boolean unavailable;

	void update(PluginManager pluginManager, boolean active, boolean hdLighting, double brightness)
	{
		HdPlugin hd = active && hdLighting ? WeatherSkyBridge.hdPlugin(pluginManager) : null;
		// Unavailable only when HD lighting is wanted and no HD plugin is running.
		unavailable = active && hdLighting && hd == null;
		if (hd != adjusted)
		{
			// restore must run before a new plugin is adjusted, or the old plugin would keep the
			// weather's brightness.
			restore();
		}
		if (hd == null)
		{
			return;
		}
		if (adjusted == null)
		{
			adjusted = hd;
			// The own value is stored only once, so repeated updates do not compound: with 20 and
			// a factor of 0.5 every frame sets 10, not 10 then 5.
			ownBrightness = hd.getBrightness();
		}
		hd.setBrightness((float) (ownBrightness * brightness));
	}

	void restore()
	{
		if (adjusted != null)
		{
			adjusted.setBrightness(ownBrightness);
			adjusted = null;
		}
	}

	boolean isUnavailable()
	{
		return unavailable;
	}
}
