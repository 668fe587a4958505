// Stand-in for the host HD renderer: only the members this repository calls.
package rs117.hd152.opengl.shader;

import java.util.ArrayList;
import java.util.List;

/** The shader stages (GL shader type and source file) a program is built from. */
public class ShaderTemplate
{
	public record Stage(int type, String file)
	{
	}

	private final List<Stage> stages = new ArrayList<>();

	public ShaderTemplate add(int type, String file)
	{
		stages.add(new Stage(type, file));
		return this;
	}

	public List<Stage> getStages()
	{
		return stages;
	}
}
