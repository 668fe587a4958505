// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.ui.overlay;

public enum OverlayPosition
{
	/**
	 * Drawn at canvas coordinates chosen by the overlay itself.
	 */
	DYNAMIC,
	TOP_LEFT,
	BOTTOM_RIGHT
}
