/*
 * Defines the settings the weather plugin reads on every client tick and render. They cover
 * whether the weather and time of day follow the server or are fixed, sky and HD lighting changes,
 * cloud and precipitation amounts with a quality tier, and optional lightning and ambience.
 * Sections group the items in the settings panel. When any key in this group changes, the plugin
 * clears its scene objects so the next tick rebuilds them with the new values.
 */
package net.runelite.client.plugins.slayoraweather;

import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;
import net.runelite.client.config.ConfigSection;
import net.runelite.client.config.Range;

@ConfigGroup(LanvitixWeatherConfig.GROUP)
public interface LanvitixWeatherConfig extends Config
{
	String GROUP = "slayoraweather";

	/**
	 * Each code is the weather number the plugin passes to the sky, scene and audio code. SERVER's
	 * -1 means no fixed choice, so the plugin uses the clock's weather instead. Codes 0 to 4 line
	 * up with the labels the plugin shows in its status text.
	 */
	enum Weather
	{
		SERVER("Server weather", -1),
		CLEAR("Clear", 0),
		CLOUDY("Cloudy", 1),
		RAIN("Rain", 2),
		SNOW("Snow", 3),
		STORM("Storm", 4);

		private final String label;
		private final int code;

		Weather(String label, int code)
		{
			this.label = label;
			this.code = code;
		}

		public int code()
		{
			return code;
		}

		/**
		 * The settings panel shows enum values by toString, so players see the label and not the
		 * constant name.
		 */
		@Override
		public String toString()
		{
			return label;
		}
	}

	/**
	 * Only SERVER depends on the clock; the plugin maps DAY, SUNSET and NIGHT to the fixed hours
	 * 12, 18 and 0.
	 */
	enum Time
	{
		SERVER,
		DAY,
		SUNSET,
		NIGHT
	}

	/**
	 * The plugin passes this choice to the scene by ordinal, so reordering the constants changes
	 * which style is drawn; the same holds for Quality.
	 */
	enum Clouds
	{
		AUTOMATIC,
		SOFT,
		WISPY,
		STORM
	}

	enum Quality
	{
		LOW,
		MEDIUM,
		HIGH
	}

	@ConfigSection(
		name = "World and time",
		description = "Follow the server or choose your own appearance",
		position = 0
	)
	String WORLD = "world";

	@ConfigSection(
		name = "Clouds and precipitation",
		description = "Weather objects in the game world",
		position = 1
	)
	String EFFECTS = "effects";

	@ConfigSection(
		name = "Sound and performance",
		description = "Optional ambience and effect limits",
		position = 2
	)
	String PERFORMANCE = "performance";

	@ConfigItem(
		keyName = "weather",
		name = "Weather",
		description = "Server weather follows the shared weather cycle. Other choices change only your view.",
		position = 0,
		section = WORLD
	)
	default Weather weather()
	{
		return Weather.CLEAR;
	}

	@ConfigItem(
		keyName = "time",
		name = "Time of day",
		description = "SERVER follows the server clock; DAY, SUNSET and NIGHT are fixed visual choices.",
		position = 1,
		section = WORLD
	)
	default Time time()
	{
		return Time.DAY;
	}

	@ConfigItem(
		keyName = "sky",
		name = "Sky and day/night",
		description = "Replace the outdoor background with a sky that changes through dawn, day, sunset and night",
		position = 2,
		section = WORLD
	)
	default boolean sky()
	{
		return true;
	}

	@ConfigItem(
		keyName = "hdLighting",
		name = "117 HD lighting",
		description = "Gently adjust outdoor 117 HD brightness with the time and weather; your saved HD settings are preserved",
		position = 3,
		section = WORLD
	)
	default boolean hdLighting()
	{
		return true;
	}

	/**
	 * Passed unchanged to the sky brightness calculation along with the current hour and weather
	 * code.
	 */
	@Range(min = 45, max = 100)
	@ConfigItem(
		keyName = "nightBrightness",
		name = "Night brightness (%)",
		description = "Brightness relative to your normal HD setting. Higher values keep combat easier to see.",
		position = 4,
		section = WORLD
	)
	default int nightBrightness()
	{
		return 70;
	}

	/**
	 * Sets the speed of the plugin's exponential sky blend, 1 - exp(-dt * 4 / seconds) per frame.
	 * After this many seconds about 98% of a change has been applied, because exp(-4) is about
	 * 0.018. The plugin clamps the value to 2..30 again before using it.
	 */
	@Range(min = 2, max = 30)
	@ConfigItem(
		keyName = "transitionSeconds",
		name = "Transition seconds",
		description = "How gradually a change of weather or time changes the sky",
		position = 5,
		section = WORLD
	)
	default int transitionSeconds()
	{
		return 8;
	}

	/**
	 * When off, the plugin treats every location as outdoors, so clouds, sky and sound keep
	 * running beneath roofs and underground.
	 */
	@ConfigItem(
		keyName = "hideIndoors",
		name = "Hide indoors",
		description = "Hide weather beneath roofs and in caves or underground instances",
		position = 6,
		section = WORLD
	)
	default boolean hideIndoors()
	{
		return true;
	}

	/**
	 * Controls only the status box; the lightning flash is drawn whether or not this is on.
	 */
	@ConfigItem(
		keyName = "showStatus",
		name = "Show weather and clock",
		description = "Show a small weather status and the synchronized server time",
		position = 7,
		section = WORLD
	)
	default boolean showStatus()
	{
		return false;
	}
	/**
	 * The plugin does not pass this flag to the scene directly; it goes through the HD bridge,
	 * whose result is what the scene receives.
	 */
	@ConfigItem(
		keyName = "clouds",
		name = "Clouds",
		description = "Show moving cloud models above outdoor areas",
		position = 0,
		section = EFFECTS
	)
	default boolean clouds()
	{
		return true;
	}

	@ConfigItem(
		keyName = "cloudStyle",
		name = "Cloud style",
		description = "Automatic follows the weather; select soft, wispy or dark storm clouds yourself",
		position = 1,
		section = EFFECTS
	)
	default Clouds cloudStyle()
	{
		return Clouds.AUTOMATIC;
	}

	/**
	 * Handed to the scene as a raw 0 to 100 value, together with the quality ordinal.
	 */
	@Range(min = 0, max = 100)
	@ConfigItem(
		keyName = "cloudDensity",
		name = "Cloud amount",
		description = "Cloud density within the selected quality limit",
		position = 2,
		section = EFFECTS
	)
	default int cloudDensity()
	{
		return 35;
	}

	@ConfigItem(
		keyName = "rain",
		name = "Rain",
		description = "Show rain during rainy and stormy weather",
		position = 3,
		section = EFFECTS
	)
	default boolean rain()
	{
		return true;
	}

	@ConfigItem(
		keyName = "snow",
		name = "Snow",
		description = "Show falling snow during snowy weather",
		position = 4,
		section = EFFECTS
	)
	default boolean snow()
	{
		return true;
	}

	@Range(min = 0, max = 100)
	@ConfigItem(
		keyName = "precipitationDensity",
		name = "Rain / snow amount",
		description = "Amount of precipitation within the selected quality limit",
		position = 5,
		section = EFFECTS
	)
	default int precipitationDensity()
	{
		return 40;
	}

	/**
	 * The overlay flashes only while this is on, the current weather code is 4 and the player
	 * counts as outdoors.
	 */
	@ConfigItem(
		keyName = "lightning",
		name = "Lightning flashes",
		description = "Optional brief storm flashes in the game viewport. Leave off if sensitive to flashing effects.",
		position = 6,
		section = EFFECTS
	)
	default boolean lightning()
	{
		return false;
	}

	@ConfigItem(
		keyName = "quality",
		name = "Effect quality",
		description = "Limits weather object counts; choose LOW on slower computers",
		position = 0,
		section = PERFORMANCE
	)
	default Quality quality()
	{
		return Quality.MEDIUM;
	}

	@ConfigItem(
		keyName = "ambientSounds",
		name = "Weather sounds",
		description = "Play gentle procedural rain and wind ambience while weather is visible",
		position = 1,
		section = PERFORMANCE
	)
	default boolean ambientSounds()
	{
		return false;
	}

	/**
	 * Passed to the audio update on every client tick. Ambience is requested only while
	 * ambientSounds is on and the player counts as outdoors.
	 */
	@Range(min = 0, max = 100)
	@ConfigItem(
		keyName = "volume",
		name = "Weather volume",
		description = "Volume of weather ambience and distant storm rumbles",
		position = 2,
		section = PERFORMANCE
	)
	default int volume()
	{
		return 25;
	}

}
