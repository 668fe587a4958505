// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api;

public interface ModelData extends Mesh
{
	short[] getFaceColors();

	byte[] getFaceTransparencies();

	ModelData shallowCopy();

	ModelData cloneVertices();

	ModelData cloneColors();

	ModelData cloneTransparencies(boolean force);

	ModelData scale(int x, int y, int z);

	ModelData translate(int x, int y, int z);

	ModelData rotateY90Ccw();

	ModelData rotateY270Ccw();

	Model light();

	Model light(int ambient, int contrast, int x, int y, int z);
}
