package net.runelite.client.plugins.firstperson;

/**
 * Gives access to a model's first-person vertex labels.
 */
public interface FirstPersonModelAccess
{
	/**
	 * Array shapes are set by the implementing model.
	 */
	int[][] firstPersonVertexLabels();
}
