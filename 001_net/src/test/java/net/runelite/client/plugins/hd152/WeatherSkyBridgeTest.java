package net.runelite.client.plugins.hd152;

import com.google.inject.Injector;

import java.nio.file.Path;
import java.util.Map;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.events.BeforeRender;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.plugins.slayoraweather.LanvitixWeatherClock;
import net.runelite.client.plugins.slayoraweather.LanvitixWeatherPlugin;
import net.runelite.client.plugins.slayoraweather.WeatherTestHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import rs117.hd152.HdPlugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WeatherSkyBridgeTest
{
	@Test
	void serverStormReachesTheHdSkyProgramUntilTheWeatherStops(@TempDir Path home)
	{
		int[] varps = new int[LanvitixWeatherClock.WEATHER_VARP + 1];
		varps[LanvitixWeatherClock.SCHEMA_VARP] = LanvitixWeatherClock.SCHEMA;
		varps[LanvitixWeatherClock.COMMIT_VARP] = 1;
		varps[LanvitixWeatherClock.EPOCH_VARP] = 1_700_000_000;
		varps[LanvitixWeatherClock.WEATHER_VARP] = 4;
		Client client = WeatherTestHost.fake(Client.class, Map.of("getGameState", GameState.LOGGED_IN, "getVarps", varps));
		Injector injector = WeatherTestHost.injector(home, client);
		ConfigManager config = injector.getInstance(ConfigManager.class);
		config.setConfiguration("slayoraweather", "weather", "SERVER");
		config.setConfiguration("slayoraweather", "hideIndoors", false);
		PluginManager plugins = injector.getInstance(PluginManager.class);
		HdPlugin hd = (HdPlugin) plugins.findPlugin("HdPlugin");
		LanvitixWeatherPlugin weather = (LanvitixWeatherPlugin) plugins.findPlugin("LanvitixWeatherPlugin");
		plugins.startPlugin(hd);
		plugins.startPlugin(weather);
		ClientThread clientThread = injector.getInstance(ClientThread.class);
		clientThread.runQueued();

		injector.getInstance(EventBus.class).post(new BeforeRender());
		// cloud amount 35%, rain 40%, storm; a storm dims the midday light by 12%
		assertTrue(hd.describe().contains("skyWeather=0.35,0.4,1.0"), hd.describe());
		assertTrue(hd.describe().contains("uiTexture=" + HdPlugin.TEXTURE_UNIT_UI), hd.describe());
		assertEquals(.88f, hd.getBrightness(), 1e-4);
		assertFalse(WeatherSkyBridge.renderCacheClouds(true, weather), "the HD sky draws the clouds");

		plugins.stopPlugin(weather);
		clientThread.runQueued();
		injector.getInstance(EventBus.class).post(new BeforeRender());
		assertTrue(hd.describe().contains("skyWeather=0.0,0.0,0.0"), hd.describe());
		assertEquals(1f, hd.getBrightness());
		plugins.stopPlugin(hd);
		assertTrue(WeatherSkyBridge.renderCacheClouds(true, weather));
	}
}
