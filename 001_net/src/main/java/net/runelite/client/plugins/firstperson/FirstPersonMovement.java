/*
 * Turns held forward and strafe input plus a camera yaw into one-tile walk requests for the local
 * player. `update` checks the game and scene state, picks one of eight steps with `desiredStep`,
 * and checks scene bounds and collision. It then asks the client to queue the walk through
 * `FirstPersonMovementAccess`. Fields recorded after an accepted request throttle repeats, and
 * `reset` drops them so the next valid step is sent at once.
 */
package net.runelite.client.plugins.firstperson;

import java.util.function.LongSupplier;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Player;
import net.runelite.api.Point;
import net.runelite.api.WorldView;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldArea;

final class FirstPersonMovement
{
	/**
	 * 120 ms in nanoseconds: the shortest gap between any two accepted walk requests.
	 */
	private static final long REQUEST_INTERVAL = 120_000_000L;
	/**
	 * 800 ms: the longer gap used while the player stands on the same tile and the same step is
	 * still wanted.
	 */
	private static final long STATIONARY_RETRY_INTERVAL = 800_000_000L;
	/**
	 * Index d gives step (STEP_X[d], STEP_Y[d]): north, northwest, west, southwest, south,
	 * southeast, east, northeast; each 256 yaw units moves the index by one.
	 */
	private static final int[] STEP_X = {0, -1, -1, -1, 0, 1, 1, 1};
	private static final int[] STEP_Y = {1, 1, 0, -1, -1, -1, 0, 1};

	private final LongSupplier clock;
	private WorldView previousWorld;
	private int previousBaseX;
	private int previousBaseY;
	private int previousPlane;
	private int previousX;
	private int previousY;
	private int previousDx;
	private int previousDy;
	private long lastRequest;
	private boolean requested;

	FirstPersonMovement()
	{
		this(System::nanoTime);
	}

	/**
	 * The clock must return nanoseconds, since both intervals are compared against differences of
	 * its values.
	 */
	FirstPersonMovement(LongSupplier clock)
	{
		this.clock = clock;
	}

	/**
	 * Only the signs of the inputs matter. The input angle is mapped onto a 2048-unit circle and
	 * added to the yaw, and +128 centres each 256-unit sector on its step. With yaw 0 and forward
	 * 1, (0+0+128)/256 floors to 0, giving (0,1). With strafe 1, angle is -512, (-384)/256 floors
	 * to -2, and &7 gives 6, or (1,0).
	 */
	static Point desiredStep(int yaw, int forward, int strafe)
	{
		int forwardSign = Integer.signum(forward);
		int strafeSign = Integer.signum(strafe);
		if (forwardSign == 0 && strafeSign == 0)
		{
			return new Point(0, 0);
		}

		double angle = Math.atan2(-strafeSign, forwardSign) * 1024d / Math.PI;
		int direction = ((int) Math.floor(((yaw & 2047) + angle + 128d) / 256d)) & 7;
		return new Point(STEP_X[direction], STEP_Y[direction]);
	}

	/**
	 * Clearing `requested` is enough to skip the throttle, because the stored tile and step are
	 * only read while it is true.
	 */
	void reset()
	{
		previousWorld = null;
		requested = false;
	}

	void update(Client client, int yaw, int forward, int strafe)
	{
		Point step = desiredStep(yaw, forward, strafe);
		// No input, a client without the walk hook, an open menu or a dragged widget all clear the
		// throttle rather than keep it.
		if (step.getX() == 0 && step.getY() == 0
			|| !(client instanceof FirstPersonMovementAccess)
			|| client.getGameState() != GameState.LOGGED_IN
			|| client.isMenuOpen()
			|| client.getDraggedWidget() != null)
		{
			reset();
			return;
		}

		try
		{
			Player local = client.getLocalPlayer();
			WorldView top = client.getTopLevelWorldView();
			if (local == null || top == null || local.getWorldView() != top)
			{
				reset();
				return;
			}

			LocalPoint location = local.getLocalLocation();
			if (location == null)
			{
				reset();
				return;
			}

			int sceneX = location.getSceneX();
			int sceneY = location.getSceneY();
			int dx = step.getX();
			int dy = step.getY();
			int plane = top.getPlane();
			int baseX = top.getBaseX();
			int baseY = top.getBaseY();
			// A scene rebase or plane change makes the stored scene coordinates meaningless, so
			// the throttle is dropped and a request may go out this tick.
			if (previousWorld != top || previousBaseX != baseX || previousBaseY != baseY
				|| previousPlane != plane)
			{
				reset();
			}

			long now = clock.getAsLong();
			// Any request waits at least REQUEST_INTERVAL; an unchanged tile and step waits up to
			// STATIONARY_RETRY_INTERVAL before resending.
			if (requested && (now - lastRequest < REQUEST_INTERVAL
				|| (previousX == sceneX && previousY == sceneY && previousDx == dx && previousDy == dy
				&& now - lastRequest < STATIONARY_RETRY_INTERVAL)))
			{
				return;
			}

			int targetX = sceneX + dx;
			int targetY = sceneY + dy;
			// Both the current and the target tile must lie inside the scene and the plane needs a
			// collision map; failing this returns without reset, so the throttle stays.
			if (sceneX < 0 || sceneY < 0 || sceneX >= top.getSizeX() || sceneY >= top.getSizeY()
				|| targetX < 0 || targetY < 0 || targetX >= top.getSizeX() || targetY >= top.getSizeY()
				|| top.getCollisionMaps() == null || plane < 0 || plane >= top.getCollisionMaps().length
				|| top.getCollisionMaps()[plane] == null)
			{
				return;
			}

			// `WorldArea` uses world coordinates, so the scene position is offset by the scene
			// base.
			WorldArea area = new WorldArea(baseX + sceneX, baseY + sceneY, 1, 1, plane);
			if (!area.canTravelInDirection(top, dx, dy))
			{
				return;
			}

			// State is recorded only when the client accepts the walk, so a refused request is
			// retried on the next update.
			if (((FirstPersonMovementAccess) client).lanvitixQueueWalk(targetX, targetY))
			{
				previousWorld = top;
				previousBaseX = baseX;
				previousBaseY = baseY;
				previousPlane = plane;
				previousX = sceneX;
				previousY = sceneY;
				previousDx = dx;
				previousDy = dy;
				lastRequest = now;
				requested = true;
			}
		}
		catch (RuntimeException | LinkageError ex)
		{
			// Failures from the client calls clear the throttle here instead of escaping into the
			// caller's tick.
			reset();
		}
	}
}
