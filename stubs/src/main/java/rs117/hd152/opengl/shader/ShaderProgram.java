// Stand-in for the host HD renderer: only the members this repository calls.
package rs117.hd152.opengl.shader;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** A program without GL: it keeps its uniforms and prints their values. */
public abstract class ShaderProgram
{
	private final List<Object> uniforms = new ArrayList<>();

	protected ShaderProgram(Consumer<ShaderTemplate> stages)
	{
		stages.accept(new ShaderTemplate());
	}

	/** Stands for compiling and linking; then the constant uniforms are set. */
	public void compile()
	{
		initialize();
	}

	protected Uniform2f addUniform2f(String name)
	{
		return add(new Uniform2f(name));
	}

	protected Uniform3f addUniform3f(String name)
	{
		return add(new Uniform3f(name));
	}

	protected UniformTexture addUniformTexture(String name)
	{
		return add(new UniformTexture(name));
	}

	private <T> T add(T uniform)
	{
		uniforms.add(uniform);
		return uniform;
	}

	/** Called once the program is compiled, to set its constant uniforms. */
	protected void initialize()
	{
	}

	/** Every uniform as name=value, separated by spaces. */
	@Override
	public String toString()
	{
		StringBuilder text = new StringBuilder();
		for (Object uniform : uniforms)
		{
			text.append(text.length() == 0 ? "" : " ").append(uniform);
		}
		return text.toString();
	}
}
