/*
 * Computes a SHA-256 fingerprint of a mesh's geometry and matches it against three fixed family
 * fingerprints; normalPrecision returns 32 for a matching model with fractional coordinates, else
 * 1. Coordinates are fixed to 1/32 steps, taken relative to the first vertex and divided by the
 * GCD of every offset, and the smallest digest over four quarter turns about Y is kept, so
 * translation, a uniform multiple of that step and those turns leave it unchanged.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Set;

import net.runelite.api.Mesh;
import net.runelite.api.ModelData;

/** Fingerprints of the reviewed gamble model families and their normal precision; other models keep precision 1. */
public final class GambleModelPrecisionPatch
{
	public static final String CLIENT_SHA256 =
		"ae213cf908d37247959e8ec9eec77b923eb310ee6f2c44c9b63cfe916ecbf400";
	public static final String MODEL_DATA_SHA256 =
		"0c1da80b1b10c84e0708d32b6d2026844b31a4f09b78f5486b6a1f55444053f3";

	public static final String ROULETTE_FAMILY =
		"32d4deb9a6ce672f4a50ae46553a252bea2ee37185410413486c6ee2ba9bf90f";
	public static final String BLACKJACK_FAMILY =
		"546d0e65248a68f73156d10c7a52792dd31927c74e7012b6b5b1cba1714bcbef";
	public static final String SLOT_FAMILY =
		"3e91bc08cb6ab79283497cefea096079431ac9ea43508ed8d70b0920fb1df182";

	private static final Set<String> FAMILIES = Set.of(
		ROULETTE_FAMILY, BLACKJACK_FAMILY, SLOT_FAMILY);

	private GambleModelPrecisionPatch()
	{
	}

	private static String digest(byte[] bytes)
	{
		try
		{
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new AssertionError(e);
		}
	}

	/**
	 * Euclid's algorithm; gcd(0, b) is b, so a running GCD can start at 0.
	 */
	private static long gcd(long a, long b)
	{
		while (b != 0)
		{
			long next = a % b;
			a = b;
			b = next;
		}
		return a;
	}

	/**
	 * Only these three vertex and face count pairs are fingerprinted.
	 */
	private static boolean candidate(int vertices, int faces)
	{
		return (vertices == 3592 && faces == 4422)
			|| (vertices == 16022 && faces == 20214)
			|| (vertices == 2436 && faces == 4308);
	}

	public static String familyFingerprint(float[] vx, float[] vy, float[] vz,
		int[] indices1, int[] indices2, int[] indices3)
	{
		if (vx == null || vy == null || vz == null || indices1 == null || indices2 == null || indices3 == null ||
			!candidate(vx.length, indices1.length) || vy.length != vx.length || vz.length != vx.length ||
			indices2.length != indices1.length || indices3.length != indices1.length)
		{
			return "";
		}

		long[][] fixed = new long[3][vx.length];
		float[][] axes = {vx, vy, vz};
		long quantum = 0;
		for (int axis = 0; axis < 3; axis++)
		{
			for (int vertex = 0; vertex < vx.length; vertex++)
			{
				// Each coordinate times 32 must be a whole number within 2^24: 1.25 gives 40 and
				// passes, while 1.01 gives 32.32 and rejects the mesh.
				double scaled = axes[axis][vertex] * 32.0;
				if (!Double.isFinite(scaled) || Math.abs(scaled) > (1 << 24) || scaled != Math.rint(scaled))
				{
					return "";
				}
				fixed[axis][vertex] = (long) scaled;
			}
		}

		for (int axis = 0; axis < 3; axis++)
		{
			for (int vertex = 1; vertex < vx.length; vertex++)
			{
				// GCD of every offset from vertex 0 on all axes; offsets 64 and 96 give 32.
				quantum = gcd(quantum, Math.abs(fixed[axis][vertex] - fixed[axis][0]));
			}
		}
		// Zero means every vertex coincides, which leaves no scale to divide by.
		if (quantum == 0)
		{
			return "";
		}

		for (int[] indices : new int[][]{indices1, indices2, indices3})
		{
			for (int index : indices)
			{
				if (index < 0 || index >= vx.length)
				{
					return "";
				}
			}
		}

		// Smallest digest over the four quarter-turn rotations about the Y axis
		String best = null;
		for (int turn = 0; turn < 4; turn++)
		{
			// Big-endian layout: both counts, then three ints per vertex and three per face, 8 +
			// 12V + 12F bytes.
			ByteBuffer buffer = ByteBuffer.allocate(8 + fixed[0].length * 12 + indices1.length * 12)
				.order(ByteOrder.BIG_ENDIAN);
			buffer.putInt(fixed[0].length).putInt(indices1.length);

			for (int vertex = 0; vertex < fixed[0].length; vertex++)
			{
				long x = (fixed[0][vertex] - fixed[0][0]) / quantum;
				long y = (fixed[1][vertex] - fixed[1][0]) / quantum;
				long z = (fixed[2][vertex] - fixed[2][0]) / quantum;
				// Turn 1 maps (x, z) to (z, -x), turn 2 to (-x, -z), turn 3 to (-z, x).
				long outX = switch (turn)
				{
					case 0 -> x;
					case 1 -> z;
					case 2 -> -x;
					default -> -z;
				};
				long outZ = switch (turn)
				{
					case 0 -> z;
					case 1 -> -x;
					case 2 -> -z;
					default -> x;
				};
				if (Math.abs(outX) > Integer.MAX_VALUE || Math.abs(y) > Integer.MAX_VALUE
					|| Math.abs(outZ) > Integer.MAX_VALUE)
				{
					return "";
				}
				buffer.putInt((int) outX).putInt((int) y).putInt((int) outZ);
			}

			for (int face = 0; face < indices1.length; face++)
			{
				buffer.putInt(indices1[face]).putInt(indices2[face]).putInt(indices3[face]);
			}

			String candidate = digest(buffer.array());
			// Keeping the smallest hex digest makes the result independent of which quarter turn
			// the mesh was stored in.
			if (best == null || candidate.compareTo(best) < 0)
			{
				best = candidate;
			}
		}
		return best;
	}

	public static String familyFingerprint(Mesh mesh)
	{
		return mesh == null || !candidate(mesh.getVerticesCount(), mesh.getFaceCount()) ? "" :
			familyFingerprint(mesh.getVerticesX(), mesh.getVerticesY(), mesh.getVerticesZ(),
				mesh.getFaceIndices1(), mesh.getFaceIndices2(), mesh.getFaceIndices3());
	}

	public static boolean accepts(float[] vx, float[] vy, float[] vz,
		int[] indices1, int[] indices2, int[] indices3)
	{
		return FAMILIES.contains(familyFingerprint(vx, vy, vz, indices1, indices2, indices3));
	}

	public static boolean accepts(Mesh mesh)
	{
		return mesh != null && FAMILIES.contains(familyFingerprint(mesh));
	}

	/**
	 * Returns 32 only for a candidate count pair whose axes are nonempty and finite, within 2^23 -
	 * 1 in magnitude, span at most 1023 each, include at least one non-integer value, and whose
	 * fingerprint is a known family.
	 */
	public static float normalPrecision(ModelData data)
	{
		if (data == null || !candidate(data.getVerticesCount(), data.getFaceCount()))
		{
			return 1;
		}

		boolean fractional = false;
		for (float[] axis : new float[][]{data.getVerticesX(), data.getVerticesY(), data.getVerticesZ()})
		{
			if (axis == null || axis.length == 0)
			{
				return 1;
			}

			float min = Float.POSITIVE_INFINITY;
			float max = Float.NEGATIVE_INFINITY;
			for (float value : axis)
			{
				if (!Float.isFinite(value) || Math.abs(value) > (1 << 23) - 1)
				{
					return 1;
				}
				// Integer-only geometry leaves fractional false, so it gets 1 even when its family
				// matches.
				fractional |= value != (int) value;
				min = Math.min(min, value);
				max = Math.max(max, value);
			}

			if ((double) max - min > 1023.0)
			{
				return 1;
			}
		}

		return fractional && accepts(data) ? 32f : 1f;
	}
}
