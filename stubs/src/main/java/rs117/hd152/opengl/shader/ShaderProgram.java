// Stand-in for the host HD renderer: only the members this repository calls.
package rs117.hd152.opengl.shader;

import java.util.function.Consumer;

public abstract class ShaderProgram
{
	private final ShaderTemplate template = new ShaderTemplate();

	protected ShaderProgram(Consumer<ShaderTemplate> stages)
	{
		stages.accept(template);
	}

	public ShaderTemplate getTemplate()
	{
		return template;
	}

	protected Uniform2f addUniform2f(String name)
	{
		return new Uniform2f(name);
	}

	protected Uniform3f addUniform3f(String name)
	{
		return new Uniform3f(name);
	}

	protected UniformTexture addUniformTexture(String name)
	{
		return new UniformTexture(name);
	}

	/** Called once the program is compiled, to set its constant uniforms. */
	protected void initialize()
	{
	}
}
