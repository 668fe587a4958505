// Stand-in for the host HD renderer: only the members this repository calls.
package rs117.hd152.opengl.shader;

public class Uniform3f
{
	private final String name;
	private final float[] value = new float[3];

	public Uniform3f(String name)
	{
		this.name = name;
	}

	public void set(float[] xyz)
	{
		System.arraycopy(xyz, 0, value, 0, 3);
	}

	@Override
	public String toString()
	{
		return name + "=" + value[0] + "," + value[1] + "," + value[2];
	}
}
