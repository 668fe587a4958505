/*
 * Client hook that queues a walk to a scene tile and reports acceptance.
 */
package net.runelite.client.plugins.firstperson;

public interface FirstPersonMovementAccess
{
	boolean lanvitixQueueWalk(int sceneX, int sceneY);
}
