/*
 * Keeps a set of cloud and precipitation objects around the local player and moves them on each
 * call to update. update drops everything when the player is not logged in, is not in the
 * top-level world view, or is indoors while hideIndoors is set. It rebuilds the set when the
 * settings, view, plane or scene base change, or when the player jumps more than eight tiles. It
 * tops up the set once per second of accumulated time through fill, then drifts the clouds, wraps
 * every position into a square around the player and turns each object on or off. clear
 * deactivates all objects and resets the tracking state, so the next update starts over.
 */
package net.runelite.client.plugins.slayoraweather;

import java.util.ArrayList;
import java.util.List;

import net.runelite.api.Animation;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Model;
import net.runelite.api.Perspective;
import net.runelite.api.Player;
import net.runelite.api.RuneLiteObject;
import net.runelite.api.WorldView;
import net.runelite.api.coords.LocalPoint;

public final class LanvitixWeatherScene
{
	private final Client client;
	private final LanvitixWeatherModels models;
	/**
	 * Holds both clouds and precipitation; each entry owns a RuneLiteObject that is deactivated
	 * when it is removed.
	 */
	private final List<Particle> particles = new ArrayList<>();

	/**
	 * Computed signatures are never negative, so this start value forces a rebuild on the first
	 * update.
	 */
	private long signature = Long.MIN_VALUE;
	/**
	 * Accumulates clamped elapsed time; fill runs once it reaches 1000.
	 */
	private long refillMillis;
	private WorldView previousView;
	private int previousPlane = -1;
	private int baseX;
	private int baseY;
	private LocalPoint previousLocation;

	public LanvitixWeatherScene(Client client)
	{
		this.client = client;
		this.models = new LanvitixWeatherModels(client);
	}

	public boolean isOutdoors()
	{
		return LanvitixWeatherAreas.outdoors(client);
	}

	public int getObjectCount()
	{
		return particles.size();
	}

	public void update(int weather, int cloudStyle, int cloudDensity, int precipitationDensity,
		int quality, boolean cloudsEnabled, boolean rainEnabled, boolean snowEnabled,
		boolean hideIndoors, long elapsedMillis)
	{
		Player player = client.getLocalPlayer();
		WorldView view = client.getTopLevelWorldView();
		// The && binds tighter than ||, so the indoor check applies only when hideIndoors is set.
		if (client.getGameState() != GameState.LOGGED_IN || player == null || view == null || player.getWorldView() != view || hideIndoors && !isOutdoors())
		{
			clear();
			return;
		}

		LocalPoint location = player.getLocalLocation();
		if (location == null || !location.isInScene())
		{
			clear();
			return;
		}

		int clampedQuality = clamp(quality, 0, 2);
		int clampedCloudDensity = clamp(cloudDensity, 0, 100);
		int clampedPrecipitationDensity = clamp(precipitationDensity, 0, 100);
		int clampedCloudStyle = clamp(cloudStyle, 0, 3);
		int clampedWeather = clamp(weather, 0, 4);
		// Each setting gets its own bit field, so no two combinations share a signature: weather 0-4
		// fits in bits 0-2 and cloud style 0-3 in bits 3-4. Cloud density up to 100 times 32 stays
		// below 4096. Precipitation density up to 100 times 4096 stays below 524288. Quality 0-2
		// takes bits 19-20, and the flags take bits 21-24.
		long signature = clampedWeather
			+ clampedCloudStyle * 8L
			+ clampedCloudDensity * 32L
			+ clampedPrecipitationDensity * 4096L
			+ clampedQuality * 524288L
			+ (cloudsEnabled ? 1L << 21 : 0L)
			+ (rainEnabled ? 1L << 22 : 0L)
			+ (snowEnabled ? 1L << 23 : 0L)
			+ (hideIndoors ? 1L << 24 : 0L);
		// previousLocation is null after clear, which skips the jump check until one update has
		// stored a location.
		if (signature != this.signature || view != previousView || view.getPlane() != previousPlane
			|| view.getBaseX() != baseX || view.getBaseY() != baseY
			|| previousLocation != null && location.distanceTo(previousLocation) > 8 * Perspective.LOCAL_TILE_SIZE)
		{
			clear();
			this.signature = signature;
			previousView = view;
			previousPlane = view.getPlane();
			baseX = view.getBaseX();
			baseY = view.getBaseY();
			// Setting this to 1000 makes the refill below run in this same call.
			refillMillis = 1_000L;
		}
		// This is stored on every call, so the jump check compares consecutive calls rather than
		// the last rebuild.
		previousLocation = location;

		// For example, quality 1 at 50 percent gives 14 * 50 / 100 = 7 clouds, which weather 0
		// halves to 3.
		int cloudTarget = cloudsEnabled ? new int[] { 8, 14, 20 }[clampedQuality] * clampedCloudDensity / 100 : 0;
		if (clampedWeather == 0)
		{
			cloudTarget /= 2;
		}
		// Weather 3 with snow gives particle kind 2, weather 4 with rain gives 1, weather 2 with rain
		// gives 0, and anything else gives -1, which means no particles.
		int particleType = clampedWeather == 3 && snowEnabled ? 2 : clampedWeather == 4 && rainEnabled ? 1 : clampedWeather == 2 && rainEnabled ? 0 : -1;
		// Snow uses the smaller table; for example, rain at quality 2 and 50 percent gives 100 *
		// 50 / 100 = 50 particles.
		int particleBase = particleType == 2 ? new int[] { 12, 24, 40 }[clampedQuality] : new int[] { 24, 60, 100 }[clampedQuality];
		int particleTarget = particleType < 0 ? 0 : particleBase * clampedPrecipitationDensity / 100;
		// Cloud style 0 picks a profile from the weather (4 gives 2, 0 gives 1, anything else
		// gives 0); styles 1 to 3 map to profiles 0 to 2.
		int cloudProfile = clampedCloudStyle == 0
			? clampedWeather == 4 ? 2 : clampedWeather == 0 ? 1 : 0
			: clampedCloudStyle - 1;

		// Negative time counts as zero and steps are capped at 100 ms, so after a stall clouds
		// move at most 100 ms worth and a refill needs at least ten calls.
		long deltaMillis = Math.max(0L, Math.min(elapsedMillis, 100L));
		refillMillis += deltaMillis;
		// fill only adds objects; a lower target comes from a changed setting, which changes the
		// signature and clears the set first.
		if (refillMillis >= 1_000L)
		{
			refillMillis = 0L;
			fill(true, cloudTarget, cloudProfile, location, view);
			if (particleType >= 0)
			{
				fill(false, particleTarget, particleType, location, view);
			}
		}

		for (Particle particle : particles)
		{
			// This is the half-width of the wrapping square: 18 tiles for clouds and 7 for
			// precipitation.
			int range = particle.cloud ? 18 * Perspective.LOCAL_TILE_SIZE : 7 * Perspective.LOCAL_TILE_SIZE;
			// Only clouds drift, toward positive x and y; at weather 4 a 100 ms step moves a cloud
			// 5.5 local units in x.
			particle.x += particle.cloud ? deltaMillis * (clampedWeather == 4 ? 0.055 : 0.023) : 0.0;
			particle.y += particle.cloud ? deltaMillis * 0.006 : 0.0;
			particle.x = wrap(particle.x, location.getX(), range);
			particle.y = wrap(particle.y, location.getY(), range);

			int x = (int) particle.x;
			int y = (int) particle.y;
			// This hides particles on the outermost tile ring of the scene, clouds within 3 tiles
			// of the player, and covered tiles when hideIndoors is on. Shifting right by 7
			// turns 128-unit local coordinates into tile coordinates.
			boolean visible = x >= Perspective.LOCAL_TILE_SIZE && y >= Perspective.LOCAL_TILE_SIZE
				&& x < (view.getSizeX() - 1) * Perspective.LOCAL_TILE_SIZE
				&& y < (view.getSizeY() - 1) * Perspective.LOCAL_TILE_SIZE
				&& (!particle.cloud || Math.hypot(x - location.getX(), y - location.getY()) >= 3 * Perspective.LOCAL_TILE_SIZE)
				&& (!hideIndoors || !LanvitixWeatherAreas.covered(view, x >> 7, y >> 7));
			if (visible)
			{
				// A hidden particle keeps its last placed location until it becomes visible again.
				particle.object.setLocation(new LocalPoint(x, y, view), view.getPlane());
			}
			// setActive is called only when visibility changes.
			if (particle.object.isActive() != visible)
			{
				particle.object.setActive(visible);
			}
		}
	}

	/**
	 * Counts the existing particles of the requested kind and creates objects for the indexes from
	 * that count up to target, so repeated calls only fill gaps.
	 */
	private void fill(boolean cloud, int target, int style, LocalPoint center, WorldView view)
	{
		int count = 0;
		for (Particle particle : particles)
		{
			if (particle.cloud == cloud)
			{
				count++;
			}
		}

		int animationId = cloud ? 0 : style == 2 ? 2 : 1;
		Animation animation = models.animation(animationId);
		// Precipitation is skipped when its animation is missing, while clouds are still created
		// without one.
		if (!cloud && animation == null)
		{
			return;
		}
		for (int index = count; index < target; index++)
		{
			Model model = cloud ? models.cloud(style, index % 3) : models.precipitation(style, index % 3);
			if (model == null)
			{
				// A missing model leaves the count short, so a later fill tries this slot again.
				continue;
			}
			RuneLiteObject object = null;
			try
			{
				object = client.createRuneLiteObject();
				object.setModel(model);
				if (animation != null)
				{
					object.setAnimation(animation);
				}
				object.setShouldLoop(true);
				if (animation != null && animation.getNumFrames() > 0)
				{
					// Stepping the start frame by 7 per index keeps neighbouring particles out of
					// step.
					object.getAnimationController().setFrame(index * 7 % animation.getNumFrames());
				}
				object.setRadius(60);
				object.setDrawFrontTilesFirst(false);
				object.setOrientation(index * 683 & 2047);

				// Golden-angle spiral spreads the particles evenly around the center
				double radius = (cloud ? 18 : 7) * Perspective.LOCAL_TILE_SIZE * Math.sqrt((index + .5) / Math.max(1, target));
				double angle = index * 2.399963229728653;
				double x = center.getX() + Math.cos(angle) * radius;
				double y = center.getY() + Math.sin(angle) * radius;
				particles.add(new Particle(object, cloud, x, y));
			}
			catch (RuntimeException e)
			{
				// A failed object is deactivated and not added, so a later fill retries that slot.
				if (object != null)
				{
					object.setActive(false);
				}
			}
		}
	}

	public void clear()
	{
		for (Particle particle : particles)
		{
			particle.object.setActive(false);
		}
		particles.clear();
		signature = Long.MIN_VALUE;
		previousView = null;
		previousPlane = -1;
		previousLocation = null;
		refillMillis = 0L;
	}

	private static int clamp(int value, int min, int max)
	{
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Maps value into [center - range, center + range); for example, center 1000, range 896 and
	 * value 2000 give 1000 - 896 + (1896 % 1792) = 208.
	 */
	private static double wrap(double value, int center, int range)
	{
		double size = range * 2d;
		return center - range + (((value - center + range) % size) + size) % size;
	}

	/**
	 * Keeps a fractional position apart from the object, so small per-call drift adds up instead
	 * of being rounded away.
	 */
	private static final class Particle
	{
		final RuneLiteObject object;
		final boolean cloud;
		double x;
		double y;

		Particle(RuneLiteObject object, boolean cloud, double x, double y)
		{
			this.object = object;
			this.cloud = cloud;
			this.x = x;
			this.y = y;
		}
	}
}
