/*
 * Unit-tests FirstPersonGpuVisibility.isVisible with interface proxies instead of a running
 * client. Each fake answers getters from a map keyed by method name. The tests place a model
 * before, at, behind and far to the side of a level camera. They also check that any unusable
 * input (null client or model, negative radius, zero zoom, or a zero-width clip range) is treated
 * as visible rather than culled.
 */
package net.runelite.client.plugins.firstperson;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Map;

import net.runelite.api.Client;
import net.runelite.api.Model;
import org.junit.jupiter.api.Test;

class FirstPersonGpuVisibilityTest
{
	/**
	 * Every call is answered by Map.get on the method name, so overloads share one value and
	 * unmapped methods return null; an unmapped method with a primitive result would fail on
	 * unboxing.
	 */
	private static <T> T fake(Class<T> type, Map<String, Object> values)
	{
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
			(proxy, method, args) -> values.get(method.getName())));
	}

	private static Client client(int zoom, int left, int right)
	{
		// The vertical clip range is fixed at -167..167, and only zoom and the horizontal clip
		// bounds vary per test.
		return fake(Client.class, Map.of("get3dZoom", zoom, "getRasterizer3D_clipNegativeMidX", left,
			"getRasterizer3D_clipMidX2", right, "getRasterizer3D_clipNegativeMidY", -167, "getRasterizer3D_clipMidY2", 167));
	}

	private static Model box(int radius)
	{
		// getXYZMag supplies the radius used for the bounding test, and height and bottom are
		// fixed at 100 and 10.
		return fake(Model.class, Map.of("getXYZMag", radius, "getModelHeight", 100, "getBottomY", 10));
	}

	/** Level camera looking along +Y; the model at (x, 0, depth) from it. */
	private static boolean visible(Client client, Model model, int x, int depth)
	{
		return FirstPersonGpuVisibility.isVisible(client, model, 0, 65536, 0, 65536, x, 0, depth);
	}

	@Test
	void onlyACertainMissIsHidden()
	{
		Client client = client(512, -256, 256);
		assertTrue(visible(client, box(50), 0, 1000));
		assertTrue(visible(client, box(50), 0, 0));
		// Depth -1000 puts the model behind the camera, and x 100000 puts it far outside the
		// 256-wide clip range.
		assertFalse(visible(client, box(50), 0, -1000));
		assertFalse(visible(client, box(50), 100_000, 1000));
	}

	@Test
	void inputsThatCannotBeTestedCountAsVisible()
	{
		// Each model is behind the camera, which a usable input would hide.
		assertTrue(visible(null, box(50), 0, -1000));
		assertTrue(visible(client(512, -256, 256), null, 0, -1000));
		assertTrue(visible(client(512, -256, 256), box(-1), 0, -1000));
		assertTrue(visible(client(0, -256, 256), box(50), 0, -1000));
		// Left and right clip bounds are both 256, which leaves no width to test against.
		assertTrue(visible(client(512, 256, 256), box(50), 0, -1000));
	}
}
