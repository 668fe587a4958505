// Stand-in for the host game client: the model data and animations the client loads by id, generated plainly.
import java.util.Arrays;

import net.runelite.api.Animation;
import net.runelite.api.JagexColor;
import net.runelite.api.ModelData;

/**
 * What {@code client.loadModelData} and {@code client.loadAnimation} give. The models are made here, not read from a
 * cache: a cloud puff (4086), a column of rain streaks (15524) and a column of snowflakes (27835); y points down.
 */
public final class SceneModels
{
	/** Every generated animation has this many frames. */
	public static final int FRAMES = 12;

	private SceneModels()
	{
	}

	/** Fresh model data for the id, or null for an id this stand-in has no model for. */
	public static ModelData load(int id)
	{
		GeneratedModels.Data data;
		switch (id)
		{
			case 4086:
				data = cloud();
				break;
			case 15524:
				data = column(3, 4, 64, 0, JagexColor.packHSL(32, 1, 100));
				break;
			case 27835:
				// Flakes lean back, so that they face up and are lit alike whichever way they are turned.
				data = column(4, 12, -6, 10, JagexColor.packHSL(0, 0, 124));
				break;
			default:
				return null;
		}
		data.id = id;
		return data;
	}

	/** An animation of {@link #FRAMES} frames that leaves the model as it is, for any id. */
	public static Animation animation(int id)
	{
		return new Sequence(id);
	}

	/** A flat octagonal puff 128 wide: a ring at y = 0, its top 32 above and its bottom 16 below. */
	private static GeneratedModels.Data cloud()
	{
		float[] x = new float[10];
		float[] y = new float[10];
		float[] z = new float[10];
		for (int v = 0; v < 8; v++)
		{
			x[v] = (float) (64 * Math.cos(v * Math.PI / 4));
			z[v] = (float) (64 * Math.sin(v * Math.PI / 4));
		}
		y[8] = -32;
		y[9] = 16;
		int[] a = new int[16];
		int[] b = new int[16];
		int[] c = new int[16];
		for (int v = 0; v < 8; v++)
		{
			a[v] = 8;
			b[v] = (v + 1) % 8;
			c[v] = v;
			a[v + 8] = 9;
			b[v + 8] = v;
			c[v + 8] = (v + 1) % 8;
		}
		short[] colors = new short[16];
		Arrays.fill(colors, JagexColor.packHSL(0, 0, 100));
		return new GeneratedModels.Data(x, y, z, a, b, c, colors, null);
	}

	/**
	 * A column of quads (two faces each) within one tile, one above another from 128 up: rain streaks or flakes, each
	 * width along x by (0, down, south).
	 */
	private static GeneratedModels.Data column(int count, int width, int down, int south, short color)
	{
		float[] x = new float[count * 4];
		float[] y = new float[count * 4];
		float[] z = new float[count * 4];
		int[] a = new int[count * 2];
		int[] b = new int[count * 2];
		int[] c = new int[count * 2];
		for (int i = 0; i < count; i++)
		{
			float left = (i * 37 % 96) - 48;
			float top = -128 - i * 96;
			for (int corner = 0; corner < 4; corner++)
			{
				x[i * 4 + corner] = left + ((corner & 1) == 0 ? 0 : width);
				y[i * 4 + corner] = top + ((corner & 2) == 0 ? 0 : down);
				z[i * 4 + corner] = (i * 53 % 96) - 48 + ((corner & 2) == 0 ? 0 : south);
			}
			a[i * 2] = i * 4;
			b[i * 2] = i * 4 + 1;
			c[i * 2] = i * 4 + 3;
			a[i * 2 + 1] = i * 4;
			b[i * 2 + 1] = i * 4 + 3;
			c[i * 2 + 1] = i * 4 + 2;
		}
		short[] colors = new short[count * 2];
		Arrays.fill(colors, color);
		return new GeneratedModels.Data(x, y, z, a, b, c, colors, null);
	}

	/** An animation (sequence) definition. */
	public static final class Sequence implements Animation
	{
		public final int id;

		Sequence(int id)
		{
			this.id = id;
		}

		/**
		 * Every animation here reports the same 12 frames whatever its id. A client animation's
		 * frame count comes from its definition.
		 */
		@Override
		public int getNumFrames()
		{
			return FRAMES;
		}
	}
}
