/*
 * Drives the weather effects from a clock read out of server varps and from the config. Varp
 * changes and game ticks feed the clock. Each client tick picks the current weather and hour, then
 * updates scene objects and audio. Each BeforeRender recomputes them, eases the skybox colour and
 * HD brightness toward their targets, and calls the sky bridge. The overlay reads the shared state
 * through the package-private getters. Environment setup and teardown run later on the client
 * thread and recheck running, so a quick enable/disable toggle does not apply stale work.
 */
package net.runelite.client.plugins.slayoraweather;

import com.google.inject.Provides;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.events.BeforeRender;
import net.runelite.api.events.ClientTick;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.GameTick;
import net.runelite.api.events.VarbitChanged;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.events.ConfigChanged;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.plugins.hd152.WeatherSkyBridge;
import net.runelite.client.ui.overlay.OverlayManager;

@PluginDescriptor(
	name = "Lanvitix Weather",
	description = "Moving clouds, rain, snow and a sky following Lanvitix server time",
	tags = {"lanvitix", "weather", "clouds", "rain", "snow", "sky", "night", "hd"},
	enabledByDefault = false
)
public class LanvitixWeatherPlugin extends Plugin
{
	@Inject private Client client;
	@Inject private ClientThread clientThread;
	@Inject private LanvitixWeatherConfig config;
	@Inject private PluginManager pluginManager;
	@Inject private OverlayManager overlayManager;

	private final LanvitixWeatherClock clock = new LanvitixWeatherClock();
	private final LanvitixWeatherLighting lighting = new LanvitixWeatherLighting();
	private final LanvitixWeatherAudio audio = new LanvitixWeatherAudio();
	private LanvitixWeatherScene scene;
	private LanvitixWeatherOverlay overlay;
	// Volatile because overlay rendering and the deferred client-thread tasks read it outside the
	// lifecycle calls that set it.
	private volatile boolean running;
	// ownsSky records that the skybox holds a colour this plugin set; previousSky is the colour to
	// restore and lastSky the one last written, used to tell whether someone else has changed it
	// since.
	private boolean ownsSky;
	private int previousSky;
	private int lastSky;
	private long lastTick;
	private long lastRender;
	private boolean hasColor;
	// Smoothed sky channels and brightness, kept as doubles so small per-frame steps accumulate
	// instead of rounding away.
	private double red, green, blue, brightness = 1;
	private boolean outdoors;
	// -1 and NaN mean unknown; BeforeRender skips the sky while the hour is NaN, and the tick
	// clears the scene while the weather is -1.
	private int currentWeather = -1;
	private double currentHour = Double.NaN;

	@Provides
	LanvitixWeatherConfig getConfig(ConfigManager configManager)
	{
		return configManager.getConfig(LanvitixWeatherConfig.class);
	}

	@Override
	protected void startUp()
	{
		running = true;
		clock.clear();
		audio.reset();
		overlay = new LanvitixWeatherOverlay(this, client, config);
		overlayManager.add(overlay);
		// Deferred to the client thread; if shutDown ran in between, running is false and nothing
		// is created.
		clientThread.invokeLater(() ->
		{
			if (!running)
			{
				return;
			}
			releaseEnvironment();
			scene = new LanvitixWeatherScene(client);
			if (client.getGameState() == GameState.LOGGED_IN)
			{
				clock.accept(client.getVarps(), System.nanoTime());
			}
		});
	}

	@Override
	protected void shutDown()
	{
		running = false;
		if (overlay != null)
		{
			overlayManager.remove(overlay);
		}
		overlay = null;
		audio.stop();
		clientThread.invokeLater(() ->
		{
			// Skips teardown if the plugin was restarted before this task ran, so the new
			// session's scene is kept.
			if (running)
			{
				return;
			}
			releaseEnvironment();
			scene = null;
			clock.clear();
		});
	}

	@Subscribe
	public void onVarbitChanged(VarbitChanged event)
	{
		// varp carrying the server weather clock
		if (running && event.getVarpId() == LanvitixWeatherClock.COMMIT_VARP
			&& (client.getGameState() == GameState.LOGGED_IN
			|| client.getGameState() == GameState.LOADING))
		{
			// The commit varp can change during LOADING as well, so it is read then too, not only
			// once logged in.
			clock.accept(client.getVarps(), System.nanoTime());
		}
	}

	@Subscribe
	public void onGameTick(GameTick event)
	{
		if (running && client.getGameState() == GameState.LOGGED_IN)
		{
			clock.accept(client.getVarps(), System.nanoTime());
		}
	}

	@Subscribe
	public void onGameStateChanged(GameStateChanged event)
	{
		if (!running)
		{
			return;
		}
		// Leaving LOGGED_IN drops scene, audio, lighting and sky, but the clock survives LOADING,
		// so a region load does not lose server sync.
		if (event.getGameState() != GameState.LOGGED_IN)
		{
			releaseEnvironment();
			if (event.getGameState() != GameState.LOADING)
			{
				clock.clear();
			}
		}
	}

	@Subscribe
	public void onConfigChanged(ConfigChanged event)
	{
		if (!running || !LanvitixWeatherConfig.GROUP.equals(event.getGroup()))
		{
			return;
		}
		// The scene is cleared so the next tick rebuilds objects under the new settings; sky and
		// audio are released only if their feature was switched off.
		clientThread.invokeLater(() ->
		{
			if (!running)
			{
				return;
			}
			if (scene != null)
			{
				scene.clear();
			}
			if (!config.sky())
			{
				restoreSky();
			}
			if (!config.ambientSounds())
			{
				audio.stop();
			}
		});
	}

	@Subscribe
	public void onClientTick(ClientTick event)
	{
		if (!running || scene == null || client.getGameState() != GameState.LOGGED_IN)
		{
			return;
		}
		long now = System.nanoTime();
		// Milliseconds since the previous tick, clamped to 0..100, with 20 on the first tick;
		// after a 2 s stall dt is 100, not 2000.
		long dt = lastTick == 0 ? 20 : Math.max(0, Math.min(100, (now - lastTick) / 1_000_000));
		lastTick = now;
		updateChoices(now);
		outdoors = !config.hideIndoors() || scene.isOutdoors();
		if (outdoors && currentWeather >= 0)
		{
			scene.update(currentWeather,
				config.cloudStyle().ordinal(),
				config.cloudDensity(),
				config.precipitationDensity(),
				config.quality().ordinal(),
				WeatherSkyBridge.renderCacheClouds(config.clouds(), this),
				config.rain(),
				config.snow(),
				config.hideIndoors(),
				dt);
		}
		else
		{
			scene.clear();
		}
		// Called every tick even with weather -1 or indoors; the second argument tells the audio
		// whether ambience is wanted.
		audio.update(currentWeather, outdoors && config.ambientSounds(), config.volume());
	}

	@Subscribe(priority = -100)
	public void onBeforeRender(BeforeRender event)
	{
		if (!running || scene == null || client.getGameState() != GameState.LOGGED_IN)
		{
			// The bridge is called on every exit path of this handler, including this early
			// return.
			WeatherSkyBridge.beforeRender(this);
			return;
		}
		long now = System.nanoTime();
		updateChoices(now);
		outdoors = !config.hideIndoors() || scene.isOutdoors();
		// The sky is driven only outdoors, with the sky option on and a known hour; otherwise the
		// original colour and HD lighting are restored and smoothing restarts.
		boolean active = outdoors && config.sky() && !Double.isNaN(currentHour);
		if (!active)
		{
			restoreSky();
			lighting.update(pluginManager, false, false, 1);
			hasColor = false;
			lastRender = 0;
			WeatherSkyBridge.beforeRender(this);
			return;
		}

		// Unknown weather (-1) is treated as 0 for colour and brightness so a fixed hour can still
		// be shown.
		int color = LanvitixWeatherSky.color(currentHour, Math.max(0, currentWeather));
		double target = LanvitixWeatherSky.brightness(currentHour, Math.max(0, currentWeather), config.nightBrightness());
		// Seconds since the last frame, capped at 0.25 so a long pause moves the colours only part
		// of the way.
		double dt = lastRender == 0 ? 0 : Math.max(0, Math.min(0.25, (now - lastRender) / 1_000_000_000.0));
		lastRender = now;
		// The first active frame snaps to the target instead of fading in from black.
		if (!hasColor)
		{
			red = color >> 16 & 0xff;
			green = color >> 8 & 0xff;
			blue = color & 0xff;
			brightness = target;
			hasColor = true;
		}
		else
		{
			// With 8 transition seconds and a 0.02 s frame, blend = 1 - exp(-0.01) ≈ 0.00995, so
			// each channel moves about 1% of its remaining gap.
			double blend = 1 - Math.exp(-dt * 4 / Math.max(2, Math.min(30, config.transitionSeconds())));
			red += ((color >> 16 & 0xff) - red) * blend;
			green += ((color >> 8 & 0xff) - green) * blend;
			blue += ((color & 0xff) - blue) * blend;
			brightness += (target - brightness) * blend;
		}

		int rendered = ((int) Math.round(red) << 16) | ((int) Math.round(green) << 8) | (int) Math.round(blue);
		// The colour to restore is captured when the plugin does not own the sky yet, or when the
		// skybox no longer holds the colour written last frame.
		if (!ownsSky || client.getSkyboxColor() != lastSky)
		{
			previousSky = client.getSkyboxColor();
		}
		ownsSky = true;
		lastSky = rendered;
		client.setSkyboxColor(rendered);
		lighting.update(pluginManager, true, config.hdLighting(), brightness);
		WeatherSkyBridge.beforeRender(this);
	}

	private void updateChoices(long now)
	{
		boolean ready = clock.isReady(now);
		// A fixed weather's code (0 or more) wins; SERVER uses the clock's weather once it is
		// ready, else -1.
		currentWeather = config.weather().code() >= 0 ? config.weather().code() : ready ? clock.weather() : -1;
		switch (config.time())
		{
			case DAY:
				currentHour = 12;
				break;
			case SUNSET:
				currentHour = 18;
				break;
			case NIGHT:
				currentHour = 0;
				break;
			case SERVER:
			default:
				// Without a ready clock the hour is NaN, which disables the sky in BeforeRender.
				currentHour = ready ? clock.hour(now) : Double.NaN;
				break;
		}
	}

	private void restoreSky()
	{
		// The old colour is put back only if the skybox still shows this plugin's colour, so a
		// colour set by other code is not overwritten.
		if (ownsSky && client.getSkyboxColor() == lastSky)
		{
			client.setSkyboxColor(previousSky);
		}
		ownsSky = false;
	}

	private void releaseEnvironment()
	{
		if (scene != null)
		{
			scene.clear();
		}
		audio.stop();
		lighting.restore();
		restoreSky();
		lastTick = 0;
		lastRender = 0;
		hasColor = false;
		currentWeather = -1;
		currentHour = Double.NaN;
		outdoors = false;
	}

	// The overlay draws nothing unless both conditions hold.
	boolean isRunning()
	{
		return running && client.getGameState() == GameState.LOGGED_IN;
	}

	boolean isOutdoors()
	{
		return outdoors;
	}

	boolean isClockReady(long now)
	{
		return clock.isReady(now);
	}

	double serverHour(long now)
	{
		return clock.hour(now);
	}

	int weatherCode()
	{
		return currentWeather;
	}

	boolean hdUnavailable()
	{
		return lighting.isUnavailable();
	}

	boolean audioUnavailable()
	{
		return audio.isUnavailable();
	}

	// Any code outside 0..4, including -1, reads as waiting for the server.
	String weatherLabel()
	{
		switch (currentWeather)
		{
			case 0:
				return "Clear";
			case 1:
				return "Cloudy";
			case 2:
				return "Rain";
			case 3:
				return "Snow";
			case 4:
				return "Storm";
			default:
				return "Waiting for server";
		}
	}

	float lightningAlpha(long now)
	{
		if (!running || !outdoors || !config.lightning() || currentWeather != 4)
		{
			return 0;
		}
		// one short flash every 47 seconds
		double epoch = clock.isReady(now) ? clock.epoch(now) : now / 1_000_000_000.0;
		// The phase uses the clock epoch when it is ready, else local nanoTime seconds. The flash
		// lasts the first 0.24 s of each cycle as a half sine: at phase 0.12 it returns 0.12 *
		// sin(π/2) = 0.12, the peak.
		double phase = epoch % 47.0;
		if (phase < 0.24)
		{
			double value = Math.sin(Math.PI * phase / 0.24);
			return (float) (value * 0.12);
		}
		return 0;
	}
}
