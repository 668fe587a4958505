// Stand-in for the host HD renderer: only the members this repository calls.
package rs117.hd152.opengl.shader;

public class UniformTexture
{
	private final String name;
	private int unit = -1;

	public UniformTexture(String name)
	{
		this.name = name;
	}

	/** Binds the sampler to a texture unit. */
	public void set(int unit)
	{
		this.unit = unit;
	}

	@Override
	public String toString()
	{
		return name + "=" + unit;
	}
}
