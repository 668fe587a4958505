// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.ui.overlay;

/**
 * In painting order.
 */
public enum OverlayLayer
{
	ABOVE_SCENE,
	UNDER_WIDGETS,
	ABOVE_WIDGETS
}
