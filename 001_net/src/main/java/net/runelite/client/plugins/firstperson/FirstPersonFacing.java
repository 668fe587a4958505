/*
 * Turns the first-person camera yaw once per update call: toward the direction the local player is
 * stepping, along a remembered route heading toward a clicked destination, or toward the actor the
 * player interacts with. update compares the player's position, destination, target and world with
 * values saved on the previous call, so it has to be called repeatedly for movement to be seen,
 * and reset clears that memory. Yaw values use 2048 units per full turn, and each call moves the
 * camera at most 128 units through FirstPersonCamera.
 */
package net.runelite.client.plugins.firstperson;

import net.runelite.api.Actor;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Player;
import net.runelite.api.WorldView;
import net.runelite.api.coords.LocalPoint;

final class FirstPersonFacing
{
	/**
	 * Stored in destinationX and destinationY when there is no destination; inside() rejects
	 * negative coordinates, so -1 never matches a real point.
	 */
	private static final int NO_DESTINATION = -1;

	private WorldView previousWorld;
	private Actor previousTarget;
	private int previousBaseX;
	private int previousBaseY;
	private int previousPlane;
	private int previousX;
	private int previousY;
	private int destinationX = NO_DESTINATION;
	private int destinationY = NO_DESTINATION;
	/**
	 * While set, the camera keeps facing routeYaw on calls where the player does not move, such as
	 * pauses between steps toward a clicked destination.
	 */
	private boolean routeActive;
	/**
	 * Set after keyboard movement; automatic facing then waits until the player has stood still
	 * for two calls in a row.
	 */
	private boolean manualTail;
	/**
	 * While set, walking does not re-arm routeActive, so the camera follows steps only while they
	 * happen.
	 */
	private boolean ignoreDestination;
	private int routeYaw;
	private int settledSamples;

	/**
	 * Clearing previousWorld makes the next update see a world change and return early, and
	 * clearing previousTarget makes any current target count as new.
	 */
	void reset()
	{
		previousWorld = null;
		previousTarget = null;
		destinationX = destinationY = NO_DESTINATION;
		routeActive = manualTail = ignoreDestination = false;
		settledSamples = 0;
	}

	/**
	 * Maps a local offset to a yaw: (0, 1) gives 0, (-1, 0) gives atan2(1, 0) = π/2, which becomes
	 * 512, (1, 0) gives -512 & 2047 = 1536, and (0, -1) gives 1024.
	 */
	static int yawForDelta(int deltaX, int deltaY)
	{
		return (int) Math.round(Math.atan2(-deltaX, deltaY) * 1024d / Math.PI) & 2047;
	}

	/**
	 * Takes the shorter way round, at most 128 units per call: current 2000 and target 100 give
	 * ((100 - 2000 + 1024) & 2047) - 1024 = 148, clamped to 128, so the result is 2128 & 2047 =
	 * 80.
	 */
	static int turnTowards(int current, int target)
	{
		int delta = ((target - current + 1024) & 2047) - 1024;
		int step = Math.max(-128, Math.min(128, delta));
		return (current + step) & 2047;
	}

	void update(Client client, boolean movementInputActive)
	{
		try
		{
			Player player = client == null ? null : client.getLocalPlayer();
			WorldView world = client == null ? null : client.getTopLevelWorldView();
			LocalPoint playerPosition = player == null ? null : player.getLocalLocation();
			// Being logged out, having no player, being in another world view or standing off the
			// scene drops every remembered value, so the next valid call starts fresh.
			if (client == null
				|| client.getGameState() != GameState.LOGGED_IN
				|| player == null
				|| world == null
				|| player.getWorldView() != world
				|| !inside(world, playerPosition))
			{
				reset();
				return;
			}

			LocalPoint destination = client.getLocalDestinationLocation();
			Actor target = player.getInteracting();
			LocalPoint targetPosition = target == null ? null : target.getLocalLocation();
			boolean validTarget = target != null && target != player
				&& target.getWorldView() == world && inside(world, targetPosition);
			// previousTarget is written on every call, so a target counts as new only on the first
			// call where it replaces another target or none.
			boolean newTarget = validTarget && target != previousTarget;
			previousTarget = target;
			// A destination off the scene is stored as none.
			int currentDestinationX = inside(world, destination) ? destination.getX() : NO_DESTINATION;
			int currentDestinationY = inside(world, destination) ? destination.getY() : NO_DESTINATION;
			boolean worldChanged = previousWorld != world
				|| previousBaseX != world.getBaseX()
				|| previousBaseY != world.getBaseY()
				|| previousPlane != world.getPlane();
			int deltaX = playerPosition.getX() - previousX;
			int deltaY = playerPosition.getY() - previousY;
			boolean newDestination = currentDestinationX != NO_DESTINATION
				&& (currentDestinationX != destinationX || currentDestinationY != destinationY);

			// The snapshot is saved before any early return below, so each call's deltas are
			// measured from the call just before it.
			previousWorld = world;
			previousBaseX = world.getBaseX();
			previousBaseY = world.getBaseY();
			previousPlane = world.getPlane();
			previousX = playerPosition.getX();
			previousY = playerPosition.getY();
			destinationX = currentDestinationX;
			destinationY = currentDestinationY;

			// A world or base change, or a step of more than 128 local units on either axis, is
			// treated as a jump rather than a walk: nothing is faced, the route is dropped, and
			// held movement input still marks the manual tail.
			if (worldChanged || Math.abs(deltaX) > 128 || Math.abs(deltaY) > 128)
			{
				routeActive = false;
				manualTail = movementInputActive;
				ignoreDestination = movementInputActive;
				settledSamples = 0;
				return;
			}

			// While the caller is steering by keys, automatic facing stays off.
			if (movementInputActive)
			{
				routeActive = false;
				manualTail = true;
				ignoreDestination = true;
				settledSamples = 0;
				return;
			}

			boolean movedThisTick = (deltaX != 0 || deltaY != 0);
			boolean atDestination = destinationX == NO_DESTINATION
				|| (destinationX == playerPosition.getX() && destinationY == playerPosition.getY());
			// A freshly set destination aims the route straight at it; otherwise a newly chosen
			// target cancels the route and the manual tail so the camera can turn toward it.
			if (newDestination && !atDestination)
			{
				routeActive = true;
				routeYaw = yawForDelta(destinationX - playerPosition.getX(), destinationY - playerPosition.getY());
				manualTail = false;
				ignoreDestination = false;
			}
			else if (newTarget)
			{
				manualTail = false;
				routeActive = false;
				ignoreDestination = true;
			}
			if (atDestination)
			{
				routeActive = false;
			}

			if (manualTail)
			{
				// Any movement restarts the count, and facing resumes only on the second still
				// call in a row; the manual tail ends only when no unreached destination is left.
				settledSamples = movedThisTick ? 0 : settledSamples + 1;
				if (settledSamples < 2)
				{
					return;
				}
				if (atDestination)
				{
					manualTail = false;
				}
			}

			// The direction of each step takes priority over the route and the target; with a live
			// destination it also re-arms the route so the heading holds through pauses.
			if (movedThisTick)
			{
				if (!atDestination && !ignoreDestination)
				{
					routeActive = true;
				}
				routeYaw = yawForDelta(deltaX, deltaY);
				face(routeYaw);
			}
			else if (routeActive)
			{
				face(routeYaw);
			}
			else if (validTarget)
			{
				int targetDeltaX = targetPosition.getX() - playerPosition.getX();
				int targetDeltaY = targetPosition.getY() - playerPosition.getY();
				// A target on the player's own spot gives no direction, so the yaw is left alone.
				if (targetDeltaX != 0 || targetDeltaY != 0)
				{
					face(yawForDelta(targetDeltaX, targetDeltaY));
				}
			}
		}
		catch (RuntimeException | LinkageError ignored)
		{
			reset();
		}
	}

	/**
	 * A null point is outside; the local coordinates must be non-negative and the scene
	 * coordinates must be below the world size.
	 */
	private static boolean inside(WorldView world, LocalPoint point)
	{
		return point != null
			&& point.getX() >= 0
			&& point.getY() >= 0
			&& point.getSceneX() < world.getSizeX()
			&& point.getSceneY() < world.getSizeY();
	}

	/**
	 * Reads the current yaw from FirstPersonCamera and writes it back moved one bounded step
	 * toward targetYaw.
	 */
	private static void face(int targetYaw)
	{
		FirstPersonCamera.setYaw(turnTowards(FirstPersonCamera.getYaw(), targetYaw));
	}
}
