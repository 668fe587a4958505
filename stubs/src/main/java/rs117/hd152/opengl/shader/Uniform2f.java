// Stand-in for the host HD renderer: only the members this repository calls.
package rs117.hd152.opengl.shader;

public class Uniform2f
{
	private final String name;
	private final float[] value = new float[2];

	public Uniform2f(String name)
	{
		this.name = name;
	}

	public void set(float x, float y)
	{
		value[0] = x;
		value[1] = y;
	}

	@Override
	public String toString()
	{
		return name + "=" + value[0] + "," + value[1];
	}
}
