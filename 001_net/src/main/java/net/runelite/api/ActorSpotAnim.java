package net.runelite.api;

/**
 * Graphic shown on an actor. Frame and cycle can be set, so the playing position can be moved. The
 * start cycle is read-only.
 */
public interface ActorSpotAnim extends Node
{
	/**
	 * Gets the id the graphic.
	 *
	 * @return
	 */
	int getId();

	/**
	 * Sets the id the graphic.
	 *
	 * @param id the id
	 */
	void setId(int id);

	/**
	 * Gets the height.
	 *
	 * @return
	 */
	int getHeight();

	/**
	 * Sets the height for the graphic.
	 *
	 * @param height the height
	 */
	void setHeight(int height);

	/**
	 * Gets the animation frame.
	 *
	 * @return
	 */
	int getFrame();

	/**
	 * Sets the current animation frame.
	 *
	 * @param frame the frame
	 */
	void setFrame(int frame);

	/**
	 * Gets the current cycle of the graphic.
	 *
	 * @return
	 */
	int getCycle();

	/**
	 * Sets the current cycle for the graphic.
	 *
	 * @param cycle the cycle
	 */
	void setCycle(int cycle);

	/**
	 * Gets the start cycle of the graphic.
	 *
	 * @return
	 */
	int getStartCycle();
}
