/*
 * Chooses whether a model's static vertices are written at 1/32-unit precision, and writes each
 * vertex through either the precise or the integer path. write rebuilds the position from the
 * model's vertex arrays, rotates it by the orientation and adds the offsets. If any axis falls off
 * the 1/32 grid or outside signed 16-bit range, it uses the integer chunk-space coordinates
 * instead.
 */
package unnamed;

import net.runelite.api.Model;
import net.runelite.api.Perspective;

import rs117.hd152.renderer.zone.VertexWriteCache;

public final class GambleStaticVertexPrecision
{
	private GambleStaticVertexPrecision()
	{
	}

	public static boolean enabled(Model model, boolean patchOff, int modelInvisBits)
	{
		// All three must hold: the patch is on, the low nine invisibility bits are clear, and the
		// patch accepts the model.
		return !patchOff
			&& (modelInvisBits & 0x1FF) == 0
			&& GambleModelPrecisionPatch.accepts(model);
	}

	/** Packs the integer Z into the low 16 bits, and a flag bit plus 5-bit fractions of X, Y and Z into the high 16 bits. */
	public static int packZ(float chunkSpaceX, float chunkSpaceY, float chunkSpaceZ)
	{
		int x = fraction(chunkSpaceX);
		int y = fraction(chunkSpaceY);
		int z = fraction(chunkSpaceZ);
		int integerZ = (int) Math.floor(chunkSpaceZ) & 0xFFFF;
		// Example: x=1.25, y=0, z=3.5 gives fractions 8, 0, 16, so the high half is 0xC008 and the
		// low half is 3.
		return (0x8000 | x | y << 5 | z << 10) << 16 | integerZ;
	}

	private static int fraction(float value)
	{
		float floor = (float) Math.floor(value);
		float fraction = value - floor;
		// A fraction that rounds to 32, such as 0.99, wraps to 0 through the mask.
		return Math.round(fraction * 32.0F) & 0x1F;
	}

	private static boolean representable(float value)
	{
		if (!Float.isFinite(value) || value < -32768 || value >= 32768)
			return false;
		// Only values on a 1/32 grid pass: 2.03125 scales to 65.0 and passes, while 2.01 scales to
		// 64.32 and fails.
		float scaled = value * 32.0F;
		return scaled == Math.rint(scaled);
	}

	public static void write(
		VertexWriteCache writer,
		int chunkSpaceX,
		int chunkSpaceY,
		int chunkSpaceZ,
		float normalX,
		float normalY,
		float normalZ,
		int u,
		int flatRgb,
		int vertexRgb0,
		int vertexRgb1,
		Model model,
		int vertexIndex,
		int orientation,
		int xOffset,
		int yOffset,
		int zOffset,
		boolean precise)
	{
		if (precise)
		{
			float x = model.getVerticesX()[vertexIndex];
			float y = model.getVerticesY()[vertexIndex];
			float z = model.getVerticesZ()[vertexIndex];
			// The mask keeps the index within the 2048-entry sine and cosine tables, and zero
			// skips the rotation.
			int orientationUnits = orientation & 2047;
			if (orientationUnits != 0)
			{
				// The table entries are scaled by 65536, so the division brings the result back to
				// model units.
				float rotatedX = (x * Perspective.COSINE[orientationUnits] + z * Perspective.SINE[orientationUnits]) / 65536f;
				float rotatedZ = (z * Perspective.COSINE[orientationUnits] - x * Perspective.SINE[orientationUnits]) / 65536f;
				x = rotatedX;
				z = rotatedZ;
			}

			x += xOffset;
			y += yOffset;
			z += zOffset;
			if (representable(x) && representable(y) && representable(z))
			{
				writer.putStaticPreciseVertex(x, y, z, normalX, normalY, normalZ, u, flatRgb, vertexRgb0, vertexRgb1);
				return;
			}
		}

		// Used when precision is off or any rotated, offset axis fails representable.
		writer.putStaticVertex(chunkSpaceX, chunkSpaceY, chunkSpaceZ, normalX, normalY, normalZ, u, flatRgb, vertexRgb0, vertexRgb1);
	}
}
