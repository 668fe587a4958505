package net.runelite.client.plugins.firstperson;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Perspective;
import net.runelite.api.Player;
import net.runelite.api.PlayerComposition;
import net.runelite.api.WorldView;
import net.runelite.api.coords.LocalPoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * First-person state for the client camera.
 *
 * The plugin keeps its own pitch/yaw/eye-height state and writes that complete
 * state into the native camera for every scene drawn by the client. The camera
 * sits at the player's eye level above the local position.
 */
public final class FirstPersonCamera
{
	/**
	 * MAX_PITCH is 480, so setPitch keeps pitch in -480..480. The recorded scene pitch is masked
	 * to 0..2047, so a pitch of -100 reads back as 1948.
	 */
	public static final int MIN_PITCH = -480;
	public static final int MAX_PITCH = 480;

	public static final int DEFAULT_PITCH = 0;

	public static final int MIN_EYE_HEIGHT = -64;
	public static final int MAX_EYE_HEIGHT = 64;

	/** Distance controls are retained for configuration compatibility. */
	public static final int MIN_CAMERA_DISTANCE = 192;
	public static final int MAX_CAMERA_DISTANCE = 1600;
	public static final int DEFAULT_CAMERA_DISTANCE = 640;
	public static final int ZOOM_STEP = 48;

	/** Standing eye heights above the tile for the two body types. */
	private static final int DEFAULT_STANDING_EYE_HEIGHT = 183;
	private static final int FEMALE_STANDING_EYE_HEIGHT = 180;

	private static final Logger log = LoggerFactory.getLogger(FirstPersonCamera.class);

	/**
	 * Only one client owns the camera at a time. Enabling from a different client disables the
	 * previous owner first.
	 */
	private static volatile Client owner;
	private static volatile boolean enabled;
	private static volatile boolean active;
	private static volatile boolean controllable;

	private static volatile int pitch = DEFAULT_PITCH;
	private static volatile int yaw;
	private static volatile int eyeHeight;
	private static volatile int viewScale = 50;
	private static volatile int sceneScale = 512;
	private static volatile int cameraDistance = DEFAULT_CAMERA_DISTANCE;
	private static int standingEyeHeight = DEFAULT_STANDING_EYE_HEIGHT;
	private static volatile String failure;

	private static volatile int sceneX;
	private static volatile int sceneY;
	private static volatile int sceneZ;
	private static volatile int scenePitch;
	private static volatile int sceneYaw;
	/**
	 * This is restored by disable, by every early return in beforeScene, and after a camera error.
	 */
	private static boolean originalPitchRelaxed;

	private FirstPersonCamera()
	{
	}

	public static boolean isSupported(final Client client)
	{
		return client instanceof FirstPersonCameraAccess;
	}

	/**
	 * Enables or restores first-person mode. The synchronous return is only a
	 * support check; camera failures are reported by the next render pass.
	 */
	public static boolean enable(final Client client, final int configuredEyeHeight)
	{
		if (!isSupported(client))
		{
			return false;
		}

		if (owner != null && owner != client)
		{
			disable(owner);
		}

		// The relaxer state, pitch and yaw are captured only on the first enable. A repeat call
		// while enabled must not save the relaxer state this class turned on.
		if (!enabled)
		{
			originalPitchRelaxed = ((FirstPersonCameraAccess) client).lanvitixPitchRelaxed();
			pitch = DEFAULT_PITCH;
			// Yaw is an 11-bit angle, so values wrap into 0..2047.
			yaw = client.getCameraYaw() & 2047;
			standingEyeHeight = DEFAULT_STANDING_EYE_HEIGHT;
		}

		owner = client;
		// Applied on every call, so calling enable again picks up a changed eye-height setting
		// without resetting the view.
		setEyeHeight(configuredEyeHeight);
		failure = null;
		enabled = true;
		return true;
	}

	public static void disable(final Client client)
	{
		// Calls from a client that does not own the camera are ignored.
		if (client != owner)
		{
			return;
		}

		enabled = false;
		active = false;
		controllable = false;
		owner = null;

		// Restore the pitch relaxer state seen before first person was enabled.
		client.setCameraPitchRelaxerEnabled(originalPitchRelaxed);
	}

	public static boolean isActive()
	{
		return active;
	}

	public static boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * First-person is enabled in settings and was applied to the last drawn
	 * scene.
	 */
	public static boolean canControl()
	{
		return enabled && controllable;
	}

	public static String getFailure()
	{
		return failure;
	}

	public static void setEyeHeight(final int offset)
	{
		// The value is clamped to -64..64. For example, 100 becomes 64.
		eyeHeight = Math.max(MIN_EYE_HEIGHT, Math.min(MAX_EYE_HEIGHT, offset));
	}

	public static void setViewScale(final int percent)
	{
		viewScale = Math.max(10, Math.min(100, percent));
	}

	public static int getViewScale()
	{
		return viewScale;
	}

	public static int getSceneScale()
	{
		return sceneScale;
	}

	/**
	 * Returns the current eye height above the tile, including the configured
	 * adjustment. Larger values are higher.
	 */
	public static int getEyeOffset()
	{
		// The standing height is the one remembered from the last drawn scene. For example, 180 +
		// 10 gives 190.
		return standingEyeHeight + eyeHeight;
	}

	public static void setCameraDistance(final int distance)
	{
		cameraDistance = Math.max(MIN_CAMERA_DISTANCE, Math.min(MAX_CAMERA_DISTANCE, distance));
	}

	public static int getCameraDistance()
	{
		return cameraDistance;
	}

	public static void zoomCamera(final int zoom)
	{
		if (zoom == 0)
		{
			return;
		}

		// Long arithmetic keeps large notch counts from overflowing. Each notch moves 48 units, so
		// 640 plus 2 notches gives 736, clamped to 192..1600.
		setCameraDistance((int) Math.max(MIN_CAMERA_DISTANCE,
			Math.min((long) MAX_CAMERA_DISTANCE, (long) cameraDistance + zoom * (long) ZOOM_STEP)));
	}

	/** Eye-level mode's view direction is controlled by mouse-look. */
	public static void setFollowFacing(final boolean ignored)
	{
	}

	public static void setPitch(final int value)
	{
		pitch = Math.max(MIN_PITCH, Math.min(MAX_PITCH, value));
	}

	public static int getPitch()
	{
		return pitch;
	}

	public static void setYaw(final int value)
	{
		// For example, -1 wraps to 2047 and 2048 wraps to 0.
		yaw = value & 2047;
	}

	public static int getYaw()
	{
		return yaw;
	}

	public static int getSceneCameraX()
	{
		return sceneX;
	}

	public static int getSceneCameraY()
	{
		return sceneY;
	}

	public static int getSceneCameraZ()
	{
		return sceneZ;
	}

	public static int getSceneCameraPitch()
	{
		return scenePitch;
	}

	public static int getSceneCameraYaw()
	{
		return sceneYaw;
	}

	/**
	 * Called before each scene is drawn. Any unsupported state restores the
	 * original pitch relaxer and leaves the normal camera untouched.
	 */
	public static void beforeScene(final Client client)
	{
		// These are cleared first so every early return leaves canControl false until a scene is
		// actually applied.
		active = false;
		controllable = false;

		// The pitch relaxer is left alone here, because disable already restored it.
		if (!enabled || owner != client)
		{
			return;
		}

		try
		{
			final FirstPersonCameraAccess access = (FirstPersonCameraAccess) client;
			final Player localPlayer = client.getLocalPlayer();
			final WorldView topLevel = client.getTopLevelWorldView();
			// Requires the default camera mode, an unlocked camera, and a player in the top-level
			// world view.
			if (client.getGameState() != GameState.LOGGED_IN
				|| client.getCameraMode() != 0
				|| access.lanvitixCameraLocked()
				|| localPlayer == null
				|| topLevel == null
				|| localPlayer.getWorldView() != topLevel)
			{
				client.setCameraPitchRelaxerEnabled(originalPitchRelaxed);
				return;
			}

			final LocalPoint local = localPlayer.getLocalLocation();
			// Rejects the outermost tiles on every side. This keeps the x+1 and y+1 height lookups
			// inside the scene.
			if (local == null || local.getX() < Perspective.LOCAL_TILE_SIZE || local.getY() < Perspective.LOCAL_TILE_SIZE
				|| local.getSceneX() >= 103 || local.getSceneY() >= 103)
			{
				client.setCameraPitchRelaxerEnabled(originalPitchRelaxed);
				return;
			}

			// Passing an explicit plane lets Perspective's own bridge-tile fallback
			// match the terrain data checked below.
			final int plane = topLevel.getPlane();
			if (!hasTerrain(topLevel, local, plane))
			{
				client.setCameraPitchRelaxerEnabled(originalPitchRelaxed);
				return;
			}
			final int terrain = Perspective.getTileHeight(client, local, plane);
			// The volatile angles are read once, so the camera that is set and the recorded scene
			// values agree.
			final int renderYaw = yaw;
			final int renderPitch = pitch;
			final int sourceX = local.getX();
			final int sourceY = local.getY();
			// Subtracting means a higher eye gives a smaller Z, which matches getEyeOffset where
			// larger is higher. For example, terrain 0 with eye height 180 and adjustment 10 gives
			// -190.
			final int renderZ = terrain - standingEyeHeight(localPlayer) - eyeHeight;

			// The relaxer stays on only while first person draws the scene. Every exit path puts
			// back the saved state.
			client.setCameraPitchRelaxerEnabled(true);
			access.lanvitixSetCamera(sourceX, sourceY, renderZ, renderPitch, renderYaw);

			if (client instanceof FirstPersonProjectionAccess)
			{
				// Client scale is at least 1 and the result is at least 1. Long math avoids
				// overflow. For example, scale 512 at 50% gives 256.
				sceneScale = (int) Math.max(1L, (long) Math.max(1, client.getScale()) * viewScale / 100L);
				((FirstPersonProjectionAccess) client).lanvitixSetProjectionZoom(sceneScale);
			}

			sceneX = sourceX;
			sceneY = sourceY;
			sceneZ = renderZ;
			scenePitch = renderPitch & 2047;
			sceneYaw = renderYaw & 2047;
			// This keeps the client's yaw target equal to the rendered yaw.
			client.setCameraYawTarget(sceneYaw);
			active = true;
			controllable = true;
		}
		catch (final RuntimeException | LinkageError ex)
		{
			enabled = false;
			active = false;
			controllable = false;
			failure = "Camera unavailable; toggle First Person off and on to retry.";
			// A separate try keeps a second error from escaping beforeScene.
			try
			{
				client.setCameraPitchRelaxerEnabled(originalPitchRelaxed);
			}
			catch (final RuntimeException | LinkageError ignored)
			{
			}
			log.warn("First person camera disabled after a native camera error", ex);
		}
	}

	/**
	 * Picks the standing eye height for the player's body type and remembers it.
	 */
	private static int standingEyeHeight(final Player player)
	{
		final PlayerComposition composition = player.getPlayerComposition();
		// Gender 1 gives 180. A null composition or any other value gives 183. The result is also
		// stored for getEyeOffset.
		standingEyeHeight = composition != null && composition.getGender() == 1
			? FEMALE_STANDING_EYE_HEIGHT
			: DEFAULT_STANDING_EYE_HEIGHT;
		return standingEyeHeight;
	}

	/**
	 * Checks that the scene has tile settings and the height data needed to
	 * look up the terrain height at the given local point.
	 */
	private static boolean hasTerrain(final WorldView view, final LocalPoint local, final int plane)
	{
		final int[][][] heights = view.getTileHeights();
		final byte[][][] settings = view.getTileSettings();
		final int x = local.getSceneX();
		final int y = local.getSceneY();
		// Negative scene coordinates are already excluded by beforeScene, so only the upper bounds
		// are checked here.
		if (plane < 0 || plane > 3 || heights == null || plane >= heights.length
			|| settings == null || settings.length <= 1 || settings[1] == null
			|| x >= settings[1].length || settings[1][x] == null || y >= settings[1][x].length)
		{
			return false;
		}
		// Bridge tiles use the heights of the plane above.
		final int renderLevel = plane < 3 && (settings[1][x][y] & 2) != 0
			? plane + 1
			: plane;
		// The corner heights at x+1 and y+1 must exist too, because the height lookup reads the
		// tile's far corners.
		return renderLevel < heights.length
			&& heights[renderLevel] != null
			&& x + 1 < heights[renderLevel].length
			&& heights[renderLevel][x] != null
			&& heights[renderLevel][x + 1] != null
			&& y + 1 < heights[renderLevel][x].length
			&& y + 1 < heights[renderLevel][x + 1].length;
	}
}
