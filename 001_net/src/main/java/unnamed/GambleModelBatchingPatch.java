/*
 * Recognizes one model by its face count, its face attributes and a geometry fingerprint, and
 * shows it through dynamic proxies whose face arrays are read in a permuted order. signature()
 * checks a model and caches a Signature in a weak map; the Signature holds an order that puts
 * opaque faces first. uploadView and globallyOrderedView wrap the model in a FaceView that
 * reorders each listed face array on its first read. globalFaceOrder runs a reflectively found
 * uploader method while a thread-local Collector records each face passed to recordSortedFace, so
 * recordSortedFace works only inside that scope. drawOldHdGlobal pushes the resulting order
 * through the renderer, rotates the staged data and writes passthrough entries.
 */
package unnamed;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.runelite.api.Client;
import net.runelite.api.Model;
import net.runelite.api.Perspective;
import net.runelite.api.Projection;
import net.runelite.api.Renderable;

/**
 * Face ordering and batching changes limited to the static Blackjack model.
 */
public final class GambleModelBatchingPatch
{
	/**
	 * FACE_COUNT is both the exact face count a target must have and the length an array must have
	 * before FaceView permutes it; LIMIT is what uploadLimit returns for anything but a global
	 * view; ALPHA_FACES is the required number of faces with nonzero transparency.
	 */
	public static final int FACE_COUNT = 20214;
	public static final int LIMIT = 6144;
	public static final int ALPHA_FACES = 120;

	/**
	 * Weak keys let an entry go once its model is unreachable, and the synchronized wrapper
	 * serializes each map call.
	 */
	private static final Map<Model, Signature> VERIFIED = Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * Only zero-argument getters with these names are permuted, and only when the returned array
	 * has FACE_COUNT entries; any other getter passes through as the model returns it.
	 */
	private static final Set<String> FACE_ARRAYS = Set.of(
		"getFaceIndices1", "getFaceIndices2", "getFaceIndices3",
		"getFaceColors1", "getFaceColors2", "getFaceColors3",
		"getFaceTransparencies", "getFaceRenderPriorities", "getFaceTextures",
		"getTextureFaces", "getFaceBias", "getUnlitFaceColors");

	private GambleModelBatchingPatch()
	{
	}

	/**
	 * Records the identity of each geometry and attribute array, plus content hashes of the three
	 * attribute arrays, so a cached order is reused only while the model still serves the same
	 * arrays with the same values.
	 */
	private static final class Signature
	{
		final float[] vertexX, vertexY, vertexZ;
		final int[] faceIndices1, faceIndices2, faceIndices3;
		final byte[] alpha, priorities;
		final short[] textures;
		final int[] order;
		final int alphaHash, priorityHash, textureHash;

		Signature(Model model, int[] order)
		{
			vertexX = model.getVerticesX();
			vertexY = model.getVerticesY();
			vertexZ = model.getVerticesZ();
			faceIndices1 = model.getFaceIndices1();
			faceIndices2 = model.getFaceIndices2();
			faceIndices3 = model.getFaceIndices3();
			alpha = model.getFaceTransparencies();
			priorities = model.getFaceRenderPriorities();
			textures = model.getFaceTextures();
			this.order = order;
			alphaHash = Arrays.hashCode(alpha);
			priorityHash = Arrays.hashCode(priorities);
			textureHash = Arrays.hashCode(textures);
		}

		/**
		 * Arrays are compared with ==, so a model that returns fresh copies fails and is verified
		 * again; the hashes catch in-place edits to transparency, priority or texture values.
		 */
		boolean same(Model model)
		{
			return model.getFaceCount() == FACE_COUNT &&
				model.getVerticesX() == vertexX && model.getVerticesY() == vertexY && model.getVerticesZ() == vertexZ &&
				model.getFaceIndices1() == faceIndices1 && model.getFaceIndices2() == faceIndices2 && model.getFaceIndices3() == faceIndices3 &&
				model.getFaceTransparencies() == alpha && model.getFaceRenderPriorities() == priorities && model.getFaceTextures() == textures &&
				Arrays.hashCode(alpha) == alphaHash && Arrays.hashCode(priorities) == priorityHash && Arrays.hashCode(textures) == textureHash;
		}
	}

	/**
	 * Proxy handler for Model that forwards each call to the original model and reorders face
	 * arrays by order; global views also shorten the face count to order.length.
	 */
	private static final class FaceView implements InvocationHandler
	{
		final Model original;
		final int[] order;
		final boolean global;
		final Map<String, Object> faceArrays = new HashMap<>();

		FaceView(Model model, int[] order)
		{
			this(model, order, false);
		}

		FaceView(Model original, int[] order, boolean global)
		{
			this.original = original;
			this.order = order;
			this.global = global;
		}

		/**
		 * Output position i holds native face order[i]; for example, order {2,0,1} over {a,b,c}
		 * gives {c,a,b}. Output length is order.length, so a global order shorter than FACE_COUNT
		 * drops every face it does not list.
		 */
		private Object permute(Object value)
		{
			if (value instanceof int[] input)
			{
				int[] output = new int[order.length];
				for (int face = 0; face < order.length; face++)
				{
					output[face] = input[order[face]];
				}
				return output;
			}
			else if (value instanceof byte[] input)
			{
				byte[] output = new byte[order.length];
				for (int face = 0; face < order.length; face++)
				{
					output[face] = input[order[face]];
				}
				return output;
			}
			else if (value instanceof short[] input)
			{
				short[] output = new short[order.length];
				for (int face = 0; face < order.length; face++)
				{
					output[face] = input[order[face]];
				}
				return output;
			}
			else if (value instanceof float[] input)
			{
				float[] output = new float[order.length];
				for (int face = 0; face < order.length; face++)
				{
					output[face] = input[order[face]];
				}
				return output;
			}

			throw new IllegalArgumentException("Reviewed primitive face array required");
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			try
			{
				// A global view reports as many faces as its order lists, which matches the length
				// of the permuted arrays.
				if (global && method.getName().equals("getFaceCount"))
				{
					return order.length;
				}

				// Every zero-argument array getter is cached by name, including null and
				// unpermuted results, so later reads on the same view return the same array
				// without permuting again.
				boolean cacheable = method.getParameterCount() == 0 && method.getReturnType().isArray();
				if (cacheable && faceArrays.containsKey(method.getName()))
				{
					return faceArrays.get(method.getName());
				}

				Object value = method.invoke(original, args);
				if (value != null && FACE_ARRAYS.contains(method.getName()) &&
					value.getClass().isArray() && Array.getLength(value) == FACE_COUNT)
				{
					value = permute(value);
				}
				if (cacheable)
				{
					faceArrays.put(method.getName(), value);
				}
				return value;
			}
			catch (InvocationTargetException e)
			{
				// Rethrows what the model itself threw, not the reflection wrapper.
				throw e.getCause();
			}
		}
	}

	/**
	 * Returns null unless every check passes, running the cheap count check before the per-face
	 * scans and the geometry hash.
	 */
	private static Signature signature(Model model)
	{
		if (model == null)
		{
			return null;
		}

		// A view made here is judged by its original, so it is still a target and gets the same
		// order.
		if (Proxy.isProxyClass(model.getClass()))
		{
			InvocationHandler handler = Proxy.getInvocationHandler(model);
			if (handler instanceof FaceView)
			{
				return signature(((FaceView) handler).original);
			}
		}

		if (model.getFaceCount() != FACE_COUNT)
		{
			return null;
		}

		Signature cached = VERIFIED.get(model);
		if (cached != null && cached.same(model))
		{
			return cached;
		}

		byte[] alpha = model.getFaceTransparencies();
		byte[] priorities = model.getFaceRenderPriorities();
		short[] textures = model.getFaceTextures();
		// Transparency must exist with exactly one entry per face; the priority and texture arrays
		// may be null but, when present, must cover every face.
		if (alpha == null || alpha.length != FACE_COUNT ||
			(priorities != null && priorities.length < FACE_COUNT) ||
			(textures != null && textures.length < FACE_COUNT))
		{
			return null;
		}

		int translucent = 0;
		for (int face = 0; face < FACE_COUNT; face++)
		{
			// Any nonzero priority or any texture value other than -1 rejects the model, so the
			// opaque-first order is only built when neither is in play.
			if ((priorities != null && priorities[face] != 0) ||
				(textures != null && textures[face] != -1))
			{
				return null;
			}
			if (alpha[face] != 0)
			{
				translucent++;
			}
		}

		if (translucent != ALPHA_FACES ||
			!GambleModelPrecisionPatch.BLACKJACK_FAMILY.equals(GambleModelPrecisionPatch.familyFingerprint(model)))
		{
			return null;
		}

		// Opaque faces first, translucent faces last, each in native order
		int[] order = new int[FACE_COUNT];
		// Opaque faces fill from 0 and translucent ones from FACE_COUNT - ALPHA_FACES = 20094;
		// since exactly 120 translucent faces were counted, they fill 20094..20213 and the two
		// runs meet without overlap.
		int entry = 0;
		int translucentEntry = FACE_COUNT - ALPHA_FACES;
		for (int face = 0; face < FACE_COUNT; face++)
		{
			if (alpha[face] == 0)
			{
				order[entry++] = face;
			}
			else
			{
				order[translucentEntry++] = face;
			}
		}

		Signature signature = new Signature(model, order);
		VERIFIED.put(model, signature);
		return signature;
	}

	public static boolean isTarget(Model model)
	{
		return signature(model) != null;
	}

	/**
	 * Non-targets come back unchanged, so callers may wrap any model.
	 */
	public static Model uploadView(Model model)
	{
		Signature signature = signature(model);
		return signature == null ? model : (Model) Proxy.newProxyInstance(
			Model.class.getClassLoader(),
			new Class[]{Model.class},
			new FaceView(model, signature.order));
	}

	/**
	 * A global view may be uploaded whole, its face count being its order's length; any other
	 * model gets the fixed 6144.
	 */
	public static int uploadLimit(Model model)
	{
		if (model != null && Proxy.isProxyClass(model.getClass()) &&
			Proxy.getInvocationHandler(model) instanceof FaceView view && view.global)
		{
			return model.getFaceCount();
		}
		return LIMIT;
	}

	/**
	 * order may list fewer than FACE_COUNT faces, but each index must be in range and appear at
	 * most once.
	 */
	public static Model globallyOrderedView(Model model, int[] order)
	{
		if (!isTarget(model))
		{
			throw new IllegalArgumentException("Reviewed static blackjack required");
		}
		boolean[] seen = new boolean[FACE_COUNT];
		for (int index : order)
		{
			if (index < 0 || index >= FACE_COUNT || seen[index])
			{
				throw new IllegalArgumentException("Unique native face indices required");
			}
			seen[index] = true;
		}
		return (Model) Proxy.newProxyInstance(
			Model.class.getClassLoader(),
			new Class[]{Model.class},
			new FaceView(model, order, true));
	}

	/** Writes one passthrough entry per group of up to six sorted triangles. */
	public static int writeUnorderedCopies(IntBuffer buffer, int offset, int uv, int faceVertexCount, int base)
	{
		// Each entry covers up to 18 vertices, six triangles; faceVertexCount 42 gives entries of
		// 6, 6 and 2 triangles and returns 3. A negative uv is written as -1 in every entry.
		if (faceVertexCount < 0 || faceVertexCount % 3 != 0)
		{
			throw new IllegalArgumentException("Whole sorted triangles required");
		}
		int output = 0;
		for (int triangleOffset = 0; triangleOffset < faceVertexCount; triangleOffset += 18)
		{
			int size = Math.min(18, faceVertexCount - triangleOffset);
			buffer.put(offset + triangleOffset).put(uv < 0 ? -1 : uv + triangleOffset)
				.put(size / 3).put(base + triangleOffset).put(0).put(0).put(0).put(0);
			output++;
		}
		return output;
	}

	/**
	 * When policy is on and the bucket is full, its capacity at least doubles and is at least
	 * count + 1, but never exceeds 32768; a bucket of 512 holding 512 grows to 1024.
	 */
	public static void ensureDistanceBucket(char[][] buckets, char[] counts, int bucket, boolean policy)
	{
		if (policy && bucket >= 0 && bucket < buckets.length && counts[bucket] >= buckets[bucket].length)
		{
			int growth = Math.max(counts[bucket] + 1, buckets[bucket].length * 2);
			buckets[bucket] = Arrays.copyOf(buckets[bucket], Math.min(32_768, growth));
		}
	}

	/**
	 * Sized for FACE_COUNT entries, one for each face of a target; size counts the faces recorded
	 * so far.
	 */
	private static final class Collector
	{
		final int[] faces = new int[FACE_COUNT];
		int size;
	}

	/**
	 * COLLECTOR is set only while globalFaceOrder runs the uploader; SORT_CONTEXT keeps each
	 * thread's reflectively built uploader and buffers between calls.
	 */
	private static final ThreadLocal<Collector> COLLECTOR = new ThreadLocal<>();
	private static final ThreadLocal<SortContext> SORT_CONTEXT = new ThreadLocal<>();

	private static final class SortContext
	{
		final Client client;
		final Object uploader, vertices, uvs;
		final Method collect;

		/**
		 * Builds the uploader from its first declared constructor with (client, null), creates
		 * both buffers through no-argument constructors and finds the collection method by name;
		 * each class is loaded from the given loader.
		 */
		SortContext(Client client, ClassLoader loader) throws ReflectiveOperationException
		{
			this.client = client;
			Class<?> uploaderClass = Class.forName("net.runelite.client.plugins.gpu.SceneUploader", true, loader);
			Constructor<?> uploaderConstructor = uploaderClass.getDeclaredConstructors()[0];
			uploaderConstructor.setAccessible(true);
			uploader = uploaderConstructor.newInstance(client, null);
			vertices = construct(Class.forName("net.runelite.client.plugins.gpu.GpuIntBuffer", true, loader));
			uvs = construct(Class.forName("net.runelite.client.plugins.gpu.GpuFloatBuffer", true, loader));
			collect = Arrays.stream(uploaderClass.getDeclaredMethods())
				.filter(method -> method.getName().equals("lanvitix$collectGlobalFaceOrder"))
				.findFirst()
				.orElseThrow();
			collect.setAccessible(true);
		}
	}

	/**
	 * Only face is read. Returning 3, one triangle's vertex count, makes the uploader's total
	 * equal three times the recorded faces, which globalFaceOrder checks; outside a collection
	 * scope requireNonNull throws.
	 */
	public static int recordSortedFace(Object uploader, Model model, int face,
		Object vertexBuffer, Object uvBuffer)
	{
		Collector collector = Objects.requireNonNull(COLLECTOR.get(), "Scoped face collector required");
		collector.faces[collector.size++] = face;
		return 3;
	}

	public static int[] globalFaceOrder(Client client, Projection projection, Model model,
		int orientation, int centerX, int centerY, int centerZ, ClassLoader loader)
	{
		if (!isTarget(model))
		{
			throw new IllegalArgumentException("Reviewed static blackjack required");
		}
		try
		{
			SortContext context = SORT_CONTEXT.get();
			// Rebuilt when the client changes or the uploader came from a different loader.
			if (context == null || context.client != client || context.uploader.getClass().getClassLoader() != loader)
			{
				context = new SortContext(client, loader);
				SORT_CONTEXT.set(context);
			}

			Collector collector = new Collector();
			COLLECTOR.set(collector);
			try
			{
				int emitted = (int) context.collect.invoke(
					context.uploader, projection, model, orientation, centerX, centerY, centerZ,
					context.vertices, context.uvs);
				// A count that does not match means the uploader emitted vertices that were not
				// recorded here, so the order would be incomplete.
				if (emitted != collector.size * 3)
				{
					throw new IllegalStateException("Actual CPU sort collection count mismatch");
				}
				return Arrays.copyOf(collector.faces, collector.size);
			}
			finally
			{
				// Clearing in finally makes any later recordSortedFace call outside a scope fail
				// rather than write into a stale collector.
				COLLECTOR.remove();
			}
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("Reviewed whole-model CPU face ordering unavailable", e);
		}
	}

	/**
	 * Walks the superclass chain, so private fields declared in a parent class are found too.
	 */
	private static Field field(Class<?> type, String name) throws ReflectiveOperationException
	{
		for (Class<?> current = type; current != null; current = current.getSuperclass())
		{
			try
			{
				Field value = current.getDeclaredField(name);
				value.setAccessible(true);
				return value;
			}
			catch (NoSuchFieldException ignored)
			{
			}
		}
		throw new NoSuchFieldException(name);
	}

	private static Object construct(Class<?> type) throws ReflectiveOperationException
	{
		Constructor<?> constructor = type.getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}

	private static Object get(Object object, String name) throws ReflectiveOperationException
	{
		return field(object.getClass(), name).get(object);
	}

	/**
	 * Searches only the object's own class and takes the first declared method whose name and
	 * parameter count match.
	 */
	private static Object invoke(Object object, String name, Object... args) throws ReflectiveOperationException
	{
		Method method = Arrays.stream(object.getClass().getDeclaredMethods())
			.filter(candidate -> candidate.getName().equals(name) && candidate.getParameterCount() == args.length)
			.findFirst()
			.orElseThrow();
		method.setAccessible(true);
		return method.invoke(object, args);
	}

	/**
	 * Rotates x and z about the Y axis by orientation, masked to 0..2047, with table values
	 * divided by 65536. The stride of 4 over faces * 12 ints covers three vertices of four ints
	 * per face; y and the fourth int stay unchanged. Vertex ints hold float bits, and normals are
	 * indexed at the same positions.
	 */
	public static void rotateOldHdPayload(IntBuffer vertices, FloatBuffer normals,
		int offset, int faces, int orientation)
	{
		if (orientation == 0)
		{
			return;
		}

		float sine = Perspective.SINE[orientation & 0x7FF] / 65_536f;
		float cosine = Perspective.COSINE[orientation & 0x7FF] / 65_536f;
		for (int component = offset; component < offset + faces * 12; component += 4)
		{
			float x = Float.intBitsToFloat(vertices.get(component));
			float z = Float.intBitsToFloat(vertices.get(component + 2));
			vertices.put(component, Float.floatToRawIntBits(x * cosine + z * sine));
			vertices.put(component + 2, Float.floatToRawIntBits(z * cosine - x * sine));

			x = normals.get(component);
			z = normals.get(component + 2);
			normals.put(component, x * cosine + z * sine);
			normals.put(component + 2, z * cosine - x * sine);
		}
	}

	/**
	 * Orders all faces, pushes the reordered view into the renderer's staging buffers, rotates the
	 * staged data, then appends passthrough entries and advances the plugin's counters.
	 */
	public static void drawOldHdGlobal(Object plugin, Projection projection, Model model,
		int orientation, int centerX, int centerY, int centerZ, long hash)
	{
		try
		{
			Client client = (Client) get(plugin, "client");
			ClassLoader loader = plugin.getClass().getClassLoader();

			int[] order = globalFaceOrder(client, projection, model, orientation, centerX, centerY, centerZ, loader);
			if (order.length == 0)
			{
				return;
			}

			Object sceneContext = get(plugin, "sceneContext");
			Object modelPusher = get(plugin, "modelPusher");
			Class<?> hashClass = Class.forName("rs117.hd.utils.ModelHash", true, loader);
			int uuid = (int) hashClass.getMethod("generateUuid", Client.class, long.class, Renderable.class)
				.invoke(null, client, hash, model);
			int plane = (int) hashClass.getMethod("getPlane", long.class).invoke(null, hash);
			Object worldPosition = invoke(sceneContext, "localToWorld", centerX, centerZ, plane);
			Object override = invoke(get(plugin, "modelOverrideManager"), "getOverride", uuid, worldPosition);
			// A hidden override returns before anything is staged.
			if ((boolean) get(override, "hide"))
			{
				return;
			}

			Object vertices = get(sceneContext, "stagingBufferVertices");
			Object normals = get(sceneContext, "stagingBufferNormals");
			IntBuffer vertexBuffer = (IntBuffer) invoke(vertices, "getBuffer");
			FloatBuffer normalBuffer = (FloatBuffer) invoke(normals, "getBuffer");
			int vertexOffset = vertexBuffer.position();
			// Rotation applies one offset to both buffers, so they must start at the same
			// position.
			if (normalBuffer.position() != vertexOffset)
			{
				throw new IllegalStateException("Native vertex/normal staging alignment required");
			}

			// Four ints per staged vertex, so the staging position divided by 4 gives the vertex
			// index.
			int vertexBase = (int) get(plugin, "dynamicOffsetVertices") + vertexOffset / 4;
			int uvBase = (int) get(plugin, "dynamicOffsetUvs") +
				(int) invoke(sceneContext, "getUvOffset");
			invoke(modelPusher, "pushModel", sceneContext, null, uuid, globallyOrderedView(model, order), override, 0, false);
			int[] counts = (int[]) get(sceneContext, "modelPusherResults");
			// The pusher must stage every ordered face in one call, or the passthrough entries
			// would cover unstaged data.
			if (counts[0] != order.length)
			{
				throw new IllegalStateException("Full globally ordered old-HD upload required");
			}

			rotateOldHdPayload((IntBuffer) invoke(vertices, "getBuffer"),
				(FloatBuffer) invoke(normals, "getBuffer"),
				vertexOffset, order.length, orientation);
			// counts[1] == 0 means no UVs were staged, so -1 is written in place of a UV offset.
			if (counts[1] == 0)
			{
				uvBase = -1;
			}

			Object passthrough = get(plugin, "modelPassthroughBuffer");
			int copySize = order.length * 3;
			// Ceiling of copySize / 18; a full 20214-face order gives 60642 vertices and 3369
			// entries of eight ints each.
			int copyCount = (copySize + 17) / 18;
			invoke(passthrough, "ensureCapacity", copyCount * 8);
			IntBuffer out = (IntBuffer) invoke(passthrough, "getBuffer");
			int base = (int) get(plugin, "renderBufferOffset");
			for (int outOffset = 0; outOffset < copySize; outOffset += 18)
			{
				// Same layout as writeUnorderedCopies, except that the last three ints carry
				// centerX, centerY shifted left 16 bits, and centerZ.
				out.put(vertexBase + outOffset).put(uvBase < 0 ? -1 : uvBase + outOffset)
					.put(Math.min(18, copySize - outOffset) / 3)
					.put(base + outOffset).put(0).put(centerX).put(centerY << 16).put(centerZ);
			}

			// Advancing both counters makes the next model append after these entries.
			field(plugin.getClass(), "numPassthroughModels")
				.set(plugin, (int) get(plugin, "numPassthroughModels") + copyCount);
			field(plugin.getClass(), "renderBufferOffset")
				.set(plugin, base + copySize);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("Reviewed globally ordered old-HD rendering unavailable", e);
		}
	}
}
