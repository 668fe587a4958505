// Stand-in for the host: what the program asks of the game client stand-in (the default-package class `client`).
package net.runelite.client;

import java.awt.Graphics2D;
import java.io.PrintStream;

public interface GameHost
{
	/** One pass of the client loop: posts ClientTick and BeforeRender. */
	void clientTick();

	/** One server tick: moves the player along its walk, posts GameTick. */
	void gameTick();

	/** Draws the scene and the visible widget tree at the canvas size. */
	void paint(Graphics2D graphics, int width, int height);

	/** Runs a console command of the game's part; false when the name is not one of them. */
	boolean command(String name, String[] args, PrintStream out) throws Exception;
}
