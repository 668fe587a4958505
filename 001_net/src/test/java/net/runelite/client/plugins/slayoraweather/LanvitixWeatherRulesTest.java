/*
 * Checks two rules of the weather plugin that need no running client. LanvitixWeatherClock accepts
 * a varp snapshot only when its commit value changes and the snapshot is valid, and it stops being
 * ready STALE_NANOS after the accept. LanvitixWeatherAreas counts a tile as covered when the plane
 * above it has a roof setting or when the tile lies outside the known settings.
 */
package net.runelite.client.plugins.slayoraweather;

import java.lang.reflect.Proxy;

import net.runelite.api.WorldView;
import org.junit.jupiter.api.Test;

import static net.runelite.client.plugins.slayoraweather.LanvitixWeatherClock.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LanvitixWeatherRulesTest
{
	@Test
	void clockTakesWholeSnapshotsAndGoesStale()
	{
		// Sized to WEATHER_VARP + 1, so every index written below must be at most WEATHER_VARP.
		int[] vars = new int[WEATHER_VARP + 1];
		vars[SCHEMA_VARP] = SCHEMA;
		vars[COMMIT_VARP] = 1;
		vars[EPOCH_VARP] = 1_700_000_000;
		vars[OFFSET_VARP] = -3600;
		vars[WEATHER_VARP] = 2;
		LanvitixWeatherClock clock = new LanvitixWeatherClock();

		assertTrue(clock.accept(vars, 0));
		assertFalse(clock.accept(vars, 1), "same commit is no update");
		assertEquals(2, clock.weather());
		// The hour comes from (epoch + offset) mod 86400 / 3600: 1 699 996 400 mod 86 400 is 76
		// 400, which gives about 21.22 hours.
		assertEquals((1_700_000_000L - 3600) % 86_400 / 3600d, clock.hour(0), 1e-9);
		assertTrue(clock.isReady(STALE_NANOS - 1));
		// Readiness is measured from the accept time of 0 and ends exactly at STALE_NANOS.
		assertFalse(clock.isReady(STALE_NANOS));

		vars[COMMIT_VARP] = 2;
		vars[WEATHER_VARP] = 5;
		// A new commit carrying weather 5 is rejected and also clears the clock, so the earlier
		// snapshot is lost.
		assertFalse(clock.accept(vars, 0));
		assertFalse(clock.isReady(0), "a bad snapshot clears the clock");
	}

	@Test
	void roofsAboveAndUnknownTilesCountAsCovered()
	{
		byte[][][] settings = new byte[2][4][4];
		// Setting 4 on plane 1 over tile (2,2) acts as the roof above that tile on plane 0.
		settings[1][2][2] = 4;
		// A view of these settings, on plane 0, with no scene.
		WorldView view = (WorldView) Proxy.newProxyInstance(WorldView.class.getClassLoader(), new Class<?>[]{WorldView.class},
			(proxy, method, args) -> method.getName().equals("getTileSettings") ? settings : method.getReturnType() == int.class ? 0 : null);

		// (2,2) lies under the roof, (1,2) has nothing above it, and (4,0) lies past the 4 × 4
		// settings, so it counts as covered.
		assertTrue(LanvitixWeatherAreas.covered(view, 2, 2));
		assertFalse(LanvitixWeatherAreas.covered(view, 1, 2));
		assertTrue(LanvitixWeatherAreas.covered(view, 4, 0));
	}
}
