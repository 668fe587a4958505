/*
 * Decides whether a model's bounding box can appear on screen, so that a caller can skip drawing
 * it. isVisible builds the eight corners of a box around the given origin, rotates them by the yaw
 * and pitch, and tests them against the near plane and the four edge planes derived from the
 * client's rasterizer clip values. It returns false only when all eight corners lie outside a
 * single plane, and returns true whenever its inputs are missing or unusable.
 */
package net.runelite.client.plugins.firstperson;

import net.runelite.api.Client;
import net.runelite.api.Model;

/** Conservative screen-space visibility check for models. */
public final class FirstPersonGpuVisibility
{
	private FirstPersonGpuVisibility()
	{
	}

	public static boolean isVisible(
		Client client,
		Model model,
		int pitchSine,
		int pitchCosine,
		int yawSine,
		int yawCosine,
		int originX,
		int originZ,
		int originY)
	{
		// Missing inputs count as visible, so a failed check never hides a model.
		if (client == null || model == null)
		{
			return true;
		}

		int xyRadius = model.getXYZMag();
		int height = model.getModelHeight();
		int bottom = model.getBottomY();
		int scale = client.get3dZoom();
		int leftTangent = client.getRasterizer3D_clipNegativeMidX();
		int rightTangent = client.getRasterizer3D_clipMidX2();
		int topTangent = client.getRasterizer3D_clipNegativeMidY();
		int bottomTangent = client.getRasterizer3D_clipMidY2();
		// Negative model bounds, a non-positive zoom or an empty clip range also fall back to
		// visible.
		if (xyRadius < 0 || height < 0 || bottom < 0 || scale <= 0
			|| leftTangent >= rightTangent || topTangent >= bottomTangent)
		{
			return true;
		}

		// The trig arguments arrive scaled by 65536 and are turned back into plain fractions.
		final double pitchSin = pitchSine / 65_536d;
		final double pitchCos = pitchCosine / 65_536d;
		final double yawSin = yawSine / 65_536d;
		final double yawCos = yawCosine / 65_536d;
		// Each edge plane is pushed outward by twice the sum of the zoom and that edge's clip
		// value, so models slightly off screen still pass.
		final double margin = 2d;
		final double leftBound = margin * (scale + Math.abs((double) leftTangent));
		final double rightBound = margin * (scale + Math.abs((double) rightTangent));
		final double topBound = margin * (scale + Math.abs((double) topTangent));
		final double bottomBound = margin * (scale + Math.abs((double) bottomTangent));
		boolean sawFront = false;
		boolean sawRight = false;
		boolean sawLeft = false;
		boolean sawTop = false;
		boolean sawBottom = false;

		// The index bits choose the corner: bit 0 picks -xyRadius or +xyRadius on x, bit 1 picks
		// the top (-height) or the bottom on the vertical axis, and bit 2 picks -xyRadius or
		// +xyRadius on the other horizontal axis.
		for (int index = 0; index < 8; index++)
		{
			double x = originX + ((index & 1) == 0 ? -xyRadius : xyRadius);
			double y = originZ + ((index & 2) == 0 ? -height : bottom);
			double z = originY + ((index & 4) == 0 ? -xyRadius : xyRadius);
			// Rotates around the vertical axis by yaw, then tilts by pitch to get view x, view y
			// and depth.
			double viewX = x * yawCos + z * yawSin;
			double rotatedZ = z * yawCos - x * yawSin;
			double viewY = y * pitchCos - rotatedZ * pitchSin;
			double depth = y * pitchSin + rotatedZ * pitchCos;
			// Only corners at depth 48 or more count as being in front of the near plane.
			if (depth >= 48)
			{
				sawFront = true;
			}
			if (viewX * scale - leftTangent * depth >= -leftBound)
			{
				sawRight = true;
			}
			if (rightTangent * depth - viewX * scale >= -rightBound)
			{
				sawLeft = true;
			}
			if (viewY * scale - topTangent * depth >= -topBound)
			{
				sawTop = true;
			}
			if (bottomTangent * depth - viewY * scale >= -bottomBound)
			{
				sawBottom = true;
			}
			// The flags can be set by different corners, so the box passes as soon as every plane
			// has at least one corner on its inner side.
			if (sawFront && sawRight && sawLeft && sawTop && sawBottom)
			{
				return true;
			}
		}
		return false;
	}
}
