/*
 * Builds weather meshes and animations on demand and caches them. Each cloud profile/shape pair
 * and each precipitation type/shape pair is loaded once, copied, scaled, recolored, optionally
 * rotated, lit and stored. A load that throws is flagged so it is never retried. Every cache array
 * is 3 wide in each dimension, so callers must index with 0 to 2.
 */
package net.runelite.client.plugins.slayoraweather;

import java.util.Arrays;

import net.runelite.api.Animation;
import net.runelite.api.Client;
import net.runelite.api.JagexColor;
import net.runelite.api.Model;
import net.runelite.api.ModelData;

final class LanvitixWeatherModels
{
	private final Client client;
	private final Animation[] animations = new Animation[3];
	private final boolean[] missingAnimations = new boolean[3];
	private final Model[][] cloudModels = new Model[3][3];
	private final Model[][] rainModels = new Model[3][3];
	private final boolean[][] missingClouds = new boolean[3][3];
	private final boolean[][] missingRain = new boolean[3][3];

	LanvitixWeatherModels(Client client)
	{
		this.client = client;
	}

	Animation animation(int index)
	{
		// Only a thrown exception marks the slot as missing for good; a null result from
		// loadAnimation is not flagged, so it is loaded again on the next call.
		if (animations[index] == null && !missingAnimations[index])
		{
			try
			{
				animations[index] = client.loadAnimation(new int[]{6470, 7001, 7000}[index]);
			}
			catch (RuntimeException ignored)
			{
				missingAnimations[index] = true;
			}
		}
		return animations[index];
	}

	Model cloud(int profile, int shape)
	{
		// A cached model returns at once, and so does a recorded failure, which returns null.
		if (cloudModels[profile][shape] != null || missingClouds[profile][shape])
		{
			return cloudModels[profile][shape];
		}
		try
		{
			ModelData data = copy(4086);
			// A null load is not recorded as missing, so the build is attempted again on the next
			// call.
			if (data == null)
			{
				return null;
			}
			// Base size per shape; profile 1 stretches and flattens it, and profile 2 thickens it.
			// For shape 1 under profile 1, x goes from 1000 to 1500, y from 500 to 250 and z from
			// 1000 to 750.
			int[] sizes = {650, 1000, 800};
			int x = sizes[shape];
			int y = x / 2;
			int z = x;
			if (profile == 1)
			{
				x = x * 3 / 2;
				y /= 2;
				z = z * 3 / 4;
			}
			if (profile == 2)
			{
				y = y * 6 / 5;
				z = z * 6 / 5;
			}
			// The vertical offset differs per shape: -1000, -1160 and -1320 for shapes 0, 1 and 2.
			data.scale(x, y, z).translate(0, -1000 - shape * 160, 0);
			short[] faceColors = data.getFaceColors();
			// Profile 2 gets the lowest lightness and a small saturation, while profiles 0 and 1
			// stay unsaturated and light; all faces are filled with the one colour.
			int lightness = profile == 2 ? 47 : profile == 1 ? 119 : 108;
			if (faceColors != null)
			{
				Arrays.fill(faceColors, JagexColor.packHSL(profile == 2 ? 38 : 32, profile == 2 ? 1 : 0, lightness));
			}
			byte[] faceTransparencies = data.getFaceTransparencies();
			if (faceTransparencies != null)
			{
				Arrays.fill(faceTransparencies, (byte) (profile == 2 ? 110 : profile == 1 ? 180 : 145));
			}
			rotate(data, shape);
			// light() turns the edited data into a renderable Model; only this Model is cached,
			// never the ModelData.
			cloudModels[profile][shape] = data.light();
			return cloudModels[profile][shape];
		}
		catch (RuntimeException ignored)
		{
			missingClouds[profile][shape] = true;
			return null;
		}
	}

	Model precipitation(int type, int shape)
	{
		if (rainModels[type][shape] != null || missingRain[type][shape])
		{
			return rainModels[type][shape];
		}
		try
		{
			// Type 2 uses its own model at a fixed scale and keeps its colours. Types 0 and 1
			// share one model, widened to 90, 100 or 110 by shape, stretched to 350 in height for
			// type 1 against 256 for type 0, and recolored.
			ModelData data = copy(type == 2 ? 27835 : 15524);
			if (data == null)
			{
				return null;
			}
			if (type == 2)
			{
				data.scale(128, 192, 128).translate(0, 190, 0);
			}
			else
			{
				data.scale(90 + shape * 10, type == 1 ? 350 : 256, 90 + shape * 10);
				short[] faceColors = data.getFaceColors();
				if (faceColors != null)
				{
					Arrays.fill(faceColors, JagexColor.packHSL(32, 1, type == 1 ? 107 : 120));
				}
			}
			rotate(data, shape);
			rainModels[type][shape] = data.light();
			return rainModels[type][shape];
		}
		catch (RuntimeException ignored)
		{
			missingRain[type][shape] = true;
			return null;
		}
	}

	private ModelData copy(int modelId)
	{
		ModelData data = client.loadModelData(modelId);
		// The clone calls give this copy its own vertex, colour and transparency arrays. The
		// scale, fill and rotate calls that follow then don't alter the data the client returned.
		return data == null ? null : data.shallowCopy()
			.cloneVertices()
			.cloneColors()
			.cloneTransparencies(true);
	}

	/**
	 * Shape 0 keeps the model's orientation; shapes 1 and 2 turn it 90 and 270 degrees about the Y
	 * axis.
	 */
	private static void rotate(ModelData data, int shape)
	{
		if (shape == 1)
		{
			data.rotateY90Ccw();
		}
		else if (shape == 2)
		{
			data.rotateY270Ccw();
		}
	}
}
