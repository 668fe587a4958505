// Stand-in for the host renderers and world map: an example doing their part on a model, tiles and sprites of its own.
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import net.runelite.api.Client;
import net.runelite.api.Model;
import net.runelite.api.ModelData;
import net.runelite.api.Tile;
import net.runelite.api.coords.WorldPoint;
import net.runelite.client.plugins.firstperson.FirstPersonGpuVisibility;
import net.runelite.client.plugins.slayoravisuals.DonatorGroundBlending;
import rs117.hd152.renderer.zone.VertexWriteCache;
import unnamed.GambleModelBatchingPatch;
import unnamed.GambleModelPrecisionPatch;
import unnamed.GambleStaticVertexPrecision;

/** Makes the renderer's and world map's calls into the product on inputs it builds, and prints what they return. */
public final class RendererExample
{
	private RendererExample()
	{
	}

	/** An object of the given host interfaces answering each getter from the map. */
	private static Object fake(Map<String, Object> values, Class<?>... types)
	{
		// Any method not in the map answers null here, where a real `Client` or `Model` computes
		// each value. A getter with a primitive return then throws `NullPointerException` when the
		// proxy unboxes that null.
		return Proxy.newProxyInstance(RendererExample.class.getClassLoader(), types, (proxy, method, args) ->
			switch (method.getName())
			{
				case "hashCode" -> System.identityHashCode(proxy);
				case "equals" -> proxy == args[0];
				case "toString" -> "example " + types[0].getSimpleName();
				default -> values.get(method.getName());
			});
	}

	/** 2436 vertices on the 1/32 grid and 4308 faces: a size the fingerprint accepts as a candidate. */
	private static Model shape(boolean quarterTurned)
	{
		float[] x = new float[2436], y = new float[2436], z = new float[2436];
		for (int i = 0; i < x.length; i++)
		{
			float across = (i % 29) * 1.25f, deep = ((i * 7) % 31) / 32f;
			x[i] = quarterTurned ? deep : across;
			y[i] = (i / 29) * 0.5f - 20;
			z[i] = quarterTurned ? -across : deep;
		}
		int[] a = new int[4308], b = new int[4308], c = new int[4308];
		for (int f = 0; f < a.length; f++)
		{
			a[f] = f % x.length;
			b[f] = (f * 3 + 1) % x.length;
			c[f] = (f * 5 + 2) % x.length;
		}
		return (Model) fake(Map.of("getVerticesCount", x.length, "getFaceCount", a.length,
			"getVerticesX", x, "getVerticesY", y, "getVerticesZ", z,
			"getFaceIndices1", a, "getFaceIndices2", b, "getFaceIndices3", c), Model.class, ModelData.class);
	}

	private static void show(String call, Callable<Object> result)
	{
		Object value;
		try
		{
			value = result.call();
		}
		catch (Exception e)
		{
			value = e.getClass().getSimpleName() + ": " + e.getMessage();
		}
		System.out.println(call + " -> " + (value instanceof int[] ints ? Arrays.toString(ints) : value));
	}

	public static void main(String[] args)
	{
		Model model = shape(false);
		Model turned = shape(true);
		System.out.println("== model precision (2436 vertices, 4308 faces; the same model turned a quarter)");
		show("familyFingerprint(model)", () -> GambleModelPrecisionPatch.familyFingerprint(model));
		show("familyFingerprint(turned)", () -> GambleModelPrecisionPatch.familyFingerprint(turned));
		show("accepts(model)", () -> GambleModelPrecisionPatch.accepts(model));
		show("normalPrecision(model)", () -> GambleModelPrecisionPatch.normalPrecision((ModelData) model));

		System.out.println("== static vertex precision");
		show("enabled(model, patchOff=false, invisBits=0)", () -> GambleStaticVertexPrecision.enabled(model, false, 0));
		show("packZ(10.5, 3.25, 7.40625)", () -> String.format("0x%08X", GambleStaticVertexPrecision.packZ(10.5f, 3.25f, 7.40625f)));
		VertexWriteCache writer = new VertexWriteCache();
		// Vertex 1 is (1.25, -20, 0.21875): turned a quarter (orientation 512) and offset by (64, 8, 128).
		GambleStaticVertexPrecision.write(writer, 65, -12, 129, 0, 1, 0, 0, 0x1234, 0x1234, 0x1234, model, 1, 512, 64, 8, 128, true);
		GambleStaticVertexPrecision.write(writer, 65, -12, 129, 0, 1, 0, 0, 0x1234, 0x1234, 0x1234, model, 1, 512, 64, 8, 128, false);
		// Turned an eighth (orientation 256), the vertex leaves the 1/32 grid.
		GambleStaticVertexPrecision.write(writer, 65, -12, 129, 0, 1, 0, 0, 0x1234, 0x1234, 0x1234, model, 1, 256, 64, 8, 128, true);
		writer.getVertices().forEach(vertex -> System.out.println("written " + vertex));

		System.out.println("== model batching");
		show("isTarget(model)", () -> GambleModelBatchingPatch.isTarget(model));
		show("uploadView(model) == model", () -> GambleModelBatchingPatch.uploadView(model) == model);
		show("uploadLimit(model)", () -> GambleModelBatchingPatch.uploadLimit(model));
		show("globallyOrderedView(model, {2, 0, 1})", () -> GambleModelBatchingPatch.globallyOrderedView(model, new int[]{2, 0, 1}));
		IntBuffer copies = IntBuffer.allocate(24);
		show("writeUnorderedCopies(buffer, 100, 200, 45, 1000)", () -> GambleModelBatchingPatch.writeUnorderedCopies(copies, 100, 200, 45, 1000));
		show("  buffer", copies::array);
		char[][] buckets = {new char[4]};
		show("ensureDistanceBucket(full bucket of 4, policy=true) length", () ->
		{
			GambleModelBatchingPatch.ensureDistanceBucket(buckets, new char[]{4}, 0, true);
			return buckets[0].length;
		});
		IntBuffer positions = IntBuffer.allocate(12);
		FloatBuffer normals = FloatBuffer.allocate(12);
		for (int i = 0; i < 12; i++)
		{
			positions.put(i, Float.floatToRawIntBits(i + 1));
		}
		GambleModelBatchingPatch.rotateOldHdPayload(positions, normals, 0, 1, 512);
		float[] turnedPositions = new float[12];
		for (int i = 0; i < 12; i++)
		{
			turnedPositions[i] = Float.intBitsToFloat(positions.get(i));
		}
		System.out.println("rotateOldHdPayload(1..12, one face, 512) -> " + Arrays.toString(turnedPositions));
		show("recordSortedFace outside globalFaceOrder", () -> GambleModelBatchingPatch.recordSortedFace(null, model, 0, null, null));
		Client client = (Client) fake(Map.of("get3dZoom", 512, "getRasterizer3D_clipNegativeMidX", -256,
			"getRasterizer3D_clipMidX2", 256, "getRasterizer3D_clipNegativeMidY", -167, "getRasterizer3D_clipMidY2", 167), Client.class);
		show("globalFaceOrder(client, model, ...)", () -> GambleModelBatchingPatch.globalFaceOrder(client, null, model, 0, 0, 0, 0,
			RendererExample.class.getClassLoader()));
		Object oldHd = new Object()
		{
			final Client client = (Client) fake(Map.of(), Client.class);
		};
		show("drawOldHdGlobal(plugin, model, ...)", () ->
		{
			GambleModelBatchingPatch.drawOldHdGlobal(oldHd, null, model, 0, 0, 0, 0, 0L);
			return "drawn";
		});

		System.out.println("== ground blending");
		for (int[] at : new int[][]{{5760, 9600, 0}, {5887, 9663, 0}, {5888, 9630, 0}, {5800, 9599, 0}, {5800, 9630, 1}})
		{
			Tile tile = (Tile) fake(Map.of("getWorldLocation", new WorldPoint(at[0], at[1], at[2])), Tile.class);
			show("useDefaultColor(" + Arrays.toString(at) + ")", () -> DonatorGroundBlending.useDefaultColor(tile));
		}

		System.out.println("== mapscene sprites (3 sprites)");
		wy[] sprites = {new wy(new int[1], 1, 1), new wy(new int[1], 1, 1), new wy(new int[1], 1, 1)};
		for (int id : new int[]{1, 3, -1, 65535})
		{
			show("get(sprites, " + id + ")", () ->
			{
				wy sprite = LanvitixMapsceneSprites.get(sprites, id);
				return sprite == null ? null : "sprite " + Arrays.asList(sprites).indexOf(sprite);
			});
		}

		System.out.println("== first-person visibility (zoom 512, level camera; a 100-wide, 110-high model)");
		Model box = (Model) fake(Map.of("getXYZMag", 50, "getModelHeight", 100, "getBottomY", 10), Model.class);
		show("ahead at depth 1000", () -> FirstPersonGpuVisibility.isVisible(client, box, 0, 65536, 0, 65536, 0, 0, 1000));
		show("behind at depth -1000", () -> FirstPersonGpuVisibility.isVisible(client, box, 0, 65536, 0, 65536, 0, 0, -1000));
		show("far right at x 100000", () -> FirstPersonGpuVisibility.isVisible(client, box, 0, 65536, 0, 65536, 100000, 0, 1000));
		show("behind, without a client", () -> FirstPersonGpuVisibility.isVisible(null, box, 0, 65536, 0, 65536, 0, 0, -1000));
	}
}
