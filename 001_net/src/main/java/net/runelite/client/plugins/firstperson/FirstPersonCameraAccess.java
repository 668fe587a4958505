package net.runelite.client.plugins.firstperson;

/**
 * Bridge to the client's native camera fields.
 */
public interface FirstPersonCameraAccess
{
	/**
	 * Sets position and both angles together, once per drawn scene.
	 */
	void lanvitixSetCamera(int sceneX, int sceneY, int sceneZ, int pitch, int yaw);

	boolean lanvitixCameraLocked();

	boolean lanvitixPitchRelaxed();
}
