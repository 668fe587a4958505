// Stand-in for the host game client: plain generated model data, lit models and their drawing in a widget box.
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.runelite.api.JagexColor;
import net.runelite.api.Model;
import net.runelite.api.ModelData;

/** Model data is made here from a few numbers, not read from a cache; y points down, so heights are negative. */
public final class GeneratedModels
{
	/**
	 * The six sides of a box as quads of its corners, wound so that each face's normal points out of a box standing
	 * on y = 0 (y points down); corner v has bit 1 for +x, bit 2 for +y and bit 4 for +z.
	 */
	static final int[][] BOX_QUADS = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 2, 6, 4}, {1, 5, 7, 3}, {0, 4, 5, 1}, {2, 3, 7, 6}};

	private GeneratedModels()
	{
	}

	/**
	 * The model data of an object (loc): a box whose size and colour follow from the object id, turned by the given
	 * number of quarter turns.
	 */
	public static Data loc(int objectId, int orientation)
	{
		int id = Math.abs(objectId);
		Data data = box(48 + id % 3 * 24, 96 + id % 5 * 32, 48 + id / 3 % 3 * 24,
			JagexColor.packHSL(id * 7 % 64, 5, 72));
		for (int i = 0; i < (orientation & 3); i++)
		{
			data.rotateY90Ccw();
		}
		return data;
	}

	/** A box standing on y = 0, 2*halfX wide, height tall and 2*halfZ deep, of one colour (packed HSL). */
	public static Data box(int halfX, int height, int halfZ, short color)
	{
		float[] x = new float[8];
		float[] y = new float[8];
		float[] z = new float[8];
		for (int v = 0; v < 8; v++)
		{
			x[v] = (v & 1) == 0 ? -halfX : halfX;
			y[v] = (v & 2) == 0 ? 0 : -height;
			z[v] = (v & 4) == 0 ? -halfZ : halfZ;
		}
		int[] a = new int[12];
		int[] b = new int[12];
		int[] c = new int[12];
		for (int q = 0; q < BOX_QUADS.length; q++)
		{
			int[] quad = BOX_QUADS[q];
			for (int half = 0; half < 2; half++)
			{
				int f = q * 2 + half;
				a[f] = quad[0];
				b[f] = quad[1 + half];
				c[f] = quad[2 + half];
			}
		}
		short[] colors = new short[12];
		Arrays.fill(colors, color);
		return new Data(x, y, z, a, b, c, colors, null);
	}

	/** The unnormalised normal of a face: (b - a) x (c - a). */
	static float[] normal(float[] x, float[] y, float[] z, int a, int b, int c)
	{
		float ux = x[b] - x[a];
		float uy = y[b] - y[a];
		float uz = z[b] - z[a];
		float vx = x[c] - x[a];
		float vy = y[c] - y[a];
		float vz = z[c] - z[a];
		return new float[]{uy * vz - uz * vy, uz * vx - ux * vz, ux * vy - uy * vx};
	}

	/** Packed HSL (6 hue, 3 saturation, 7 lightness bits) as RGB. */
	public static int rgb(int hsl)
	{
		float hue = (hsl >> 10 & 63) / 64f + 1 / 128f;
		float saturation = (hsl >> 7 & 7) / 8f + 1 / 16f;
		float lightness = (hsl & 127) / 128f;
		float q = lightness < 0.5f ? lightness * (1 + saturation) : lightness + saturation - lightness * saturation;
		float p = 2 * lightness - q;
		int r = channel(p, q, hue + 1 / 3f);
		int g = channel(p, q, hue);
		int b = channel(p, q, hue - 1 / 3f);
		return r << 16 | g << 8 | b;
	}

	private static int channel(float p, float q, float t)
	{
		t = t < 0 ? t + 1 : t > 1 ? t - 1 : t;
		float value = t < 1 / 6f ? p + (q - p) * 6 * t : t < 1 / 2f ? q : t < 2 / 3f ? p + (q - p) * (2 / 3f - t) * 6 : p;
		return Math.max(0, Math.min(255, Math.round(value * 255)));
	}

	/**
	 * Draws a model in a box, fitted to it: turned by yaw (rotationY) then pitch (rotationX), 2048 units a full turn,
	 * faces painted far to near in their flat colour.
	 */
	public static void draw(Graphics2D g, Model model, Rectangle box, int rotationX, int rotationY)
	{
		int count = model.getVerticesCount();
		float[] x = model.getVerticesX();
		float[] y = model.getVerticesY();
		float[] z = model.getVerticesZ();
		double yaw = rotationY * Math.PI / 1024;
		double pitch = rotationX * Math.PI / 1024;
		double[] sx = new double[count];
		double[] sy = new double[count];
		double[] depth = new double[count];
		double minX = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;
		for (int v = 0; v < count; v++)
		{
			double x1 = x[v] * Math.cos(yaw) + z[v] * Math.sin(yaw);
			double z1 = -x[v] * Math.sin(yaw) + z[v] * Math.cos(yaw);
			sx[v] = x1;
			sy[v] = y[v] * Math.cos(pitch) - z1 * Math.sin(pitch);
			depth[v] = y[v] * Math.sin(pitch) + z1 * Math.cos(pitch);
			minX = Math.min(minX, sx[v]);
			maxX = Math.max(maxX, sx[v]);
			minY = Math.min(minY, sy[v]);
			maxY = Math.max(maxY, sy[v]);
		}
		double scale = 0.8 * Math.min(box.width / Math.max(1, maxX - minX), box.height / Math.max(1, maxY - minY));
		double left = box.x + box.width / 2.0 - (minX + maxX) / 2 * scale;
		double top = box.y + box.height / 2.0 - (minY + maxY) / 2 * scale;
		int[] a = model.getFaceIndices1();
		int[] b = model.getFaceIndices2();
		int[] c = model.getFaceIndices3();
		int[] colors = model.getFaceColors1();
		byte[] alphas = model.getFaceTransparencies();
		List<Integer> faces = new ArrayList<>();
		for (int f = 0; f < model.getFaceCount(); f++)
		{
			faces.add(f);
		}
		faces.sort(Comparator.comparingDouble((Integer f) -> depth[a[f]] + depth[b[f]] + depth[c[f]]).reversed());
		Composite composite = g.getComposite();
		for (int f : faces)
		{
			Polygon polygon = new Polygon();
			for (int v : new int[]{a[f], b[f], c[f]})
			{
				polygon.addPoint((int) Math.round(left + sx[v] * scale), (int) Math.round(top + sy[v] * scale));
			}
			int alpha = alphas == null ? 255 : 255 - (alphas[f] & 0xFF);
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha / 255f));
			g.setColor(new Color(colors == null ? 0x808080 : rgb(colors[f])));
			g.fillPolygon(polygon);
		}
		g.setComposite(composite);
	}

	/** Vertices and triangles, as model data and lit models both report them. */
	abstract static class Mesh
	{
		float[] x;
		float[] y;
		float[] z;
		final int[] a;
		final int[] b;
		final int[] c;
		/** The id the model data was loaded by, or -1; copies and the lit model keep it. */
		int id = -1;

		Mesh(float[] x, float[] y, float[] z, int[] a, int[] b, int[] c)
		{
			this.x = x;
			this.y = y;
			this.z = z;
			this.a = a;
			this.b = b;
			this.c = c;
		}

		public int getVerticesCount()
		{
			return x.length;
		}

		public int getFaceCount()
		{
			return a.length;
		}

		public float[] getVerticesX()
		{
			return x;
		}

		public float[] getVerticesY()
		{
			return y;
		}

		public float[] getVerticesZ()
		{
			return z;
		}

		public int[] getFaceIndices1()
		{
			return a;
		}

		public int[] getFaceIndices2()
		{
			return b;
		}

		public int[] getFaceIndices3()
		{
			return c;
		}
	}

	/** Unlit model data: vertices, triangles and per-face colours (packed HSL) and transparencies. */
	public static final class Data extends Mesh implements ModelData
	{
		short[] colors;
		byte[] transparencies;

		Data(float[] x, float[] y, float[] z, int[] a, int[] b, int[] c, short[] colors, byte[] transparencies)
		{
			super(x, y, z, a, b, c);
			this.colors = colors;
			this.transparencies = transparencies;
		}

		@Override
		public short[] getFaceColors()
		{
			return colors;
		}

		@Override
		public byte[] getFaceTransparencies()
		{
			return transparencies;
		}

		/** A copy sharing every array until one of the clone methods gives it its own. */
		@Override
		public ModelData shallowCopy()
		{
			Data copy = new Data(x, y, z, a, b, c, colors, transparencies);
			copy.id = id;
			return copy;
		}

		@Override
		public ModelData cloneVertices()
		{
			x = x.clone();
			y = y.clone();
			z = z.clone();
			return this;
		}

		@Override
		public ModelData cloneColors()
		{
			colors = colors == null ? null : colors.clone();
			return this;
		}

		/** With force, a model without transparencies gets an all-opaque array of its own. */
		@Override
		public ModelData cloneTransparencies(boolean force)
		{
			transparencies = transparencies != null ? transparencies.clone() : force ? new byte[a.length] : null;
			return this;
		}

		/** Scales by x/128, y/128 and z/128. */
		@Override
		public ModelData scale(int sx, int sy, int sz)
		{
			for (int v = 0; v < x.length; v++)
			{
				x[v] = x[v] * sx / 128;
				y[v] = y[v] * sy / 128;
				z[v] = z[v] * sz / 128;
			}
			return this;
		}

		@Override
		public ModelData translate(int tx, int ty, int tz)
		{
			for (int v = 0; v < x.length; v++)
			{
				x[v] += tx;
				y[v] += ty;
				z[v] += tz;
			}
			return this;
		}

		@Override
		public ModelData rotateY90Ccw()
		{
			for (int v = 0; v < x.length; v++)
			{
				float was = x[v];
				x[v] = z[v];
				z[v] = -was;
			}
			return this;
		}

		@Override
		public ModelData rotateY270Ccw()
		{
			for (int v = 0; v < x.length; v++)
			{
				float was = x[v];
				x[v] = -z[v];
				z[v] = was;
			}
			return this;
		}

		@Override
		public Model light()
		{
			return light(64, 768, -50, -10, -50);
		}

		/**
		 * Flat shading: each face's lightness is scaled by (ambient + contrast * (1 + cos)/2) / 512, where cos is the
		 * angle between the face's normal and the light vector (x, y, z).
		 */
		@Override
		public Lit light(int ambient, int contrast, int lx, int ly, int lz)
		{
			double length = Math.max(1e-9, Math.sqrt((double) lx * lx + (double) ly * ly + (double) lz * lz));
			int[] lit = new int[a.length];
			for (int f = 0; f < a.length; f++)
			{
				float[] n = normal(x, y, z, a[f], b[f], c[f]);
				double size = Math.max(1e-9, Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]));
				double cos = (n[0] * lx + n[1] * ly + n[2] * lz) / size / length;
				int color = colors == null ? JagexColor.packHSL(0, 0, 64) : colors[f];
				int lightness = (int) Math.round((color & 127) * (ambient + contrast * (1 + cos) / 2) / 512);
				lit[f] = color & ~127 | Math.max(2, Math.min(126, lightness));
			}
			Lit model = new Lit(x.clone(), y.clone(), z.clone(), a, b, c, lit,
				transparencies == null ? null : transparencies.clone());
			model.id = id;
			return model;
		}
	}

	/** A lit model: face colours are packed HSL with their lighting applied; colours 3 of -1 mark flat faces. */
	public static class Lit extends Mesh implements jm
	{
		final int[] colors1;
		final int[] colors3;
		final byte[] transparencies;
		int modelHeight;

		Lit(float[] x, float[] y, float[] z, int[] a, int[] b, int[] c, int[] colors1, byte[] transparencies)
		{
			super(x, y, z, a, b, c);
			this.colors1 = colors1;
			colors3 = new int[a.length];
			Arrays.fill(colors3, -1);
			this.transparencies = transparencies;
			for (float v : y)
			{
				modelHeight = Math.max(modelHeight, Math.round(-v));
			}
		}

		@Override
		public int[] getFaceColors1()
		{
			return colors1;
		}

		@Override
		public int[] getFaceColors2()
		{
			return colors1;
		}

		@Override
		public int[] getFaceColors3()
		{
			return colors3;
		}

		@Override
		public byte[] getFaceTransparencies()
		{
			return transparencies;
		}

		@Override
		public byte[] getFaceRenderPriorities()
		{
			return null;
		}

		@Override
		public short[] getFaceTextures()
		{
			return null;
		}

		/** The largest distance of a vertex from the y axis. */
		@Override
		public int getXYZMag()
		{
			double most = 0;
			for (int v = 0; v < x.length; v++)
			{
				most = Math.max(most, Math.hypot(x[v], z[v]));
			}
			return (int) Math.ceil(most);
		}

		@Override
		public int getBottomY()
		{
			float bottom = 0;
			for (float v : y)
			{
				bottom = Math.max(bottom, v);
			}
			return Math.round(bottom);
		}

		@Override
		public Model getModel()
		{
			return this;
		}

		@Override
		public int getModelHeight()
		{
			return modelHeight;
		}

		@Override
		public void setModelHeight(int modelHeight)
		{
			this.modelHeight = modelHeight;
		}
	}
}
