package net.runelite.api;

public interface Renderable extends Node
{
	/**
	 * Values returned by getRenderMode. Implementations that don't override it report
	 * RENDERMODE_DEFAULT (0), and their animation height offset is 0.
	 */
	int RENDERMODE_DEFAULT = 0;
	int RENDERMODE_SORTED = 1;
	int RENDERMODE_SORTED_NO_DEPTH = 2;
	int RENDERMODE_UNSORTED = 3;
	int RENDERMODE_UNSORTED_NO_DEPTH = 4;

	/**
	 * Gets the model of the actor.
	 *
	 * @return
	 */
	Model getModel();

	/**
	 * Gets the height of the model
	 *
	 * @return
	 * @see net.runelite.api.Model#getModelHeight() ()
	 */
	int getModelHeight();

	/**
	 * Sets the model height.
	 *
	 * @see net.runelite.api.Model#getModelHeight() ()
	 */
	void setModelHeight(int modelHeight);

	/**
	 * Get the rendermode of the model
	 *
	 * @return default to RENDERMODE_DEFAULT
	 */
	default int getRenderMode()
	{
		return RENDERMODE_DEFAULT;
	}

	/**
	 * Get the height offset for looping/off-loop animations
	 *
	 * @return default to 0
	 */
	default int getAnimationHeightOffset()
	{
		return 0;
	}
}
