// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.api;

public interface Model extends Mesh, Renderable
{
	int[] getFaceColors1();

	int[] getFaceColors2();

	int[] getFaceColors3();

	byte[] getFaceTransparencies();

	byte[] getFaceRenderPriorities();

	short[] getFaceTextures();

	int getXYZMag();

	int getBottomY();
}
