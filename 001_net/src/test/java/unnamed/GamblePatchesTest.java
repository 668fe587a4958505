/*
 * Checks the static helpers behind the Gamble patches, using reflective fakes of Model and
 * ModelData that record every method called on them. One helper builds a 64-character family
 * fingerprint for models of one fixed size, unchanged by quarter turns, translation and scale. The
 * normal-precision hook always returns 1 and fingerprints only compact fractional models. Other
 * helpers pack fractional Z, write precise turned vertices into HD's VertexWriteCache, reorder
 * faces through a private FaceView proxy, write unordered copy entries, and rotate one face of an
 * older HD payload.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import net.runelite.api.Model;
import net.runelite.api.ModelData;
import org.junit.jupiter.api.Test;
import rs117.hd152.renderer.zone.VertexWriteCache;
import rs117.hd152.renderer.zone.VertexWriteCache.Vertex;

class GamblePatchesTest
{
	/**
	 * Method names called on any fake, in order; a test clears the list before a call to see which
	 * getters that call reached.
	 */
	private final List<String> calls = new ArrayList<>();

	/**
	 * hashCode and equals use identity so a fake can serve as a map key. Every other method
	 * returns the map value or null, so a method with a primitive return type needs an entry or
	 * the proxy throws.
	 */
	private <T> T fake(Class<T> type, Map<String, Object> values)
	{
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) ->
		{
			calls.add(method.getName());
			return switch (method.getName())
			{
				case "hashCode" -> System.identityHashCode(proxy);
				case "equals" -> proxy == args[0];
				default -> values.get(method.getName());
			};
		}));
	}

	/** A fingerprint candidate: 2436 vertices and 4308 faces, each coordinate axis given by its own function. */
	private static float[][] vertices(float step)
	{
		float[][] axes = new float[3][2436];
		for (int i = 0; i < 2436; i++)
		{
			axes[0][i] = (i % 29) * step;
			axes[1][i] = (i / 29) * 0.5f;
			axes[2][i] = ((i * 7) % 31) / 32f;
		}
		return axes;
	}

	/**
	 * The three index arrays step through the vertices at different rates; every index stays
	 * within 0 to 2435.
	 */
	private static final int[] A = IntStream.range(0, 4308).map(f -> f % 2436).toArray();
	private static final int[] B = IntStream.range(0, 4308).map(f -> (f * 3 + 1) % 2436).toArray();
	private static final int[] C = IntStream.range(0, 4308).map(f -> (f * 5 + 2) % 2436).toArray();

	private static String fingerprint(float[] x, float[] y, float[] z)
	{
		return GambleModelPrecisionPatch.familyFingerprint(x, y, z, A, B, C);
	}

	@Test
	void fingerprintIgnoresQuarterTurnsPositionAndScaleButNotShape()
	{
		float[][] v = vertices(1.25f);
		String print = fingerprint(v[0], v[1], v[2]);
		assertEquals(64, print.length());

		float[][] moved = new float[3][2436];
		for (int i = 0; i < 2436; i++)
		{
			// Turned a quarter about Y, doubled and moved.
			moved[0][i] = v[2][i] * 2 + 3.5f;
			moved[1][i] = v[1][i] * 2 - 2;
			moved[2][i] = -v[0][i] * 2 + 10;
		}
		assertEquals(print, fingerprint(moved[0], moved[1], moved[2]));
		// Scaling x alone, from 1.25 to 1.5, changes the shape rather than the scale, so the
		// fingerprint must differ.
		assertNotEquals(print, fingerprint(vertices(1.5f)[0], v[1], v[2]));
		// The Model overload reads the same arrays through getters and must agree with the array
		// form.
		assertEquals(print, GambleModelPrecisionPatch.familyFingerprint(fake(Model.class, Map.of("getVerticesCount", 2436,
			"getFaceCount", 4308, "getVerticesX", v[0], "getVerticesY", v[1], "getVerticesZ", v[2],
			"getFaceIndices1", A, "getFaceIndices2", B, "getFaceIndices3", C))));
		assertFalse(GambleModelPrecisionPatch.accepts(v[0], v[1], v[2], A, B, C));
	}

	@Test
	void fingerprintRejectsOtherSizesOffGridCoincidentAndBadIndices()
	{
		float[][] v = vertices(1.25f);
		// Only three faces instead of 4308 gives the empty fingerprint.
		assertEquals("", GambleModelPrecisionPatch.familyFingerprint(v[0], v[1], v[2], new int[3], new int[3], new int[3]));
		// Any wrong size, a null axis, or all vertices at one point gives the empty fingerprint as
		// well.
		assertEquals("", fingerprint(v[0], v[1], new float[2435]));
		assertEquals("", fingerprint(null, v[1], v[2]));
		assertEquals("", fingerprint(new float[2436], new float[2436], new float[2436]));
		assertEquals("", GambleModelPrecisionPatch.familyFingerprint((Model) null));
		float[] offGrid = v[0].clone();
		// Adding 0.01 moves one x off the grid the others lie on, and a NaN is refused the same
		// way.
		offGrid[5] += 0.01f;
		assertEquals("", fingerprint(offGrid, v[1], v[2]));
		offGrid[5] = Float.NaN;
		assertEquals("", fingerprint(offGrid, v[1], v[2]));
		int[] badIndex = A.clone();
		// 2436 is one past the last vertex.
		badIndex[9] = 2436;
		assertEquals("", GambleModelPrecisionPatch.familyFingerprint(v[0], v[1], v[2], badIndex, B, C));
	}

	@Test
	void normalPrecisionStaysOneAndFingerprintsOnlyFractionalCompactModels()
	{
		assertEquals(1f, GambleModelPrecisionPatch.normalPrecision(null));
		float[][] v = vertices(1.25f);
		float[] whole = new float[2436];
		float[] wide = v[0].clone();
		float[] notANumber = v[0].clone();
		for (int i = 0; i < whole.length; i++)
		{
			whole[i] = i % 50;
		}
		// With x = -1000, x spans from -1000 to 28 × 1.25 = 35, that is 1035 units, more than the
		// 1023 allowed.
		wide[0] = -1000;
		notANumber[1] = Float.NaN;
		// The cases are a null z, an empty z, whole-number coordinates, a too-wide x, a NaN x and
		// finally the valid fractional model.
		float[][][] cases = {{v[0], v[1], null}, {v[0], v[1], new float[0]}, {whole, whole, whole}, {wide, v[1], v[2]},
			{notANumber, v[1], v[2]}, {v[0], v[1], v[2]}};
		for (int i = 0; i < cases.length; i++)
		{
			// A HashMap is used because Map.of refuses null values, and the first case needs a
			// null z.
			Map<String, Object> values = new HashMap<>(Map.of("getVerticesCount", 2436, "getFaceCount", 4308,
				"getFaceIndices1", A, "getFaceIndices2", B, "getFaceIndices3", C,
				"getVerticesX", cases[i][0], "getVerticesY", cases[i][1]));
			values.put("getVerticesZ", cases[i][2]);
			calls.clear();
			assertEquals(1f, GambleModelPrecisionPatch.normalPrecision(fake(ModelData.class, values)));
			// Only the last, fractional and within 1023 units on each axis, reaches the fingerprint.
			assertEquals(i == cases.length - 1, calls.contains("getFaceIndices1"), "case " + i);
		}
		calls.clear();
		// With 3 vertices and 1 face the hook stops before reading any vertex array, so the size
		// check comes first.
		assertEquals(1f, GambleModelPrecisionPatch.normalPrecision(fake(ModelData.class, Map.of("getVerticesCount", 3, "getFaceCount", 1))));
		assertFalse(calls.contains("getVerticesX"));
	}

	@Test
	void packZKeepsIntegerZLowAndFlagWithFractionsHigh()
	{
		// Each fraction is stored in 32nds: 0.5, 0.25 and 0.40625 give 16, 8 and 13 in five-bit
		// slots, with flag 0x8000, all in the high half; the whole part of z, 7, fills the low
		// half.
		assertEquals((0x8000 | 16 | 8 << 5 | 13 << 10) << 16 | 7, GambleStaticVertexPrecision.packZ(10.5f, 3.25f, 7.40625f));
		// The whole part is the floor: -1.5 gives -2, written as 0xFFFE, with the remaining 0.5
		// stored as 16 in the z slot.
		assertEquals((0x8000 | 16 << 10) << 16 | 0xFFFE, GambleStaticVertexPrecision.packZ(0, 0, -1.5f));
	}

	@Test
	void writePutsTheTurnedGridVertexOnlyWhenPreciseAndRepresentable()
	{
		Model model = fake(Model.class, Map.of("getVerticesX", new float[]{1.5f, 0.01f, 40000},
			"getVerticesY", new float[]{2.25f, 1, 1}, "getVerticesZ", new float[]{-3.125f, 1, 1}));
		VertexWriteCache writer = new VertexWriteCache();
		// A quarter turn (masked from 2560) takes (x, z) to (z, -x) before the offset.
		GambleStaticVertexPrecision.write(writer, 1, 2, 3, 0, 1, 0, 4, 5, 6, 7, model, 0, 2560, 100, 10, 200, true);
		// Not precise, so the ordinary vertex from the leading arguments is written instead.
		GambleStaticVertexPrecision.write(writer, 1, 2, 3, 0, 1, 0, 4, 5, 6, 7, model, 0, 0, 100, 10, 200, false);
		// Vertices 1 and 2, whose x is 0.01 and 40000, also fall back to the ordinary vertex.
		GambleStaticVertexPrecision.write(writer, 1, 2, 3, 0, 1, 0, 4, 5, 6, 7, model, 1, 0, 0, 0, 0, true);
		GambleStaticVertexPrecision.write(writer, 1, 2, 3, 0, 1, 0, 4, 5, 6, 7, model, 2, 0, 0, 0, 0, true);
		Vertex fallback = new Vertex(false, 1, 2, 3, 0, 1, 0, 4, 5, 6, 7);
		assertEquals(List.of(new Vertex(true, 96.875f, 12.25f, 198.5f, 0, 1, 0, 4, 5, 6, 7), fallback, fallback, fallback),
			writer.getVertices());
	}

	/**
	 * FaceView is private, so it is built by reflection as an InvocationHandler and wrapped in a
	 * Model proxy.
	 */
	private static Model faceView(Model model, int[] order, boolean global) throws ReflectiveOperationException
	{
		Constructor<?> view = Class.forName("unnamed.GambleModelBatchingPatch$FaceView")
			.getDeclaredConstructor(Model.class, int[].class, boolean.class);
		view.setAccessible(true);
		return (Model) Proxy.newProxyInstance(Model.class.getClassLoader(), new Class<?>[]{Model.class},
			(InvocationHandler) view.newInstance(model, order, global));
	}

	@Test
	void faceViewReordersFaceArraysOnceAndGlobalViewsCountTheirOrder() throws ReflectiveOperationException
	{
		int faces = GambleModelBatchingPatch.FACE_COUNT;
		byte[] alpha = new byte[faces];
		alpha[0] = 7;
		float[] vertexX = new float[faces];
		int[] shortColors = new int[3];
		Model model = fake(Model.class, Map.of("getFaceCount", faces, "getFaceIndices1", IntStream.range(0, faces).toArray(),
			"getFaceTransparencies", alpha, "getVerticesX", vertexX, "getFaceColors1", shortColors));

		// Each position takes the next face, so face 0's data moves to the last position.
		Model view = faceView(model, IntStream.range(0, faces).map(face -> (face + 1) % faces).toArray(), false);
		assertEquals(1, view.getFaceIndices1()[0]);
		assertEquals(0, view.getFaceIndices1()[faces - 1]);
		assertEquals(7, view.getFaceTransparencies()[faces - 1]);
		// Two calls return the same array, so the reordered copy is built once and then reused.
		assertTrue(view.getFaceIndices1() == view.getFaceIndices1(), "built once");
		// Vertex arrays and this colour array come back as the same instances, not copies.
		assertSame(vertexX, view.getVerticesX());
		assertSame(shortColors, view.getFaceColors1());
		assertEquals(faces, view.getFaceCount());
		// A non-global view keeps the patch's fixed LIMIT and is not treated as a target.
		assertEquals(GambleModelBatchingPatch.LIMIT, GambleModelBatchingPatch.uploadLimit(view));
		assertFalse(GambleModelBatchingPatch.isTarget(view));

		// A global view counts only the faces in its order array, three here, and uses that count
		// as its upload limit.
		Model global = faceView(model, new int[]{2, 0, 1}, true);
		assertArrayEquals(new int[]{2, 0, 1}, global.getFaceIndices1());
		assertEquals(3, global.getFaceCount());
		assertEquals(3, GambleModelBatchingPatch.uploadLimit(global));
	}

	@Test
	void unorderedCopiesTakeSixTrianglesAnEntry()
	{
		IntBuffer buffer = IntBuffer.allocate(24);
		// 45 vertices make 15 triangles, split 6, 6 and 3. Each entry is 8 ints, and the three
		// offsets advance by 18 vertices at a time: 100, 118, 136; 200, 218, 236; 1000, 1018,
		// 1036.
		assertEquals(3, GambleModelBatchingPatch.writeUnorderedCopies(buffer, 100, 200, 45, 1000));
		assertArrayEquals(new int[]{100, 200, 6, 1000, 0, 0, 0, 0, 118, 218, 6, 1018, 0, 0, 0, 0, 136, 236, 3, 1036, 0, 0, 0, 0},
			buffer.array());
		IntBuffer noUvs = IntBuffer.allocate(8);
		// A negative UV offset is written as -1.
		assertEquals(1, GambleModelBatchingPatch.writeUnorderedCopies(noUvs, 0, -5, 3, 0));
		assertEquals(-1, noUvs.get(1));
		assertEquals(0, GambleModelBatchingPatch.writeUnorderedCopies(IntBuffer.allocate(0), 0, 0, 0, 0));
		// A vertex count that is not a multiple of three, or that is negative, is refused with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> GambleModelBatchingPatch.writeUnorderedCopies(noUvs, 0, 0, 4, 0));
		assertThrows(IllegalArgumentException.class, () -> GambleModelBatchingPatch.writeUnorderedCopies(noUvs, 0, 0, -3, 0));
	}

	@Test
	void oldHdPayloadTurnsXAndZOfOneFaceAfterTheOffset()
	{
		IntBuffer vertices = IntBuffer.allocate(20);
		FloatBuffer normals = FloatBuffer.allocate(20);
		for (int i = 0; i < 20; i++)
		{
			vertices.put(i, Float.floatToRawIntBits(i + 1));
			normals.put(i, -(i + 1));
		}
		// The payload is filled with 1 to 20, with each normal the negative of its position value,
		// so every moved component can be traced back to where it came from.
		GambleModelBatchingPatch.rotateOldHdPayload(vertices, normals, 4, 1, 512);
		for (int i = 0; i < 20; i++)
		{
			// Components 4 to 15 hold the face's three vertices; x takes z and z takes -x.
			int from = i < 4 || i >= 16 || i % 2 == 1 ? i : i % 4 == 0 ? i + 2 : i - 2;
			// For example, position 4 takes the value at 6, which is 7, and position 6 takes minus
			// the value at 4, which is -5.
			float sign = from == i || i % 4 == 0 ? 1 : -1;
			assertEquals(sign * (from + 1), Float.intBitsToFloat(vertices.get(i)), "position " + i);
			assertEquals(-sign * (from + 1), normals.get(i), "normal " + i);
		}
	}
}
