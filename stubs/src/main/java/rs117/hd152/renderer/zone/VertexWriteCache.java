// Stand-in for the host HD renderer: only the members this repository calls.
package rs117.hd152.renderer.zone;

import java.util.ArrayList;
import java.util.List;

/** Collects the static scene vertices written to it. */
public class VertexWriteCache
{
	public record Vertex(boolean precise, float x, float y, float z, float normalX, float normalY, float normalZ,
		int u, int flatRgb, int vertexRgb0, int vertexRgb1)
	{
	}

	private final List<Vertex> vertices = new ArrayList<>();

	public void putStaticVertex(int x, int y, int z, float normalX, float normalY, float normalZ, int u,
		int flatRgb, int vertexRgb0, int vertexRgb1)
	{
		vertices.add(new Vertex(false, x, y, z, normalX, normalY, normalZ, u, flatRgb, vertexRgb0, vertexRgb1));
	}

	public void putStaticPreciseVertex(float x, float y, float z, float normalX, float normalY, float normalZ,
		int u, int flatRgb, int vertexRgb0, int vertexRgb1)
	{
		vertices.add(new Vertex(true, x, y, z, normalX, normalY, normalZ, u, flatRgb, vertexRgb0, vertexRgb1));
	}

	public List<Vertex> getVertices()
	{
		return vertices;
	}
}
