/*
 * Copies the weather plugin's state into the running HD plugin's sky once per frame. hdPlugin
 * finds an active HD plugin; the other two methods only act when one is found. renderCacheClouds
 * tells the weather scene whether to place its own clouds. beforeRender reads the server weather
 * clock from the varps, decides the weather code, and writes cloud, precipitation, storm and wind
 * values into the HD environment. A Sky per weather plugin instance keeps the clock reading
 * between frames, so each frame continues from the last.
 */
package net.runelite.client.plugins.hd152;

import com.google.inject.Injector;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.plugins.slayoraweather.LanvitixWeatherClock;
import net.runelite.client.plugins.slayoraweather.LanvitixWeatherConfig;
import net.runelite.client.plugins.slayoraweather.LanvitixWeatherPlugin;
import net.runelite.client.plugins.slayoraweather.LanvitixWeatherScene;
import rs117.hd152.HdPlugin;
import rs117.hd152.scene.EnvironmentManager;

/**
 * Hands the weather to the running HD plugin's sky. This package sees only the weather plugin's
 * public side, so the weather is read again here from its config and the server clock varps.
 */
public final class WeatherSkyBridge
{
	/**
	 * Weak keys let a dropped weather plugin instance take its Sky with it; the map is
	 * synchronized because computeIfAbsent may run from any caller.
	 */
	private static final Map<LanvitixWeatherPlugin, Sky> SKIES = Collections.synchronizedMap(new WeakHashMap<>());

	private WeatherSkyBridge()
	{
	}

	/** The running HD plugin, or null. */
	public static HdPlugin hdPlugin(PluginManager pluginManager)
	{
		// The first plugin that is both an HdPlugin and active wins; a disabled HD plugin that is
		// still loaded counts as absent.
		for (Plugin plugin : pluginManager.getPlugins())
		{
			if (plugin instanceof HdPlugin && pluginManager.isPluginActive(plugin))
			{
				return (HdPlugin) plugin;
			}
		}
		return null;
	}

	/** The HD sky draws the clouds while it takes the weather, so the scene then places none of its own. */
	public static boolean renderCacheClouds(boolean clouds, LanvitixWeatherPlugin plugin)
	{
		Injector injector = plugin.getInjector();
		// The scene's own clouds are kept only when clouds are on and the HD sky is not taking
		// over, which needs both the sky option and a running HD plugin.
		return clouds && !(injector.getInstance(LanvitixWeatherConfig.class).sky()
			&& hdPlugin(injector.getInstance(PluginManager.class)) != null);
	}

	/**
	 * Hands this frame's weather to the HD environment. Nothing is handed while the player is not
	 * logged in, the sky option is off, the player is indoors (when weather hides indoors) or the
	 * weather is not known yet; the HD frame then draws its own sky.
	 */
	public static void beforeRender(LanvitixWeatherPlugin plugin)
	{
		Injector injector = plugin.getInjector();
		HdPlugin hd = hdPlugin(injector.getInstance(PluginManager.class));
		Client client = injector.getInstance(Client.class);
		LanvitixWeatherConfig config = injector.getInstance(LanvitixWeatherConfig.class);
		// Any of these cases leaves the HD environment's values as they were last set.
		if (hd == null || !config.sky() || client.getGameState() != GameState.LOGGED_IN)
		{
			return;
		}
		// One Sky is made on first use for each plugin and then reused, so the clock keeps its
		// readings across frames.
		Sky sky = SKIES.computeIfAbsent(plugin, p -> new Sky(client));
		// The clock is fed every frame, even when a configured weather overrides it, so it is
		// ready if the override is turned off.
		sky.clock.accept(client.getVarps(), System.nanoTime());
		// As the plugin: a configured weather wins over the server's.
		int weather = config.weather().code() >= 0 ? config.weather().code()
			: sky.clock.isReady(System.nanoTime()) ? sky.clock.weather() : -1;
		// A negative code means no weather is known yet; while that lasts nothing is written.
		if (weather < 0 || config.hideIndoors() && !sky.scene.isOutdoors())
		{
			return;
		}

		EnvironmentManager environment = hd.getEnvironmentManager();
		float[] skyWeather = environment.getSkyWeather();
		// x: cloud cover, as many as the scene would place: the cloud amount, halved in clear weather.
		skyWeather[0] = config.clouds() ? percent(config.cloudDensity()) * (weather == 0 ? .5f : 1f) : 0f;
		// y: precipitation: snow in snowy weather, rain in rain and storms.
		boolean falling = weather == 3 ? config.snow() : (weather == 2 || weather == 4) && config.rain();
		// Only the precipitation density is used here; the kind of precipitation is not passed on.
		skyWeather[1] = falling ? percent(config.precipitationDensity()) : 0f;
		// z: storm.
		skyWeather[2] = weather == 4 ? 1f : 0f;
		// The wind follows the scene's cloud drift: 0.023 (storm 0.055) local units per ms along x
		// and 0.006 along y, given here in local units per second.
		double drift = weather == 4 ? .055 : .023;
		// For normal weather the angle is atan2(0.006, 0.023), about 0.255 rad; in a storm it is
		// atan2(0.006, 0.055), about 0.109 rad.
		environment.currentWindAngle = (float) Math.atan2(.006, drift);
		// For normal weather hypot(0.023, 0.006) is about 0.0238 units per ms, which gives 23.8
		// per second; in a storm it gives about 55.3.
		environment.currentWindSpeed = (float) (Math.hypot(drift, .006) * 1000);
	}

	private static float percent(int value)
	{
		// Clamps to 0..100 before scaling, so 150 gives 1.0 and -5 gives 0.0.
		return Math.max(0, Math.min(100, value)) / 100f;
	}

	/** The bridge's own reading of the server clock, and the scene's outdoors rule. */
	private static final class Sky
	{
		/**
		 * Each Sky has its own clock, separate from the weather plugin's clock, so the two
		 * readings never share state.
		 */
		final LanvitixWeatherClock clock = new LanvitixWeatherClock();
		final LanvitixWeatherScene scene;

		Sky(Client client)
		{
			scene = new LanvitixWeatherScene(client);
		}
	}
}
