// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api;

public interface Mesh
{
	int getVerticesCount();

	int getFaceCount();

	float[] getVerticesX();

	float[] getVerticesY();

	float[] getVerticesZ();

	int[] getFaceIndices1();

	int[] getFaceIndices2();

	int[] getFaceIndices3();
}
