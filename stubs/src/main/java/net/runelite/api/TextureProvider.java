// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api;

public interface TextureProvider
{
	/**
	 * Packed HSL colour that stands in for the texture when it is drawn untextured.
	 */
	int getDefaultColor(int textureId);
}
