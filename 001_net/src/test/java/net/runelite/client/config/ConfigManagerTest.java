package net.runelite.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.runelite.client.eventbus.EventBus;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.events.ConfigChanged;
import net.runelite.client.plugins.slayoraboosttimers.LanvitixBoostTimersConfig;
import net.runelite.client.plugins.slayorateleporthotkeys.LanvitixTeleportHotkeysConfig;
import net.runelite.client.plugins.slayoraweather.LanvitixWeatherConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigManagerTest
{
	@TempDir
	Path home;

	@Test
	void savedValuesComeBackAfterARestartAsTheMethodsTypeOrItsDefault() throws Exception
	{
		String previous = System.setProperty("lanvitix.home", home.toString());
		try
		{
			EventBus bus = new EventBus();
			List<String> changes = new ArrayList<>();
			bus.register(new Object()
			{
				@Subscribe
				public void onConfigChanged(ConfigChanged event)
				{
					changes.add(event.getKey() + ":" + event.getOldValue() + ">" + event.getNewValue());
				}
			});
			ConfigManager before = new ConfigManager(bus);
			before.setConfiguration("slayoraboosttimers", "iconSize", 48);
			before.setConfiguration("slayoraboosttimers", "iconSize", 48);
			before.setConfiguration("slayoraboosttimers", "showTooltips", false);
			before.setConfiguration("slayorateleporthotkeys", "home", "Ctrl+J");
			before.setConfiguration("slayorateleporthotkeys", "nexus", "Ctrl+Nowhere");
			before.setConfiguration("slayoraweather", "weather", LanvitixWeatherConfig.Weather.STORM);
			before.setConfiguration("slayoraweather", "time", "twilight");
			assertEquals(List.of("iconSize:null>48", "showTooltips:null>false", "home:null>Ctrl+J",
				"nexus:null>Ctrl+Nowhere", "weather:null>STORM", "time:null>twilight"), changes);

			// The debounced write lands in the settings folder shortly after the last change.
			Path file = home.resolve("settings.properties");
			for (int i = 0; i < 100 && !(Files.exists(file) && Files.readString(file).contains("twilight")); i++)
			{
				Thread.sleep(50);
			}

			ConfigManager after = new ConfigManager(new EventBus());
			LanvitixBoostTimersConfig timers = after.getConfig(LanvitixBoostTimersConfig.class);
			LanvitixTeleportHotkeysConfig hotkeys = after.getConfig(LanvitixTeleportHotkeysConfig.class);
			LanvitixWeatherConfig weather = after.getConfig(LanvitixWeatherConfig.class);
			assertEquals(48, timers.iconSize());
			assertEquals(false, timers.showTooltips());
			assertTrue(timers.doubleXp());
			assertEquals(new Keybind(KeyEvent.VK_J, InputEvent.CTRL_DOWN_MASK), hotkeys.home());
			assertEquals("Ctrl+T", hotkeys.nexus().toString());
			assertEquals(LanvitixWeatherConfig.Weather.STORM, weather.weather());
			assertEquals(LanvitixWeatherConfig.Time.DAY, weather.time());
		}
		finally
		{
			if (previous == null)
			{
				System.clearProperty("lanvitix.home");
			}
			else
			{
				System.setProperty("lanvitix.home", previous);
			}
		}
	}
}
