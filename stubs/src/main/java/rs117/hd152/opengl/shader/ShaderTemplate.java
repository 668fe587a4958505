// Stand-in for the host HD renderer: only the members this repository calls.
package rs117.hd152.opengl.shader;

/** Takes the shader stages (GL shader type and source file) a program is built from; without GL it keeps none. */
public class ShaderTemplate
{
	public ShaderTemplate add(int type, String file)
	{
		return this;
	}
}
