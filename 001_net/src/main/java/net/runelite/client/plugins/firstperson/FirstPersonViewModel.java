/*
 * Copies the local player's current model into a snapshot that keeps only faces whose three
 * vertices all belong to selected vertex-label groups. It then draws that snapshot as
 * flat-coloured 2D triangles over a viewport. update() builds the snapshot through Mesh.copy on
 * the client thread and publishes it in the volatile frame field. render() reads frame once,
 * projects each face with a fixed downward pitch, clips it at the near plane, sorts back to front
 * and fills. Any unsupported state or failure sets frame to null, so render() then draws nothing.
 */
package net.runelite.client.plugins.firstperson;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Model;
import net.runelite.api.Player;
import net.runelite.api.PlayerComposition;
import net.runelite.api.TextureProvider;

final class FirstPersonViewModel
{
	/**
	 * Models with more vertices than this are rejected by Mesh.copy rather than copied.
	 */
	private static final int MAX_VERTICES = 30_000;

	private static final int MAX_FACES = 30_000;

	/**
	 * Minimum view-space depth kept by clipNear; it also keeps the perspective divide in render()
	 * away from zero or negative depths.
	 */
	private static final double NEAR = 16.0;

	/**
	 * Angle in radians of the rotation about the X axis applied to every vertex in render().
	 */
	private static final double PRESENTATION_PITCH = 0.4908738521234052;

	/**
	 * Replaced as a whole and never changed in place; render() reads it once into a local so a
	 * single call draws one consistent mesh.
	 */
	private volatile Mesh frame;

	/**
	 * Fraction of the smaller viewport side used as the focal length, kept within 0.1 to 1.0 by
	 * setViewScale.
	 */
	private volatile double viewScale = 0.5;

	void clear()
	{
		frame = null;
	}

	void setViewScale(double viewScale)
	{
		// Out-of-range values are clamped, for example 2.0 becomes 1.0 and 0.05 becomes 0.1; NaN
		// or infinity falls back to the default 0.5.
		this.viewScale = Double.isFinite(viewScale) ? Math.max(0.1, Math.min(1.0, viewScale)) : 0.5;
	}

	void update(Client client)
	{
		try
		{
			// A call from any other thread, or while not logged in, clears the snapshot instead of
			// reading the model.
			if (client == null || !client.isClientThread() || client.getGameState() != GameState.LOGGED_IN)
			{
				frame = null;
				return;
			}

			Player player = client.getLocalPlayer();
			PlayerComposition composition = player == null ? null : player.getPlayerComposition();
			if (composition == null || composition.getTransformedNpcId() >= 0)
			{
				// Polymorphed players use an NPC actor model; the player arm construction is invalid there.
				frame = null;
				return;
			}

			Model model = player.getModel();
			if (player instanceof FirstPersonPlayerModelAccess)
			{
				// Prefer the local player's animated model when it is available.
				model = ((FirstPersonPlayerModelAccess) player).firstPersonAnimatedModel();
			}

			// copy returns null for an unsupported or inconsistent model; withView reuses the
			// copied arrays and only attaches the camera's eye offset.
			Mesh copied = Mesh.copy(model, client.getTextureProvider());
			frame = copied == null ? null : copied.withView(FirstPersonCamera.getEyeOffset());
		}
		catch (RuntimeException | LinkageError ignored)
		{
			// Never allow resource or model-shape surprises to affect the viewport or client tick.
			frame = null;
		}
	}

	void render(Graphics2D graphics, Rectangle viewport)
	{
		Mesh mesh = frame;
		// Viewports under 80 pixels in either dimension are skipped.
		if (mesh == null || graphics == null || viewport == null || viewport.width < 80 || viewport.height < 80)
		{
			return;
		}

		double scale = viewScale;
		// For an 800x600 viewport at scale 0.5, focal is 300 and the baseline sits 300 pixels
		// above the bottom, where view-space y = 0 lands.
		double focal = Math.min(viewport.width, viewport.height) * scale;
		double baseline = viewport.getMaxY() - viewport.height * scale;
		double sine = Math.sin(PRESENTATION_PITCH);
		double cosine = Math.cos(PRESENTATION_PITCH);
		List<Face> faces = new ArrayList<>();

		for (int i = 0; i < mesh.indexA.length; i++)
		{
			int[] faceVertices = {mesh.indexA[i], mesh.indexB[i], mesh.indexC[i]};
			double[][] view = new double[3][3];
			for (int corner = 0; corner < 3; corner++)
			{
				int vertex = faceVertices[corner];
				double x = -mesh.x[vertex];
				// Mirror X, move to eye height, then tilt the view down by the presentation pitch.
				double y = mesh.y[vertex] + mesh.eyeOffset;
				// Depth is measured from 24 units in front of the model origin, so larger model z
				// means closer to the eye.
				double z = 24.0F - mesh.z[vertex];
				view[corner][0] = x;
				// Rotates (y, z) by the pitch; x is unaffected.
				view[corner][1] = y * cosine - z * sine;
				view[corner][2] = y * sine + z * cosine;
			}

			// The clipped polygon has 0, 3 or 4 corners; the loop fans it from corner 0, so 4
			// corners give triangles (0,1,2) and (0,2,3) and fewer than 3 give none.
			double[][] clipped = clipNear(view);
			for (int triangle = 1; triangle + 1 < clipped.length; triangle++)
			{
				double[] a = clipped[0];
				double[] b = clipped[triangle];
				double[] c = clipped[triangle + 1];
				// Perspective divide: every clipped depth is at least NEAR, so screen offsets
				// shrink as depth grows.
				faces.add(new Face(
					viewport.getCenterX() + a[0] * focal / a[2], baseline + a[1] * focal / a[2],
					viewport.getCenterX() + b[0] * focal / b[2], baseline + b[1] * focal / b[2],
					viewport.getCenterX() + c[0] * focal / c[2], baseline + c[1] * focal / c[2],
					(a[2] + b[2] + c[2]) / 3.0,
					mesh.colors[i],
					mesh.alpha[i]));
			}
		}

		// Painter's order: the farthest mean depth is filled first so nearer triangles cover it.
		faces.sort(Comparator.comparingDouble((Face face) -> face.depth).reversed());

		// A copy keeps the clip and antialiasing hint off the caller's Graphics2D; it is disposed
		// in the finally block.
		Graphics2D ghost = (Graphics2D) graphics.create();
		try
		{
			ghost.clip(viewport);
			ghost.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			Path2D.Double polygon = new Path2D.Double();
			for (Face face : faces)
			{
				polygon.reset();
				polygon.moveTo(face.x1, face.y1);
				polygon.lineTo(face.x2, face.y2);
				polygon.lineTo(face.x3, face.y3);
				polygon.closePath();
				// The face's 0..255 alpha goes into the top byte of the packed colour, and the
				// true flag makes Color honour it.
				ghost.setColor(new Color(face.rgb | (face.alpha << 24), true));
				ghost.fill(polygon);
			}
		}
		finally
		{
			ghost.dispose();
		}
	}

	/**
	 * Clips a polygon against the plane z = NEAR, walking each edge from the previous corner to
	 * the current one. For example, an edge from z = 8 to z = 24 gives ratio (16 - 8) / (24 - 8) =
	 * 0.5, adding the midpoint at z = 16. A fully visible triangle comes back unchanged, one
	 * corner behind gives 4 corners, two behind gives 3, and all behind gives an empty array.
	 */
	private static double[][] clipNear(double[][] polygon)
	{
		List<double[]> clipped = new ArrayList<>(4);
		double[] previous = polygon[polygon.length - 1];
		for (double[] point : polygon)
		{
			boolean previousInside = previous[2] >= NEAR;
			boolean pointInside = point[2] >= NEAR;
			if (pointInside != previousInside)
			{
				double ratio = (NEAR - previous[2]) / (point[2] - previous[2]);
				clipped.add(new double[]{
					previous[0] + (point[0] - previous[0]) * ratio,
					previous[1] + (point[1] - previous[1]) * ratio,
					NEAR
				});
			}
			if (pointInside)
			{
				clipped.add(point);
			}
			previous = point;
		}
		return clipped.toArray(new double[clipped.size()][]);
	}

	/**
	 * Selects which vertex-label group indices Mesh.copy keeps: 17 to 28 except 20, 21, 25 and 26,
	 * plus 50 to 55 and 59 to 64; for example 22 is kept and 25 is not.
	 */
	static boolean armOrHeldGroup(int group)
	{
		return (group >= 17 && group <= 28 && group != 20 && group != 21 && group != 25 && group != 26)
			|| (group >= 50 && group <= 55)
			|| (group >= 59 && group <= 64);
	}

	/**
	 * Vertex arrays hold every vertex of the source model, while the face arrays are parallel, one
	 * entry per kept face, and sourceFaces holds each kept face's index in the source model.
	 */
	static final class Mesh
	{
		final float[] x;

		final float[] y;

		final float[] z;

		final int[] indexA;

		final int[] indexB;

		final int[] indexC;

		final int[] colors;

		final int[] alpha;

		final int[] sourceFaces;

		/**
		 * Added to every vertex's y in render(); the public constructor uses 183 until withView
		 * replaces it.
		 */
		final int eyeOffset;

		Mesh(float[] x, float[] y, float[] z, int[] indexA, int[] indexB, int[] indexC, int[] colors, int[] alpha, int[] sourceFaces)
		{
			this(x, y, z, indexA, indexB, indexC, colors, alpha, sourceFaces, 183);
		}

		private Mesh(float[] x, float[] y, float[] z, int[] indexA, int[] indexB, int[] indexC, int[] colors, int[] alpha, int[] sourceFaces, int eyeOffset)
		{
			this.x = x;
			this.y = y;
			this.z = z;
			this.indexA = indexA;
			this.indexB = indexB;
			this.indexC = indexC;
			this.colors = colors;
			this.alpha = alpha;
			this.sourceFaces = sourceFaces;
			this.eyeOffset = eyeOffset;
		}

		Mesh withView(int eyeOffset)
		{
			return new Mesh(x, y, z, indexA, indexB, indexC, colors, alpha, sourceFaces, eyeOffset);
		}

		/**
		 * Returns null instead of throwing for any shape it cannot use: a model without label
		 * access, out-of-range counts, missing or short arrays, non-finite coordinates,
		 * out-of-range indices, or no faces left after filtering.
		 */
		static Mesh copy(Model model, TextureProvider textures)
		{
			if (!(model instanceof FirstPersonModelAccess))
			{
				return null;
			}

			int vertexCount = model.getVerticesCount();
			int faceCount = model.getFaceCount();
			if (vertexCount < 3 || vertexCount > MAX_VERTICES || faceCount < 1 || faceCount > MAX_FACES)
			{
				return null;
			}

			int[][] vertexGroups = ((FirstPersonModelAccess) model).firstPersonVertexLabels();
			if (vertexGroups == null)
			{
				return null;
			}

			// Marks vertices listed under a selected group; a listed index outside the model
			// rejects the whole model.
			boolean[] governedVertex = new boolean[vertexCount];
			for (int group = 0; group < vertexGroups.length; group++)
			{
				if (!armOrHeldGroup(group) || vertexGroups[group] == null)
				{
					continue;
				}
				for (int vertex : vertexGroups[group])
				{
					if (vertex < 0 || vertex >= vertexCount)
					{
						return null;
					}
					governedVertex[vertex] = true;
				}
			}

			float[] vx = model.getVerticesX();
			float[] vy = model.getVerticesY();
			float[] vz = model.getVerticesZ();
			int[] a = model.getFaceIndices1();
			int[] b = model.getFaceIndices2();
			int[] c = model.getFaceIndices3();
			int[] colorA = model.getFaceColors1();
			int[] colorB = model.getFaceColors2();
			int[] colorC = model.getFaceColors3();
			if (vx == null || vy == null || vz == null || vx.length < vertexCount || vy.length < vertexCount || vz.length < vertexCount
				|| a == null || b == null || c == null || a.length < faceCount || b.length < faceCount || c.length < faceCount
				|| colorA == null || colorB == null || colorC == null || colorA.length < faceCount || colorB.length < faceCount || colorC.length < faceCount)
			{
				return null;
			}
			// A NaN or infinite coordinate would carry through projection into the filled
			// polygons, so such a model is rejected.
			for (int vertex = 0; vertex < vertexCount; vertex++)
			{
				if (!Float.isFinite(vx[vertex]) || !Float.isFinite(vy[vertex]) || !Float.isFinite(vz[vertex]))
				{
					return null;
				}
			}

			byte[] transparency = model.getFaceTransparencies();
			short[] textureIds = model.getFaceTextures();

			int[] outA = new int[faceCount];
			int[] outB = new int[faceCount];
			int[] outC = new int[faceCount];
			int[] outColor = new int[faceCount];
			int[] outAlpha = new int[faceCount];
			int[] outSource = new int[faceCount];
			int output = 0;

			for (int face = 0; face < faceCount; face++)
			{
				if (a[face] < 0 || b[face] < 0 || c[face] < 0
					|| a[face] >= vertexCount || b[face] >= vertexCount || c[face] >= vertexCount)
				{
					return null;
				}
				// A face is kept only if all three vertices are marked; faces with third colour -2
				// or full transparency are dropped too.
				if (!governedVertex[a[face]] || !governedVertex[b[face]] || !governedVertex[c[face]])
				{
					continue;
				}
				if (colorC[face] == -2)
				{
					continue;
				}

				// The transparency byte is read unsigned, and a missing array means opaque; for
				// example 128 gives alpha 127, while 255 gives 0 and the face is dropped.
				int transparent = transparency == null || face >= transparency.length ? 0 : transparency[face] & 0xFF;
				int alpha = 255 - transparent;
				if (alpha == 0)
				{
					continue;
				}

				int rgb;
				// A textured face takes its texture's default colour; third colour -1 uses the
				// first colour alone, and otherwise the three corner colours are averaged.
				if (textures != null && textureIds != null && face < textureIds.length && textureIds[face] != -1)
				{
					rgb = hslRgb(textures.getDefaultColor(textureIds[face] & 0xFFFF));
				}
				else if (colorC[face] == -1)
				{
					rgb = hslRgb(colorA[face]);
				}
				else
				{
					rgb = average(hslRgb(colorA[face]), hslRgb(colorB[face]), hslRgb(colorC[face]));
				}

				outA[output] = a[face];
				outB[output] = b[face];
				outC[output] = c[face];
				outColor[output] = rgb;
				outAlpha[output] = alpha;
				outSource[output] = face;
				output++;
			}

			if (output == 0)
			{
				return null;
			}

			// Copies trim the face arrays to the kept count, and the vertex copies detach the
			// snapshot from later changes to the model's arrays.
			return new Mesh(
				Arrays.copyOf(vx, vertexCount),
				Arrays.copyOf(vy, vertexCount),
				Arrays.copyOf(vz, vertexCount),
				Arrays.copyOf(outA, output),
				Arrays.copyOf(outB, output),
				Arrays.copyOf(outC, output),
				Arrays.copyOf(outColor, output),
				Arrays.copyOf(outAlpha, output),
				Arrays.copyOf(outSource, output));
		}
	}

	/**
	 * One projected screen triangle with its colour, alpha and mean depth, used for sorting.
	 */
	private static final class Face
	{
		final double x1;

		final double y1;

		final double x2;

		final double y2;

		final double x3;

		final double y3;

		final double depth;

		final int rgb;

		final int alpha;

		Face(double x1, double y1, double x2, double y2, double x3, double y3, double depth, int rgb, int alpha)
		{
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
			this.x3 = x3;
			this.y3 = y3;
			this.depth = depth;
			this.rgb = rgb;
			this.alpha = alpha;
		}
	}

	/**
	 * Averages packed 0xRRGGBB colours per channel with integer division, for example red channels
	 * 255, 0 and 0 give 85.
	 */
	private static int average(int one, int two, int three)
	{
		return (((one >> 16) & 0xFF) + ((two >> 16) & 0xFF) + ((three >> 16) & 0xFF)) / 3 << 16
			| (((one >> 8) & 0xFF) + ((two >> 8) & 0xFF) + ((three >> 8) & 0xFF)) / 3 << 8
			| (((one & 0xFF) + (two & 0xFF) + (three & 0xFF)) / 3);
	}

	/**
	 * Unpacks a 16-bit colour into hue in bits 10 to 15, saturation in bits 7 to 9 and lightness
	 * in bits 0 to 6. Hue and saturation are shifted by half a step each: 1/128 is half of 1/64,
	 * and 1/16 is half of 1/8. It then converts HSL to RGB, and raising each channel to the 0.8
	 * power brightens it. For example, 0 gives lightness 0 and so black.
	 */
	private static int hslRgb(int hsl)
	{
		double h = ((hsl >> 10) & 63) / 64.0D + 0.0078125D;
		double s = ((hsl >> 7) & 7) / 8.0D + 0.0625D;
		double l = (hsl & 127) / 128.0D;
		double q = l < 0.5D ? l * (1.0D + s) : l + s - l * s;
		double p = 2.0D * l - q;
		double r = hue(p, q, h + 1.0D / 3.0D);
		double g = hue(p, q, h);
		double b = hue(p, q, h - 1.0D / 3.0D);
		return (int) (Math.pow(r, 0.8D) * 255.0D) << 16
			| (int) (Math.pow(g, 0.8D) * 255.0D) << 8
			| (int) (Math.pow(b, 0.8D) * 255.0D);
	}

	/**
	 * Standard HSL channel helper: wraps h into 0..1, then ramps up, holds q, ramps down, or
	 * returns p.
	 */
	private static double hue(double p, double q, double h)
	{
		if (h < 0.0D)
		{
			h += 1.0D;
		}
		if (h > 1.0D)
		{
			h -= 1.0D;
		}
		if (h < 1.0D / 6.0D)
		{
			return p + (q - p) * 6.0D * h;
		}
		if (h < 0.5D)
		{
			return q;
		}
		if (h < 2.0D / 3.0D)
		{
			return p + (q - p) * (2.0D / 3.0D - h) * 6.0D;
		}
		return p;
	}
}
