package net.runelite.client.plugins.firstperson;

/**
 * Pure camera formulas used by first-person rendering.
 */
final class FirstPersonCameraGeometry
{
	private FirstPersonCameraGeometry()
	{
	}

	/**
	 * Midpoint between the two model extents, offset by the model height.
	 */
	static int focusHeight(final int minimumY, final int maximumY, final int modelHeight)
	{
		// Integer division truncates. For example, min -100, max 20 and height 50 give -10.
		return (minimumY - maximumY) / 2 + modelHeight;
	}

	/**
	 * Returns the nearest camera radius that keeps a sphere around the focus
	 * inside the view cone, with a small safety margin, or -1 for invalid input.
	 */
	static int minimumDistance(
		final int focusRadius,
		final int blueTopOffset,
		final int blueBottomOffset,
		final int lensZoom,
		final int projectionWidth,
		final int projectionHeight,
		final int drawDistanceUnits
	)
	{
		if (focusRadius <= 0
			|| blueTopOffset < 0
			|| blueBottomOffset < 0
			|| (long) blueTopOffset + blueBottomOffset <= 0L
			|| projectionWidth <= 0
			|| projectionHeight <= 0
			|| drawDistanceUnits <= 0)
		{
			return -1;
		}

		// The radius widens with half the blue offsets and the absolute lens zoom, plus an 8-unit
		// margin.
		final double sphereRadius = Math.hypot(
			focusRadius,
			(blueTopOffset + (double) blueBottomOffset) / 2.0
				+ Math.abs((double) lensZoom)
		) + 8.0;
		// Uses 0.42 of the shorter projection side. The result is at least sphereRadius + 64, then
		// at least 192 after adding 4.
		final double slopeScale = drawDistanceUnits / (Math.min(projectionWidth, projectionHeight) * 0.42);
		final double sideRequirement = sphereRadius * Math.sqrt(1.0 + slopeScale * slopeScale);
		final double required = Math.max(sphereRadius + 64.0, sideRequirement);
		return (int) Math.min(Integer.MAX_VALUE,
			Math.max(FirstPersonCamera.MIN_CAMERA_DISTANCE, Math.ceil(required) + 4.0));
	}
}
